/*
 * Models a Sparkplug B edge node or device template: a name, group id, edge node id, device id and
 * a list of payload templates. Each is held in a JavaFX property created on first access. Jackson
 * builds instances through the `SparkplugEoNDeserializer` named in the annotation. The payload
 * list is built with `SparkplugPayload`'s extractor, so edits inside a listed payload reach
 * listeners of this list as update changes and not only as additions or removals.
 */
package de.zentevex.mqttfx.entities;

import de.zentevex.mqttfx.exchange.SparkplugEoNDeserializer;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * A Sparkplug B edge node (or device) template (read from JSON) with its payload templates.
 */
@JsonDeserialize(using = SparkplugEoNDeserializer.class)
public class SparkplugEoN {

    private StringProperty name;

    private StringProperty groupId;

    private StringProperty edgeNodeId;

    private StringProperty deviceId;

    private ListProperty<SparkplugPayload> payloads;

    /**
     * Each property is created by its accessor or its setter on first use, so a field never
     * touched stays null until it is read or written.
     */
    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty();
        }
        return name;
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    public StringProperty groupIdProperty() {
        if (groupId == null) {
            groupId = new SimpleStringProperty();
        }
        return groupId;
    }

    public void setGroupId(String groupId) {
        groupIdProperty().set(groupId);
    }

    public StringProperty edgeNodeIdProperty() {
        if (edgeNodeId == null) {
            edgeNodeId = new SimpleStringProperty();
        }
        return edgeNodeId;
    }

    public void setEdgeNodeId(String edgeNodeId) {
        edgeNodeIdProperty().set(edgeNodeId);
    }

    public StringProperty deviceIdProperty() {
        if (deviceId == null) {
            deviceId = new SimpleStringProperty();
        }
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        deviceIdProperty().set(deviceId);
    }

    /**
     * Starts with an empty list, so getPayloads() never returns null.
     */
    public ListProperty<SparkplugPayload> payloadsProperty() {
        if (payloads == null) {
            // With the extractor, a change to any property listed by
            // `SparkplugPayload.extractor()` fires an update change for that payload's index. For
            // example, renaming the second payload fires an update at index 1.
            payloads = new SimpleListProperty<>(FXCollections.observableArrayList(SparkplugPayload.extractor()));
        }
        return payloads;
    }

    public ObservableList<SparkplugPayload> getPayloads() {
        return payloadsProperty().get();
    }

    /**
     * Replaces the backing list rather than copying into it. A list passed here brings its own
     * extractor, or none, so element-level update events then depend on how the caller built it.
     */
    public void setPayloads(ObservableList<SparkplugPayload> payloads) {
        payloadsProperty().set(payloads);
    }
}
