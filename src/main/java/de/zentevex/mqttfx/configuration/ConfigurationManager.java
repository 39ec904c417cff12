package de.zentevex.mqttfx.configuration;

import jakarta.inject.Singleton;

import java.io.File;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Knows the working directory and reads and writes the configuration file in it.
 */
@Singleton
public class ConfigurationManager {

    public static final String CONFIGURATION_FILE_NAME = "mqttfx-config.xml";

    private final JAXBConfigurationHandler configurationHandler = new JAXBConfigurationHandler();

    /**
     * The working directory, e.g. ~/MQTT-FX.
     */
    public String getWorkingDir() {
        return Paths.get(System.getProperty("user.home"), AppInfo.APPLICATION_WORKING_DIR_NAME).toString();
    }

    public File getConfigurationFile() {
        return Paths.get(getWorkingDir(), CONFIGURATION_FILE_NAME).toFile();
    }

    /**
     * Empty when the file is missing or can't be read.
     */
    public Optional<Configuration> load() {
        return configurationHandler.load(getConfigurationFile());
    }

    public void save(Configuration configuration) {
        configurationHandler.save(configuration, getConfigurationFile());
    }
}
