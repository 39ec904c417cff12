package de.zentevex.mqttfx.configuration;

/**
 * The kind of broker a connection profile connects to.
 */
public enum ProfileType {
    MQTT_BROKER,
    GOOGLE_CLOUD_IOT,
    HIVEMQ_CLOUD
}
