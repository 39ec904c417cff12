/*
 * Holds the settings one MQTT connection is opened with, as plain fields with defaults and a
 * getter and setter for each. Because the access type is FIELD, JAXB reads and writes the fields
 * themselves when the profile is stored and loaded. So accessor names such as mqttVersion()
 * without "get" have no effect on the stored form. duplicate() returns a copy that shares no
 * mutable state with this object.
 */
package de.zentevex.mqttfx.configuration;

import de.zentevex.mqttfx.client.MqttVersion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The options of a connection: MQTT version, session, credentials, TLS, last will and proxy.
 * Stored with its profile in the configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectionOptions implements Cloneable {

    /**
     * Empty by default and not checked here; a value passed to setClientId is stored exactly as
     * given.
     */
    private String clientId = "";
    /**
     * Defaults to MQTT 3.1.1. JAXB stores the enum constant by name, so renaming or removing
     * MqttVersion constants affects reading profiles that were stored earlier.
     */
    private MqttVersion mqttVersion = MqttVersion.MQTT_3_1_1;
    /**
     * Clean session and clean start are separate fields, both true by default. Changing
     * mqttVersion therefore leaves each flag's value as it was.
     */
    private boolean cleanSession = true;
    private boolean cleanStart = true;
    /**
     * Neither this value nor sessionExpiryInterval is range-checked here. Zero or negative numbers
     * are stored as given and passed on unchanged to whatever reads them.
     */
    private int keepAliveInterval = 60;
    private long sessionExpiryInterval = 0;
    private boolean automaticReconnect = false;
    private boolean enableSSLTLS = false;
    private boolean useSimpleAuth = false;
    /**
     * No setter clears another field, so the credentials stay stored while useSimpleAuth is false
     * and are there again when it is switched back on. The same holds for the last-will and proxy
     * fields under their own flags.
     */
    private String userName = "";
    private String password = "";
    private boolean useLWT = false;
    private String lastWillDestination = "";
    private String lastWillMessage = "";
    /**
     * Any int is accepted; nothing here checks it against the MQTT QoS levels 0, 1 and 2.
     */
    private int lastWillQos = 0;
    private boolean lastWillRetained = false;
    private boolean useProxy = false;
    private String httpProxyHost = "";
    /**
     * The proxy port is text, not a number, so it may be empty (its default) or non-numeric here.
     * Any conversion to a number is left to the code that reads it.
     */
    private String httpProxyPort = "";
    private String httpProxyUser = "";
    private String httpProxyPassword = "";

    public MqttVersion mqttVersion() {
        return mqttVersion;
    }

    public void setMqttVersion(MqttVersion mqttVersion) {
        this.mqttVersion = mqttVersion;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public void setCleanStart(boolean cleanStart) {
        this.cleanStart = cleanStart;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    public void setSessionExpiryInterval(long sessionExpiryInterval) {
        this.sessionExpiryInterval = sessionExpiryInterval;
    }

    public boolean isAutomaticReconnect() {
        return automaticReconnect;
    }

    public void setAutomaticReconnect(boolean automaticReconnect) {
        this.automaticReconnect = automaticReconnect;
    }

    public boolean isEnableSSLTLS() {
        return enableSSLTLS;
    }

    public void setEnableSSLTLS(boolean enableSSLTLS) {
        this.enableSSLTLS = enableSSLTLS;
    }

    public boolean isUseSimpleAuth() {
        return useSimpleAuth;
    }

    public void setUseSimpleAuth(boolean useSimpleAuth) {
        this.useSimpleAuth = useSimpleAuth;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isUseLWT() {
        return useLWT;
    }

    public void setUseLWT(boolean useLWT) {
        this.useLWT = useLWT;
    }

    public String getLastWillDestination() {
        return lastWillDestination;
    }

    public void setLastWillDestination(String lastWillDestination) {
        this.lastWillDestination = lastWillDestination;
    }

    public String getLastWillMessage() {
        return lastWillMessage;
    }

    public void setLastWillMessage(String lastWillMessage) {
        this.lastWillMessage = lastWillMessage;
    }

    public int getLastWillQos() {
        return lastWillQos;
    }

    public void setLastWillQos(int lastWillQos) {
        this.lastWillQos = lastWillQos;
    }

    public boolean isLastWillRetained() {
        return lastWillRetained;
    }

    public void setLastWillRetained(boolean lastWillRetained) {
        this.lastWillRetained = lastWillRetained;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public void setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    public String getHttpProxyPort() {
        return httpProxyPort;
    }

    public void setHttpProxyPort(String httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    public String getHttpProxyUser() {
        return httpProxyUser;
    }

    public void setHttpProxyUser(String httpProxyUser) {
        this.httpProxyUser = httpProxyUser;
    }

    public String getHttpProxyPassword() {
        return httpProxyPassword;
    }

    public void setHttpProxyPassword(String httpProxyPassword) {
        this.httpProxyPassword = httpProxyPassword;
    }

    /**
     * Every field is a value, so a field-by-field copy is a full copy.
     */
    public ConnectionOptions duplicate() {
        // clone() is Object's field-by-field copy. It succeeds because this class implements
        // Cloneable, so the catch below does not run in practice.
        try {
            return (ConnectionOptions) clone();
        } catch (CloneNotSupportedException ex) {
            // Wrapping the checked exception lets callers use duplicate() without a try block.
            throw new IllegalStateException(ex);
        }
    }
}
