/*
 * Holds connection defaults and choice lists for the Google Cloud IoT Core MQTT bridge, and builds
 * the signed JWTs used to open that connection. Each choice list is a static ObservableList built
 * on first request and then shared, so a change made by one caller is seen by all later callers.
 * createJwtRsa and createJwtEs follow the same steps. They differ only in the key factory and the
 * signature algorithm, so the key file must match the method chosen.
 */
package de.zentevex.mqttfx.util;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import jakarta.inject.Singleton;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

@Singleton
public class GoogleCloudIotUtils {

    /**
     * The three ID defaults are placeholder prompts that the user must overwrite with real
     * identifiers.
     */
    public static final String              DEFAULT_PROJECT_ID          = "ENTER-YOUR-IOT-PROJECT-ID";
    public static final String              DEFAULT_REGISTRY_ID         = "ENTER-YOUR-REGISTRY-ID";
    public static final String              DEFAULT_DEVICE_ID           = "ENTER-YOUR-DEVICE-ID";
    /**
     * This is a bare file name, so Paths.get in the JWT methods resolves it against the process
     * working directory.
     */
    public static final String              DEFAULT_PRIVATE_KEY_FILE    = "rsa_private_pkcs8";
    public static final String              DEFAULT_CLOUD_REGION        = "us-central1";
    public static final String              DEFAULT_ALGORITHM           = "RS256";
    /**
     * 1440 minutes is 24 hours, so a token built with this default expires one day after it is
     * issued.
     */
    public static final int                 DEFAULT_TOKEN_EXP_MINS      = 1440;

    public static final String              DEFAULT_MQTT_BRIDGE_HOSTNAME = "mqtt.googleapis.com";
    /* 8883 and 443 */
    public static final int                 DEFAULT_MQTT_BRIDGE_PORT    = 8883;
    /* supported message types: event, state */
    public static final String              DEFAULT_MESSAGE_TYPE        = "event";

    /**
     * These four lists stay null until their accessor first runs, and the same instance is
     * returned after that.
     */
    private static ObservableList<String>   algorithms;

    private static ObservableList<String>   messageTypes;

    private static ObservableList<String>   cloudRegions;

    private static ObservableList<Integer>  mqttBridgePorts;

    /**
     * The first call fills the list with 443 and 8883. The live list is returned, so anything a
     * caller adds or removes stays for the rest of the run.
     */
    public static ObservableList<Integer> mqttBridgePorts() {
        if (mqttBridgePorts == null) {
            mqttBridgePorts = FXCollections.observableArrayList();
            mqttBridgePorts.addAll(443, 8883);
        }
        return mqttBridgePorts;
    }

    /**
     * The two entries match the signing done by createJwtRsa and createJwtEs.
     */
    public static ObservableList<String> algorithms() {
        if (algorithms == null) {
            algorithms = FXCollections.observableArrayList();
            algorithms.addAll("RS256", "ES256");
        }
        return algorithms;
    }

    public static ObservableList<String> messageTypes() {
        if (messageTypes == null) {
            messageTypes = FXCollections.observableArrayList();
            messageTypes.addAll("event", "state");
        }
        return messageTypes;
    }

    public static ObservableList<String> cloudRegions() {
        if (cloudRegions == null) {
            cloudRegions = FXCollections.observableArrayList();
            cloudRegions.addAll("us-central1", "europe-west1", "asia-east1");
        }
        return cloudRegions;
    }

    /**
     * Create an RS256 signed JWT to establish an MQTT connection.
     *
     * @throws Exception if the private key file cannot be read or parsed
     */
    public static String createJwtRsa(String projectId,
                                      String privateKeyFile,
                                      int expirationMinutes)
            throws Exception {
        // One timestamp feeds both claims, so the expiry is exactly expirationMinutes after issue.
        // For example, 60 gives an expiry one hour after the issued-at time.
        LocalDateTime now = LocalDateTime.now();

        // The audience field is set to the project id.
        JwtBuilder jwtBuilder = Jwts.builder()
                .setIssuedAt(DateUtils.asDate(now))
                .setExpiration(DateUtils.asDate(now.plusMinutes(expirationMinutes)))
                .setAudience(projectId);

        // The whole file is read as DER-encoded PKCS#8 bytes. A PEM text file or a key of another
        // type makes generatePrivate throw InvalidKeySpecException.
        byte[] keyBytes = Files.readAllBytes(Paths.get(privateKeyFile));
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");

        // compact() returns the usual dot-separated header.payload.signature string.
        return jwtBuilder.signWith(SignatureAlgorithm.RS256, kf.generatePrivate(spec)).compact();
    }

    /**
     * Create an ES256 signed JWT to establish an MQTT connection.
     *
     * @throws Exception if the private key file cannot be read or parsed
     */
    public static String createJwtEs(String projectId,
                                     String privateKeyFile,
                                     int expirationMinutes)
            throws Exception {
        // The steps match createJwtRsa, except that the file must hold an EC private key.
        LocalDateTime now = LocalDateTime.now();

        // The audience field is set to the project id.
        JwtBuilder jwtBuilder = Jwts.builder()
                .setIssuedAt(DateUtils.asDate(now))
                .setExpiration(DateUtils.asDate(now.plusMinutes(expirationMinutes)))
                .setAudience(projectId);

        byte[] keyBytes = Files.readAllBytes(Paths.get(privateKeyFile));
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("EC");

        // The EC key is signed with ES256, so an RSA key file fails earlier, in generatePrivate.
        return jwtBuilder.signWith(SignatureAlgorithm.ES256, kf.generatePrivate(spec)).compact();
    }
}
