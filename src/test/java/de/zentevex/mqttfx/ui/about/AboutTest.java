/*
 * Opens the About window through the menu handler, checks its labels for the edition text and the
 * unregistered license status, and closes it with the first button found in it.
 */
package de.zentevex.mqttfx.ui.about;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.ui.ApplicationMenuHandler;
import de.zentevex.mqttfx.ui.Stages;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

class AboutTest {

    @Test
    void aboutShowsVersionAndLicenseStatusAndClosesWithItsButton() {
        TestApp.mainPane();
        Stage stage = TestApp.fx(() -> {
            TestApp.get(ApplicationMenuHandler.class).onShowAbout();
            return TestApp.get(Stages.class).getAboutStage();
        });
        FxRobot robot = new FxRobot();

        // All label texts are collected so the checks do not depend on layout, and the list
        // doubles as the failure message.
        List<String> texts = robot.from(stage.getScene().getRoot()).lookup(".label").queryAllAs(Label.class)
                .stream().map(Label::getText).toList();
        assertTrue(texts.contains("5.13.1 - STANDARD"), texts::toString);
        assertTrue(texts.contains("UNREGISTERED COPY"), texts::toString);
        assertTrue(stage.isShowing());

        TestApp.fx(() -> robot.from(stage.getScene().getRoot()).lookup(".button").queryAs(Button.class).fire());
        // The button is fired inside TestApp.fx, so the stage is already hidden when this line
        // runs.
        assertFalse(stage.isShowing());
    }
}
