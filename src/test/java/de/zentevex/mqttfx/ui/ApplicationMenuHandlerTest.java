/*
 * Runs two menu actions of ApplicationMenuHandler on the shown main pane and checks what they
 * leave behind. The exit action is answered with NO after ticking its don't-ask checkbox. The
 * update check is run with System.out captured, and the launcher properties it sets are read and
 * cleared afterwards. The exit handler is posted with Platform.runLater, which keeps the test
 * thread free to find and answer the dialog it opens.
 */
package de.zentevex.mqttfx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.model.MqttFXAppModel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

class ApplicationMenuHandlerTest {

    private final FxRobot robot = new FxRobot();

    /**
     * YES ends the JVM (System.exit), so only the question and NO are tried here.
     */
    @Test
    void exitAsksAndNoKeepsTheProgramRunning() {
        TestApp.mainPane();
        MqttFXAppModel appModel = TestApp.get(MqttFXAppModel.class);
        // The flag has to start off, or the dialog below might never appear.
        assertFalse(appModel.getUIConfiguration().isDontAskOnExit());
        // Set only after onCloseApp has returned, which happens after the dialog is answered, so
        // it proves the call came back instead of exiting.
        AtomicBoolean returned = new AtomicBoolean();
        // runLater and not TestApp.fx, because the dialog holds the handler call until it is
        // answered and TestApp.fx would wait on it.
        Platform.runLater(() -> {
            TestApp.get(ApplicationMenuHandler.class).onCloseApp();
            returned.set(true);
        });

        TestApp.waitFor(() -> robot.lookup(".dialog-pane").tryQuery().isPresent());
        DialogPane dialogPane = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
        assertEquals("Do you really want to exit?", dialogPane.getHeaderText());
        CheckBox dontAskAgain = robot.from(dialogPane).lookup(".check-box").queryAs(CheckBox.class);
        assertEquals("Don't ask again", dontAskAgain.getText());
        assertFalse(dontAskAgain.isSelected());

        TestApp.fx(() -> {
            // The checkbox is ticked before NO, so the last assertion shows that NO does not store
            // the don't-ask choice.
            dontAskAgain.setSelected(true);
            ((Button) dialogPane.lookupButton(ButtonType.NO)).fire();
        });
        TestApp.waitFor(returned::get);
        assertFalse(robot.lookup(".dialog-pane").tryQuery().isPresent());
        assertFalse(appModel.getUIConfiguration().isDontAskOnExit());
    }

    @Test
    void checkForUpdatesRunsTheUpdaterThroughTheInstall4jLauncher() {
        TestApp.mainPane();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        String launcherId;
        // An autoflushing stream collects everything the handler prints to System.out.
        System.setOut(new PrintStream(printed, true));
        try {
            TestApp.fx(() -> TestApp.get(ApplicationMenuHandler.class).onCheckForUpdates());
        } finally {
            System.setOut(out);
            // The properties are read and cleared in finally, so what the update check set does
            // not leak into other tests.
            launcherId = System.clearProperty("install4j.launcherId");
            System.clearProperty("install4j.swt");
        }

        // The handler must have set the launcher id property to 200.
        assertEquals("200", launcherId);
        assertTrue(printed.toString().contains("Stand-in for install4j's updater application"), printed::toString);
        // The update check must not have opened a dialog.
        assertFalse(robot.lookup(".dialog-pane").tryQuery().isPresent());
    }
}
