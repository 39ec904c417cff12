/*
 * Keeps the namespace explorer's last custom topic filter, empty by default. The class is not
 * Cloneable, so ConnectionProfile.duplicate copies its one field by hand.
 */
package de.zentevex.mqttfx.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The namespace explorer's settings of a profile.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NamespaceExplorerOptions {

    private String lastCustomTopicFilter = "";

    public String getLastCustomTopicFilter() {
        return lastCustomTopicFilter;
    }

    public void setLastCustomTopicFilter(String lastCustomTopicFilter) {
        this.lastCustomTopicFilter = lastCustomTopicFilter;
    }
}
