package de.zentevex.mqttfx.ui.license;

import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.Stages;

import jakarta.inject.Inject;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

/**
 * Takes the license text. OK stores it in the application model; checking it is the caller's.
 */
public class LicenseDialogController {

    @FXML private TextArea licenseTextArea;

    @Inject private MqttFXAppModel mqttFXAppModel;
    @Inject private Stages stages;

    public void setLicense(String license) {
        licenseTextArea.setText(license);
    }

    @FXML
    public void onOK() {
        mqttFXAppModel.setLicense(licenseTextArea.getText());
        stages.hideLicenseDialog();
    }
}
