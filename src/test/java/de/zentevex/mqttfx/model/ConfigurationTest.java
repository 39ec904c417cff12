/*
 * Round-trips the application configuration through the file that ConfigurationManager names, and
 * checks that loading fails while user.home is not a directory. The first test saves a profile,
 * the last-used profile, a style and a column width, disturbs the in-memory state, loads again and
 * checks that each value came back. It then removes its profile, resets the style and saves, so
 * the stored file no longer holds what the test put in.
 */
package de.zentevex.mqttfx.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.ui.theme.Style;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigurationTest {

    @Test
    void configurationWrittenByOneRunIsReadByTheNext() {
        MqttFXAppModel appModel = TestApp.get(MqttFXAppModel.class);
        ConnectionProfile profile = TestApp.profile(1883, MqttVersion.MQTT_5_0);
        profile.setProfileName("round-trip");
        profile.getConnectionOptions().setUserName("alice");
        TestApp.fx(() -> {
            appModel.getConnectionProfiles().add(profile);
            appModel.setLastConnectionProfile(profile);
            appModel.setStyle(Style.DARK);
            appModel.getUIConfiguration().setTopicsColumnWidth(123);
            appModel.saveConfiguration();

            // Clearing the profiles and switching the style mean the assertions after loading can
            // only pass if loadConfiguration supplied the values.
            appModel.getConnectionProfiles().clear();
            appModel.setStyle(Style.LIGHT);
            // loadConfiguration returns true when a configuration was read.
            assertTrue(appModel.loadConfiguration());
        });

        assertTrue(Files.isRegularFile(TestApp.get(ConfigurationManager.class).getConfigurationFile().toPath()));
        ConnectionProfile read = appModel.getConnectionProfiles().stream()
                .filter(p -> p.getProfileName().equals("round-trip")).findFirst().orElseThrow();
        assertEquals(MqttVersion.MQTT_5_0, read.getConnectionOptions().mqttVersion());
        assertEquals("alice", read.getConnectionOptions().getUserName());
        // The last profile is compared by name and not by reference.
        assertEquals("round-trip", appModel.getLastConnectionProfile().getProfileName());
        assertEquals(Style.DARK, appModel.getStyle());
        assertEquals(123, appModel.getUIConfiguration().getTopicsColumnWidth());

        TestApp.fx(() -> {
            appModel.getConnectionProfiles().remove(read);
            appModel.setStyle(Style.LIGHT);
            // Saving again writes the cleanup to the file as well.
            appModel.saveConfiguration();
        });
    }

    @Test
    void noConfigurationWithoutAWorkingDirectory() throws Exception {
        MqttFXAppModel appModel = TestApp.get(MqttFXAppModel.class);
        String home = System.getProperty("user.home");
        Path notADirectory = Files.createTempFile("home", ".txt");
        // With a regular file as user.home there is no directory to work in, and loadConfiguration
        // is expected to return false.
        System.setProperty("user.home", notADirectory.toString());
        try {
            assertFalse(appModel.loadConfiguration());
        } finally {
            // Restored in finally, so a failed assertion does not leave other tests with the
            // broken home.
            System.setProperty("user.home", home);
        }
        // With the real home back, loading succeeds again.
        assertTrue(TestApp.fx(appModel::loadConfiguration));
    }
}
