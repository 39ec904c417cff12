/*
 * Static helpers for application-wide dialogs: showException opens a modal error alert with the
 * exception's class name as header, its message as text, and the full stack trace in a read-only
 * expandable area.
 */
package de.zentevex.mqttfx.ui.dialogs;

import de.zentevex.mqttfx.ui.theme.ThemeManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * Dialogs shared by the whole application.
 */
public class Dialogs {

    private Dialogs() {
    }

    /**
     * An error dialog with the exception's message and, expandable, its stack trace.
     */
    public static void showException(Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        TextArea textArea = new TextArea(stackTrace.toString());
        textArea.setEditable(false);

        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(throwable.getClass().getSimpleName());
        alert.setContentText(throwable.getMessage());
        alert.getDialogPane().setExpandableContent(textArea);
        // The alert has its own scene, so the theme styles are added here to match the rest of the
        // application.
        alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        alert.showAndWait();
    }
}
