package de.zentevex.mqttfx.ui.log;

import de.zentevex.mqttfx.util.ConsoleDude;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

/**
 * Shows what the program prints and logs. System.out and System.err are routed into the text area;
 * log4j's console appender follows System.out, so the log lines arrive there too.
 */
public class LogController {

    @FXML private TextArea logTextArea;

    @FXML
    public void initialize() {
        ConsoleDude.get().hookStdStreams(logTextArea);
        ConsoleDude.get().hookLoggingStreams(logTextArea);
    }
}
