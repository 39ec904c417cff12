package de.zentevex.mqttfx.ui;

import javafx.stage.Stage;

/**
 * The JavaFX application: starts Weld and hands the primary stage to StartApp.
 */
public class MQTTFX extends WeldEnabledApplication {

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        weld.initialize().select(StartApp.class).get().start(primaryStage, getParameters());
    }
}
