/*
 * Extends Message with the MQTT 5 publish properties, each kept as a JavaFX string property
 * created on first use. The user properties are copied into a list of Mqtt5UserProperty. The
 * constructor is private, so of() is the only way to build one. It runs Message's received-message
 * constructor, copies the HiveMQ user properties and then sets the five text properties.
 */
package de.zentevex.mqttfx.entities;

import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A received MQTT 5 message with its MQTT 5 properties. Absent properties are passed in as "-".
 */
public class Mqtt5Message extends Message {

    /**
     * The placeholder value that hasContentType treats as a missing content type.
     */
    private static final String ABSENT = "-";

    private StringProperty contentType;

    private StringProperty responseTopic;

    private StringProperty messageExpiryInterval;

    private StringProperty correlationData;

    private StringProperty payloadFormatIndicator;

    /**
     * Final, and filled once in of().
     */
    private final List<Mqtt5UserProperty> userPropertiesList = new ArrayList<>();

    private Mqtt5Message(int id, Topic topic, byte[] payload, int qos, boolean retained, boolean duplicate) {
        super(id, topic, payload, qos, retained, duplicate);
    }

    public static Mqtt5Message of(int id, Topic topic, byte[] payload, int qos, boolean retained, boolean duplicate,
                                  Mqtt5UserProperties userProperties, String contentType, String responseTopic,
                                  String messageExpiryInterval, String correlationData, String payloadFormatIndicator) {
        Mqtt5Message message = new Mqtt5Message(id, topic, payload, qos, retained, duplicate);
        // userProperties must not be null. Each name and value is converted with toString, keeping
        // the order of asList().
        userProperties.asList().forEach(up -> message.userPropertiesList.add(
                Mqtt5UserProperty.of(up.getName().toString(), up.getValue().toString())));
        // The five values are stored as passed, "-" included; only hasContentType interprets the
        // placeholder.
        message.contentTypeProperty().set(contentType);
        message.responseTopicProperty().set(responseTopic);
        message.messageExpiryIntervalProperty().set(messageExpiryInterval);
        message.correlationDataProperty().set(correlationData);
        message.payloadFormatIndicatorProperty().set(payloadFormatIndicator);
        return message;
    }

    public StringProperty contentTypeProperty() {
        // Each property is created on first access, so the property methods never return null;
        // only the value inside a property can be null.
        if (contentType == null) {
            contentType = new SimpleStringProperty();
        }
        return contentType;
    }

    public String getContentType() {
        return contentTypeProperty().get();
    }

    /**
     * True only when the message carries a real content type, not the "-" placeholder.
     */
    public boolean hasContentType() {
        // Example: "application/json" gives true, while null, "  " and "-" all give false.
        return getContentType() != null && !getContentType().isBlank() && !ABSENT.equals(getContentType());
    }

    public StringProperty responseTopicProperty() {
        if (responseTopic == null) {
            responseTopic = new SimpleStringProperty();
        }
        return responseTopic;
    }

    public String getResponseTopic() {
        return responseTopicProperty().get();
    }

    public StringProperty messageExpiryIntervalProperty() {
        if (messageExpiryInterval == null) {
            messageExpiryInterval = new SimpleStringProperty();
        }
        return messageExpiryInterval;
    }

    public String getMessageExpiryInterval() {
        return messageExpiryIntervalProperty().get();
    }

    public StringProperty correlationDataProperty() {
        if (correlationData == null) {
            correlationData = new SimpleStringProperty();
        }
        return correlationData;
    }

    public String getCorrelationData() {
        return correlationDataProperty().get();
    }

    public StringProperty payloadFormatIndicatorProperty() {
        if (payloadFormatIndicator == null) {
            payloadFormatIndicator = new SimpleStringProperty();
        }
        return payloadFormatIndicator;
    }

    public String getPayloadFormatIndicator() {
        return payloadFormatIndicatorProperty().get();
    }

    /**
     * The user properties, converted from HiveMQ's; a mutable list.
     */
    public List<Mqtt5UserProperty> getUserPropertiesList() {
        // Returns the live list, not a copy, so changes made by a caller change this message's
        // user properties.
        return userPropertiesList;
    }
}
