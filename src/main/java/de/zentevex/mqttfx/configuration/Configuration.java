/*
 * Holds the whole stored configuration as a JAXB root element. FIELD access means the fields
 * themselves, not the getters, are written and read. The field initialisers give the values of a
 * fresh configuration, and they stay in place for any element a loaded file does not contain. The
 * accessors store and return values without checks or copies.
 */
package de.zentevex.mqttfx.configuration;

import de.zentevex.mqttfx.ui.theme.Style;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The whole configuration as it is stored in the working directory.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Configuration {
    /**
     * Defaults to the current format version. After loading, it holds the version stored in the
     * file, which can differ from MQTTFX_CONFIG_VERSION.
     */
    private String configVersion = AppInfo.MQTTFX_CONFIG_VERSION;
    /**
     * Starts as an empty, non-null list. The getter returns this same list, so callers that add or
     * remove profiles change the configuration directly.
     */
    private List<ConnectionProfile> connectionProfiles = new ArrayList<>();
    /**
     * Defaults to an empty string rather than null.
     */
    private String lastConnectionProfileName = "";
    private UIConfiguration uiConfiguration = new UIConfiguration();
    /**
     * A configuration that stores no style uses LIGHT.
     */
    private Style style = Style.LIGHT;
    private String customStyleCssFile = "";
    private boolean checkForUpdatesOnAppStart = false;
    private boolean clearMessageBufferOnUnsubscribe = false;
    private boolean clearMessageBufferOnDisconnect = false;
    private boolean sysTopicsSubscriptionsEnabled = false;
    private String license = "";
    /**
     * Read from the system property each time a Configuration is constructed, so it starts as the
     * current user's home directory unless the file stores another.
     */
    private String lastChoosenDirectory = System.getProperty("user.home");

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public List<ConnectionProfile> getConnectionProfiles() {
        return connectionProfiles;
    }

    /**
     * The list is kept as passed, without copying, and null is accepted.
     */
    public void setConnectionProfiles(List<ConnectionProfile> connectionProfiles) {
        this.connectionProfiles = connectionProfiles;
    }

    public String getLastConnectionProfileName() {
        return lastConnectionProfileName;
    }

    public void setLastConnectionProfileName(String lastConnectionProfileName) {
        this.lastConnectionProfileName = lastConnectionProfileName;
    }

    public UIConfiguration getUiConfiguration() {
        return uiConfiguration;
    }

    public void setUiConfiguration(UIConfiguration uiConfiguration) {
        this.uiConfiguration = uiConfiguration;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getCustomStyleCssFile() {
        return customStyleCssFile;
    }

    public void setCustomStyleCssFile(String customStyleCssFile) {
        this.customStyleCssFile = customStyleCssFile;
    }

    public boolean isCheckForUpdatesOnAppStart() {
        return checkForUpdatesOnAppStart;
    }

    public void setCheckForUpdatesOnAppStart(boolean checkForUpdatesOnAppStart) {
        this.checkForUpdatesOnAppStart = checkForUpdatesOnAppStart;
    }

    public boolean isClearMessageBufferOnUnsubscribe() {
        return clearMessageBufferOnUnsubscribe;
    }

    public void setClearMessageBufferOnUnsubscribe(boolean clearMessageBufferOnUnsubscribe) {
        this.clearMessageBufferOnUnsubscribe = clearMessageBufferOnUnsubscribe;
    }

    public boolean isClearMessageBufferOnDisconnect() {
        return clearMessageBufferOnDisconnect;
    }

    public void setClearMessageBufferOnDisconnect(boolean clearMessageBufferOnDisconnect) {
        this.clearMessageBufferOnDisconnect = clearMessageBufferOnDisconnect;
    }

    public boolean isSysTopicsSubscriptionsEnabled() {
        return sysTopicsSubscriptionsEnabled;
    }

    public void setSysTopicsSubscriptionsEnabled(boolean sysTopicsSubscriptionsEnabled) {
        this.sysTopicsSubscriptionsEnabled = sysTopicsSubscriptionsEnabled;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getLastChoosenDirectory() {
        return lastChoosenDirectory;
    }

    public void setLastChoosenDirectory(String lastChoosenDirectory) {
        this.lastChoosenDirectory = lastChoosenDirectory;
    }
}
