/*
 * Gives JavaFX applications a Weld instance, created in init and shut down in stop after the base
 * stop has run.
 */
package de.zentevex.mqttfx.ui;

import javafx.application.Application;

import org.jboss.weld.environment.se.Weld;

public abstract class WeldEnabledApplication extends Application {

    Weld weld;

    @Override
    public void init() throws Exception {
        weld = new Weld();
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        weld.shutdown();
    }

}
