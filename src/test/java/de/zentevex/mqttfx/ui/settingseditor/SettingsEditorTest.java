/*
 * Checks how the settings editor switches styles. The editor is opened through
 * ApplicationMenuHandler, and a TestFX robot looks up nodes and presses buttons by their text.
 * choose opens the editor, sets the style (and a custom css path when one is given) and fires a
 * button, all inside one TestApp.fx call. The first two tests switch to DARK and check the
 * stylesheets of the main scene and of a dialog shown later. They switch back to LIGHT in finally
 * blocks, so later tests see the light style. The third test shows that a CUSTOM style without a
 * real file keeps the editor open with an error and leaves the light style in place.
 */
package de.zentevex.mqttfx.ui.settingseditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.ApplicationMenuHandler;
import de.zentevex.mqttfx.ui.Stages;
import de.zentevex.mqttfx.ui.theme.Style;
import de.zentevex.mqttfx.ui.theme.ThemeManager;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

class SettingsEditorTest {

    private final FxRobot robot = new FxRobot();

    @Test
    void okSwitchesTheStyleOfTheOpenWindowsAndSavesIt() {
        Parent mainRoot = TestApp.mainPane().getView();
        MqttFXAppModel appModel = TestApp.get(MqttFXAppModel.class);
        try {
            choose(Style.DARK, null, "OK");

            // After DARK, the main scene holds exactly two stylesheets: the dark theme first, then
            // the shared mqttfx_style.css.
            assertTrue(mainRoot.getScene().getStylesheets().get(0).endsWith("/styles/mqttfx_dark.css"));
            assertTrue(mainRoot.getScene().getStylesheets().get(1).endsWith("/styles/mqttfx_style.css"));
            assertEquals(2, mainRoot.getScene().getStylesheets().size());
            assertFalse(settingsStage().isShowing());
            // load() reads the configuration back, which proves the style was saved and not only
            // applied.
            assertEquals(Style.DARK, TestApp.get(ConfigurationManager.class).load().orElseThrow().getStyle());
        } finally {
            // LIGHT is restored in finally, so a failed assertion does not leave the dark style
            // behind for other tests.
            choose(Style.LIGHT, null, "OK");
        }
        assertEquals(Style.LIGHT, appModel.getStyle());
        assertTrue(mainRoot.getScene().getStylesheets().get(0).endsWith("/styles/mqttfx_light.css"));
    }

    @Test
    void aDialogHiddenDuringTheSwitchShowsTheNewStyle() {
        Stage about = TestApp.fx(() -> TestApp.get(Stages.class).getAboutStage());
        try {
            choose(Style.DARK, null, "OK");
            // The about stage was fetched before the switch but shown only after it, so the new
            // style must reach a stage that was hidden while the switch happened.
            TestApp.fx(about::show);
            assertTrue(about.getScene().getStylesheets().get(0).endsWith("/styles/mqttfx_dark.css"));
            assertEquals(2, about.getScene().getStylesheets().size());
        } finally {
            TestApp.fx(about::hide);
            choose(Style.LIGHT, null, "OK");
        }
    }

    @Test
    void customStyleWithoutAValidFileIsRefused() {
        Parent mainRoot = TestApp.mainPane().getView();
        // The current first stylesheet is kept so the test can show that the refused custom style
        // changed nothing.
        String before = mainRoot.getScene().getStylesheets().get(0);

        choose(Style.CUSTOM, "/no/such/file.css", "OK");

        Parent root = settingsStage().getScene().getRoot();
        assertTrue(settingsStage().isShowing());
        // The error gives the path as a file URL and keeps the editor open.
        assertEquals("Error loading external css resource 'file:/no/such/file.css': not a valid file!",
                robot.from(root).lookup("#messageLabel").queryAs(Label.class).getText());
        // Both the theme manager and the app model still report LIGHT after the refusal.
        assertEquals(Style.LIGHT, ThemeManager.get().getStyle());
        assertEquals(Style.LIGHT, TestApp.get(MqttFXAppModel.class).getStyle());
        assertEquals(before, mainRoot.getScene().getStylesheets().get(0));

        // Cancel closes the editor without keeping the refused choice.
        TestApp.fx(() -> button(root, "Cancel").fire());
        assertFalse(settingsStage().isShowing());
    }

    /**
     * Opens the settings from the menu handler, chooses a style (and file) and presses a button.
     */
    @SuppressWarnings("unchecked")
    private void choose(Style style, String cssFile, String buttonText) {
        TestApp.fx(() -> {
            TestApp.get(ApplicationMenuHandler.class).onShowSettingsEditor();
            Parent root = settingsStage().getScene().getRoot();
            robot.from(root).lookup("#styleComboBox").queryAs(ComboBox.class).setValue(style);
            if (cssFile != null) {
                robot.from(root).lookup("#customCssFileTextField").queryAs(TextField.class).setText(cssFile);
            }
            button(root, buttonText).fire();
        });
    }

    private Button button(Parent root, String text) {
        // Matches any node with the button style class by its text, and query returns the first
        // match.
        return robot.from(root).lookup(".button").match((Button button) -> text.equals(button.getText())).query();
    }

    private static Stage settingsStage() {
        return TestApp.get(Stages.class).getSettingsEditorStage();
    }
}
