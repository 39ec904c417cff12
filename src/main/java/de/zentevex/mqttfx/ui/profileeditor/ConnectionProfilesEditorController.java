/*
 * Edits working copies of the model's connection profiles in a list with one form beside it. Each
 * time the window shows, reload duplicates every model profile and records each copy's original in
 * originals. A selection change first stores the form into the copy shown so far via store, then
 * fills the form from the new copy via show. apply stores the form once more, drops model profiles
 * whose copy was deleted, writes edited values onto the originals, adds new copies and saves the
 * configuration. Apply then reloads, OK hides the window, and Cancel hides it with the model
 * untouched.
 */
package de.zentevex.mqttfx.ui.profileeditor;

import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.GoogleCloudIotOptions;
import de.zentevex.mqttfx.configuration.ProfileType;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.Stages;
import de.zentevex.mqttfx.util.GoogleCloudIotUtils;

import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

/**
 * Edits copies of the model's connection profiles; Apply and OK write them back into the model
 * and save the configuration, Cancel drops them. The copies are made anew each time the editor
 * is shown.
 */
public class ConnectionProfilesEditorController {

    @FXML private ResourceBundle resources;
    @FXML private ListView<ConnectionProfile> profilesListView;
    @FXML private Node formPane;
    @FXML private TextField profileNameField;
    @FXML private ComboBox<ProfileType> profileTypeComboBox;
    @FXML private TextField brokerAddressField;
    @FXML private TextField brokerPortField;
    @FXML private TextField clientIdField;
    @FXML private ComboBox<MqttVersion> mqttVersionComboBox;
    @FXML private CheckBox cleanSessionCheckBox;
    @FXML private CheckBox cleanStartCheckBox;
    @FXML private TextField keepAliveField;
    @FXML private TextField sessionExpiryField;
    @FXML private CheckBox automaticReconnectCheckBox;
    @FXML private CheckBox useSimpleAuthCheckBox;
    @FXML private TextField userNameField;
    @FXML private TextField passwordField;
    @FXML private CheckBox enableSSLTLSCheckBox;
    @FXML private CheckBox useLWTCheckBox;
    @FXML private TextField lastWillTopicField;
    @FXML private TextField lastWillMessageField;
    @FXML private ComboBox<Integer> lastWillQosComboBox;
    @FXML private CheckBox lastWillRetainedCheckBox;
    @FXML private CheckBox useProxyCheckBox;
    @FXML private TextField proxyHostField;
    @FXML private TextField proxyPortField;
    @FXML private TextField proxyUserField;
    @FXML private TextField proxyPasswordField;
    @FXML private Node googleCloudIotPane;
    @FXML private TextField projectIdField;
    @FXML private TextField registryIdField;
    @FXML private TextField deviceIdField;
    @FXML private TextField privateKeyFileField;
    @FXML private ComboBox<String> cloudRegionComboBox;
    @FXML private ComboBox<String> algorithmComboBox;
    @FXML private TextField tokenExpMinutesField;
    @FXML private TextField mqttBridgeHostnameField;
    @FXML private ComboBox<Integer> mqttBridgePortComboBox;
    @FXML private ComboBox<String> messageTypeComboBox;
    @FXML private Label messageLabel;

    @Inject private MqttFXAppModel appModel;
    @Inject private Stages stages;

    /**
     * Each copy in the list mapped to the model's profile it was made from; new profiles have none.
     */
    private final Map<ConnectionProfile, ConnectionProfile> originals = new HashMap<>();

    /**
     * The copy the form shows.
     */
    private ConnectionProfile shown;

