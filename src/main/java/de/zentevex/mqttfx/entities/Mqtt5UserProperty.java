/*
 * Holds one MQTT 5 user property as a name and a value, each in a JavaFX string property that
 * table cells can bind to and edit in place. Instances come only from the static factory `of`. The
 * private constructor calls both setters, so both properties exist from construction onward.
 */
package de.zentevex.mqttfx.entities;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * An MQTT 5 user property (name/value pair), editable in the user properties tables.
 */
public class Mqtt5UserProperty {

    private StringProperty name;

    private StringProperty value;

    private Mqtt5UserProperty(String name, String value) {
        setName(name);
        setValue(value);
    }

    public static Mqtt5UserProperty of(String name, String value) {
        return new Mqtt5UserProperty(name, value);
    }

    /**
     * Created on first access. The constructor's `setName` call already triggers this, so the
     * field is never null once an instance exists.
     */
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

    public StringProperty valueProperty() {
        if (value == null) {
            value = new SimpleStringProperty();
        }
        return value;
    }

    public String getValue() {
        return valueProperty().get();
    }

    public void setValue(String value) {
        valueProperty().set(value);
    }
}
