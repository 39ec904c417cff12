/*
 * The controller for the subscribe tab. initialize binds the subscribe row to the broker
 * connection, fills the topic box from the model's recent subscriptions and appends the
 * received-messages view. onSubscribe passes the typed filter and the chosen QoS to the injected
 * client, and onSubscribeAllRecentTopics hands the chosen QoS to a background service. initialize
 * uses the FXML and injected fields without null checks, so both kinds of injection must be done
 * before it runs.
 */
package de.zentevex.mqttfx.ui.subscribe;

import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.services.SubscribeAllRecentTopicsService;
import de.zentevex.mqttfx.ui.dialogs.Dialogs;
import de.zentevex.mqttfx.ui.receive.ReceivedMessages;

import jakarta.inject.Inject;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Subscribe tab: a topic filter (recent subscriptions to choose from) and QoS to subscribe
 * with, a button that subscribes all recent topics again, and below them the received messages.
 */
public class SubscribeController {

    private static final Logger LOGGER = LogManager.getLogger(SubscribeController.class);

    @FXML private VBox rootPane;
    @FXML private HBox subscribeBox;
    @FXML private ComboBox<Topic> topicComboBox;
    @FXML private ComboBox<Integer> qosComboBox;

    @Inject private MqttFXClientModel mqttFXClientModel;
    @Inject private MqttFXClient mqttClient;
    @Inject private ReceivedMessages receivedMessages;

    @FXML
    public void initialize() {
        // Binding to the negated property keeps the whole subscribe row disabled while the model
        // reports no broker connection, and re-enables it as the property changes.
        subscribeBox.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());
        topicComboBox.setItems(mqttFXClientModel.getRecentSubscribedTopics());
        // toString shows an empty selection as blank text, and fromString wraps whatever text was
        // typed in a new Topic, so editor input can become an item.
        topicComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(Topic topic) {
                return topic == null ? "" : topic.getName();
            }

            @Override
            public Topic fromString(String name) {
                return new Topic(name);
            }
        });
        // The messages view is added after the subscribe row, and the ALWAYS grow priority gives
        // it all the height left in the VBox.
        Parent receivedMessagesView = receivedMessages.getView();
        VBox.setVgrow(receivedMessagesView, Priority.ALWAYS);
        rootPane.getChildren().add(receivedMessagesView);
    }

    /**
     * A topic filter the client refuses (e.g. an empty one) is shown in an error dialog.
     */
    @FXML
    public void onSubscribe() {
        try {
            // Reads the editor's text rather than the combo's value, so text the user has typed
            // but not committed is what gets subscribed.
            mqttClient.subscribe(topicComboBox.getEditor().getText(), qosComboBox.getValue());
        } catch (RuntimeException e) {
            LOGGER.warn("Subscribe refused: {}", e.getMessage());
            Dialogs.showException(e);
        }
    }

    @FXML
    public void onSubscribeAllRecentTopics() {
        // Each click builds a new service with the QoS chosen at that moment and starts it.
        new SubscribeAllRecentTopicsService(mqttClient, qosComboBox.getValue()).start();
    }
}
