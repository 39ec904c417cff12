package de.zentevex.mqttfx.client;

import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.MqttConnectOptions;

/**
 * Makes the connect options of one connection from a profile.
 */
public class MqttConnectOptionsFactory {

    private static MqttConnectOptionsFactory me;

    private MqttConnectOptionsFactory() {
    }

    public static MqttConnectOptionsFactory get() {
        if (me == null) {
            me = new MqttConnectOptionsFactory();
        }
        return me;
    }

    /**
     * The options are a copy, so changing them leaves the profile as it is.
     */
    public MqttConnectOptions createMqttConnectOptions(ConnectionProfile connectionProfile) {
        return new MqttConnectOptions(connectionProfile.getConnectionOptions().duplicate());
    }
}
