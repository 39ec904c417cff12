/*
 * Models one metric of a Sparkplug B payload template as JavaFX properties, each created on first
 * access: name, alias, timestamp, the Tahu `MetricDataType`, the value as text, flags for null,
 * historical, transient and stamping the time on publish, optional meta data and a list of
 * `SparkplugProperty` entries. `SparkplugPayload` keeps its metrics in a list built with this
 * class's extractor. A change to any of these properties therefore fires an update in that list.
 * Because the payload extractor includes `metricsProperty`, the change also reaches an edge node's
 * payload list.
 */
package de.zentevex.mqttfx.entities;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;

import org.eclipse.tahu.message.model.MetricDataType;

/**
 * A metric of a Sparkplug B payload template. The value is kept as text.
 */
public class SparkplugMetric {

    private StringProperty name;

    private LongProperty alias;

    private StringProperty timestamp;

    private ObjectProperty<MetricDataType> dataType;

    /**
     * Held as text for every data type, for example "42" for an Int32 metric. This class neither
     * parses it nor checks it against `dataType`.
     */
    private StringProperty value;

    private BooleanProperty dateTimeOnPublish;

    private BooleanProperty isNull;

    private BooleanProperty isHistorical;

    private BooleanProperty isTransient;

    /**
     * Starts as null, so a metric read without meta data has no `SparkplugMetaData` object here.
     */
    private ObjectProperty<SparkplugMetaData> metaData;

    private ListProperty<SparkplugProperty> properties;

    // For observable lists of metrics: a change to any listed property fires an update event for
    // the list element that holds it.
    public static Callback<SparkplugMetric, Observable[]> extractor() {
        // The extractor calls every accessor. Adding a metric to such a list therefore also
        // creates all of its properties at once.
        return (SparkplugMetric m) -> new Observable[]{
                m.nameProperty(),
                m.aliasProperty(),
                m.timestampProperty(),
                m.valueProperty(),
                m.dataTypeProperty(),
                m.dateTimeOnPublishProperty(),
                m.isNullProperty(),
                m.isHistoricalProperty(),
                m.isTransientProperty(),
                m.metaDataProperty(),
                m.propertiesProperty()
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

    public LongProperty aliasProperty() {
        if (alias == null) {
            // An alias never set reads as 0, the initial value of `SimpleLongProperty`, not as a
            // missing value.
            alias = new SimpleLongProperty();
        }
        return alias;
    }

    public void setAlias(long alias) {
        aliasProperty().set(alias);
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

    public ObjectProperty<MetricDataType> dataTypeProperty() {
        if (dataType == null) {
            dataType = new SimpleObjectProperty<>();
        }
        return dataType;
    }

    public void setDataType(MetricDataType dataType) {
        dataTypeProperty().set(dataType);
    }

    public StringProperty valueProperty() {
        if (value == null) {
            value = new SimpleStringProperty();
        }
        return value;
    }

    public void setValue(String value) {
        valueProperty().set(value);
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

    public BooleanProperty isNullProperty() {
        if (isNull == null) {
            isNull = new SimpleBooleanProperty();
        }
        return isNull;
    }

    public void setIsNull(boolean isNull) {
        isNullProperty().set(isNull);
    }

    public BooleanProperty isHistoricalProperty() {
        if (isHistorical == null) {
            isHistorical = new SimpleBooleanProperty();
        }
        return isHistorical;
    }

    public void setIsHistorical(boolean isHistorical) {
        isHistoricalProperty().set(isHistorical);
    }

    public BooleanProperty isTransientProperty() {
        if (isTransient == null) {
            isTransient = new SimpleBooleanProperty();
        }
        return isTransient;
    }

    public void setIsTransient(boolean isTransient) {
        isTransientProperty().set(isTransient);
    }

    public ObjectProperty<SparkplugMetaData> metaDataProperty() {
        if (metaData == null) {
            metaData = new SimpleObjectProperty<>();
        }
        return metaData;
    }

    public void setMetaData(SparkplugMetaData metaData) {
        metaDataProperty().set(metaData);
    }

    /**
     * Starts with an empty list, so getProperties() never returns null.
     */
    public ListProperty<SparkplugProperty> propertiesProperty() {
        if (properties == null) {
            // This list has no extractor. Adding or removing a property fires a list change, but
            // editing a listed property's name or value does not, so the metric extractor does not
            // see such edits.
            properties = new SimpleListProperty<>(FXCollections.observableArrayList());
        }
        return properties;
    }

    public ObservableList<SparkplugProperty> getProperties() {
        return propertiesProperty().get();
    }
}
