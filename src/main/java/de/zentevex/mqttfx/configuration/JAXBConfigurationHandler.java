/*
 * Reads and writes the Configuration object as XML through JAXB. The constructor builds one
 * JAXBContext, and load and save both rely on it. load returns an empty Optional when the file is
 * missing or cannot be parsed. save rethrows failures as an unchecked exception.
 */
package de.zentevex.mqttfx.configuration;

import java.io.File;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The JAXB configuration parser.
 */
public class JAXBConfigurationHandler {

    private static final Logger LOGGER = LogManager.getLogger(JAXBConfigurationHandler.class);

    /**
     * Set once by init and reused; each load or save call creates its own marshaller or
     * unmarshaller from it.
     */
    private JAXBContext jaxbContext;

    /**
     * Creates a new instance.
     */
    public JAXBConfigurationHandler() {
        init();
    }

    /**
     * Initializes the parser.
     */
    private void init() {
        try {
            jaxbContext = JAXBContext.newInstance(Configuration.class);
            if (jaxbContext == null) {
                throw new JAXBException("jaxbContext == null");
            }
        } catch (JAXBException ex) {
            LOGGER.error("Could not initialize configuration parser!", ex);
            // Ends the process with status 1, so a handler never exists without a context.
            System.exit(1);
        }
    }

    /**
     * Loads the configuration from the given file.
     *
     * @param file the file.
     * @return the configuration.
     */
    public Optional<Configuration> load(File file) {
        Configuration config = null;
        try {
            // A missing file is not treated as an error: nothing is logged and the result is
            // empty.
            if (file.exists()) {
                LOGGER.info("loading config: " + file);
                Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
                config = (Configuration) unmarshaller.unmarshal(file);
            }
        } catch (JAXBException ex) {
            // The exception itself is not logged, and config stays null.
            LOGGER.error("Could not load: " + file + " - creating default configuration for you.");
        }
        return Optional.ofNullable(config);
    }

    /**
     * Saves the configuration.
     *
     * @param object the object to save.
     * @param file   the file.
     */
    public void save(Configuration object, File file) {
        try {
            Marshaller marshaller = jaxbContext.createMarshaller();
            // Writes indented XML instead of a single line.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(object, file);
        } catch (JAXBException ex) {
            throw new RuntimeException("Error saving the configuration.", ex);
        }
    }

}
