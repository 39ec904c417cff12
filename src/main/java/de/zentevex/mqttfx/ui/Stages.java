/*
 * Builds the application's secondary windows from injected view objects and opens and closes them
 * for FXML handlers. Each getter of the form getXStage takes the view's root, casts it to Pane,
 * wraps it in a Scene, adds the theme's application stylesheets, sets title, modality, style and
 * owner, and stores the result in that dialog's field. Every show and hide method goes through its
 * getter, so calling either one first builds the window. The per-dialog Stage fields and the
 * primary stage from the app model are the only state these methods share; getStages reads the
 * same fields.
 */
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
import de.zentevex.mqttfx.ui.sparkplug.SparkplugCommandDialog;
import de.zentevex.mqttfx.ui.sparkplug.SparkplugCommandDialogController;
import de.zentevex.mqttfx.ui.theme.ThemeManager;
import de.zentevex.mqttfx.ui.trial.DemoSessionDialog;
import de.zentevex.mqttfx.ui.trial.DemoSessionDialogController;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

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

/**
 * Holds one lazily built stage per dialog. Each is created on first request and reused afterwards,
 * so hiding and showing again brings back the same window and view.
 * Each dialog Stage is built on first request and then reused. initModality, initStyle and
 * initOwner may only be called before a stage is first shown, so they stay inside the null checks.
 * The owner is read once, so a primary stage set after the first call is never picked up.
 */
@Singleton
public class Stages {

    @Inject
    private LicenseDialog licenseDialog;

    private Stage licenseDialogStage;

    @Inject
    private DemoSessionDialog demoSessionDialog;

    private Stage demoSessionDialogStage;

    /**
     * Has the same type as demoSessionDialog but gets its own stage, which is built non-modal.
     */
    @Inject
    private DemoSessionDialog demoSessionWarningDialog;

    private Stage demoSessionWarningDialogStage;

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
    private SparkplugCommandDialog sparkplugCommandDialog;

    private Stage sparkplugCommandDialogStage;

    /**
     * Supplies the primary stage that every stage and the import Alert are owned by.
     */
    @Inject
    private MqttFXAppModel mqttFXAppModel;

    /**
     * The dialog stages made so far, showing or hidden.
     */
    public List<Stage> getStages() {
        // The list keeps this field order; stages not yet built are null and are filtered out, and
        // toList gives a list that cannot be modified.
        return Stream.of(licenseDialogStage, demoSessionDialogStage, demoSessionWarningDialogStage, connectionProfilesEditorStage,
                settingsEditorStage, aboutStage, importAssistantStage, exportAssistantStage, importProfilesAssistantStage,
                exportProfilesAssistantStage, sparkplugCommandDialogStage).filter(Objects::nonNull).toList();
    }

    /**
     * The cast needs the view's controller to be a LicenseDialogController, otherwise it throws
     * ClassCastException; it works whether or not the stage has been built.
     */
    public LicenseDialogController getLicenseDialogController() {
        return (LicenseDialogController) licenseDialog.getController();
    }

    public DemoSessionDialogController getDemoSessionDialogController() {
        return (DemoSessionDialogController) demoSessionDialog.getController();
    }

