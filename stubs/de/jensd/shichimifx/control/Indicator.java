// Stand-in for ShichimiFX's Indicator: a small round lamp showing a result
// (PASS green, FAIL red, INDETERMINDED grey).
package de.jensd.shichimifx.control;

import javafx.geometry.Insets;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

public class Indicator extends Region {

    public enum Result {
        PASS, FAIL, INDETERMINDED
    }

    public Indicator() {
        getStyleClass().add("indicator");
        // Keeps the lamp at its preferred size instead of stretching in its container.
        setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        setResult(Result.INDETERMINDED);
    }

    public void setResult(Result result) {
        final Color color = switch (result) {
            case PASS -> Color.LIMEGREEN;
            case FAIL -> Color.RED;
            case INDETERMINDED -> Color.LIGHTGRAY;
        };
        setBackground(new Background(new BackgroundFill(color, new CornerRadii(50, true), Insets.EMPTY)));
    }
}
