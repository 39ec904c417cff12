package de.zentevex.mqttfx.client;

/**
 * The MQTT protocol versions a connection profile can choose.
 */
public enum MqttVersion {
    MQTT_3_1,
    MQTT_3_1_1,
    MQTT_5_0
}
