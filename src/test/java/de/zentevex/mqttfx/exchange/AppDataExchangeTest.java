/*
 * Tests the profile and topic import and export dialogs through their real stages. Each test shows
 * a stage, types a file path into its field and fires its button on the FX thread, then checks the
 * app and client models or the dialog's message label. setCurrentProfile and restoreCurrentProfile
 * surround every test, so a known connection profile is current during the test and the previous
 * one comes back afterwards. Files go into target/exchange-test, which is created before each
 * test, and each test hides the stages it opened.
 */
package de.zentevex.mqttfx.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.Stages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Supplier;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The four import and export assistants as the menu opens them, with the files handed in.
 */
class AppDataExchangeTest {

    /**
     * These are instances shared through TestApp, so changes made here are visible to other tests
     * and have to be undone.
     */
    private final MqttFXAppModel appModel = TestApp.get(MqttFXAppModel.class);
    private final MqttFXClientModel clientModel = TestApp.get(MqttFXClientModel.class);
    private final Stages stages = TestApp.get(Stages.class);
    private final Path dir = Paths.get("target", "exchange-test");
    /**
     * Port and version only give the current profile an identity here; no broker is started
     * anywhere in this class.
     */
    private final ConnectionProfile current = TestApp.profile(1883, MqttVersion.MQTT_3_1_1);
    /**
     * The profile that was current before the test; it may be null, and restoreCurrentProfile
     * handles that case.
     */
    private ConnectionProfile before;

    @BeforeEach
    void setCurrentProfile() throws Exception {
        Files.createDirectories(dir);
        before = clientModel.getConnectionProfile();
        TestApp.fx(() -> clientModel.setConnectionProfile(current));
    }

    @AfterEach
    void restoreCurrentProfile() {
        TestApp.fx(() -> {
            // Clearing first also drops the recent topics the test added, as
            // exportedTopicsComeBackOnImport shows by finding the subscribed topics empty after
            // this call.
            clientModel.clearConnectionProfile();
            if (before == null) {
                // A null previous profile is written straight into the property instead of going
                // through setConnectionProfile.
                clientModel.connectionProfileProperty().set(null);
            } else {
                clientModel.setConnectionProfile(before);
            }
        });
    }

    @Test
    void exportedProfilesComeBackOnImport() {
        ConnectionProfile first = TestApp.profile(1001, MqttVersion.MQTT_5_0);
        ConnectionProfile second = TestApp.profile(1002, MqttVersion.MQTT_3_1_1);
        second.getConnectionOptions().setUserName("carol");
        File file = dir.resolve("profiles.xml").toFile();
        Parent export = open(stages::getExportProfileAssistantStage);
        TestApp.fx(() -> {
            appModel.getConnectionProfiles().addAll(first, second);
            // First and then second are selected; the assertions rely only on second being
            // exported and on first not ending up twice.
            ListView<ConnectionProfile> list = (ListView<ConnectionProfile>) export.lookup("#profilesListView");
            list.getSelectionModel().select(first);
            list.getSelectionModel().select(second);
            run(export, file, "#exportButton");
            // second is removed before the import, so the user name check below can pass only if
            // the import restored it from the file.
            appModel.getConnectionProfiles().remove(second);
        });

        Parent importView = open(stages::getImportProfileAssistantStage);
        TestApp.fx(() -> run(importView, file, "#importButton"));

        // first never left the list, so exactly one entry with its name shows that the import did
        // not add a duplicate.
        assertEquals(1, named(first.getProfileName()).size());
        assertEquals("carol", named(second.getProfileName()).get(0).getConnectionOptions().getUserName());
        TestApp.fx(() -> {
            // Removes every profile whose name starts with test-100, including any imported
            // copies, and saves so that the file no longer holds them either.
            appModel.getConnectionProfiles().removeIf(p -> p.getProfileName().startsWith("test-100"));
            appModel.saveConfiguration();
            stages.hideExportProfilesAssistant();
            stages.hideImportProfilesAssistant();
        });
    }

