package de.zentevex.mqttfx.configuration;

/**
 * The connect options taken from a profile for one connection.
 */
public class MqttConnectOptions {

    private final ConnectionOptions connectionOptions;

    public MqttConnectOptions(ConnectionOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
    }

    public void setAutomaticReconnect(boolean automaticReconnect) {
        connectionOptions.setAutomaticReconnect(automaticReconnect);
    }
}
