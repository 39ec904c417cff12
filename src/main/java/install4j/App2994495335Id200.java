/*
 * Launches an install4j installer application on Unix: main sets two launcher system properties,
 * then passes the application class name, a launch mode, an identifier string, a table of launcher
 * settings and the command-line arguments to UnixLauncher.start.
 */
package install4j;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

final public class App2994495335Id200 {

    private App2994495335Id200() {
    }

    public static void main(String[] args) {
        // These are set before start is called, so they are already in place when it runs.
        System.setProperty("install4j.launcherId", "200");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.install4j.runtime.installer.Application", "launch", "3ea282bc", getProperties(), args);
    }

    private static Properties getProperties() {
        // A fresh table is built on each call, and every value is stored as a string through
        // setProperty.
        Properties properties = new Properties();
        properties.setProperty("10005", "0");
        properties.setProperty("10011", "1");
        properties.setProperty("102", "0");
        properties.setProperty("104", "0");
        properties.setProperty("106", "1");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "1");
        properties.setProperty("164", "1");
        properties.setProperty("169", "0");
        // The path is relative and its file name contains a space.
        properties.setProperty("executablePath", ".install4j/MQTT.fx Updater");
        return properties;
    }
}
