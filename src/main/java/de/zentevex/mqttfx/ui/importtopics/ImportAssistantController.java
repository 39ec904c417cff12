/*
 * Backs the import-topics window: an open dialog or typing fills the file field, and import passes
 * the trimmed path to AppDataExchangeUtil. The label reports the number of topics it returns, or
 * the I/O error's message.
 */
package de.zentevex.mqttfx.ui.importtopics;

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
 * Adds the topics of a topics file to the current profile's recent topics.
 */
public class ImportAssistantController {

    @FXML private ResourceBundle resources;
    @FXML private TextField fileField;
    @FXML private Label messageLabel;

    @Inject private MqttFXAppModel appModel;
    @Inject private AppDataExchangeUtil appDataExchangeUtil;
    @Inject private Stages stages;

    @FXML
    public void onChooseFile() {
        File file = MessagesDumpUtil.get().showOpenFileDialog(appModel, resources.getString("importtopics.filechooser.title"),
                fileField.getScene().getWindow());
        // Null means the dialog was cancelled, so the field keeps what it had.
        if (file != null) {
            fileField.setText(file.getPath());
        }
    }

    @FXML
    public void onImport() {
        try {
            int count = appDataExchangeUtil.importTopics(new File(fileField.getText().trim()));
            // The Imported pattern gets importTopics' return value as argument 0, e.g. 5.
            messageLabel.setText(MessageFormat.format(resources.getString("importtopics.message.Imported"), count));
        } catch (IOException ex) {
            // The I/O error's message replaces any earlier result in the label.
            messageLabel.setText(ex.getMessage());
        }
    }

    @FXML
    public void onClose() {
        stages.hideImportAssistant();
    }
}
