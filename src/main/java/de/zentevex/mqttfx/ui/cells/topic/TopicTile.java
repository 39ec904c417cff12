package de.zentevex.mqttfx.ui.cells.topic;

import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;

import javafx.scene.layout.HBox;

public class TopicTile extends HBox {

    public TopicTile(MqttFXAppModel appModel, MqttFXClient client) {
    }

    public void setTopic(Topic topic) {
    }
}
