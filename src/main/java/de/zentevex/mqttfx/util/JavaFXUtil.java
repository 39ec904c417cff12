package de.zentevex.mqttfx.util;

import javafx.application.Platform;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * Small JavaFX helpers.
 */
public class JavaFXUtil {

    private static JavaFXUtil me;

    private JavaFXUtil() {
    }

    public static synchronized JavaFXUtil get() {
        if (me == null) {
            me = new JavaFXUtil();
        }
        return me;
    }

    /**
     * Runs the runnable at once when called on the FX application thread, otherwise later on it.
     */
    public void runOnUIThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    public void copyToClipboard(String text) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Keeps one toggle of the group selected: deselecting the selected toggle selects it again.
     */
    public void addAlwaysOneSelectedSupport(ToggleGroup toggleGroup) {
        toggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (newToggle == null && oldToggle != null) {
                toggleGroup.selectToggle(oldToggle);
            }
        });
    }
}
