/*
 * Exercises the publish tab, the first tab of the main pane, against a broker started for this
 * class. Separate HiveMQ MQTT 3 clients subscribe to check what actually arrives. connect checks
 * that the publish button is disabled until the app connects with an MQTT 3.1.1 profile.
 * disconnect deletes the script files the tests wrote, reloads the script actions so they vanish,
 * then disconnects and stops the broker. publish fills the tab's topic, payload, QoS radio button
 * and retained box and fires the button. runScript writes a script file, reloads the actions and
 * fires the matching menu item.
 */
package de.zentevex.mqttfx.ui.publish;

import static de.zentevex.mqttfx.TestApp.fx;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.mqttfx.Mosquitto;
import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.scripts.ScriptAction;
import de.zentevex.mqttfx.scripts.ScriptingManager;

import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PublishTest {

    /**
     * Holds the script files written by runScript, so disconnect can delete them after the class
     * has run.
     */
    private static final List<Path> SCRIPT_FILES = new ArrayList<>();

    private static Mosquitto broker;

    private static Parent view;

    @BeforeAll
    static void connect() throws Exception {
        broker = Mosquitto.start();
        // All node() lookups run against this view, which is the content of tab 0, so that tab
        // must be the publish tab.
        view = (Parent) ((TabPane) TestApp.mainPane().getView().lookup("#tabPane")).getTabs().get(0).getContent();
        assertTrue(node("#publishButton").isDisabled());
        ConnectionProfile profile = TestApp.profile(broker.port, MqttVersion.MQTT_3_1_1);
        TestApp.connect(profile);
        assertFalse(node("#publishButton").isDisabled());
    }

    @AfterAll
    static void disconnect() throws Exception {
        for (Path file : SCRIPT_FILES) {
            Files.delete(file);
        }
        // Reloading after the files are deleted removes their actions from the client model and
        // from the scripts menu.
        fx(TestApp.get(MqttFXClientModel.class)::loadScriptActions);
        TestApp.disconnect();
        broker.close();
    }

    @Test
    void publishesRetainedWithQosThroughTheTab() throws Exception {
        // The subscriber connects before the publish, so it receives the live delivery, which
        // carries retain false.
        Mqtt3BlockingClient.Mqtt3Publishes received = subscriber("test/a");
        fx(() -> publish("test/a", "hello", "QoS 1", true));

        assertMessage(received.receive(10, SECONDS).orElseThrow(), "test/a", "hello", false);
        // A second subscriber that connects only after the publish gets the copy the broker
        // stored, with retain true. This proves the message was kept as retained.
        assertMessage(subscriber("test/a").receive(10, SECONDS).orElseThrow(), "test/a", "hello", true);
        // A successful publish adds its topic to the topic combo box history.
        assertTrue(((ComboBox<?>) node("#topicComboBox")).getItems().contains("test/a"));
    }

    @Test
    void showsTheRefusalOfAnEmptyTopicAndGoesOn() {
        Label refusal = (Label) node("#refusalLabel");
        // The empty topic is refused. The label gives the reason, and the empty string is not
        // added to the topic history.
        fx(() -> publish("", "nowhere", "QoS 0", false));
        assertTrue(refusal.getText().startsWith("Publish refused: "), refusal.getText());
        assertFalse(((ComboBox<?>) node("#topicComboBox")).getItems().contains(""));

        fx(() -> publish("test/after-refusal", "hello", "QoS 0", false));
        // The next valid publish empties the refusal label again.
        assertEquals("", refusal.getText());
    }

    @Test
    void runsAScriptActionFromTheMenu() throws Exception {
        Mqtt3BlockingClient.Mqtt3Publishes received = subscriber("script/a");
        // The name asserted next is the one the scripting manager derives from this file name.
        ScriptAction action = runScript("90__Publish_Test.js", "client.publish('script/a', 'from script', 1); 'done';");

        assertEquals("Publish Test", action.getName());
        assertMessage(received.receive(10, SECONDS).orElseThrow(), "script/a", "from script", false);
        // isOk can still be null while the script runs. Boolean.TRUE.equals treats null as not yet
        // done, so waitFor keeps polling instead of throwing.
        TestApp.waitFor(() -> Boolean.TRUE.equals(action.isOk()));
        assertEquals("done", action.getResultText());
        // publishing with a QoS alone keeps nothing retained on the broker
        assertTrue(subscriber("script/a").receive(1, SECONDS).isEmpty());
    }

    @Test
    void keepsTheErrorOfAFailingScriptAndGoesOn() throws Exception {
        // The script publishes first and then calls an undefined function, so it fails only after
        // it has done some work.
        ScriptAction action = runScript("91__Failing_Test.js", "client.publish('script/b', 'x'); notDefined();");

        // The test waits until the result holds a throwable. After that the action must not be ok,
        // its error text must name the undefined function, and the broker connection must still be
        // up.
        TestApp.waitFor(() -> action.getResult().getThrowable() != null);
        assertFalse(action.isOk());
        assertTrue(action.getThrowableText().contains("notDefined"), action.getThrowableText());
        assertTrue(TestApp.get(MqttFXClientModel.class).isBrokerConnected());
    }

    private static Node node(String selector) {
        return view.lookup(selector);
    }

    private static void publish(String topic, String payload, String qos, boolean retained) {
        ((ComboBox<?>) node("#topicComboBox")).getEditor().setText(topic);
        ((TextArea) node("#payloadTextArea")).setText(payload);
        // The QoS is chosen through the radio button whose text equals the given label, for
        // example "QoS 1". orElseThrow fails when no radio button has that text.
        view.lookupAll(".radio-button").stream().map(RadioButton.class::cast)
                .filter(button -> button.getText().equals(qos)).findFirst().orElseThrow().setSelected(true);
        ((CheckBox) node("#retainedCheckBox")).setSelected(retained);
        ((Button) node("#publishButton")).fire();
    }

    private static void assertMessage(Mqtt3Publish message, String topic, String payload, boolean retained) {
        assertEquals(topic, message.getTopic().toString());
        assertEquals(payload, new String(message.getPayloadAsBytes(), UTF_8));
        // The QoS is fixed here instead of passed in because both callers publish at QoS 1: the
        // tab test uses "QoS 1" and the script passes 1.
        assertEquals(MqttQos.AT_LEAST_ONCE, message.getQos());
        assertEquals(retained, message.isRetain());
    }

    /**
     * A plain client of the test's own, subscribed to the topic filter.
     */
    private static Mqtt3BlockingClient.Mqtt3Publishes subscriber(String topicFilter) {
        Mqtt3BlockingClient client = Mqtt3Client.builder().serverHost("127.0.0.1").serverPort(broker.port).buildBlocking();
        client.connect();
        // The publishes stream is registered before the subscription is sent, so a retained
        // message delivered right after the subscribe is not missed.
        Mqtt3BlockingClient.Mqtt3Publishes publishes = client.publishes(MqttGlobalPublishFilter.ALL);
        client.subscribeWith().topicFilter(topicFilter).send();
        return publishes;
    }

    /**
     * Writes the script into the scripts folder, loads the actions as the start does and runs the
     * script's action from the tab's menu.
     */
    private static ScriptAction runScript(String fileName, String script) throws Exception {
        // Runs before the file is written into the scripts directory under the working dir.
        TestApp.get(ScriptingManager.class).verifyScriptDirectory();
        Path file = Paths.get(TestApp.get(ConfigurationManager.class).getWorkingDir(), ScriptingManager.DEFAULT_SCRIPTS_DIRECTORY, fileName);
        // writeString returns the path it wrote, and that path is recorded so disconnect can
        // delete the file.
        SCRIPT_FILES.add(Files.writeString(file, script));
        MqttFXClientModel clientModel = TestApp.get(MqttFXClientModel.class);
        fx(clientModel::loadScriptActions);
        // After the reload, the new action is found by its script path and not by its name, so the
        // name can be asserted on independently.
        ScriptAction action = clientModel.getScriptActions().stream()
                .filter(scriptAction -> file.equals(scriptAction.getScriptPath())).findFirst().orElseThrow();
        // The menu item is matched by the action's name, and firing it runs the script.
        fx(() -> ((MenuButton) node("#scriptsMenuButton")).getItems().stream()
                .filter(item -> action.getName().equals(item.getText())).findFirst().orElseThrow().fire());
        return action;
    }
}
