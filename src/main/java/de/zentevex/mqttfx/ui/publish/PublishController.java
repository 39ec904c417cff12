/*
 * initialize connects the topic box to the client model. The box lists the recent topics and shows
 * the last topic, and a listener on that topic keeps the box in step afterwards. Both the publish
 * button and the scripts menu are enabled only while the broker is connected. onPublish reads the
 * topic text, the QoS and the retained flag, then passes the payload to the client as UTF-8 bytes.
 * On success it stores the topic as the last one, which the listener then writes back into the
 * box. The scripts menu is rebuilt from the model's actions whenever that list changes.
 */
package de.zentevex.mqttfx.ui.publish;

import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.scripts.ScriptAction;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Publishes a payload to a topic with the chosen QoS and retained flag, and runs the script
 * actions. Both are offered only while a broker is connected. A publish the client refuses (an
 * empty topic, for one) is shown below the topic.
 */
public class PublishController {

    private static final Logger LOGGER = LogManager.getLogger(PublishController.class);

    @FXML private ResourceBundle resources;
    @FXML private ComboBox<String> topicComboBox;
    @FXML private Button publishButton;
    @FXML private ToggleGroup qosToggleGroup;
    @FXML private CheckBox retainedCheckBox;
    @FXML private MenuButton scriptsMenuButton;
    @FXML private Label refusalLabel;
    @FXML private TextArea payloadTextArea;

    @Inject private MqttFXClient mqttFXClient;
    @Inject private MqttFXClientModel clientModel;

    @FXML
    public void initialize() {
        topicComboBox.setItems(clientModel.getRecentPublishTopics());
        topicComboBox.setValue(clientModel.getLastPublishTopic());
        clientModel.lastPublishTopicProperty().addListener((observable, oldTopic, topic) -> topicComboBox.setValue(topic));
        publishButton.disableProperty().bind(clientModel.brokerConnectedProperty().not());
        scriptsMenuButton.disableProperty().bind(clientModel.brokerConnectedProperty().not());
        // Any change to the action list, whether an add, a remove or a reorder, rebuilds the whole
        // menu.
        clientModel.getScriptActions().addListener((ListChangeListener<ScriptAction>) change -> updateScriptsMenu());
        updateScriptsMenu();
    }

    @FXML
    public void onPublish() {
        // The editor text is read rather than the combo value, so a typed topic that is not yet
        // committed is still used.
        String topic = topicComboBox.getEditor().getText();
        // Each QoS toggle carries its level as a String in its user data. A toggle must be
        // selected here, or getSelectedToggle returns null.
        int qos = Integer.parseInt((String) qosToggleGroup.getSelectedToggle().getUserData());
        try {
            mqttFXClient.publish(topic, payloadTextArea.getText().getBytes(StandardCharsets.UTF_8), qos, retainedCheckBox.isSelected());
            // This runs only after the client accepted the publish, so a refused topic never
            // becomes the last topic.
            clientModel.setLastPublishTopic(topic);
            // Clears a refusal message left by an earlier attempt.
            refusalLabel.setText("");
        } catch (RuntimeException ex) {
            LOGGER.warn("Publish to topic '" + topic + "' refused: " + ex.getMessage());
            // The client's exception message is the single argument to the localized refusal
            // pattern.
            refusalLabel.setText(MessageFormat.format(resources.getString("publish.message.refused"), ex.getMessage()));
        }
    }

    private void updateScriptsMenu() {
        scriptsMenuButton.getItems().setAll(clientModel.getScriptActions().stream().map(this::createScriptMenuItem).toList());
    }

    private MenuItem createScriptMenuItem(ScriptAction scriptAction) {
        if (scriptAction.isSeparator()) {
            // Separator entries become menu separators that have no action.
            return new SeparatorMenuItem();
        }
        MenuItem menuItem = new MenuItem(scriptAction.getName());
        // Scripts may sleep between their calls: they run on a thread of their own.
        menuItem.setOnAction(event -> {
            Thread thread = new Thread(scriptAction::execute, "Script " + scriptAction.getName());
            // A daemon thread, so a script still running does not keep the JVM alive on exit.
            thread.setDaemon(true);
            thread.start();
        });
        return menuItem;
    }
}
