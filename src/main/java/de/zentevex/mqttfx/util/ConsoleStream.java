package de.zentevex.mqttfx.util;

import java.io.ByteArrayOutputStream;

import javafx.application.Platform;
import javafx.scene.control.TextInputControl;

/**
 * Writes output to a TextInputControl, such as a TextArea. The class extends ByteArrayOutputStream and every time the
 * stream is flushed, the collected text is appended to the text component.
 */
public class ConsoleStream
        extends ByteArrayOutputStream {

    private final TextInputControl  textOutputComponent;
    private final StringBuffer      buffer;
    private final String            EOL = "\n";

    public ConsoleStream(TextInputControl ta) {
        if (ta == null) {
            throw new IllegalArgumentException("TextInputControl ta must not be null");
        }
        this.textOutputComponent = ta;
        this.buffer = new StringBuffer(80);
    }

    /**
     * Writes accumulate in the inherited byte buffer until a flush. Empty content returns early,
     * so no empty UI update is queued. The text is captured as a String before reset(), so the
     * queued runnable is unaffected by the reset. The bytes are decoded with the platform default
     * charset.
     */
    @Override
    public synchronized void flush() {
        String text = toString();
        if (text.length() == 0) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            append(text);
        } else {
            Platform.runLater(() -> append(text));
        }
        super.reset();
    }

    private synchronized void append(String text) {
        // Only a pending lone "\n" can remain in the buffer. If the control was cleared meanwhile,
        // that line break is dropped so the console does not start with a blank line.
        if (textOutputComponent.getLength() == 0) {
            buffer.setLength(0);
        }
        /* a lone line break is kept back until the next text arrives */
        if (EOL.equals(text)) {
            buffer.append(text);
        } else {
            buffer.append(text);
            clearBuffer();
        }
    }

    private synchronized void clearBuffer() {
        /* dump the buffer's content to the text component */
        String line = buffer.toString();
        if (Platform.isFxApplicationThread()) {
            textOutputComponent.appendText(line);
        } else {
            Platform.runLater(() -> textOutputComponent.appendText(line));
        }
        buffer.setLength(0);
    }
}
