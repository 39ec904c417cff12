package de.zentevex.mqttfx.ui.listeners;

import com.hivemq.client.mqtt.exceptions.ConnectionFailedException;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener;
import com.hivemq.client.mqtt.lifecycle.MqttDisconnectSource;
import com.hivemq.client.mqtt.mqtt3.exceptions.Mqtt3ConnAckException;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5ConnAckException;

import de.zentevex.mqttfx.client.MqttFXClient;

/**
 * Tells the client why a connection ended: a refused CONNACK, a connection that could not be made,
 * a disconnect the user asked for, or a connection that was lost.
 */
public class MqttFXClientDisconnectedListener implements MqttClientDisconnectedListener {

    private final MqttFXClient mqttFXClient;

    public MqttFXClientDisconnectedListener(MqttFXClient mqttFXClient) {
        this.mqttFXClient = mqttFXClient;
    }

    @Override
    public void onDisconnected(MqttClientDisconnectedContext context) {
        Throwable cause = context.getCause();
        // An automatic reconnect goes on only while the application holds the connection: not
        // after the user disconnected, nor for a first connect.
        if (context.getReconnector().isReconnect() && !mqttFXClient.isBrokerConnected()) {
            context.getReconnector().reconnect(false);
        }
        if (cause instanceof Mqtt3ConnAckException || cause instanceof Mqtt5ConnAckException) {
            mqttFXClient.onUnexpectedDisconnect(context);
        } else if (context.getSource() == MqttDisconnectSource.USER
                || cause instanceof ConnectionFailedException && !context.getReconnector().isReconnect()) {
            // A failed attempt of an automatic reconnect is still a lost connection.
            mqttFXClient.setClientModelDisconnected();
        } else {
            mqttFXClient.connectionLost();
        }
    }
}
