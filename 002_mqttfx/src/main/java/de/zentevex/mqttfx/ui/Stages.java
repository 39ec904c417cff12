package de.zentevex.mqttfx.ui;

import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.about.About;
import de.zentevex.mqttfx.ui.exportprofiles.ExportProfilesAssistant;
import de.zentevex.mqttfx.ui.exporttopics.ExportAssistant;
import de.zentevex.mqttfx.ui.importprofiles.ImportProfilesAssistant;
import de.zentevex.mqttfx.ui.importtopics.ImportAssistant;
import de.zentevex.mqttfx.ui.license.LicenseDialog;
import de.zentevex.mqttfx.ui.license.LicenseDialogController;
import de.zentevex.mqttfx.ui.profileeditor.ConnectionProfilesEditor;
import de.zentevex.mqttfx.ui.settingseditor.SettingsEditor;
import de.zentevex.mqttfx.ui.theme.ThemeManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

/**
 * Holds one lazily built stage per dialog. Each is created on first request and reused afterwards,
 * so hiding and showing again brings back the same window and view.
 */
@Singleton
public class Stages {

    @Inject
    private LicenseDialog licenseDialog;
    private Stage licenseDialogStage;

    @Inject
    private ConnectionProfilesEditor connectionProfilesEditor;
    private Stage connectionProfilesEditorStage;

    @Inject
    private SettingsEditor settingsEditor;
    private Stage settingsEditorStage;

    @Inject
    private About about;
    private Stage aboutStage;

    @Inject
    private ImportAssistant importAssistant;
    private Stage importAssistantStage;

    @Inject
    private ExportAssistant exportAssistant;
    private Stage exportAssistantStage;

    @Inject
    private ImportProfilesAssistant importProfilesAssistant;
    private Stage importProfilesAssistantStage;

    @Inject
    private ExportProfilesAssistant exportProfilesAssistant;
    private Stage exportProfilesAssistantStage;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    /**
     * The cast assumes the license dialog's controller is a LicenseDialogController; any other
     * type throws ClassCastException here.
     */
    public LicenseDialogController getLicenseDialogController() {
        return (LicenseDialogController) licenseDialog.getController();
    }

