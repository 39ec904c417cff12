/*
 * Models one property of a Sparkplug B metric template as JavaFX properties created on first
 * access: a name, the Tahu `PropertyDataType` and the value as text. Instances sit in
 * `SparkplugMetric`'s properties list, which has no extractor. Edits to these properties therefore
 * reach only listeners bound to them directly.
 */
package de.zentevex.mqttfx.entities;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.tahu.message.model.PropertyDataType;

/**
 * A property of a Sparkplug B metric template. The value is kept as text.
 */
public class SparkplugProperty {

    private StringProperty name;

    private ObjectProperty<PropertyDataType> dataType;

    private StringProperty value;

    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty();
        }
        return name;
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    public ObjectProperty<PropertyDataType> dataTypeProperty() {
        if (dataType == null) {
            dataType = new SimpleObjectProperty<>();
        }
        return dataType;
    }

    public void setDataType(PropertyDataType dataType) {
        dataTypeProperty().set(dataType);
    }

    /**
     * Text for every data type, for example "true" for a Boolean property. Nothing in this class
     * parses it or checks it against `dataType`.
     */
    public StringProperty valueProperty() {
        if (value == null) {
            value = new SimpleStringProperty();
        }
        return value;
    }

    public void setValue(String value) {
        valueProperty().set(value);
    }
}
