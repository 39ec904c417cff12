package de.zentevex.mqttfx.ui.about;

import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.license.MqttFXLicense;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.Stages;

import jakarta.inject.Inject;

import java.security.cert.CertificateException;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Name, version, copyright and icon of the application and the status of its license. The window
 * has no title bar, so its button closes it.
 */
public class AboutController {

    @FXML private VBox rootPane;
    @FXML private ImageView iconImageView;
    @FXML private Label nameLabel;
    @FXML private Label versionLabel;
    @FXML private Label copyrightLabel;
    @FXML private Label licenseStatusLabel;

    @Inject private MqttFXAppModel mqttFXAppModel;
    @Inject private Stages stages;

    @FXML
    public void initialize() {
        iconImageView.setImage(new Image(AppInfo.APPLICATION_ICON));
        nameLabel.setText(AppInfo.APPLICATION_NAME);
        versionLabel.setText(AppInfo.APPLICATION_VERSION);
        copyrightLabel.setText(AppInfo.APPLICATION_COPYRIGHT);
        // The license may change while the program runs, so its status is read on every showing.
        rootPane.sceneProperty().flatMap(Scene::windowProperty).flatMap(Window::showingProperty)
                .addListener((observable, wasShowing, showing) -> {
                    if (Boolean.TRUE.equals(showing)) {
                        readLicenseStatus();
                    }
                });
    }

    private void readLicenseStatus() {
        String status;
        try {
            status = MqttFXLicense.of(mqttFXAppModel.getLicense()).getStatusString();
        } catch (CertificateException ex) {
            // A license text that is no certificate counts as no license.
            status = "UNREGISTERED COPY";
        }
        licenseStatusLabel.setText(status);
    }

    @FXML
    public void onClose() {
        stages.hideAbout();
    }
}
