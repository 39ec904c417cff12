package de.zentevex.mqttfx.configuration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Sets up log4j2 from the log4j2.xml on the class path. Its logger "ConsoleAppender" is the one
 * the console view feeds.
 */
public class Logging {

    private static Logging me;

    private Logging() {
    }

    public static Logging get() {
        if (me == null) {
            me = new Logging();
        }
        return me;
    }

    public void initLogging() {
        Configurator.initialize(AppInfo.APPLICATION_NAME, "classpath:log4j2.xml");
        LogManager.getLogger(Logging.class).info("Logging initialised: " + AppInfo.APPLICATION_NAME + " " + AppInfo.APPLICATION_VERSION);
    }
}
