/*
 * Writes one unique line each to System.out, System.err and a log4j logger, then polls until the
 * log tab's text area shows all three, so both standard streams and logging must end up there.
 */
package de.zentevex.mqttfx.ui.log;

import de.zentevex.mqttfx.TestApp;

import java.util.UUID;

import javafx.scene.Parent;
import javafx.scene.control.TextArea;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

class LogTest {

    @Test
    void logTabShowsWhatIsPrintedAndLogged() {
        Parent mainRoot = TestApp.mainPane().getView();
        TextArea logTextArea = new FxRobot().from(mainRoot).lookup("#logTextArea").queryAs(TextArea.class);
        // The random UUIDs keep output from earlier runs or tests from satisfying the check.
        String printed = "printed " + UUID.randomUUID();
        String logged = "logged " + UUID.randomUUID();

        System.out.println(printed);
        System.err.println(printed + " on err");
        LogManager.getLogger(LogTest.class).info(logged);

        // The printed line must end with a newline, and the logged line must show the INFO level
        // and the short logger name in front of the message.
        TestApp.waitFor(() -> logTextArea.getText().contains(printed + "\n")
                && logTextArea.getText().contains(printed + " on err")
                && logTextArea.getText().contains("INFO  LogTest - " + logged));
    }
}