    /**
     * Built only once. initModality, initStyle and initOwner may only be called before a stage is
     * first shown, so they stay inside this branch. The window takes the view's preferred size.
     */
    public Stage getLicenseDialogStage() {
        if (licenseDialogStage == null) {
            final Pane pane = (Pane) licenseDialog.getView();
            // No depth buffer, balanced antialiasing.
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight(), false, SceneAntialiasing.BALANCED);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            licenseDialogStage = new Stage();
            licenseDialogStage.setScene(scene);
            licenseDialogStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("license.dialog.window.title"));
            licenseDialogStage.initModality(Modality.APPLICATION_MODAL);
            licenseDialogStage.initStyle(StageStyle.DECORATED);
            licenseDialogStage.initOwner(mqttFXAppModel.getPrimaryStage());
            licenseDialogStage.setOnCloseRequest((WindowEvent event) -> {
            });
        }
        return licenseDialogStage;
    }

    /**
     * Starts at a fixed 1024 x 750. The minimum size is set outside the lazy branch, so it is
     * applied again on every call.
     */
    public Stage getConnectionProfilesEditorStage() {
        if (connectionProfilesEditorStage == null) {
            connectionProfilesEditorStage = new Stage();
            final Pane pane = (Pane) connectionProfilesEditor.getView();
            final Scene scene = new Scene(pane, 1024d, 750d, false, SceneAntialiasing.BALANCED);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            connectionProfilesEditorStage.setScene(scene);
            connectionProfilesEditorStage.initModality(Modality.APPLICATION_MODAL);
            // Stylesheets on the view itself take precedence over those of the scene, so they are
            // removed to let the theme styles added above apply.
            connectionProfilesEditor.getView().getStylesheets().clear();
            connectionProfilesEditorStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("connectionprofile.editor.window.title"));
            connectionProfilesEditorStage.initStyle(StageStyle.DECORATED);
            connectionProfilesEditorStage.initOwner(mqttFXAppModel.getPrimaryStage());
            // The window's close button goes through hideConnectionProfilesEditor, which closes
            // this same stage; the stage object is kept for the next show.
            connectionProfilesEditorStage.setOnCloseRequest(event -> hideConnectionProfilesEditor());
        }
        connectionProfilesEditorStage.setMinWidth(1024);
        connectionProfilesEditorStage.setMinHeight(750);
        return connectionProfilesEditorStage;
    }

    /**
     * Resizable, starting at 500 x 500. The minimum of 600 x 500 is applied again on every call,
     * outside the lazy branch.
     */
    public Stage getSettingsEditorStage() {
        if (settingsEditorStage == null) {
            settingsEditorStage = new Stage();
            final Pane pane = (Pane) settingsEditor.getView();
            final Scene scene = new Scene(pane, 500, 500);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            settingsEditorStage.setResizable(true);
            settingsEditorStage.setScene(scene);
            settingsEditorStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("settings.editor.window.Title"));
            settingsEditorStage.initModality(Modality.APPLICATION_MODAL);
            settingsEditorStage.initStyle(StageStyle.DECORATED);
            settingsEditorStage.initOwner(mqttFXAppModel.getPrimaryStage());
            settingsEditorStage.setOnCloseRequest(event -> hideSettingsEditor());
        }
        settingsEditorStage.setMinWidth(600);
        settingsEditorStage.setMinHeight(500);
        return settingsEditorStage;
    }

    /**
     * Undecorated and untitled, so the window has no title bar or close button of its own; it is
     * dismissed through hideAbout.
     */
    public Stage getAboutStage() {
        if (aboutStage == null) {
            final Pane pane = (Pane) about.getView();
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            aboutStage = new Stage();
            aboutStage.setScene(scene);
            aboutStage.initModality(Modality.APPLICATION_MODAL);
            aboutStage.initStyle(StageStyle.UNDECORATED);
            aboutStage.initOwner(mqttFXAppModel.getPrimaryStage());
        }
        return aboutStage;
    }

    /**
     * Fixed-size window at the view's preferred size. The export and profile assistants below
     * follow the same pattern.
     */
    public Stage getImportAssistantStage() {
        if (importAssistantStage == null) {
            final Pane pane = (Pane) importAssistant.getView();
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            importAssistantStage = new Stage();
            importAssistantStage.setScene(scene);
            importAssistantStage.initModality(Modality.APPLICATION_MODAL);
            importAssistantStage.setResizable(false);
            importAssistantStage.initStyle(StageStyle.DECORATED);
            importAssistantStage.initOwner(mqttFXAppModel.getPrimaryStage());
        }
        return importAssistantStage;
    }

    /**
     * Builds a new Alert on every call but reuses the same assistant view. A node can be the root
     * of one scene or the child of one parent at a time, so do not use this and
     * getImportAssistantStage for the view together.
     */
    public Dialog getImportAssistantDialog() {
        final Alert dialog = new Alert(Alert.AlertType.NONE);
        // An Alert of type NONE has no buttons. CANCEL gives the dialog a button and lets it close
        // through the window's close control.
        dialog.getButtonTypes().add(ButtonType.CANCEL);
        dialog.getDialogPane().setContent(importAssistant.getView());
        dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(mqttFXAppModel.getPrimaryStage());
        return dialog;
    }

    public Stage getExportAssistantStage() {
        if (exportAssistantStage == null) {
            final Pane pane = (Pane) exportAssistant.getView();
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            exportAssistantStage = new Stage();
            exportAssistantStage.setScene(scene);
            exportAssistantStage.initModality(Modality.APPLICATION_MODAL);
            exportAssistantStage.setResizable(false);
            exportAssistantStage.initStyle(StageStyle.DECORATED);
            exportAssistantStage.initOwner(mqttFXAppModel.getPrimaryStage());
        }
        return exportAssistantStage;
    }

    public Stage getImportProfileAssistantStage() {
        if (importProfilesAssistantStage == null) {
            final Pane pane = (Pane) importProfilesAssistant.getView();
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            importProfilesAssistantStage = new Stage();
            importProfilesAssistantStage.setScene(scene);
            importProfilesAssistantStage.initModality(Modality.APPLICATION_MODAL);
            importProfilesAssistantStage.setResizable(false);
            importProfilesAssistantStage.initStyle(StageStyle.DECORATED);
            importProfilesAssistantStage.initOwner(mqttFXAppModel.getPrimaryStage());
        }
        return importProfilesAssistantStage;
    }

    public Stage getExportProfileAssistantStage() {
        if (exportProfilesAssistantStage == null) {
            final Pane pane = (Pane) exportProfilesAssistant.getView();
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            exportProfilesAssistantStage = new Stage();
            exportProfilesAssistantStage.setScene(scene);
            exportProfilesAssistantStage.initModality(Modality.APPLICATION_MODAL);
            exportProfilesAssistantStage.setResizable(false);
            exportProfilesAssistantStage.initStyle(StageStyle.DECORATED);
            exportProfilesAssistantStage.initOwner(mqttFXAppModel.getPrimaryStage());
        }
        return exportProfilesAssistantStage;
    }

    /**
     * Blocks until the license stage is hidden, so the caller can read the entered license right
     * afterwards.
     */
    @FXML
    public void showAndWaitLicenseDialog() {
        getLicenseDialogStage().showAndWait();
    }

    @FXML
    public void showConnectionProfilesEditor() {
        getConnectionProfilesEditorStage().show();
    }

    /**
     * close() hides the stage without discarding it, so the next show reuses it.
     */
    @FXML
    public void hideConnectionProfilesEditor() {
        getConnectionProfilesEditorStage().close();
    }

    @FXML
    public void showSettingsEditor() {
        getSettingsEditorStage().show();
    }

    @FXML
    public void hideSettingsEditor() {
        getSettingsEditorStage().hide();
    }

    @FXML
    public void hideLicenseDialog() {
        getLicenseDialogStage().hide();
    }

    @FXML
    public void showAbout() {
        getAboutStage().show();
    }

    @FXML
    public void hideAbout() {
        getAboutStage().hide();
    }

    /**
     * Unlike the other assistants, this one blocks the caller until the window is hidden.
     */
    @FXML
    public void showImportAssistant() {
        getImportAssistantStage().showAndWait();
    }

    @FXML
    public void hideImportAssistant() {
        getImportAssistantStage().hide();
    }

    @FXML
    public void showExportAssistant() {
        getExportAssistantStage().show();
    }

    @FXML
    public void hideExportAssistant() {
        getExportAssistantStage().hide();
    }

    @FXML
    public void showImportConnectionProfilesAssistant() {
        getImportProfileAssistantStage().show();
    }

    @FXML
    public void hideImportProfilesAssistant() {
        getImportProfileAssistantStage().hide();
    }

    @FXML
    public void showExportConnectionProfilesAssistant() {
        getExportProfileAssistantStage().show();
    }

    @FXML
    public void hideExportProfilesAssistant() {
        getExportProfileAssistantStage().hide();
    }

}
