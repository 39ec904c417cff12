/*
 * Backs the export-topics window: a save dialog or typing fills the file field, and export asks
 * AppDataExchangeUtil to write the topics. The label then shows the count it returns, or the I/O
 * error's message.
 */
package de.zentevex.mqttfx.ui.exporttopics;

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
 * Writes the current profile's recent topics to a file.
 */
public class ExportAssistantController {

    @FXML private ResourceBundle resources;
    @FXML private TextField fileField;
    @FXML private Label messageLabel;

    @Inject private MqttFXAppModel appModel;
    @Inject private AppDataExchangeUtil appDataExchangeUtil;
    @Inject private Stages stages;

    @FXML
    public void onChooseFile() {
        File file = MessagesDumpUtil.get().showSaveFileDialog(appModel, resources.getString("exporttopics.filechooser.title"),
                fileField.getScene().getWindow());
        if (file != null) {
            fileField.setText(file.getPath());
        }
    }

    @FXML
    public void onExport() {
        // A blank field stops here with a message, and nothing is written.
        if (fileField.getText().isBlank()) {
            messageLabel.setText(resources.getString("exchange.message.NoFile"));
            return;
        }
        // Trimmed so leading or trailing spaces don't become part of the file name.
        File file = new File(fileField.getText().trim());
        try {
            int count = appDataExchangeUtil.exportTopics(file);
            // The count is what exportTopics returns, shown with the file, e.g. 12 and the chosen
            // path as arguments 0 and 1.
            messageLabel.setText(MessageFormat.format(resources.getString("exporttopics.message.Exported"), count, file));
        } catch (IOException ex) {
            messageLabel.setText(ex.getMessage());
        }
    }

    @FXML
    public void onClose() {
        stages.hideExportAssistant();
    }
}
