package de.zentevex.mqttfx.entities;

import java.util.Arrays;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.tahu.SparkplugParsingException;
import org.eclipse.tahu.message.model.MessageType;

/**
 * A subscription topic (or topic filter). Name, color, enabled flag and QoS are stored in the
 * connection profile; the received messages are runtime only.
 */
public class Topic implements Comparable<Topic> {

    private static final String SPARKPLUG_B_NAMESPACE = "spBv1.0";

    private StringProperty name;

    private StringProperty color;

    private BooleanProperty enabled;

    private IntegerProperty qos;

    private ObservableList<Message> messages;

    /**
     * Creates a new instance (used by JAXB), named "" until a name is set.
     */
    public Topic() {
        this("");
    }

    public Topic(String name) {
        nameProperty().set(name);
    }

    public static Topic from(String name) {
        return new Topic(name);
    }

    public static Topic from(String name, String color) {
        Topic topic = new Topic(name);
        topic.setColor(color);
        return topic;
    }

    // A change of one of these properties fires an update event for the list element that holds
    // the topic.
    public static Callback<Topic, Observable[]> extractor() {
        return (Topic t) -> new Observable[]{
                t.enabledProperty(),
                t.colorProperty(),
                t.nameProperty()
        };
    }

    public StringProperty nameProperty() {
        if (name == null) {
            // A topic made without a name (a cleared last subscription topic) has an empty name.
            name = new SimpleStringProperty("");
        }
        return name;
    }

    public String getName() {
        return nameProperty().get();
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    public StringProperty colorProperty() {
        if (color == null) {
            color = new SimpleStringProperty();
        }
        return color;
    }

    public String getColor() {
        return colorProperty().get();
    }

    public void setColor(String color) {
        colorProperty().set(color);
    }

    /**
     * A new topic is enabled, so its messages are shown until it is switched off.
     */
    public BooleanProperty enabledProperty() {
        if (enabled == null) {
            enabled = new SimpleBooleanProperty(true);
        }
        return enabled;
    }

    public boolean isEnabled() {
        return enabledProperty().get();
    }

    public void setEnabled(boolean enabled) {
        enabledProperty().set(enabled);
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

    /**
     * The messages received for this topic.
     */
    @XmlTransient
    public ObservableList<Message> getMessages() {
        if (messages == null) {
            messages = FXCollections.observableArrayList();
        }
        return messages;
    }

    @XmlTransient
    public boolean isWildcardTopic() {
        return getName().contains("+") || getName().contains("#");
    }

    /**
     * The topic levels; empty levels are kept, so "a//b" gives [a, "", b] and "/a" gives ["", a].
     */
    @XmlTransient
    public List<String> getLevels() {
        return Arrays.asList(getName().split("/", -1));
    }

    public String asStringPath() {
        return String.join("/", getLevels());
    }

    /**
     * True for a Sparkplug B data topic: spBv1.0/group/TYPE/edgeNode[/device] with a message type
     * other than STATE. spBv1.0/STATE/host and longer topics are not.
     */
    @XmlTransient
    public boolean isSparkplugBTopic() {
        List<String> levels = getLevels();
        if ((levels.size() != 4 && levels.size() != 5) || !SPARKPLUG_B_NAMESPACE.equals(levels.get(0))) {
            return false;
        }
        try {
            return MessageType.parseMessageType(levels.get(2)) != MessageType.STATE;
        } catch (SparkplugParsingException e) {
            return false;
        }
    }

    @Override
    public int compareTo(Topic other) {
        return getName().compareTo(other.getName());
    }
}
