package de.zentevex.mqttfx.entities;

import de.zentevex.mqttfx.configuration.AppResources;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A received MQTT message, or a predefined message stored in the connection profile (name, topic,
 * payload, QoS and retained flag are stored there). Messages sort by their sequence number, i.e.
 * in order of arrival.
 */
public class Message implements Comparable<Message> {

    public static final DateTimeFormatter RECEIVED_MESSAGES_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private IntegerProperty id;

    private StringProperty name;

    private ObjectProperty<Topic> topic;

    private ObjectProperty<Topic> wildcardTopic;

    private ObjectProperty<byte[]> payload;

    private IntegerProperty qos;

    private BooleanProperty retained;

    private BooleanProperty duplicate;

    private IntegerProperty sequenceNo;

    private ObjectProperty<LocalDateTime> receivedTime;

    /**
     * Creates a new instance (used by JAXB).
     */
    public Message() {

    }

    /**
     * A received message: the id is also its sequence number, and the received time is now.
     */
    protected Message(int id, Topic topic, byte[] payload, int qos, boolean retained, boolean duplicate) {
        idProperty().set(id);
        setTopic(topic);
        setPayload(payload);
        setQos(qos);
        setRetained(retained);
        duplicateProperty().set(duplicate);
        setSequenceNo(id);
        receivedTimeProperty().set(LocalDateTime.now());
    }

    public static Message of(int id, Topic topic, byte[] payload, int qos, boolean retained, boolean duplicate) {
        return new Message(id, topic, payload, qos, retained, duplicate);
    }

    // The observables of the message's topics: switching a topic on or off, or changing its color
    // or name, fires an update event for the list element that holds the message.
    public static Callback<Message, Observable[]> extractor() {
        return (Message m) -> {
            Topic shownTopic = m.hasWildcardTopic() ? m.getWildcardTopic() : m.getTopic();
            if (shownTopic == null) {
                return new Observable[]{m.topicProperty(), m.wildcardTopicProperty()};
            }
            return new Observable[]{
                    m.topicProperty(),
                    m.wildcardTopicProperty(),
                    shownTopic.enabledProperty(),
                    shownTopic.colorProperty(),
                    shownTopic.nameProperty()
            };
        };
    }

    public IntegerProperty idProperty() {
        if (id == null) {
            id = new SimpleIntegerProperty();
        }
        return id;
    }

    @XmlTransient
    public int getId() {
        return idProperty().get();
    }

    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty();
        }
        return name;
    }

    public String getName() {
        return nameProperty().get();
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    public ObjectProperty<Topic> topicProperty() {
        if (topic == null) {
            topic = new SimpleObjectProperty<>();
        }
        return topic;
    }

    public Topic getTopic() {
        return topicProperty().get();
    }

    public void setTopic(Topic topic) {
        topicProperty().set(topic);
    }

    /**
     * The wildcard subscription (e.g. "a/#") the message was received through, if any.
     */
    public ObjectProperty<Topic> wildcardTopicProperty() {
        if (wildcardTopic == null) {
            wildcardTopic = new SimpleObjectProperty<>();
        }
        return wildcardTopic;
    }

    @XmlTransient
    public Topic getWildcardTopic() {
        return wildcardTopicProperty().get();
    }

    public void setWildcardTopic(Topic wildcardTopic) {
        wildcardTopicProperty().set(wildcardTopic);
    }

    public boolean hasWildcardTopic() {
        return getWildcardTopic() != null;
    }

    public ObjectProperty<byte[]> payloadProperty() {
        if (payload == null) {
            payload = new SimpleObjectProperty<>();
        }
        return payload;
    }

    public byte[] getPayload() {
        return payloadProperty().get();
    }

    public void setPayload(byte[] payload) {
        payloadProperty().set(payload);
    }

    @XmlTransient
    public String getPayloadAsString() {
        return new String(getPayload(), StandardCharsets.UTF_8);
    }

    /**
     * The payload on one line, e.g. for a tree cell.
     */
    @XmlTransient
    public String getPayloadAsStringWithoutNewlines() {
        return getPayloadAsString().replaceAll("\\R", " ");
    }

    /**
     * The payload on one line, cut to maxLength characters plus "...".
     */
    public String getPayloadAsStringWithoutNewlines(int maxLength) {
        String text = getPayloadAsStringWithoutNewlines();
        return text.length() > maxLength ? text.substring(0, maxLength) + "..." : text;
    }

    public IntegerProperty qosProperty() {
        if (qos == null) {
            qos = new SimpleIntegerProperty();
        }
        return qos;
    }

    public int getQos() {
        return qosProperty().get();
    }

    public void setQos(int qos) {
        qosProperty().set(qos);
    }

    public BooleanProperty retainedProperty() {
        if (retained == null) {
            retained = new SimpleBooleanProperty();
        }
        return retained;
    }

    public boolean isRetained() {
        return retainedProperty().get();
    }

    public void setRetained(boolean retained) {
        retainedProperty().set(retained);
    }

    public BooleanProperty duplicateProperty() {
        if (duplicate == null) {
            duplicate = new SimpleBooleanProperty();
        }
        return duplicate;
    }

    @XmlTransient
    public boolean isDuplicate() {
        return duplicateProperty().get();
    }

    public IntegerProperty sequenceNoProperty() {
        if (sequenceNo == null) {
            sequenceNo = new SimpleIntegerProperty();
        }
        return sequenceNo;
    }

    @XmlTransient
    public int getSequenceNo() {
        return sequenceNoProperty().get();
    }

    public void setSequenceNo(int sequenceNo) {
        sequenceNoProperty().set(sequenceNo);
    }

    public ObjectProperty<LocalDateTime> receivedTimeProperty() {
        if (receivedTime == null) {
            receivedTime = new SimpleObjectProperty<>();
        }
        return receivedTime;
    }

    @XmlTransient
    public LocalDateTime getReceivedTime() {
        return receivedTimeProperty().get();
    }

    @XmlTransient
    public String getReceivedTimeFormatted() {
        return RECEIVED_MESSAGES_TIME_FORMAT.format(getReceivedTime());
    }

    @XmlTransient
    public String getReceivedDateTimeFormatted() {
        return AppResources.RECEIVED_MESSAGES_DATETIME_FORMAT.format(getReceivedTime());
    }

    /**
     * The color of the wildcard subscription the message came through, else of its topic.
     */
    @XmlTransient
    public String getColor() {
        return hasWildcardTopic() ? getWildcardTopic().getColor() : getTopic().getColor();
    }

    /**
     * Whether the subscription the message belongs to (its wildcard topic, else its topic) is
     * switched on.
     */
    @XmlTransient
    public boolean isTopicEnabled() {
        return hasWildcardTopic() ? getWildcardTopic().isEnabled() : getTopic().isEnabled();
    }

    @Override
    public int compareTo(Message other) {
        return Integer.compare(getSequenceNo(), other.getSequenceNo());
    }
}
