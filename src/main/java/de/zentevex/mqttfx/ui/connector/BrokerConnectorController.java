/*
 * Runs the broker connection bar: a profile combo box or ad-hoc address and port fields, connect,
 * cancel, disconnect and editor buttons, a status indicator, and labels for security, simple auth,
 * last will and MQTT version. initialize registers listeners on the client's connect and
 * disconnect services, on the client model's connected and connection-lost flags, and on the app
 * model's last and ad-hoc profiles. It also binds each button's disabled state to the connected
 * flag and to whether a service is running. Choosing a profile writes it to both the app model and
 * the client model, and the connect handlers then restart the connect service.
 * connectionStatusIndicator is assigned only after the listeners that call it have been
 * registered.
 */
package de.zentevex.mqttfx.ui.connector;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.shichimifx.control.Indicator;
import de.jensd.shichimifx.utils.SimpleInputConstraints;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.ProfileType;
import de.zentevex.mqttfx.entities.ConnectionProfileNameComparator;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.services.BrokerConnectService;
import de.zentevex.mqttfx.services.BrokerDisconnectService;
import de.zentevex.mqttfx.ui.Stages;
import de.zentevex.mqttfx.ui.cells.ConnectionProfileComboBoxCell;
import de.zentevex.mqttfx.util.ConnectionProfileDebugUtil;

