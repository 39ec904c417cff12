package de.zentevex.mqttfx.configuration;

import de.zentevex.mqttfx.entities.Topic;

import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

/**
 * Resources shared by the whole application: the texts of the UI, formats and well-known topics.
 */
public class AppResources {

    /** The texts of the UI, also handed to every FXML view. */
    public static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("mqttfx");

    /** The date and time of a received message. */
    public static final DateTimeFormatter RECEIVED_MESSAGES_DATETIME_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss.SSS");

    /** Every topic of the Sparkplug B namespace. */
    public static final Topic SPARKPLUG_B_ALL_TOPIC = new Topic("spBv1.0/#");

    private AppResources() {
    }
}
