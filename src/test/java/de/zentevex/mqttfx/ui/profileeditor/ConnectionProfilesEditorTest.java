/*
 * Drives the connection profiles editor stage through its buttons and fields and checks the
 * outcome in the app model and in the saved configuration file. The first test creates a profile
 * with MQTT 5.0, simple authentication and a user name, then confirms with OK. It then reopens the
 * editor, deletes that same profile and confirms again, so its second half depends on the first
 * half having saved the profile. The second test types a non-numeric port, expects the stage to
 * stay open with a message quoting the input, and then cancels. The profile count must be
 * unchanged after both steps. The helpers open the stage, press buttons by id and read the model
 * and the file.
 */
package de.zentevex.mqttfx.ui.profileeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.Stages;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ConnectionProfilesEditorTest {

    private final MqttFXAppModel appModel = TestApp.get(MqttFXAppModel.class);
    /**
     * Both tests leave this stage hidden through OK or Cancel, because each one asserts on
     * isShowing after its own steps.
     */
    private final Stage stage = TestApp.fx(() -> TestApp.get(Stages.class).getConnectionProfilesEditorStage());

    @Test
    void addedProfileIsSavedAndDeletedProfileIsGone() throws Exception {
        Parent root = open();
        TestApp.fx(() -> {
            fire(root, "#newButton");
            ((TextField) root.lookup("#profileNameField")).setText("editor-test");
            ((TextField) root.lookup("#brokerAddressField")).setText("127.0.0.1");
            ((ComboBox<MqttVersion>) root.lookup("#mqttVersionComboBox")).setValue(MqttVersion.MQTT_5_0);
            ((CheckBox) root.lookup("#useSimpleAuthCheckBox")).setSelected(true);
            ((TextField) root.lookup("#userNameField")).setText("bob");
            fire(root, "#okButton");
        });

        // Valid input followed by OK closes the stage. The profile must then be in the model with
        // the broker, version and user name that were typed.
        assertFalse(stage.isShowing());
        // get(0) throws when no profile of this name was saved, so the test fails here rather than
        // at a later assertion.
        ConnectionProfile saved = find("editor-test").get(0);
        assertEquals("127.0.0.1", saved.getBrokerAddress());
        assertEquals(MqttVersion.MQTT_5_0, saved.getConnectionOptions().mqttVersion());
        assertEquals("bob", saved.getConnectionOptions().getUserName());
        // The file is read back as text, so the profile must have been written to disk and not
        // only kept in the model.
        assertTrue(configurationFile().contains("<profileName>editor-test</profileName>"));

        Parent reopened = open();
        TestApp.fx(() -> {
            ListView<ConnectionProfile> list = (ListView<ConnectionProfile>) reopened.lookup("#profilesListView");
            // The profile is picked by name instead of by index because other profiles may share
            // the list. orElseThrow fails if it did not survive the reopen.
            list.getSelectionModel().select(list.getItems().stream().filter(p -> p.getProfileName().equals("editor-test")).findFirst().orElseThrow());
            fire(reopened, "#deleteButton");
            fire(reopened, "#okButton");
        });

        assertTrue(find("editor-test").isEmpty());
        // Searching the whole file for the name, not just the profileName element, catches any
        // leftover reference to the deleted profile.
        assertFalse(configurationFile().contains("editor-test"));
    }

    @Test
    void portThatIsNoNumberIsRefusedAndCancelDropsTheEdits() {
        int before = appModel.getConnectionProfiles().size();
        Parent root = open();
        TestApp.fx(() -> {
            fire(root, "#newButton");
            ((TextField) root.lookup("#brokerPortField")).setText("abc");
            fire(root, "#okButton");
        });

        // A port of "abc" is refused: the stage stays open and the message label quotes the
        // rejected text with its double quotes.
        assertTrue(stage.isShowing());
        assertTrue(((Label) root.lookup("#messageLabel")).getText().contains("\"abc\""));
        assertEquals(before, appModel.getConnectionProfiles().size());

        // Cancel must close the stage and drop the unsaved new profile, so the count still equals
        // the value taken before the test.
        TestApp.fx(() -> fire(root, "#cancelButton"));
        assertFalse(stage.isShowing());
        assertEquals(before, appModel.getConnectionProfiles().size());
    }

    private Parent open() {
        return TestApp.fx(() -> {
            stage.show();
            // applyCss is run after show so the controls' skins are in place before the tests look
            // nodes up by id.
            stage.getScene().getRoot().applyCss();
            return stage.getScene().getRoot();
        });
    }

    private static void fire(Parent root, String id) {
        ((Button) root.lookup(id)).fire();
    }

    private List<ConnectionProfile> find(String name) {
        return appModel.getConnectionProfiles().stream().filter(p -> p.getProfileName().equals(name)).toList();
    }

    private static String configurationFile() throws Exception {
        // Reads the whole configuration file that ConfigurationManager points to as one string, so
        // callers can search it with contains.
        return Files.readString(TestApp.get(ConfigurationManager.class).getConfigurationFile().toPath());
    }
}
