/*
 * Builds unconnected HiveMQ blocking clients from a connection profile, through one of two paths.
 * createMqtt3Client and createMqtt5Client both start from baseBuilder, which applies identifier,
 * host, parsed port, TLS, automatic reconnect, HTTP proxy and the disconnect listener. Each then
 * switches to its protocol-specific builder to add credentials and a last will.
 * createGoogleIoTMqttClient skips baseBuilder and configures its own address, TLS and JWT
 * password. get hands out one lazily created instance shared by all callers.
 */
package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientBuilder;
import com.hivemq.client.mqtt.MqttProxyProtocol;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;

import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.GoogleCloudIotOptions;
import de.zentevex.mqttfx.util.GoogleCloudIotUtils;

import java.nio.charset.StandardCharsets;

/**
 * Builds unconnected HiveMQ clients from a connection profile: address, client id, TLS, automatic
 * reconnect, HTTP proxy, credentials and last will. The caller connects.
 */
public class MqttClientFactory {

    /**
     * The one shared instance, created on the first call to get and returned by every later call.
     */
    private static MqttClientFactory me;

    private MqttClientFactory() {
    }

    public static MqttClientFactory get() {
        if (me == null) {
            me = new MqttClientFactory();
        }
        return me;
    }

    public Mqtt3BlockingClient createMqtt3Client(ConnectionProfile profile, MqttClientDisconnectedListener disconnectedListener) {
        ConnectionOptions options = profile.getConnectionOptions();
        // baseBuilder must come first because useMqttVersion3 turns the general builder into the
        // MQTT 3 builder, carrying over the settings already applied; simpleAuth and willPublish
        // exist only on that version-specific builder.
        Mqtt3ClientBuilder builder = baseBuilder(profile, disconnectedListener).useMqttVersion3();
        if (options.isUseSimpleAuth()) {
            builder.simpleAuth()
                    .username(options.getUserName())
                    .password(options.getPassword().getBytes(StandardCharsets.UTF_8))
                    .applySimpleAuth();
        }
        // The will QoS is a numeric code read from the options and mapped by MqttQos.fromCode,
        // e.g. 1 becomes AT_LEAST_ONCE.
        if (options.isUseLWT()) {
            builder.willPublish()
                    .topic(options.getLastWillDestination())
                    .payload(options.getLastWillMessage().getBytes(StandardCharsets.UTF_8))
                    .qos(MqttQos.fromCode(options.getLastWillQos()))
                    .retain(options.isLastWillRetained())
                    .applyWillPublish();
        }
        // The returned client is not connected yet; the caller connects it.
        return builder.buildBlocking();
    }

    /**
     * Mirrors createMqtt3Client step for step except for useMqttVersion5, so a change to
     * credentials or will handling belongs in both methods.
     */
    public Mqtt5BlockingClient createMqtt5Client(ConnectionProfile profile, MqttClientDisconnectedListener disconnectedListener) {
        ConnectionOptions options = profile.getConnectionOptions();
        Mqtt5ClientBuilder builder = baseBuilder(profile, disconnectedListener).useMqttVersion5();
        if (options.isUseSimpleAuth()) {
            builder.simpleAuth()
                    .username(options.getUserName())
                    .password(options.getPassword().getBytes(StandardCharsets.UTF_8))
                    .applySimpleAuth();
        }
        if (options.isUseLWT()) {
            builder.willPublish()
                    .topic(options.getLastWillDestination())
                    .payload(options.getLastWillMessage().getBytes(StandardCharsets.UTF_8))
                    .qos(MqttQos.fromCode(options.getLastWillQos()))
                    .retain(options.isLastWillRetained())
                    .applyWillPublish();
        }
        return builder.buildBlocking();
    }

    /**
     * Google's MQTT bridge takes any user name and a JWT signed with the device's private key as
     * the password. Host and port are those of the bridge in the profile's Google Cloud IoT
     * options.
     */
    public Mqtt3BlockingClient createGoogleIoTMqttClient(ConnectionProfile profile, GoogleCloudIotOptions googleCloudIotOptions) {
        String jwt;
        try {
            // Only the exact string "ES256" selects the EC signer; any other value, including
            // null, takes the RSA path.
            jwt = "ES256".equals(googleCloudIotOptions.getAlgorithm())
                    ? GoogleCloudIotUtils.createJwtEs(googleCloudIotOptions.getProjectId(), googleCloudIotOptions.getPrivateKeyFile(), googleCloudIotOptions.getTokenExpMinutes())
                    : GoogleCloudIotUtils.createJwtRsa(googleCloudIotOptions.getProjectId(), googleCloudIotOptions.getPrivateKeyFile(), googleCloudIotOptions.getTokenExpMinutes());
        } catch (Exception ex) {
            // Every exception from token creation is rethrown unchecked, with the key file in the
            // message and the original as cause.
            throw new IllegalStateException("Could not create the JWT from " + googleCloudIotOptions.getPrivateKeyFile(), ex);
        }
        // Because baseBuilder is not used, this client gets no automatic reconnect, no proxy and
        // no disconnect listener. The port comes from the options as a number, without string
        // parsing.
        MqttClientBuilder builder = MqttClient.builder()
                .identifier(googleCloudIotOptions.clientId())
                .serverHost(googleCloudIotOptions.getMqttBridgeHostname())
                .serverPort(googleCloudIotOptions.getMqttBridgePort());
        // TLS follows the profile's connection options, not the Google Cloud IoT options.
        if (profile.getConnectionOptions().isEnableSSLTLS()) {
            builder.sslWithDefaultConfig();
        }
        // The user name is a fixed placeholder and the JWT, created once when this method runs, is
        // the password.
        return builder.useMqttVersion3()
                .simpleAuth()
                .username("unused")
                .password(jwt.getBytes(StandardCharsets.UTF_8))
                .applySimpleAuth()
                .buildBlocking();
    }

    private MqttClientBuilder baseBuilder(ConnectionProfile profile, MqttClientDisconnectedListener disconnectedListener) {
        ConnectionOptions options = profile.getConnectionOptions();
        // The port text is trimmed before parsing, so " 1883 " gives 1883; an empty or non-numeric
        // value throws NumberFormatException before any client exists.
        MqttClientBuilder builder = MqttClient.builder()
                .identifier(options.getClientId())
                .serverHost(profile.getBrokerAddress())
                .serverPort(Integer.parseInt(profile.getBrokerPort().trim()));
        if (options.isEnableSSLTLS()) {
            // the JVM's trust store
            builder.sslWithDefaultConfig();
        }
        if (options.isAutomaticReconnect()) {
            builder.automaticReconnectWithDefaultConfig();
        }
        // The proxy port is parsed the same way. An empty proxy user or password is passed as
        // null, so it is treated as absent rather than as an empty credential.
        if (options.isUseProxy()) {
            builder.transportConfig()
                    .proxyConfig()
                    .protocol(MqttProxyProtocol.HTTP)
                    .host(options.getHttpProxyHost())
                    .port(Integer.parseInt(options.getHttpProxyPort().trim()))
                    .username(options.getHttpProxyUser().isEmpty() ? null : options.getHttpProxyUser())
                    .password(options.getHttpProxyPassword().isEmpty() ? null : options.getHttpProxyPassword())
                    .applyProxyConfig()
                    .applyTransportConfig();
        }
        // The listener is optional; null skips registration.
        if (disconnectedListener != null) {
            builder.addDisconnectedListener(disconnectedListener);
        }
        return builder;
    }
}
