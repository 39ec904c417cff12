/*
 * Keeps the application-wide state shared through injection: the loaded `Configuration`, an
 * observable list of connection profiles, the last used profile, the ad hoc connection flag and
 * profile, and the primary stage. The profile list is a working copy. `loadConfiguration` fills it
 * from the configuration, and `saveConfiguration` writes it back with the last profile's name
 * before saving. Most settings accessors pass straight through to the `Configuration` object, so
 * changes take effect in memory at once but reach disk only on the next `saveConfiguration`. Until
 * `loadConfiguration` runs, every setting comes from a default `Configuration`.
 */
package de.zentevex.mqttfx.model;

import de.zentevex.mqttfx.configuration.Configuration;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.UIConfiguration;
import de.zentevex.mqttfx.ui.theme.Style;

import jakarta.enterprise.inject.Produces;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton holding the application-wide state: the configuration with its connection profiles
 * and settings, and the primary stage.
 */
@Singleton
public class MqttFXAppModel {

    private static final Logger LOGGER = LogManager.getLogger(MqttFXAppModel.class);

    /** The most received messages kept in the message view. */
    public static final int RECEIVED_MESSAGES_BUFFER_SIZE = 5000;

    @Inject
    private ConfigurationManager configurationManager;

    /**
     * Starts as a default `Configuration`, so the pass-through getters work before loading.
     * `loadConfiguration` replaces this object, so anything that kept the earlier instance keeps
     * the defaults.
     */
    private Configuration configuration = new Configuration();

    private Stage primaryStage;

    /**
     * The UI-facing copy of the configuration's profiles. Edits made here reach the configuration
     * only in `saveConfiguration`.
     */
    private ObservableList<ConnectionProfile> connectionProfiles;

    /**
     * Held as an object but persisted as a name. It is matched by name on load and stored as a
     * name on save.
     */
    private ObjectProperty<ConnectionProfile> lastConnectionProfileProperty;

    private BooleanProperty adHocConnectionProperty;

    private ObjectProperty<ConnectionProfile> adHocConnectionProfileProperty;

    /**
     * Reads the configuration from the working directory; a missing or unreadable file gives the
     * default configuration. False only when the working directory can't be made.
     */
    public boolean loadConfiguration() {
        File workingDir = new File(configurationManager.getWorkingDir());
        // Creates the working directory, including parents, when it is missing. If it can't be
        // created, the current configuration and profile list are left untouched.
        if (!workingDir.isDirectory() && !workingDir.mkdirs()) {
            LOGGER.error("Could not create the working directory " + workingDir);
            return false;
        }
        configuration = configurationManager.load().orElseGet(Configuration::new);
        // `setAll` replaces the contents in one change while keeping the same `ObservableList`
        // instance, so views bound to it stay attached.
        getConnectionProfiles().setAll(configuration.getConnectionProfiles());
        // The first profile whose name equals the saved last profile name becomes the last
        // profile. With no match, for example a name no profile has anymore, the previous value is
        // kept rather than cleared.
        getConnectionProfiles().stream()
                .filter(profile -> profile.getProfileName().equals(configuration.getLastConnectionProfileName()))
                .findFirst()
                .ifPresent(this::setLastConnectionProfile);
        return true;
    }