    public Stage getDemoSessionDialogStage() {
        if (demoSessionDialogStage == null) {
            // The view's root must be a Pane or a subclass of it, or the cast throws. The scene
            // takes the pane's preferred width and height, with no depth buffer and balanced
            // antialiasing.
            var pane = (Pane) demoSessionDialog.getView();
            var scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight(), false, SceneAntialiasing.BALANCED);
            // The stylesheets are added only here, once, when the stage is first built; later
            // calls to this getter do not add them again.
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            demoSessionDialogStage = new Stage();
            demoSessionDialogStage.setScene(scene);
            demoSessionDialogStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("trial.dialog.window.title"));
            // APPLICATION_MODAL blocks input to every other window of the application while this
            // stage is showing.
            demoSessionDialogStage.initModality(Modality.APPLICATION_MODAL);
            demoSessionDialogStage.initStyle(StageStyle.DECORATED);
            demoSessionDialogStage.initOwner(mqttFXAppModel.getPrimaryStage());
            demoSessionDialogStage.setResizable(false);
        }
        return demoSessionDialogStage;
    }

    public void showAndWaitDemoSessionDialog() {
        // showAndWait must run on the JavaFX application thread and blocks the caller until the
        // stage is hidden; calling it while the stage is already showing throws
        // IllegalStateException.
        getDemoSessionDialogStage().showAndWait();
    }

    public SparkplugCommandDialogController getSparkplugCommandDialogController() {
        return (SparkplugCommandDialogController) sparkplugCommandDialog.getController();
    }

    public Stage getSparkplugCommandDialogStage() {
        if (sparkplugCommandDialogStage == null) {
            var pane = (Pane) sparkplugCommandDialog.getView();
            // Negative width and height make the Scene size itself from the root's preferred size
            // instead of fixed numbers.
            var scene = new Scene(pane, -1, -1, false, SceneAntialiasing.BALANCED);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            sparkplugCommandDialogStage = new Stage();
            sparkplugCommandDialogStage.setScene(scene);
            sparkplugCommandDialogStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("sparkplug.command.dialog.window.title"));
            sparkplugCommandDialogStage.initModality(Modality.APPLICATION_MODAL);
            sparkplugCommandDialogStage.initStyle(StageStyle.DECORATED);
            sparkplugCommandDialogStage.initOwner(mqttFXAppModel.getPrimaryStage());
            sparkplugCommandDialogStage.setResizable(false);
            // This handler is registered once, inside the null check, and resizes the window to
            // the scene each time it appears, so content whose size changed since the last showing
            // is fitted again.
            sparkplugCommandDialogStage.setOnShown(event -> {
                sparkplugCommandDialogStage.sizeToScene();
            });
        }
        return sparkplugCommandDialogStage;
    }

    public void showAndWaitSparkplugCommandDialog() {
        var stage = getSparkplugCommandDialogStage();
        // Resizing before showing as well as in the onShown handler fits the window both for the
        // first layout and after it is on screen.
        stage.sizeToScene();
        stage.showAndWait();
    }

    public DemoSessionDialogController getDemoSessionWarningDialogController() {
        return (DemoSessionDialogController) demoSessionWarningDialog.getController();
    }

    public Stage getDemoSessionWarningDialogStage() {
        if (demoSessionWarningDialogStage == null) {
            var pane = (Pane) demoSessionWarningDialog.getView();
            var scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight(), false, SceneAntialiasing.BALANCED);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            demoSessionWarningDialogStage = new Stage();
            demoSessionWarningDialogStage.setScene(scene);
            demoSessionWarningDialogStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("trial.dialog.window.title"));
            // Modality.NONE leaves other windows usable, unlike the demo-session stage, which has
            // the same title and view type but is APPLICATION_MODAL.
            demoSessionWarningDialogStage.initModality(Modality.NONE);
            demoSessionWarningDialogStage.initStyle(StageStyle.DECORATED);
            demoSessionWarningDialogStage.initOwner(mqttFXAppModel.getPrimaryStage());
            demoSessionWarningDialogStage.setResizable(false);
        }
        return demoSessionWarningDialogStage;
    }

    public Stage getLicenseDialogStage() {
        if (this.licenseDialogStage == null) {
            var pane = (Pane)this.licenseDialog.getView();
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight(), false, SceneAntialiasing.BALANCED);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            this.licenseDialogStage = new Stage();
            this.licenseDialogStage.setScene(scene);
            this.licenseDialogStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("license.dialog.window.title"));
            this.licenseDialogStage.initModality(Modality.APPLICATION_MODAL);
            this.licenseDialogStage.initStyle(StageStyle.DECORATED);
            this.licenseDialogStage.initOwner(this.mqttFXAppModel.getPrimaryStage());
            // The handler does not consume the event, so a close request still closes the window.
            // Unlike most stages here, this one never calls setResizable, so it keeps the default
            // and stays resizable.
            this.licenseDialogStage.setOnCloseRequest(event -> {
                // No action on close request.
            });
        }

        return this.licenseDialogStage;
    }

    public Stage getConnectionProfilesEditorStage() {
        if (this.connectionProfilesEditorStage == null) {
            this.connectionProfilesEditorStage = new Stage();
            var pane = (Pane)this.connectionProfilesEditor.getView();
            // The fixed 1024 by 750 scene matches the minimum stage size set after the null check.
            var scene = new Scene(pane, 1024, 750, false, SceneAntialiasing.BALANCED);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            this.connectionProfilesEditorStage.setScene(scene);
            this.connectionProfilesEditorStage.initModality(Modality.APPLICATION_MODAL);
            // Removing the view's own stylesheets leaves the theme sheets added to the scene as
            // its only styling.
            this.connectionProfilesEditor.getView().getStylesheets().clear();
            this.connectionProfilesEditorStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("connectionprofile.editor.window.title"));
            this.connectionProfilesEditorStage.initStyle(StageStyle.DECORATED);
            this.connectionProfilesEditorStage.initOwner(this.mqttFXAppModel.getPrimaryStage());
            // A close request goes through hideConnectionProfilesEditor, which calls close on this
            // same stage; for a Stage that has the same effect as hide.
            this.connectionProfilesEditorStage.setOnCloseRequest(event -> {
                this.hideConnectionProfilesEditor();
            });
        }

        // These minimums sit outside the null check, so they are set again on every call; setting
        // the same values again changes nothing.
        this.connectionProfilesEditorStage.setMinWidth(1024);
        this.connectionProfilesEditorStage.setMinHeight(750);

        return this.connectionProfilesEditorStage;
    }

    public Stage getSettingsEditorStage() {
        if (this.settingsEditorStage == null) {
            this.settingsEditorStage = new Stage();
            var pane = (Pane)this.settingsEditor.getView();
            // The scene starts at 500 by 500, while the minimum width set after the null check is
            // 600, so the stage minimum is wider than this initial scene.
            Scene scene = new Scene(pane, 500, 500);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            this.settingsEditorStage.setResizable(true);
            this.settingsEditorStage.setScene(scene);
            this.settingsEditorStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("settings.editor.window.Title"));
            this.settingsEditorStage.initModality(Modality.APPLICATION_MODAL);
            this.settingsEditorStage.initStyle(StageStyle.DECORATED);
            this.settingsEditorStage.initOwner(this.mqttFXAppModel.getPrimaryStage());
            // A close request is sent to hideSettingsEditor, which hides the stage.
            this.settingsEditorStage.setOnCloseRequest(event -> {
                this.hideSettingsEditor();
            });
        }

        this.settingsEditorStage.setMinWidth(600);
        this.settingsEditorStage.setMinHeight(500);

        return this.settingsEditorStage;
    }

    public Stage getAboutStage() {
        if (this.aboutStage == null) {
            var pane = (Pane)this.about.getView();
            // Unlike the dialog stages above, this scene uses the two-size constructor, with the
            // depth buffer and antialiasing left at their defaults.
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            this.aboutStage = new Stage();
            this.aboutStage.setScene(scene);
            this.aboutStage.initModality(Modality.APPLICATION_MODAL);
            // UNDECORATED gives no title bar or system close button, so the window goes away only
            // when code such as hideAbout hides it.
            this.aboutStage.initStyle(StageStyle.UNDECORATED);
            this.aboutStage.initOwner(this.mqttFXAppModel.getPrimaryStage());
        }

        return this.aboutStage;
    }

    public Stage getImportAssistantStage() {
        if (this.importAssistantStage == null) {
            var pane = (Pane)this.importAssistant.getView();
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            this.importAssistantStage = new Stage();
            this.importAssistantStage.setScene(scene);
            this.importAssistantStage.initModality(Modality.APPLICATION_MODAL);
            // Fixed size: the scene keeps the pane's preferred size and the user cannot resize it.
            this.importAssistantStage.setResizable(false);
            this.importAssistantStage.initStyle(StageStyle.DECORATED);
            this.importAssistantStage.initOwner(this.mqttFXAppModel.getPrimaryStage());
        }

        return this.importAssistantStage;
    }

    /**
     * A new Alert is built on every call, unlike the cached stages. AlertType.NONE gives no
     * graphic or header, and CANCEL is the only button.
     * It reuses the same assistant view. A node can be the root of one scene or the child of one
     * parent at a time, so do not use this and getImportAssistantStage for the view together.
     */
    public Dialog getImportAssistantDialog() {
        // The Alert is new on each call, so initStyle and initOwner below always run before it is
        // first shown, as those calls require.
        Alert dialog = new Alert(Alert.AlertType.NONE);
        dialog.getButtonTypes().add(ButtonType.CANCEL);
        dialog.getDialogPane().setContent(this.importAssistant.getView());
        dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        // UTILITY gives a window with minimal decorations.
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(this.mqttFXAppModel.getPrimaryStage());
        return dialog;
    }

    public Stage getExportAssistantStage() {
        if (this.exportAssistantStage == null) {
            var pane = (Pane)this.exportAssistant.getView();
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            this.exportAssistantStage = new Stage();
            this.exportAssistantStage.setScene(scene);
            this.exportAssistantStage.initModality(Modality.APPLICATION_MODAL);
            // Same build as the import assistant, over the export assistant view.
            this.exportAssistantStage.setResizable(false);
            this.exportAssistantStage.initStyle(StageStyle.DECORATED);
            this.exportAssistantStage.initOwner(this.mqttFXAppModel.getPrimaryStage());
        }

        return this.exportAssistantStage;
    }

    public Stage getImportProfileAssistantStage() {
        if (this.importProfilesAssistantStage == null) {
            // Same build as the import assistant, over the profile import view.
            var pane = (Pane)this.importProfilesAssistant.getView();
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            this.importProfilesAssistantStage = new Stage();
            this.importProfilesAssistantStage.setScene(scene);
            this.importProfilesAssistantStage.initModality(Modality.APPLICATION_MODAL);
            this.importProfilesAssistantStage.setResizable(false);
            this.importProfilesAssistantStage.initStyle(StageStyle.DECORATED);
            this.importProfilesAssistantStage.initOwner(this.mqttFXAppModel.getPrimaryStage());
        }

        return this.importProfilesAssistantStage;
    }

    public Stage getExportProfileAssistantStage() {
        if (this.exportProfilesAssistantStage == null) {
            // Same build as the import assistant, over the profile export view.
            var pane = (Pane)this.exportProfilesAssistant.getView();
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            this.exportProfilesAssistantStage = new Stage();
            this.exportProfilesAssistantStage.setScene(scene);
            this.exportProfilesAssistantStage.initModality(Modality.APPLICATION_MODAL);
            this.exportProfilesAssistantStage.setResizable(false);
            this.exportProfilesAssistantStage.initStyle(StageStyle.DECORATED);
            this.exportProfilesAssistantStage.initOwner(this.mqttFXAppModel.getPrimaryStage());
        }

        return this.exportProfilesAssistantStage;
    }

    @FXML
    public void showAndWaitLicenseDialog() {
        // Blocks until the license stage is hidden, for example through hideLicenseDialog or a
        // close request.
        this.getLicenseDialogStage().showAndWait();
    }

    @FXML
    public void showConnectionProfilesEditor() {
        // show returns at once; the stage is application modal, so other application windows are
        // blocked until it is hidden.
        this.getConnectionProfilesEditorStage().show();
    }

    @FXML
    public void hideConnectionProfilesEditor() {
        // Uses close where the other hide methods use hide; on a Stage both only hide the window,
        // and the cached stage stays in its field for reuse.
        this.getConnectionProfilesEditorStage().close();
    }

    @FXML
    public void showSettingsEditor() {
        // Opens without waiting; the settings stage is application modal, so other application
        // windows stay blocked until hideSettingsEditor runs.
        this.getSettingsEditorStage().show();
    }

    @FXML
    public void hideSettingsEditor() {
        this.getSettingsEditorStage().hide();
    }

    @FXML
    public void hideLicenseDialog() {
        // Hiding ends the wait in showAndWaitLicenseDialog, if one is running.
        this.getLicenseDialogStage().hide();
    }

    @FXML
    public void showAbout() {
        // Returns immediately; the about stage is modal, so input goes to it until hideAbout runs.
        this.getAboutStage().show();
    }

    @FXML
    public void hideAbout() {
        this.getAboutStage().hide();
    }

    @FXML
    public void showImportAssistant() {
        // The only show method here that waits: showAndWait blocks the caller until
        // hideImportAssistant or a close request hides the stage.
        this.getImportAssistantStage().showAndWait();
    }

    @FXML
    public void hideImportAssistant() {
        this.getImportAssistantStage().hide();
    }

    @FXML
    public void showExportAssistant() {
        // Returns at once, unlike showImportAssistant, so code after this call runs while the
        // export assistant is still open.
        this.getExportAssistantStage().show();
    }

    @FXML
    public void hideExportAssistant() {
        this.getExportAssistantStage().hide();
    }

    @FXML
    public void showImportConnectionProfilesAssistant() {
        // Returns immediately; the stage is application modal until hideImportProfilesAssistant
        // hides it.
        this.getImportProfileAssistantStage().show();
    }

    @FXML
    public void hideImportProfilesAssistant() {
        this.getImportProfileAssistantStage().hide();
    }

    @FXML
    public void showExportConnectionProfilesAssistant() {
        // Returns immediately; the stage is application modal until hideExportProfilesAssistant
        // hides it.
        this.getExportProfileAssistantStage().show();
    }

    @FXML
    public void hideExportProfilesAssistant() {
        // Hiding keeps the built stage and its view, so the next show brings back the same window.
        this.getExportProfileAssistantStage().hide();
    }
}
