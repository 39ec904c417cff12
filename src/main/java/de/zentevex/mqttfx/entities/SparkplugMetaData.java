/*
 * Wraps a Sparkplug B metric's meta data, of which only the description is modelled here, in a
 * JavaFX string property created on first access. A metric holds it through its `metaData`
 * property.
 */
package de.zentevex.mqttfx.entities;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The meta data of a Sparkplug B metric template.
 */
public class SparkplugMetaData {

    private StringProperty description;

    public StringProperty descriptionProperty() {
        if (description == null) {
            description = new SimpleStringProperty();
        }
        return description;
    }

    public void setDescription(String description) {
        descriptionProperty().set(description);
    }
}