import jakarta.inject.Inject;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BrokerConnectorController {

    private static final Logger LOGGER = LogManager.getLogger(BrokerConnectorController.class);
    /**
     * Em size shared by the ad-hoc toggle and editor button icons; the status labels use their own
     * smaller sizes.
     */
    private static final String ICON_SIZE = "1.8em";

    /**
     * Both logos are loaded when the controller is constructed; initialize shows one of them
     * depending on the edition.
     */
    private final Image hivemqCloudLogo = new Image("/images/hivemq_cloud_logo.png");
    private final Image mqttfxLogo = new Image("/images/mqttfx_header_logo.png");

    @FXML private ResourceBundle resources;
    @FXML private VBox connectionStatusIndicatorBox;
    @FXML private ComboBox<ConnectionProfile> connectionProfileComboBox;
    @FXML private Button brokerConnectButton;
    @FXML private Button brokerDisconnectButton;
    @FXML private Button brokerConnectCancelButton;
    @FXML private Button editConnectionProfilesButton;
    @FXML private Label feedbackLabel;
    @FXML private ProgressIndicator connectionProgress;
    @FXML private Label secureStatusLabel;
    @FXML private ToggleButton adHocConnectionToggle;

    @FXML private HBox profileConnectionBox;
    @FXML private HBox adHocConnectionBox;
    @FXML private Button adHocConnectButton;
    @FXML private TextField adHocBrokerAddressField;
    @FXML private TextField adHocBrokerPortField;

    @FXML private Label mqttVersionLabel;
    @FXML private Label useSimpleAuthLabel;
    @FXML private Label useLWTLabel;
    @FXML private ImageView logoImageView;
    @FXML private HBox mainBox;

    /**
     * Created in code rather than FXML and added to connectionStatusIndicatorBox partway through
     * initialize, so it is null until that point.
     */
    private Indicator connectionStatusIndicator;

    @Inject private MqttFXAppModel appModel;
    @Inject private MqttFXClientModel clientModel;
    @Inject private MqttFXClient mqttClient;
    @Inject private Stages stages;

    /**
     * Both services come from mqttClient in initialize; the handlers below restart or cancel these
     * same instances, whose state listeners update the feedback label and indicator.
     */
    private BrokerConnectService connectService;
    private BrokerDisconnectService disconnectService;

    @FXML
    public void initialize() {
        if (AppInfo.isHiveMQCloudEdition()) {
            logoImageView.setImage(hivemqCloudLogo);
        } else {
            logoImageView.setImage(mqttfxLogo);
        }

        GlyphsFactory gf = FontAwesomeIconFactory.get();
        // The toggle shows only an icon: FILE in profile mode, BOLT in ad-hoc mode, swapped by the
        // listener below.
        gf.setIcon(adHocConnectionToggle, FontAwesomeIcon.FILE, ICON_SIZE, ContentDisplay.TOP);
        adHocConnectionToggle.setText("");
        // Switching modes also swaps the client model's profile: the stored ad-hoc profile when
        // turned on, the last combo profile when turned off.
        adHocConnectionToggle.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                gf.setIcon(adHocConnectionToggle, FontAwesomeIcon.BOLT, ICON_SIZE, ContentDisplay.TOP);
                showAdHocConnectionProfile();
            } else {
                gf.setIcon(adHocConnectionToggle, FontAwesomeIcon.FILE, ICON_SIZE, ContentDisplay.TOP);
                showLastConnectionProfile();
            }
        });

        gf.setIcon(editConnectionProfilesButton, FontAwesomeIcon.GEAR, ICON_SIZE, ContentDisplay.TOP);
        editConnectionProfilesButton.setText("");

        connectService = mqttClient.getBrokerConnectService();
        // Maps connect-service states to the view: SUCCEEDED clears the text and shows PASS,
        // CANCELLED shows INDETERMINDED, and FAILED shows the service's feedback text and FAIL.
        connectService.stateProperty().addListener((observable, oldValue, newValue) -> {
            switch (newValue) {

                case SUCCEEDED:
                    feedbackLabel.setText("");
                    connectionStatusIndicator.setResult(Indicator.Result.PASS);
                    break;

                case CANCELLED:
                    // restart() also passes through CANCELLED after an earlier run; only a run
                    // that is cancelled while it runs clears the connecting text.
                    if (oldValue == Worker.State.RUNNING || oldValue == Worker.State.SCHEDULED) {
                        feedbackLabel.setText("");
                    }
                    connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED);
                    break;

                default:
                    // The connecting text of onConnect and the indicator stay until the service
                    // has failed.
                    if (newValue == Worker.State.FAILED) {
                        feedbackLabel.setText(connectService.getFeedback());
                        connectionStatusIndicator.setResult(Indicator.Result.FAIL);
                    }
                    break;

            }
        });

        disconnectService = mqttClient.getBrokerDisconnectService();
        // A successful disconnect also saves the app configuration; a failed disconnect, or one
        // cancelled while running, resets the client model as well as the indicator.
        disconnectService.stateProperty().addListener((observable, oldValue, newValue) -> {
            switch (newValue) {

                case SUCCEEDED:
                    feedbackLabel.setText("");
                    appModel.saveConfiguration();
                    connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED);
                    break;

                case CANCELLED:
                    // restart() also passes through CANCELLED after an earlier run; only a
                    // disconnect that is cancelled while it runs resets.
                    if (oldValue == Worker.State.RUNNING || oldValue == Worker.State.SCHEDULED) {
                        feedbackLabel.setText("");
                        connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED);
                        clientModel.reset();
                    }
                    break;

                default:
                    // READY, SCHEDULED and RUNNING pass through here while the disconnect runs.
                    if (newValue == Worker.State.FAILED) {
                        feedbackLabel.setText(disconnectService.getFeedback());
                        connectionStatusIndicator.setResult(Indicator.Result.FAIL);
                        clientModel.reset();
                    }
                    break;

            }
        });

        // Only the change to true writes a message, chosen by whether the current options enable
        // automatic reconnect; when the flag clears, the text is left in place.
        clientModel.brokerConnectionLostProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                if (clientModel.getConnectionOptions().isAutomaticReconnect()) {
                    feedbackLabel.setText(resources.getString("connection.message.ConnectionLost.Resting"));
                } else {
                    feedbackLabel.setText(resources.getString("connection.message.ConnectionLost"));
                }
            }
        });

        // True while either service runs; it shows the spinner and cancel button and is combined
        // into the disable bindings further down.
        BooleanBinding serviceRunning = connectService.runningProperty().or(disconnectService.runningProperty());
        connectionProgress.visibleProperty().bind(serviceRunning);
        brokerConnectCancelButton.visibleProperty().bind(serviceRunning);

        // The detail labels start hidden and are filled in by the connected listener below.
        mqttVersionLabel.setText("");
        mqttVersionLabel.setVisible(false);
        useSimpleAuthLabel.setVisible(false);
        useLWTLabel.setVisible(false);
        gf.setIcon(useSimpleAuthLabel, FontAwesomeIcon.USER_SECRET, "1.2em", ContentDisplay.TOP);
        gf.setIcon(useLWTLabel, FontAwesomeIcon.FILE, "1.1em", ContentDisplay.TOP);
        // The lock label is visible only while connected; its icon and style class are chosen each
        // time a connection comes up.
        secureStatusLabel.visibleProperty().bind(clientModel.brokerConnectedProperty());
        gf.setIcon(secureStatusLabel, FontAwesomeIcon.UNLOCK, "1.4em", ContentDisplay.TOP);

        // On connect, the active profile's options set the style class and icon (secure with LOCK,
        // unsecure with UNLOCK), the simple-auth and last-will labels with tooltips naming the
        // user and topic, and the version text, where 3.1 and 3.1.1 both show MQTT 3. On
        // disconnect, the indicator shows FAIL if the connection was lost and INDETERMINDED
        // otherwise, and the detail labels are hidden again.
        clientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                FontAwesomeIcon icon = clientModel.getConnectionProfile().getConnectionOptions().isEnableSSLTLS()
                        ? FontAwesomeIcon.LOCK : FontAwesomeIcon.UNLOCK;
                String styleClass = clientModel.getConnectionProfile().getConnectionOptions().isEnableSSLTLS()
                        ? "secure" : "unsecure";
                secureStatusLabel.getStyleClass().setAll(styleClass);
                gf.setIcon(secureStatusLabel, icon, "1.5em", ContentDisplay.TOP);

                useSimpleAuthLabel.setVisible(clientModel.getConnectionProfile().getConnectionOptions().isUseSimpleAuth());
                useSimpleAuthLabel.setTooltip(new Tooltip("Username: ".concat(clientModel.getConnectionProfile().getConnectionOptions().getUserName())));

                useLWTLabel.setVisible(clientModel.getConnectionProfile().getConnectionOptions().isUseLWT());
                useLWTLabel.setTooltip(new Tooltip("Last Will Topic: ".concat(clientModel.getConnectionProfile().getConnectionOptions().getLastWillDestination())));

                switch (clientModel.getConnectionProfile().getConnectionOptions().mqttVersion()) {
                    case MQTT_3_1:
                    case MQTT_3_1_1:
                        mqttVersionLabel.setText("MQTT 3");
                        mqttVersionLabel.setVisible(true);
                        break;
                    case MQTT_5_0:
                        mqttVersionLabel.setText("MQTT 5");
                        mqttVersionLabel.setVisible(true);
                        break;
                    default:
                        mqttVersionLabel.setText("");
                        mqttVersionLabel.setVisible(false);
                }

                connectionStatusIndicator.setResult(Indicator.Result.PASS);
            } else if (clientModel.isBrokerConnectionLost()) {
                connectionStatusIndicator.setResult(Indicator.Result.FAIL);
                useSimpleAuthLabel.setVisible(false);
                useLWTLabel.setVisible(false);
                mqttVersionLabel.setText("");
                mqttVersionLabel.setVisible(false);
            } else {
                connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED);
                useSimpleAuthLabel.setVisible(false);
                useLWTLabel.setVisible(false);
                mqttVersionLabel.setText("");
                mqttVersionLabel.setVisible(false);
            }
        });

        // Built here, after the listeners above that call setResult on it have been registered.
        connectionStatusIndicator = new Indicator();
        connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED);
        connectionStatusIndicator.setPrefSize(20, 20);
        connectionStatusIndicatorBox.getChildren().add(connectionStatusIndicator);

        // Keeps the combo selection in step when the last profile changes in the app model.
        appModel.lastConnectionProfileProperty().addListener((observable, oldValue, newValue) -> {
            connectionProfileComboBox.getSelectionModel().select(newValue);
        });

        // The ad-hoc profile is not part of the combo box, so it is never selected there
        clientModel.connectionProfileProperty().addListener(observable -> {
            // A null profile is skipped too, as is any change while ad-hoc mode is on, so the
            // combo keeps its earlier selection.
            if (appModel.isAdHocConnection()) {
                return;
            } else if (clientModel.getConnectionProfile() == null || clientModel.getConnectionProfile().getProfileName().equals(AppInfo.AD_HOC_PROFILE_NAME)) {
                return;
            }

            connectionProfileComboBox.getSelectionModel().select(clientModel.getConnectionProfile());
        });

        // The filtered list follows the app model's profile list live, and the sorted list orders
        // it by profile name. Example: for profiles b, a and c where only a is a cloud profile,
        // the cloud edition lists just a, while other editions list a, b, c.
        FilteredList<ConnectionProfile> filteredConnectionProfiles = new FilteredList<>(appModel.getConnectionProfiles(), p -> true);
        if (AppInfo.isHiveMQCloudEdition()) {
            filteredConnectionProfiles.setPredicate(profile -> profile.getProfileType().equals(ProfileType.HIVEMQ_CLOUD));
        }
        SortedList<ConnectionProfile> sortedConnectionProfiles = new SortedList<>(filteredConnectionProfiles, new ConnectionProfileNameComparator());
        connectionProfileComboBox.setItems(sortedConnectionProfiles);
        connectionProfileComboBox.setButtonCell(new ConnectionProfileComboBoxCell());
        connectionProfileComboBox.setCellFactory(listView -> new ConnectionProfileComboBoxCell());
        // A null selection is ignored, so both models keep their previous profile; any real
        // selection becomes both the saved last profile and the client's active one.
        connectionProfileComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                appModel.setLastConnectionProfile(newValue);
                clientModel.setConnectionProfile(newValue);
            }
        });
        // The configuration's last profile was set before this view was loaded.
        connectionProfileComboBox.getSelectionModel().select(appModel.getLastConnectionProfile());

        // Controls that change the profile are disabled while connected or while a service runs.
        // Connect also needs a selected profile; ad-hoc connect needs non-empty address and port
        // text; disconnect is enabled only while connected and no service is running.
        connectionProfileComboBox.disableProperty().bind(clientModel.brokerConnectedProperty()
                .or(serviceRunning));
        brokerConnectButton.disableProperty().bind(clientModel.brokerConnectedProperty()
                .or(connectionProfileComboBox.getSelectionModel()
                        .selectedItemProperty().isNull())
                .or(serviceRunning));
        adHocConnectButton.disableProperty().bind(clientModel.brokerConnectedProperty()
                .or(adHocBrokerAddressField.textProperty().isEmpty())
                .or(adHocBrokerPortField.textProperty().isEmpty())
                .or(serviceRunning));
        editConnectionProfilesButton.disableProperty().bind(clientModel.brokerConnectedProperty()
                .or(serviceRunning));
        brokerDisconnectButton.disableProperty().bind(clientModel.brokerConnectedProperty()
                .not().or(serviceRunning));

        // The toggle and the app model's ad-hoc flag follow each other both ways, and the two
        // connection boxes are shown one at a time by the toggle.
        appModel.adHocConnectionProperty().bindBidirectional(adHocConnectionToggle.selectedProperty());
        profileConnectionBox.visibleProperty().bind(adHocConnectionToggle.selectedProperty().not());
        adHocConnectionBox.visibleProperty().bind(adHocConnectionToggle.selectedProperty());

        // Limits the port field to numeric input through the library helper.
        SimpleInputConstraints.numbersOnly(adHocBrokerPortField);

        // Enter connects only when the ad-hoc button could be pressed.
        adHocBrokerAddressField.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER) && !adHocConnectButton.isDisabled()) {
                onAdHocConnect();
            }
        });

        adHocBrokerPortField.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER) && !adHocConnectButton.isDisabled()) {
                onAdHocConnect();
            }
        });

        // Any replacement of the ad-hoc profile is pushed into the fields and the client model,
        // even while the toggle is off; a null replacement changes nothing.
        appModel.adHocConnectionProfileProperty().addListener((observable, oldValue, newValue) -> {
            showAdHocConnectionProfile();
        });
    }

    /**
     * Makes the stored ad-hoc profile the client's active one and copies its address and port into
     * the fields; with no stored profile, the fields keep what the user typed.
     */
    private void showAdHocConnectionProfile() {
        ConnectionProfile profile = appModel.getAdHocConnectionProfile();
        if (profile != null) {
            clientModel.setConnectionProfile(profile);
            adHocBrokerAddressField.setText(profile.getBrokerAddress());
            adHocBrokerPortField.setText(profile.getBrokerPort());
        }
    }

    /**
     * Restores the last combo profile as the client's active one; if there is none, the current
     * profile, possibly the ad-hoc one, stays.
     */
    private void showLastConnectionProfile() {
        ConnectionProfile profile = appModel.getLastConnectionProfile();
        if (profile != null) clientModel.setConnectionProfile(profile);
    }

    @FXML
    public void onShowConnectionProfilesEditor() {
        stages.showConnectionProfilesEditor();
    }

    /**
     * Cancels only the connect service; its listener then sets the indicator to INDETERMINDED and
     * clears the text if the service was running.
     */
    @FXML
    public void onConnectCancel() {
        LOGGER.info("onConnectCancel");
        connectService.cancel();
    }

    /**
     * Creates and stores the ad-hoc profile on first use, then each time overwrites its address,
     * port and name from the fields. Setting the client model's profile before the restart makes
     * it the active profile; the name check in the profile listener keeps it out of the combo box.
     */
    @FXML
    public void onAdHocConnect() {
        LOGGER.info("onAdHocConnect");
        feedbackLabel.setText(resources.getString("connection.message.Connecting"));

        ConnectionProfile adHocProfile = appModel.getAdHocConnectionProfile();
        if (adHocProfile == null) {
            adHocProfile = new ConnectionProfile();
            adHocProfile.setBrokerAddress(adHocBrokerAddressField.getText());
            adHocProfile.setBrokerPort(adHocBrokerPortField.getText());
            adHocProfile.setProfileName(AppInfo.AD_HOC_PROFILE_NAME);
            appModel.setAdHocConnectionProfile(adHocProfile);
        }

        adHocProfile.setBrokerAddress(adHocBrokerAddressField.getText());
        adHocProfile.setBrokerPort(adHocBrokerPortField.getText());
        adHocProfile.setProfileName(AppInfo.AD_HOC_PROFILE_NAME);

        // A UUID's text is 36 characters with four dashes; removing the dashes leaves 32 hex
        // characters, so every ad-hoc connect uses a new client id.
        String clientId = UUID.randomUUID().toString().replaceAll("-", "");
        adHocProfile.getConnectionOptions().setClientId(clientId);

        clientModel.setConnectionProfile(adHocProfile);

        LOGGER.info("connecting to " + adHocProfile.getBrokerAddress() + " port " + adHocProfile.getBrokerPort());

        connectService.restart();
    }

    /**
     * Connects with whatever profile the client model holds, normally the combo selection. Proxy
     * properties and the authenticator are set first, and the restart is queued with runLater
     * instead of being called directly as in onAdHocConnect.
     */
    @FXML
    public void onConnect() {
        LOGGER.info("onConnect");
        feedbackLabel.setText(resources.getString("connection.message.Connecting"));
        updateHttpProxyProperties();
        ConnectionProfileDebugUtil.get(clientModel.getConnectionProfile()).printConnectOptions();
        LOGGER.info(ConnectionProfileDebugUtil.get(clientModel.getConnectionProfile()).connectionOptionsAsString());

        Platform.runLater(() -> connectService.restart());
    }

    /**
     * No proxy setup or deferral here; the disconnect listener handles success, failure and
     * cancel.
     */
    @FXML
    public void onDisconnect() {
        LOGGER.info("onDisconnect");
        feedbackLabel.setText(resources.getString("connection.message.Disconnecting"));
        disconnectService.restart();

    }

    /**
     * Copies the active profile's proxy settings into JVM-wide system properties, so they apply to
     * all java.net connections in the process, not only this broker. Each call also installs a new
     * default authenticator.
     */
    private void updateHttpProxyProperties() {
        String httpProxyUser = clientModel.getConnectionOptions().getHttpProxyUser();
        String httpProxyPassword = clientModel.getConnectionOptions().getHttpProxyPassword();
        String httpProxyHost = clientModel.getConnectionOptions().getHttpProxyHost();
        String httpProxyPort = clientModel.getConnectionOptions().getHttpProxyPort();
        String httpsProxyHost = clientModel.getConnectionOptions().getHttpProxyHost();
        String httpsProxyPort = clientModel.getConnectionOptions().getHttpProxyPort();

        System.setProperty("https.proxyHost", httpsProxyHost);
        System.setProperty("https.proxyPort", httpsProxyPort);
        System.setProperty("http.proxyHost", httpProxyHost);
        System.setProperty("http.proxyPort", httpProxyPort);

        System.setProperty("http.proxyUser", httpProxyUser);
        System.setProperty("http.proxyPassword", httpProxyPassword);

        // Answers proxy authentication requests with the credentials set above
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Credentials are supplied only for proxy requests while the current options
                // enable the proxy; returning null offers none. The user and password are read
                // from the system properties at request time, not captured when the authenticator
                // is installed.
                if (getRequestorType() == RequestorType.PROXY && clientModel.getConnectionOptions().isUseProxy()) {
                    String user = System.getProperty("http.proxyUser", "");
                    String password = System.getProperty("http.proxyPassword", "");
                    return new PasswordAuthentication(user, password.toCharArray());
                } else {
                    return null;
                }
            }
        });
    }

}
