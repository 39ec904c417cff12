// Stand-in for ShichimiFX's ConsoleStream: an OutputStream that appends what is written to a text
// control and, given a PrintStream, also passes the bytes on to it. It follows the project's own
// de.zentevex.mqttfx.util.ConsoleStream: bytes collect until a flush, then go to the control on the FX thread.
package de.jensd.shichimifx.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javafx.application.Platform;
import javafx.scene.control.TextInputControl;

public class ConsoleStream extends ByteArrayOutputStream {

    private final TextInputControl textOutputComponent;
    private final PrintStream tee;

    public ConsoleStream(TextInputControl textOutputComponent) {
        this(textOutputComponent, null);
    }

    public ConsoleStream(TextInputControl textOutputComponent, PrintStream tee) {
        if (textOutputComponent == null) {
            throw new IllegalArgumentException("TextInputControl must not be null");
        }
        this.textOutputComponent = textOutputComponent;
        this.tee = tee;
    }

    @Override
    public synchronized void flush() {
        if (size() == 0) {
            return;
        }
        final String text = toString();
        if (tee != null) {
            tee.write(buf, 0, count);
            tee.flush();
        }
        reset();
        if (Platform.isFxApplicationThread()) {
            textOutputComponent.appendText(text);
        } else {
            Platform.runLater(() -> textOutputComponent.appendText(text));
        }
    }
}
