/*
 * Formats a profile's connection settings as one log line. get wraps a profile, and
 * connectionOptionsAsString reads the profile again on each call, so later changes to it show up.
 * printConnectOptions writes that same line to standard output.
 */
package de.zentevex.mqttfx.util;

import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;

/**
 * Describes the connect options of a profile for the log. Passwords are never shown.
 */
public class ConnectionProfileDebugUtil {

    private final ConnectionProfile connectionProfile;

    private ConnectionProfileDebugUtil(ConnectionProfile connectionProfile) {
        this.connectionProfile = connectionProfile;
    }

    public static ConnectionProfileDebugUtil get(ConnectionProfile connectionProfile) {
        return new ConnectionProfileDebugUtil(connectionProfile);
    }

    public void printConnectOptions() {
        System.out.println(connectionOptionsAsString());
    }

    public String connectionOptionsAsString() {
        ConnectionOptions options = connectionProfile.getConnectionOptions();
        return String.format("Profile '%s' (%s): broker %s:%s, MQTT %s, client id '%s', clean session %s, clean start %s, "
                        + "keep alive %d s, session expiry %d s, automatic reconnect %s, TLS %s, user '%s', last will %s, proxy %s",
                connectionProfile.getProfileName(), connectionProfile.getProfileType(),
                connectionProfile.getBrokerAddress(), connectionProfile.getBrokerPort(),
                options.mqttVersion(), options.getClientId(), options.isCleanSession(), options.isCleanStart(),
                options.getKeepAliveInterval(), options.getSessionExpiryInterval(), options.isAutomaticReconnect(),
                options.isEnableSSLTLS(), options.isUseSimpleAuth() ? options.getUserName() : "",
                options.isUseLWT() ? options.getLastWillDestination() : "-",
                options.isUseProxy() ? options.getHttpProxyHost() + ":" + options.getHttpProxyPort() : "-");
    }
}
