/*
 * Models a Sparkplug B payload template as JavaFX properties, each created on first access. It
 * holds a display name, the Tahu `MessageType`, a raw byte body, a textual timestamp with a flag
 * to stamp the time on publish, a uuid and the metrics list. Jackson builds instances through the
 * `SparkplugPayloadDeserializer` named in the annotation. The metrics list uses
 * `SparkplugMetric`'s extractor, and this class's extractor includes `metricsProperty`. As a
 * result, a change to one metric's property is reported as an update of the payload holding it,
 * and from there in an edge node's payload list.
 */
package de.zentevex.mqttfx.entities;

import de.zentevex.mqttfx.exchange.SparkplugPayloadDeserializer;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.eclipse.tahu.message.model.MessageType;

/**
 * A Sparkplug B payload template (read from JSON): message type, timestamp, uuid, body and metrics,
 * plus a name and the flag to set the timestamp on publish.
 */
@JsonDeserialize(using = SparkplugPayloadDeserializer.class)
public class SparkplugPayload {

    private StringProperty name;

    private ObjectProperty<MessageType> messageType;

    /**
     * The body is an object property holding the array. Replacing the array fires a change, but
     * writing into the same array in place fires none.
     */
    private ObjectProperty<byte[]> body;

    /**
     * Text, like the metric timestamp. An unset timestamp reads as null, the initial value of
     * `SimpleStringProperty`.
     */
    private StringProperty timestamp;

    private BooleanProperty dateTimeOnPublish;

    private StringProperty uuid;

    private ListProperty<SparkplugMetric> metrics;

    // For observable lists of payloads: a change to any listed property fires an update event for
    // the list element that holds it.
    public static Callback<SparkplugPayload, Observable[]> extractor() {
        // Because the extractor calls every accessor, adding a payload to such a list also creates
        // all of its properties.
        return (SparkplugPayload p) -> new Observable[]{
                p.nameProperty(),
                p.messageTypeProperty(),
                p.bodyProperty(),
                p.timestampProperty(),
                p.dateTimeOnPublishProperty(),
                p.uuidProperty(),
                p.metricsProperty()
        };
    }

    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty();
        }
        return name;
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    public ObjectProperty<MessageType> messageTypeProperty() {
        if (messageType == null) {
            messageType = new SimpleObjectProperty<>();
        }
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        messageTypeProperty().set(messageType);
    }

    public ObjectProperty<byte[]> bodyProperty() {
        if (body == null) {
            body = new SimpleObjectProperty<>();
        }
        return body;
    }

    public void setBody(byte[] body) {
        bodyProperty().set(body);
    }

    public StringProperty timestampProperty() {
        if (timestamp == null) {
            timestamp = new SimpleStringProperty();
        }
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        timestampProperty().set(timestamp);
    }

    public BooleanProperty dateTimeOnPublishProperty() {
        if (dateTimeOnPublish == null) {
            dateTimeOnPublish = new SimpleBooleanProperty();
        }
        return dateTimeOnPublish;
    }

    public void setDateTimeOnPublish(boolean dateTimeOnPublish) {
        dateTimeOnPublishProperty().set(dateTimeOnPublish);
    }

    public StringProperty uuidProperty() {
        if (uuid == null) {
            uuid = new SimpleStringProperty();
        }
        return uuid;
    }

    public void setUUID(String uuid) {
        uuidProperty().set(uuid);
    }

    /**
     * Starts with an empty list, so getMetrics() never returns null.
     */
    public ListProperty<SparkplugMetric> metricsProperty() {
        if (metrics == null) {
            // With the extractor, a change to a listed metric's property fires an update change at
            // that metric's index. The `metricsProperty` then invalidates, which the payload
            // extractor passes on.
            metrics = new SimpleListProperty<>(FXCollections.observableArrayList(SparkplugMetric.extractor()));
        }
        return metrics;
    }

    public ObservableList<SparkplugMetric> getMetrics() {
        return metricsProperty().get();
    }

    /**
     * Replaces the backing list rather than copying into it. A list passed here keeps its own
     * extractor, or none, which decides whether metric edits still bubble up.
     */
    public void setMetrics(ObservableList<SparkplugMetric> metrics) {
        metricsProperty().set(metrics);
    }
}
