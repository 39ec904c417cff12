/*
 * Builds and shows the application's primary window at startup. start loads the saved
 * configuration, then picks one scene: a configuration-problem view when loading fails, otherwise
 * the main pane with the stored theme. If the startup update check finds an update and the user
 * accepts, the main pane is replaced by an update download pane. Before the window is shown, the
 * license is checked; without a valid one the license dialog is offered once, and the process
 * exits if the license still fails. The injected models, menu handler and stage holder supply all
 * state.
 */
package de.zentevex.mqttfx.ui;

import de.dimaki.refuel.updater.boundary.Updater;
import de.dimaki.refuel.updater.entity.ApplicationStatus;
import de.jensd.shichimifx.dialog.OptionCheckBoxDialog;
import de.jensd.shichimifx.refuel.UpdatePane;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.license.MqttFXLicense;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.configuration.ConfigurationSetup;
import de.zentevex.mqttfx.ui.main.MainPane;
import de.zentevex.mqttfx.ui.main.MainPaneController;
import de.zentevex.mqttfx.ui.theme.Style;
import de.zentevex.mqttfx.ui.theme.ThemeManager;

import jakarta.enterprise.event.Event;
import jakarta.inject.Inject;

import java.awt.Desktop;
import java.awt.SplashScreen;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartApp {

    private static final Logger LOGGER = LogManager.getLogger(StartApp.class);

    /* --- --- --- --- --- Fields --- --- --- --- --- */
    @Inject
    Event<CloseAppEvent> closeAppEvent;

    @Inject
    private MainPane mainPane;

    @Inject
    private ConfigurationSetup configurationIssues;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private MqttFXClientModel mqttFXClientModel;

    @Inject
    private ApplicationMenuHandler applicationMenuHandler;

    @Inject
    private Stages stages;

    /* --- --- --- --- --- Methods --- --- --- --- --- */

    public void start(Stage primaryStage, Application.Parameters parameters) {
        // Loaded first because the style, the update flag, the license and the window geometry
        // used below all come from this configuration.
        boolean configurationLoaded = mqttFXAppModel.loadConfiguration();
        mqttFXAppModel.setPrimaryStage(primaryStage);

        // With implicit exit off, closing the last window does not end the JavaFX runtime, so
        // shutdown happens only through the close handler below.
        Platform.setImplicitExit(false);
        // Closing the window is consumed and handed to the menu handler, which decides how the app
        // shuts down.
        primaryStage.setOnCloseRequest(event -> {
            // stop shutting down and call shutdown handler
            event.consume();
            applicationMenuHandler.onCloseApp();
        });

        // Closes the startup splash image, if one was configured, before any dialog or window
        // appears.
        if (SplashScreen.getSplashScreen() != null) {
            SplashScreen.getSplashScreen().close();
        }

        Scene scene;
        // When the configuration could not be loaded, the user sees the configuration issues view
        // in a fixed-size window, and neither the theme nor the update check is applied.
        if (!configurationLoaded) {
            scene = new Scene(configurationIssues.getView());
            primaryStage.setResizable(false);
        } else {
            // The custom style must point at the user's CSS file before the theme is set, in case
            // the stored style is the custom one.
            Style.CUSTOM.setCssResource(mqttFXAppModel.getCustomStyleCssFile());
            LOGGER.info("Style: " + mqttFXAppModel.getStyle());
            ThemeManager.get().setStyle(mqttFXAppModel.getStyle());
            scene = new Scene(mainPane.getView());

            if (mqttFXAppModel.isCheckForUpdatesOnAppStart()) {
                final Updater updater = new Updater();

                // Compares the running version with the appcast behind the update URL supplied by
                // the menu handler.
                ApplicationStatus applicationStatus = updater.getApplicationStatus(AppInfo.APPLICATION_VERSION, applicationMenuHandler.updateURL().get());

                if (ApplicationStatus.UPDATE_AVAILABLE.equals(applicationStatus)) {
                    LOGGER.info("An update is availabe.");
                    String messageTitle = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.messageTitle");
                    String message = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.message");
                    String optionMessage = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.checkForUpdateOnAppStart");
                    OptionCheckBoxDialog dialog = new OptionCheckBoxDialog(optionMessage);
                    dialog.setOptionSeleted(mqttFXAppModel.isCheckForUpdatesOnAppStart());
                    dialog.setHeaderText(messageTitle);
                    dialog.setContentText(message);
                    dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());

                    final ImageView image = new ImageView("/images/MQTTfx_icon_256.png");
                    image.setFitHeight(128);
                    image.setFitWidth(128);
                    dialog.setGraphic(image);

                    dialog.initOwner(scene.getWindow());
                    dialog.initModality(Modality.APPLICATION_MODAL);

                    Optional<ButtonType> response = dialog.showAndWait();
                    // The checkbox state is saved whichever button was pressed, so unticking it
                    // turns off update checks on later starts.
                    mqttFXAppModel.setCheckForUpdatesOnAppStart(dialog.isOptionSelected());
                    mqttFXAppModel.saveConfiguration();
                    // Accepting swaps the main pane scene for an update download pane fed with the
                    // appcast, so the main pane is not shown in this run.
                    if (response.get() == ButtonType.YES) {
                        UpdatePane updateDownloadPane = new UpdatePane(AppInfo.APPLICATION_VERSION, applicationStatus.getAppcast());
                        scene = new Scene(updateDownloadPane);
                        scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
                        scene.getStylesheets().add("/styles/shichimifx.css");
                    }
                }
            }

        }

        // With no valid license, the license dialog blocks until it is closed, and then the stored
        // license is checked again.
        LOGGER.info("Searching for License...");
        /* Edition != CE or HC ?*/
        if (!validateLicense()) {
            showLicenseDialog();
            if (validateLicense()) System.out.println("Valid License found: Now Running MQTT.fx.");
            else {
                // Warning Alert will open if no valid license was found anywhere
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("License error");
                alert.setHeaderText("No valid License found");
                alert.setContentText("Please refer to the vendor site for license request.");
                alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());

                // Every outcome of this alert ends the process; OK first opens the vendor site in
                // the desktop browser.
                Optional<ButtonType> result = alert.showAndWait();
                if (!result.isPresent()) {
                    System.exit(0); // Alert is exited, program also needs to close
                } else if (result.get() == ButtonType.OK) {
                    try {
                        Desktop.getDesktop().browse(new URI("https://vendor.example"));
                    } catch (URISyntaxException | IOException ex) {
                        LOGGER.error(ex);
                    }
                    System.exit(0);
                } else if (result.get() == ButtonType.CANCEL) {
                    System.exit(0);
                }
                System.exit(0);
            }
        }

        // initially load script actions
        mqttFXClientModel.loadScriptActions();

        // Theme styles go both to the scene and to the tab pane detacher, so tabs torn off into
        // their own windows keep the same look. Script actions above are loaded only once the
        // license check has passed.
        scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        ((MainPaneController) mainPane.getController()).getTabPaneDetacher().stylesheets(ThemeManager.get().getApplicationStyles());
        primaryStage.setScene(scene);
        primaryStage.setTitle(AppInfo.APPLICATION_NAME + " - " + AppInfo.APPLICATION_VERSION);
        primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream(AppInfo.APPLICATION_ICON)));
        // Size and position come from the stored UI configuration and apply to whichever scene was
        // chosen above.
        primaryStage.setWidth(mqttFXAppModel.getUIConfiguration().getMainWindowWidth());
        primaryStage.setHeight(mqttFXAppModel.getUIConfiguration().getMainWindowHeight());
        primaryStage.setX(mqttFXAppModel.getUIConfiguration().getMainWindowPosX());
        primaryStage.setY(mqttFXAppModel.getUIConfiguration().getMainWindowPosY());
        primaryStage.requestFocus();

        primaryStage.show();
    }

    /* -- Checks License --*/
    private boolean validateLicense() {
        // These two editions count as valid without reading any license data.
        if (AppInfo.isCommunityEdition() || AppInfo.isHiveMQCloudEdition()) {
            System.out.println(AppInfo.MQTTFX_EDITION.toString().concat(" -- no Licence needed."));
            return true;
        }

        MqttFXLicense mqttfxLicense = null;
        try {
            // The stored license text is parsed; a CertificateException means invalid, otherwise
            // the result is whatever the parsed license reports.
            mqttfxLicense = MqttFXLicense.of(mqttFXAppModel.getLicense());
            System.out.println("License found: " + mqttfxLicense.getLicenseType());
            System.out.println("Days remaining: " + mqttfxLicense.daysRemaining());
            return mqttfxLicense.isValid();
        } catch (CertificateException e){
            System.out.println("No valid License found: "+ e.getMessage());
            return false;
        }
    }

    public void showLicenseDialog() {
        // Fills the dialog with the currently stored license before showing it, then blocks until
        // the dialog closes.
        stages.getLicenseDialogController().setLicense(mqttFXAppModel.getLicense());
        stages.showAndWaitLicenseDialog();
    }

}
