/*
 * Holds one shared, bindable flag telling whether the broker status topics are subscribed. It
 * starts false when first read, and `reset` sets it back to false.
 */
package de.zentevex.mqttfx.model;

import jakarta.inject.Singleton;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * The status of the connected broker: whether its status topics are subscribed.
 */
@Singleton
public class BrokerStatusModel {

    private BooleanProperty brokerStatusSubscribedProperty;

    public BooleanProperty brokerStatusSubscribedProperty() {
        if (brokerStatusSubscribedProperty == null) {
            brokerStatusSubscribedProperty = new SimpleBooleanProperty(false);
        }
        return brokerStatusSubscribedProperty;
    }

    /**
     * Takes a boxed `Boolean`, which is unboxed for the property. Passing null throws a
     * `NullPointerException`.
     */
    public void setBrokerStatusSubscribed(Boolean brokerStatusSubscribed) {
        brokerStatusSubscribedProperty().set(brokerStatusSubscribed);
    }

    public void reset() {
        setBrokerStatusSubscribed(Boolean.FALSE);
    }
}
