/*
 * Starts the application through the install4j Unix launcher: main sets two system properties,
 * then passes a main class name, a mode string, an identifier, a settings table and the
 * command-line arguments to UnixLauncher.start.
 */
package install4j.de.zentevex.mqttfx;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

/**
 * Noninstantiable class to run the launcher.
 */
public final class Run {

    /**
     * The private constructor keeps the class from being instantiated, so it only serves as a
     * static entry point.
     */
    private Run() {
    }

    public static void main(String[] args) {
        // Both properties are set before start is called, so they are already in place while the
        // launcher runs.
        System.setProperty("install4j.launcherId", "23");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("de.zentevex.mqttfx.Run", "launch", "1bc6b630", getProperties(), args);
    }

    /**
     * Builds a new table on every call from fixed string keys and values, whose meaning lies
     * inside the launcher.
     */
    private static Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("10005", "0");
        properties.setProperty("10011", "1");
        properties.setProperty("10109", "145");
        properties.setProperty("10110", "195");
        properties.setProperty("10111", "Loading GUI");
        properties.setProperty("10113", "12");
        properties.setProperty("10114", "255,255,255");
        properties.setProperty("10115", "500");
        properties.setProperty("10116", "313");
        properties.setProperty("10117", "195");
        properties.setProperty("10118", "v5.14.2");
        properties.setProperty("10120", "12");
        properties.setProperty("10121", "255,255,255");
        properties.setProperty("10122", "500");
        properties.setProperty("102", "0");
        properties.setProperty("104", "0");
        properties.setProperty("106", "1");
        properties.setProperty("108", "1");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "1");
        properties.setProperty("163", "1");
        properties.setProperty("164", "1");
        properties.setProperty("169", "0");
        // The value is a bare name with no directory part.
        properties.setProperty("executablePath", "mqttfx");
        return properties;
    }
}
