package de.zentevex.mqttfx.ui.settingseditor;

import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.Stages;
import de.zentevex.mqttfx.ui.theme.Style;
import de.zentevex.mqttfx.ui.theme.ThemeManager;
import de.zentevex.mqttfx.util.MessagesDumpUtil;

import jakarta.inject.Inject;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Stream;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The settings of the application. They are read from the model each time the window is shown; OK
 * stores and saves them and applies the style to the open windows.
 */
public class SettingsEditorController {

    private static final Logger LOGGER = LogManager.getLogger(SettingsEditorController.class);

    @FXML private VBox rootPane;
    @FXML private ComboBox<Style> styleComboBox;
    @FXML private TextField customCssFileTextField;
    @FXML private CheckBox checkForUpdatesCheckBox;
    @FXML private CheckBox clearOnUnsubscribeCheckBox;
    @FXML private CheckBox clearOnDisconnectCheckBox;
    @FXML private CheckBox sysTopicsCheckBox;
    @FXML private CheckBox dontAskOnExitCheckBox;
    @FXML private Label messageLabel;

    @Inject private MqttFXAppModel mqttFXAppModel;
    @Inject private Stages stages;

    @FXML
    public void initialize() {
        styleComboBox.getItems().setAll(Style.values());
        customCssFileTextField.disableProperty().bind(styleComboBox.valueProperty().isNotEqualTo(Style.CUSTOM));
        // Read again on every showing, so what a cancelled edit left in the controls is dropped.
        rootPane.sceneProperty().flatMap(Scene::windowProperty).flatMap(Window::showingProperty)
                .addListener((observable, wasShowing, showing) -> {
                    if (Boolean.TRUE.equals(showing)) {
                        readSettings();
                    }
                });
    }

    private void readSettings() {
        styleComboBox.setValue(mqttFXAppModel.getStyle());
        customCssFileTextField.setText(mqttFXAppModel.getCustomStyleCssFile());
        checkForUpdatesCheckBox.setSelected(mqttFXAppModel.isCheckForUpdatesOnAppStart());
        clearOnUnsubscribeCheckBox.setSelected(mqttFXAppModel.isClearMessageBufferOnUnsubscribeEnabled());
        clearOnDisconnectCheckBox.setSelected(mqttFXAppModel.isClearMessageBufferOnDisconnectEnabled());
        sysTopicsCheckBox.setSelected(Boolean.TRUE.equals(mqttFXAppModel.isSysTopicsSubscriptionsEnabled()));
        dontAskOnExitCheckBox.setSelected(mqttFXAppModel.getUIConfiguration().isDontAskOnExit());
        messageLabel.setText("");
    }

    /**
     * A CUSTOM style whose file is no valid file is refused: the window stays open with the
     * message, and style and settings stay as they were.
     */
    @FXML
    public void onOK() {
        final String[] oldStyles = ThemeManager.get().getApplicationStyles();
        final String oldCssFile = Style.CUSTOM.getCssResource();
        Style.CUSTOM.setCssResource(customCssFileTextField.getText());
        try {
            ThemeManager.get().setStyle(styleComboBox.getValue());
        } catch (RuntimeException ex) {
            LOGGER.warn(ex.getMessage());
            Style.CUSTOM.setCssResource(oldCssFile);
            messageLabel.setText(ex.getMessage());
            return;
        }
        // Only the application styles are replaced; other stylesheets of a scene stay. Hidden
        // dialogs get them too.
        final List<String> newStyles = List.of(ThemeManager.get().getApplicationStyles());
        for (Window window : Stream.concat(Window.getWindows().stream(), stages.getStages().stream()).distinct().toList()) {
            final ObservableList<String> stylesheets = window.getScene().getStylesheets();
            if (stylesheets.removeAll(oldStyles)) {
                stylesheets.addAll(0, newStyles);
            }
        }

        mqttFXAppModel.setStyle(styleComboBox.getValue());
        mqttFXAppModel.setCustomStyleCssFile(customCssFileTextField.getText());
        mqttFXAppModel.setCheckForUpdatesOnAppStart(checkForUpdatesCheckBox.isSelected());
        mqttFXAppModel.setClearMessageBufferOnUnsubscribeEnabled(clearOnUnsubscribeCheckBox.isSelected());
        mqttFXAppModel.setClearMessageBufferOnDisconnectEnabled(clearOnDisconnectCheckBox.isSelected());
        mqttFXAppModel.setSysTopicsSubscriptionsEnabled(sysTopicsCheckBox.isSelected());
        mqttFXAppModel.getUIConfiguration().setDontAskOnExit(dontAskOnExitCheckBox.isSelected());
        mqttFXAppModel.saveConfiguration();
        stages.hideSettingsEditor();
    }

    @FXML
    public void onCancel() {
        stages.hideSettingsEditor();
    }

    /**
     * Writes the template of a custom style (a copy of the LIGHT style) into a chosen folder.
     */
    @FXML
    public void onCreateCssTemplate() {
        final File directory = MessagesDumpUtil.get().showDirectoryDialog(mqttFXAppModel,
                AppResources.RESOURCE_BUNDLE.getString("settings.editor.chooser.title.cssTemplate"), rootPane.getScene().getWindow());
        if (directory != null) {
            ThemeManager.get().createCustomCssResourceTemplate(directory.getAbsolutePath());
            messageLabel.setText(MessageFormat.format(
                    AppResources.RESOURCE_BUNDLE.getString("settings.editor.message.templateWritten"), directory));
        }
    }
}
