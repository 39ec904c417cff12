/*
 * Starts the program by setting up logging, then passing the command-line arguments to
 * MQTTFX.main.
 */
package de.zentevex.mqttfx;

import de.zentevex.mqttfx.configuration.Logging;
import de.zentevex.mqttfx.ui.MQTTFX;

public class Run {

    public static void main(final String[] args) {
        Logging.get().initLogging();
        MQTTFX.main(args);
    }

}