    @Test
    void textFileIsNoExportAndNoTopicsFile() throws Exception {
        // A plain text file is invalid input for both importers.
        File file = Files.writeString(dir.resolve("notes.txt"), "just some notes\n").toFile();
        int profiles = appModel.getConnectionProfiles().size();
        Parent importProfiles = open(stages::getImportProfileAssistantStage);
        Parent importTopics = open(stages::getImportAssistantStage);
        TestApp.fx(() -> {
            run(importProfiles, file, "#importButton");
            run(importTopics, file, "#importButton");
        });

        // The label text doubles as the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(message(importProfiles).endsWith("is no export of connection profiles."), message(importProfiles));
        assertTrue(message(importTopics).endsWith("is no topics file."), message(importTopics));
        // An importer that rejects a file must leave both the profile list and the recent publish
        // topics untouched.
        assertEquals(profiles, appModel.getConnectionProfiles().size());
        assertTrue(clientModel.getRecentPublishTopics().isEmpty());
        TestApp.fx(() -> {
            stages.hideImportProfilesAssistant();
            stages.hideImportAssistant();
        });
    }

    @Test
    void exportedTopicsComeBackOnImport() {
        File file = dir.resolve("topics.json").toFile();
        Parent export = open(stages::getExportAssistantStage);
        TestApp.fx(() -> {
            Topic topic = Topic.from("sensors/#");
            // QoS 2 is set so that the round trip can be checked to keep it.
            topic.setQos(2);
            clientModel.addRecentSubscriptionTopic(topic);
            clientModel.addRecentPublishTopic("lamps/1/set");
            run(export, file, "#exportButton");
            // Clearing the profile empties the recent topics, so after this the import is the only
            // way for them to come back.
            clientModel.clearConnectionProfile();
        });
        assertTrue(clientModel.getRecentSubscribedTopics().isEmpty());

        Parent importView = open(stages::getImportAssistantStage);
        TestApp.fx(() -> run(importView, file, "#importButton"));

        // One subscription topic plus one publish topic make up the reported count of 2.
        assertEquals("2 topic(s) imported.", message(importView));
        assertEquals("sensors/#", clientModel.getRecentSubscribedTopics().get(0).getName());
        assertEquals(2, clientModel.getRecentSubscribedTopics().get(0).getQos());
        assertEquals(List.of("lamps/1/set"), clientModel.getRecentPublishTopics());
        TestApp.fx(() -> {
            stages.hideExportAssistant();
            stages.hideImportAssistant();
        });
    }

    @Test
    void templateImportsAsItIs() throws Exception {
        File file = dir.resolve("template.json").toFile();
        // The template comes from AppDataExchangeUtil and not from a hand-written file, so the
        // test checks that writer and importer agree; the template yields one subscription and one
        // publish topic.
        TestApp.get(AppDataExchangeUtil.class).writeExchangeTemplate(file);

        Parent importView = open(stages::getImportAssistantStage);
        TestApp.fx(() -> run(importView, file, "#importButton"));

        assertEquals("2 topic(s) imported.", message(importView));
        assertEquals(1, clientModel.getRecentSubscribedTopics().size());
        assertEquals(1, clientModel.getRecentPublishTopics().size());
        TestApp.fx(stages::hideImportAssistant);
    }

    /**
     * Shows the stage from the supplier on the FX thread and returns its root for lookups; the
     * stage stays open until the test hides it.
     */
    private static Parent open(Supplier<Stage> stageOf) {
        return TestApp.fx(() -> {
            Stage stage = stageOf.get();
            stage.show();
            return stage.getScene().getRoot();
        });
    }

    /**
     * Callers wrap this in TestApp.fx, and the checks that follow expect the button's action to be
     * finished once fire returns.
     */
    private static void run(Parent view, File file, String buttonId) {
        ((TextField) view.lookup("#fileField")).setText(file.getPath());
        ((Button) view.lookup(buttonId)).fire();
    }

    private static String message(Parent view) {
        return ((Label) view.lookup("#messageLabel")).getText();
    }

    /**
     * Filters the shared profile list by exact name: an empty result means the name is missing,
     * more than one entry means duplicates.
     */
    private List<ConnectionProfile> named(String name) {
        return appModel.getConnectionProfiles().stream().filter(p -> p.getProfileName().equals(name)).toList();
    }
}
