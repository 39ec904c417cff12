/*
 * Shows the license dialog with preset text, replaces that text by typing, confirms with the
 * dialog's button, and checks that the app model holds the typed text and that the dialog has
 * closed. The model's earlier license is put back at the end, so the shared app keeps its state.
 */
package de.zentevex.mqttfx.ui.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.Stages;

import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

class LicenseDialogTest {

    @Test
    void licenseDialogStoresWhatWasTyped() {
        Stages stages = TestApp.get(Stages.class);
        MqttFXAppModel appModel = TestApp.get(MqttFXAppModel.class);
        // Saved so the app's license can be restored after the test.
        String before = appModel.getLicense();
        Stage stage = TestApp.fx(() -> {
            // The controller gets its text before the stage is shown, so the text area starts with
            // it.
            stages.getLicenseDialogController().setLicense("old text");
            Stage dialog = stages.getLicenseDialogStage();
            dialog.show();
            return dialog;
        });

        FxRobot robot = new FxRobot();
        TextArea textArea = robot.from(stage.getScene().getRoot()).lookup(".text-area").queryAs(TextArea.class);
        assertEquals("old text", textArea.getText());
        // Eight erased characters match the length of "old text".
        robot.clickOn(textArea).eraseText(8).write("-----BEGIN CERTIFICATE-----");
        // Clicks the first button found in the dialog, which stores the text and closes the
        // dialog.
        robot.clickOn(robot.from(stage.getScene().getRoot()).lookup(".button").queryButton());

        assertEquals("-----BEGIN CERTIFICATE-----", appModel.getLicense());
        assertFalse(stage.isShowing());
        TestApp.fx(() -> appModel.setLicense(before));
    }
}
