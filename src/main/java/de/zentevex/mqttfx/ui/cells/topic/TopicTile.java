/*
 * Lays out one tile for a subscribed topic: a colour swatch, the name above the message count and
 * an enable check box, and an unsubscribe button. The constructor builds the nodes once and
 * setTopic rebinds them, so a tile can be pointed at another topic without being rebuilt. The
 * unsubscribe handler reads the topic field at click time, so it acts on whatever topic is set
 * then.
 */
package de.zentevex.mqttfx.ui.cells.topic;

import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A subscribed topic in the received-messages view: its colour, name and message count, a check
 * box that switches it on and off (a disabled topic gets no messages) and an unsubscribe button.
 */
public class TopicTile extends HBox {

    private final Pane colorIndicator = new Pane();

    private final Label nameLabel = new Label();

    private final Label messageCountLabel = new Label();

    private final CheckBox enabledCheckBox = new CheckBox(AppResources.RESOURCE_BUNDLE.getString("subscribe.topic.enabled"));

    private Topic topic;

    public TopicTile(MqttFXAppModel appModel, MqttFXClient client) {
        Button unsubscribeButton = new Button(AppResources.RESOURCE_BUNDLE.getString("subscribe.topic.button.unsubscribe"));
        unsubscribeButton.setOnAction(event -> client.unsubscribe(topic));
        colorIndicator.getStyleClass().add("color-indicator");
        nameLabel.getStyleClass().add("topic-tile-name");
        messageCountLabel.getStyleClass().add("badge-value-label");
        VBox box = new VBox(4, nameLabel, new HBox(6, messageCountLabel, enabledCheckBox));
        HBox.setHgrow(box, Priority.ALWAYS);
        getChildren().addAll(colorIndicator, box, unsubscribeButton);
        getStyleClass().add("topic-tile");
        setSpacing(6);
        setAlignment(Pos.CENTER_LEFT);
    }

    /**
     * Shows the topic; the check box is bound both ways to its enabled flag.
     */
    public void setTopic(Topic topic) {
        if (topic == this.topic) {
            return;
        }
        if (this.topic != null) {
            // A two-way binding is not replaced by a new one, so it is removed here; otherwise the
            // old topic's enabled flag would keep following the check box.
            enabledCheckBox.selectedProperty().unbindBidirectional(this.topic.enabledProperty());
        }
        this.topic = topic;
        // Each one-way bind replaces the previous binding, so these need no unbinding; a colour
        // value c gives the style "-INDICATOR-COLOR: c;" for the stylesheet to look up.
        colorIndicator.styleProperty().bind(Bindings.format("-INDICATOR-COLOR: %s;", topic.colorProperty()));
        nameLabel.textProperty().bind(topic.nameProperty());
        // The count follows the size of the topic's message list as messages come and go.
        messageCountLabel.textProperty().bind(Bindings.size(topic.getMessages()).asString());
        enabledCheckBox.selectedProperty().bindBidirectional(topic.enabledProperty());
    }
}
