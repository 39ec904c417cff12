/*
 * Backs the export-profiles window. The list shows the model's connection profiles with multiple
 * selection, and a save dialog or typing fills the file field. Export hands the selected profiles
 * and that file to AppDataExchangeUtil, and every outcome is reported in the message label.
 */
package de.zentevex.mqttfx.ui.exportprofiles;

import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.exchange.AppDataExchangeUtil;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.Stages;
import de.zentevex.mqttfx.util.MessagesDumpUtil;

import jakarta.inject.Inject;

import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;

/**
 * Writes the profiles selected in the model's list to a file.
 */
public class ExportProfilesAssistantController {

    @FXML private ResourceBundle resources;
    @FXML private ListView<ConnectionProfile> profilesListView;
    @FXML private TextField fileField;
    @FXML private Label messageLabel;

    @Inject private MqttFXAppModel appModel;
    @Inject private AppDataExchangeUtil appDataExchangeUtil;
    @Inject private Stages stages;

    @FXML
    public void initialize() {
        // The model's own list is shown, so profiles added or removed elsewhere appear here at
        // once.
        profilesListView.setItems(appModel.getConnectionProfiles());
        profilesListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    @FXML
    public void onChooseFile() {
        File file = MessagesDumpUtil.get().showSaveFileDialog(appModel, resources.getString("exportprofiles.filechooser.title"),
                fileField.getScene().getWindow());
        // Null means the dialog was cancelled; the field keeps its text.
        if (file != null) {
            fileField.setText(file.getPath());
        }
    }

    @FXML
    public void onExport() {
        // An empty selection is reported before a blank file field; only when both checks pass is
        // anything written.
        if (profilesListView.getSelectionModel().isEmpty()) {
            messageLabel.setText(resources.getString("exportprofiles.message.NoProfiles"));
        } else if (fileField.getText().isBlank()) {
            messageLabel.setText(resources.getString("exchange.message.NoFile"));
        } else {
            File file = new File(fileField.getText().trim());
            try {
                appDataExchangeUtil.exportConnectionProfiles(profilesListView.getSelectionModel().getSelectedItems(), file);
                // The Exported pattern gets the count of selected profiles and the file, e.g. 3
                // and the chosen path.
                messageLabel.setText(MessageFormat.format(resources.getString("exportprofiles.message.Exported"),
                        profilesListView.getSelectionModel().getSelectedItems().size(), file));
            } catch (RuntimeException ex) {
                // A runtime failure of the export ends here as a message in the label.
                messageLabel.setText(ex.getMessage());
            }
        }
    }

    @FXML
    public void onClose() {
        stages.hideExportProfilesAssistant();
    }
}
