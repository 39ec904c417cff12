package de.zentevex.mqttfx.configuration;

/**
 * The editions of the application. AppInfo.MQTTFX_EDITION names the one of this build.
 */
public enum Edition {
    STANDARD,
    ENTERPRISE,
    COMMUNITY,
    HIVEMQ_CLOUD
}
