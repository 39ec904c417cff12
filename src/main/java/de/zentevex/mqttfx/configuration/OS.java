package de.zentevex.mqttfx.configuration;

/**
 * The operating system the application runs on.
 */
public class OS {

    private OS() {
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }
}
