package de.zentevex.mqttfx.ui.configuration;

import de.zentevex.mqttfx.configuration.ConfigurationManager;

import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Shown instead of the main window when no configuration can be had: says where it failed.
 */
public class ConfigurationSetupController {

    @FXML private ResourceBundle resources;
    @FXML private Label messageLabel;

    @Inject private ConfigurationManager configurationManager;

    @FXML
    public void initialize() {
        messageLabel.setText(MessageFormat.format(resources.getString("configuration.setup.message"), configurationManager.getWorkingDir()));
    }
}