    @FXML
    public void initialize() {
        profileTypeComboBox.getItems().setAll(ProfileType.values());
        mqttVersionComboBox.getItems().setAll(MqttVersion.values());
        // The three MQTT QoS levels.
        lastWillQosComboBox.getItems().setAll(0, 1, 2);
        cloudRegionComboBox.setItems(GoogleCloudIotUtils.cloudRegions());
        algorithmComboBox.setItems(GoogleCloudIotUtils.algorithms());
        mqttBridgePortComboBox.setItems(GoogleCloudIotUtils.mqttBridgePorts());
        messageTypeComboBox.setItems(GoogleCloudIotUtils.messageTypes());
        // The Google Cloud IoT fields appear only when that profile type is chosen; binding
        // managed to visible lets the hidden pane give up its layout space.
        googleCloudIotPane.visibleProperty().bind(profileTypeComboBox.valueProperty().isEqualTo(ProfileType.GOOGLE_CLOUD_IOT));
        googleCloudIotPane.managedProperty().bind(googleCloudIotPane.visibleProperty());
        // With no copy selected the whole form is disabled, so no edit can be made that store
        // would have nowhere to put.
        formPane.disableProperty().bind(profilesListView.getSelectionModel().selectedItemProperty().isNull());
        profilesListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selected) -> {
            // Reached when the selection is set back to the copy already shown, as the runLater
            // below does, or when a list change leaves nothing selected while shown is null;
            // nothing must be stored or reshown then.
            if (selected == shown) {
                return;
            }
            // The form's values go into the copy shown so far; a value it can't take keeps that
            // copy selected.
            if (shown != null && !store(shown)) {
                ConnectionProfile keep = shown;
                // The selection can't be reverted from inside its own change listener, so it is
                // reset later on the FX thread; that change then finds selected equal to shown and
                // returns at once.
                Platform.runLater(() -> profilesListView.getSelectionModel().select(keep));
                return;
            }
            show(selected);
        });
        profilesListView.sceneProperty().flatMap(Scene::windowProperty).flatMap(Window::showingProperty)
                .addListener((observable, wasShowing, showing) -> {
                    if (Boolean.TRUE.equals(showing)) {
                        // Rebuilding on every showing discards copies left by Cancel or by closing
                        // the window, and selects the first profile.
                        reload(0);
                    }
                });
    }

    @FXML
    public void onNew() {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setProfileName(resources.getString("connectionprofile.editor.NewProfileName"));
        // A fresh random client id, the same kind the Generate button gives.
        profile.getConnectionOptions().setClientId(newClientId());
        // The new copy has no entry in originals, so apply adds it to the model itself.
        profilesListView.getItems().add(profile);
        profilesListView.getSelectionModel().select(profile);
    }

    @FXML
    public void onCopy() {
        // Storing first makes the duplicate carry the form's current values; with an invalid field
        // nothing is copied and the message stays.
        if (shown != null && store(shown)) {
            ConnectionProfile copy = shown.duplicate();
            // The CopyName pattern gets the shown profile's name as argument 0.
            copy.setProfileName(MessageFormat.format(resources.getString("connectionprofile.editor.CopyName"), shown.getProfileName()));
            profilesListView.getItems().add(copy);
            profilesListView.getSelectionModel().select(copy);
        }
    }

    @FXML
    public void onDelete() {
        ConnectionProfile deleted = shown;
        if (deleted != null) {
            // Cleared before the removal, whose selection change would otherwise store the form
            // into the deleted copy.
            shown = null;
            // Without its mapping the original is no longer among the values of originals, so
            // apply's retainAll removes it from the model.
            originals.remove(deleted);
            profilesListView.getItems().remove(deleted);
            messageLabel.setText("");
        }
    }

    @FXML
    public void onGenerateClientId() {
        clientIdField.setText(newClientId());
    }

    @FXML
    public void onApply() {
        // Taken before apply because reload rebuilds the list; with nothing selected, -1 becomes 0
        // through Math.max and the first copy is selected.
        int selected = profilesListView.getSelectionModel().getSelectedIndex();
        if (apply()) {
            reload(Math.max(selected, 0));
        }
    }

    @FXML
    public void onOK() {
        // An invalid field keeps the editor open, with the message naming it.
        if (apply()) {
            stages.hideConnectionProfilesEditor();
        }
    }

    @FXML
    public void onCancel() {
        // The copies are left as they are; the next showing replaces them through reload.
        stages.hideConnectionProfilesEditor();
    }

    private String newClientId() {
        // A random UUID with its hyphens removed: 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Fresh copies of the model's profiles, the one at the given index selected.
     */
    private void reload(int selectedIndex) {
        // Reset first, so the selection change caused by clearing the list finds selected equal to
        // shown and stores nothing into a copy about to be dropped.
        shown = null;
        originals.clear();
        messageLabel.setText("");
        profilesListView.getItems().clear();
        appModel.getConnectionProfiles().forEach(profile -> {
            ConnectionProfile copy = profile.duplicate();
            originals.put(copy, profile);
            profilesListView.getItems().add(copy);
        });
        // On an empty model index 0 is out of range, nothing gets selected and the form stays
        // disabled.
        profilesListView.getSelectionModel().select(selectedIndex);
    }

    /**
     * Deleted profiles leave the model, changed ones take the copies' values, new ones are added.
     * The model's profiles stay the same objects, so whoever holds one (the client model, the
     * connector bar) keeps it.
     */
    private boolean apply() {
        // The form's unsaved edits go into the shown copy first; a refused field aborts before the
        // model is changed.
        if (shown != null && !store(shown)) {
            return false;
        }
        // Runs before the loop because new copies have no entry in originals and would be removed
        // right after being added; retainAll compares with equals.
        appModel.getConnectionProfiles().retainAll(originals.values());
        for (ConnectionProfile copy : profilesListView.getItems()) {
            ConnectionProfile original = originals.get(copy);
            // No original means the copy came from New or Copy, so the copy itself joins the
            // model.
            if (original == null) {
                appModel.getConnectionProfiles().add(copy);
            } else {
                // Name, type, broker address, port and both option sets are everything store
                // writes, so no edit made in the form is left behind.
                original.setProfileName(copy.getProfileName());
                original.setProfileType(copy.getProfileType());
                original.setBrokerAddress(copy.getBrokerAddress());
                original.setBrokerPort(copy.getBrokerPort());
                original.setConnectionOptions(copy.getConnectionOptions());
                original.setGoogleCloudIotOptions(copy.getGoogleCloudIotOptions());
            }
        }
        // Saved once, after all removals, updates and additions.
        appModel.saveConfiguration();
        return true;
    }

    private void show(ConnectionProfile profile) {
        shown = profile;
        messageLabel.setText("");
        // With no profile the form keeps its last values, but the binding in initialize disables
        // it.
        if (profile == null) {
            return;
        }
        profileNameField.setText(profile.getProfileName());
        profileTypeComboBox.setValue(profile.getProfileType());
        brokerAddressField.setText(profile.getBrokerAddress());
        brokerPortField.setText(profile.getBrokerPort());
        ConnectionOptions options = profile.getConnectionOptions();
        clientIdField.setText(options.getClientId());
        mqttVersionComboBox.setValue(options.mqttVersion());
        cleanSessionCheckBox.setSelected(options.isCleanSession());
        cleanStartCheckBox.setSelected(options.isCleanStart());
        // Numbers are shown as decimal text; store parses them back after checking their range.
        keepAliveField.setText(String.valueOf(options.getKeepAliveInterval()));
        sessionExpiryField.setText(String.valueOf(options.getSessionExpiryInterval()));
        automaticReconnectCheckBox.setSelected(options.isAutomaticReconnect());
        useSimpleAuthCheckBox.setSelected(options.isUseSimpleAuth());
        userNameField.setText(options.getUserName());
        passwordField.setText(options.getPassword());
        enableSSLTLSCheckBox.setSelected(options.isEnableSSLTLS());
        useLWTCheckBox.setSelected(options.isUseLWT());
        lastWillTopicField.setText(options.getLastWillDestination());
        lastWillMessageField.setText(options.getLastWillMessage());
        lastWillQosComboBox.setValue(options.getLastWillQos());
        lastWillRetainedCheckBox.setSelected(options.isLastWillRetained());
        useProxyCheckBox.setSelected(options.isUseProxy());
        proxyHostField.setText(options.getHttpProxyHost());
        proxyPortField.setText(options.getHttpProxyPort());
        proxyUserField.setText(options.getHttpProxyUser());
        proxyPasswordField.setText(options.getHttpProxyPassword());
        GoogleCloudIotOptions googleCloudIotOptions = profile.getGoogleCloudIotOptions();
        projectIdField.setText(googleCloudIotOptions.getProjectId());
        registryIdField.setText(googleCloudIotOptions.getRegistryId());
        deviceIdField.setText(googleCloudIotOptions.getDeviceId());
        privateKeyFileField.setText(googleCloudIotOptions.getPrivateKeyFile());
        cloudRegionComboBox.setValue(googleCloudIotOptions.getCloudRegion());
        algorithmComboBox.setValue(googleCloudIotOptions.getAlgorithm());
        tokenExpMinutesField.setText(String.valueOf(googleCloudIotOptions.getTokenExpMinutes()));
        mqttBridgeHostnameField.setText(googleCloudIotOptions.getMqttBridgeHostname());
        mqttBridgePortComboBox.setValue(googleCloudIotOptions.getMqttBridgePort());
        messageTypeComboBox.setValue(googleCloudIotOptions.getMessageType());
    }

    /**
     * Writes the form into the profile, unless a field holds a value the profile can't take: then
     * the message names it and nothing is written.
     */
    private boolean store(ConnectionProfile profile) {
        // A blank name is refused before any number is checked.
        if (profileNameField.getText().isBlank()) {
            messageLabel.setText(resources.getString("connectionprofile.editor.message.NoName"));
            return false;
        }
        // The checks short-circuit, so only the first bad field is reported. 4294967295 is 2^32 −
        // 1, too large for an int. The proxy port is checked only while the proxy is used.
        // Example: a keep alive of 70000 is refused.
        if (!isNumber(brokerPortField, "connectionprofile.editor.label.BrokerPort", 65535)
                || !isNumber(keepAliveField, "connectionprofile.editor.label.KeepAlive", 65535)
                || !isNumber(sessionExpiryField, "connectionprofile.editor.label.SessionExpiry", 4294967295L)
                || (useProxyCheckBox.isSelected() && !isNumber(proxyPortField, "connectionprofile.editor.label.ProxyPort", 65535))
                || !isNumber(tokenExpMinutesField, "connectionprofile.editor.label.TokenExpMinutes", Integer.MAX_VALUE)) {
            return false;
        }
        // Nothing above wrote to the profile, so a refused store leaves it unchanged.
        profile.setProfileName(profileNameField.getText().trim());
        profile.setProfileType(profileTypeComboBox.getValue());
        profile.setBrokerAddress(brokerAddressField.getText().trim());
        // The port is kept as trimmed text; its range was checked above.
        profile.setBrokerPort(brokerPortField.getText().trim());
        ConnectionOptions options = profile.getConnectionOptions();
        options.setClientId(clientIdField.getText().trim());
        options.setMqttVersion(mqttVersionComboBox.getValue());
        options.setCleanSession(cleanSessionCheckBox.isSelected());
        options.setCleanStart(cleanStartCheckBox.isSelected());
        // Can't throw: isNumber limited the text to 0..65535.
        options.setKeepAliveInterval(Integer.parseInt(keepAliveField.getText().trim()));
        // A long, since the checked range goes past Integer.MAX_VALUE.
        options.setSessionExpiryInterval(Long.parseLong(sessionExpiryField.getText().trim()));
        options.setAutomaticReconnect(automaticReconnectCheckBox.isSelected());
        options.setUseSimpleAuth(useSimpleAuthCheckBox.isSelected());
        // User name and password are stored untrimmed, so surrounding spaces stay part of them.
        options.setUserName(userNameField.getText());
        options.setPassword(passwordField.getText());
        options.setEnableSSLTLS(enableSSLTLSCheckBox.isSelected());
        options.setUseLWT(useLWTCheckBox.isSelected());
        options.setLastWillDestination(lastWillTopicField.getText().trim());
        options.setLastWillMessage(lastWillMessageField.getText());
        options.setLastWillQos(lastWillQosComboBox.getValue());
        options.setLastWillRetained(lastWillRetainedCheckBox.isSelected());
        options.setUseProxy(useProxyCheckBox.isSelected());
        options.setHttpProxyHost(proxyHostField.getText().trim());
        // Stored even when unchecked, which happens while the proxy is off.
        options.setHttpProxyPort(proxyPortField.getText().trim());
        options.setHttpProxyUser(proxyUserField.getText());
        options.setHttpProxyPassword(proxyPasswordField.getText());
        GoogleCloudIotOptions googleCloudIotOptions = profile.getGoogleCloudIotOptions();
        googleCloudIotOptions.setProjectId(projectIdField.getText().trim());
        googleCloudIotOptions.setRegistryId(registryIdField.getText().trim());
        googleCloudIotOptions.setDeviceId(deviceIdField.getText().trim());
        googleCloudIotOptions.setPrivateKeyFile(privateKeyFileField.getText().trim());
        googleCloudIotOptions.setCloudRegion(cloudRegionComboBox.getValue());
        googleCloudIotOptions.setAlgorithm(algorithmComboBox.getValue());
        // Can't throw: the check above capped this value at Integer.MAX_VALUE.
        googleCloudIotOptions.setTokenExpMinutes(Integer.parseInt(tokenExpMinutesField.getText().trim()));
        googleCloudIotOptions.setMqttBridgeHostname(mqttBridgeHostnameField.getText().trim());
        googleCloudIotOptions.setMqttBridgePort(mqttBridgePortComboBox.getValue());
        googleCloudIotOptions.setMessageType(messageTypeComboBox.getValue());
        messageLabel.setText("");
        // Redraws the list cells so an edited profile name shows at once.
        profilesListView.refresh();
        return true;
    }

    /**
     * A whole number from 0 to max; anything else is refused with a message naming the field.
     */
    private boolean isNumber(TextField field, String labelKey, long max) {
        try {
            // For example, " 1883 " parses to 1883 and passes, "-1" fails the range check, and
            // "abc" or a number beyond the long range throws and is refused.
            long value = Long.parseLong(field.getText().trim());
            if (value >= 0 && value <= max) {
                return true;
            }
        } catch (NumberFormatException ex) {
            // refused below
        }
        // The NoNumber pattern gets the field's label as argument 0 and its untrimmed text as
        // argument 1.
        messageLabel.setText(MessageFormat.format(resources.getString("connectionprofile.editor.message.NoNumber"),
                resources.getString(labelKey), field.getText()));
        // Focus goes to the offending field so it can be corrected straight away.
        field.requestFocus();
        return false;
    }
}
