// Stand-in for ShichimiFX's SimpleInputConstraints: restricts what a TextField accepts.
package de.jensd.shichimifx.utils;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public final class SimpleInputConstraints {

    private SimpleInputConstraints() {
    }

    /**
     * Rejects every edit that would leave anything but digits in the field.
     */
    public static void numbersOnly(TextField textField) {
        textField.setTextFormatter(new TextFormatter<String>(
                change -> change.getControlNewText().matches("\\d*") ? change : null));
    }
}
