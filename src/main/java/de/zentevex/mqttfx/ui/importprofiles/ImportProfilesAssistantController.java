/*
 * Backs the import-profiles window: an open dialog or typing fills the file field, and import
 * hands the trimmed path to AppDataExchangeUtil. The label shows how many profiles were added, or
 * the I/O error's message.
 */
package de.zentevex.mqttfx.ui.importprofiles;

import de.zentevex.mqttfx.exchange.AppDataExchangeUtil;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.Stages;
import de.zentevex.mqttfx.util.MessagesDumpUtil;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Adds the profiles of an exported file to the model.
 */
public class ImportProfilesAssistantController {

    @FXML private ResourceBundle resources;
    @FXML private TextField fileField;
    @FXML private Label messageLabel;

    @Inject private MqttFXAppModel appModel;
    @Inject private AppDataExchangeUtil appDataExchangeUtil;
    @Inject private Stages stages;

    @FXML
    public void onChooseFile() {
        File file = MessagesDumpUtil.get().showOpenFileDialog(appModel, resources.getString("importprofiles.filechooser.title"),
                fileField.getScene().getWindow());
        // A cancelled dialog returns null and leaves the field unchanged.
        if (file != null) {
            fileField.setText(file.getPath());
        }
    }

    @FXML
    public void onImport() {
        try {
            // The number shown is what importConnectionProfiles returns, e.g. 2 becomes argument 0
            // of the Imported message.
            int added = appDataExchangeUtil.importConnectionProfiles(new File(fileField.getText().trim()));
            messageLabel.setText(MessageFormat.format(resources.getString("importprofiles.message.Imported"), added));
        } catch (IOException ex) {
            // Read failures are reported in the label, and the window stays open for another try.
            messageLabel.setText(ex.getMessage());
        }
    }

    @FXML
    public void onClose() {
        stages.hideImportProfilesAssistant();
    }
}
