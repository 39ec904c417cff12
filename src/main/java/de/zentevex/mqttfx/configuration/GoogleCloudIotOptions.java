/*
 * Holds the settings of a profile that connects through Google Cloud IoT's MQTT bridge, each
 * starting from a default in GoogleCloudIotUtils and stored by JAXB field by field. topicPrefix()
 * and clientId() build their strings from the current field values on every call, so they reflect
 * any setter at once. duplicate() copies all fields, which are only strings and ints, so the copy
 * shares nothing mutable.
 */
package de.zentevex.mqttfx.configuration;

import de.zentevex.mqttfx.util.GoogleCloudIotUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The options of a Google Cloud IoT profile: the device's identity, its private key for the JWT
 * and the MQTT bridge.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GoogleCloudIotOptions implements Cloneable {

    private String projectId = GoogleCloudIotUtils.DEFAULT_PROJECT_ID;
    private String registryId = GoogleCloudIotUtils.DEFAULT_REGISTRY_ID;
    private String deviceId = GoogleCloudIotUtils.DEFAULT_DEVICE_ID;
    private String privateKeyFile = GoogleCloudIotUtils.DEFAULT_PRIVATE_KEY_FILE;
    private String cloudRegion = GoogleCloudIotUtils.DEFAULT_CLOUD_REGION;
    private String algorithm = GoogleCloudIotUtils.DEFAULT_ALGORITHM;
    private int tokenExpMinutes = GoogleCloudIotUtils.DEFAULT_TOKEN_EXP_MINS;
    private String mqttBridgeHostname = GoogleCloudIotUtils.DEFAULT_MQTT_BRIDGE_HOSTNAME;
    /**
     * An int here, unlike the text brokerPort in ConnectionProfile.
     */
    private int mqttBridgePort = GoogleCloudIotUtils.DEFAULT_MQTT_BRIDGE_PORT;
    private String messageType = GoogleCloudIotUtils.DEFAULT_MESSAGE_TYPE;

    /**
     * The topics of a device start with this prefix, e.g. "/devices/my-device/".
     */
    public String topicPrefix() {
        // With deviceId "d1" the result is "/devices/d1/". An empty id gives "/devices//" and a
        // null id gives "/devices/null/".
        return "/devices/" + deviceId + "/";
    }

    /**
     * The client id the MQTT bridge expects.
     */
    public String clientId() {
        // Example: project "p", region "r", registry "g" and device "d" give
        // "projects/p/locations/r/registries/g/devices/d". String.format writes a null field as
        // "null".
        return String.format("projects/%s/locations/%s/registries/%s/devices/%s", projectId, cloudRegion, registryId, deviceId);
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getRegistryId() {
        return registryId;
    }

    public void setRegistryId(String registryId) {
        this.registryId = registryId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPrivateKeyFile() {
        return privateKeyFile;
    }

    public void setPrivateKeyFile(String privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    public String getCloudRegion() {
        return cloudRegion;
    }

    public void setCloudRegion(String cloudRegion) {
        this.cloudRegion = cloudRegion;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getTokenExpMinutes() {
        return tokenExpMinutes;
    }

    public void setTokenExpMinutes(int tokenExpMinutes) {
        this.tokenExpMinutes = tokenExpMinutes;
    }

    public String getMqttBridgeHostname() {
        return mqttBridgeHostname;
    }

    public void setMqttBridgeHostname(String mqttBridgeHostname) {
        this.mqttBridgeHostname = mqttBridgeHostname;
    }

    public int getMqttBridgePort() {
        return mqttBridgePort;
    }

    public void setMqttBridgePort(int mqttBridgePort) {
        this.mqttBridgePort = mqttBridgePort;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public GoogleCloudIotOptions duplicate() {
        try {
            // Object's field copy is complete here because every field is immutable or primitive.
            // The catch does not run because the class implements Cloneable.
            return (GoogleCloudIotOptions) clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