    public void saveConfiguration() {
        // Copies into a new `ArrayList`, so the configuration about to be saved does not hold the
        // observable list itself.
        configuration.setConnectionProfiles(new ArrayList<>(getConnectionProfiles()));
        // With no last profile an empty name is stored, which `loadConfiguration` later matches
        // only to a profile whose name is empty.
        configuration.setLastConnectionProfileName(getLastConnectionProfile() == null ? "" : getLastConnectionProfile().getProfileName());
        configurationManager.save(configuration);
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    /**
     * Also the instance injected wherever a UIConfiguration is asked for.
     */
    @Produces
    public UIConfiguration getUIConfiguration() {
        // Reads from whichever `Configuration` is current at the time of the call, so a call
        // before loading returns the default configuration's value.
        return configuration.getUiConfiguration();
    }

    public String getLicense() {
        // Never returns null: a configuration without a license gives "".
        return configuration.getLicense() == null ? "" : configuration.getLicense();
    }

    public void setLicense(String license) {
        configuration.setLicense(license);
    }

    public Style getStyle() {
        return configuration.getStyle();
    }

    public void setStyle(Style style) {
        configuration.setStyle(style);
    }

    public String getCustomStyleCssFile() {
        return configuration.getCustomStyleCssFile();
    }

    public void setCustomStyleCssFile(String customStyleCssFile) {
        configuration.setCustomStyleCssFile(customStyleCssFile);
    }

    public boolean isCheckForUpdatesOnAppStart() {
        return configuration.isCheckForUpdatesOnAppStart();
    }

    public void setCheckForUpdatesOnAppStart(boolean checkForUpdatesOnAppStart) {
        configuration.setCheckForUpdatesOnAppStart(checkForUpdatesOnAppStart);
    }

    public boolean isClearMessageBufferOnUnsubscribeEnabled() {
        return configuration.isClearMessageBufferOnUnsubscribe();
    }

    public void setClearMessageBufferOnUnsubscribeEnabled(boolean enabled) {
        configuration.setClearMessageBufferOnUnsubscribe(enabled);
    }

    public boolean isClearMessageBufferOnDisconnectEnabled() {
        return configuration.isClearMessageBufferOnDisconnect();
    }

    public void setClearMessageBufferOnDisconnectEnabled(boolean enabled) {
        configuration.setClearMessageBufferOnDisconnect(enabled);
    }

    public Boolean isSysTopicsSubscriptionsEnabled() {
        return configuration.isSysTopicsSubscriptionsEnabled();
    }

    public void setSysTopicsSubscriptionsEnabled(boolean enabled) {
        configuration.setSysTopicsSubscriptionsEnabled(enabled);
    }

    public String getLastChoosenDirectory() {
        return configuration.getLastChoosenDirectory();
    }

    public void setLastChoosenDirectory(String lastChoosenDirectory) {
        configuration.setLastChoosenDirectory(lastChoosenDirectory);
    }

    public ObservableList<ConnectionProfile> getConnectionProfiles() {
        if (connectionProfiles == null) {
            connectionProfiles = FXCollections.observableArrayList();
        }
        return connectionProfiles;
    }

    public ObjectProperty<ConnectionProfile> lastConnectionProfileProperty() {
        if (lastConnectionProfileProperty == null) {
            lastConnectionProfileProperty = new SimpleObjectProperty<>();
        }
        return lastConnectionProfileProperty;
    }

    public ConnectionProfile getLastConnectionProfile() {
        return lastConnectionProfileProperty().get();
    }

    public void setLastConnectionProfile(ConnectionProfile lastConnectionProfile) {
        lastConnectionProfileProperty().set(lastConnectionProfile);
    }

    public BooleanProperty adHocConnectionProperty() {
        if (adHocConnectionProperty == null) {
            // Starts false. This class has no setter for it, so it changes only through the
            // property itself.
            adHocConnectionProperty = new SimpleBooleanProperty(false);
        }
        return adHocConnectionProperty;
    }

    public boolean isAdHocConnection() {
        return adHocConnectionProperty().get();
    }

    public ObjectProperty<ConnectionProfile> adHocConnectionProfileProperty() {
        if (adHocConnectionProfileProperty == null) {
            // `saveConfiguration` writes only the profile list and the last profile's name, so
            // this profile is not saved unless it is also in that list.
            adHocConnectionProfileProperty = new SimpleObjectProperty<>();
        }
        return adHocConnectionProfileProperty;
    }

    public ConnectionProfile getAdHocConnectionProfile() {
        return adHocConnectionProfileProperty().get();
    }

    public void setAdHocConnectionProfile(ConnectionProfile adHocConnectionProfile) {
        adHocConnectionProfileProperty().set(adHocConnectionProfile);
    }
}
