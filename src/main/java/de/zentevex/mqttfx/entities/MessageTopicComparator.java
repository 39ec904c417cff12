package de.zentevex.mqttfx.entities;

import java.util.Comparator;

/**
 * Orders messages by their topic name.
 */
public class MessageTopicComparator implements Comparator<Message> {

    @Override
    public int compare(Message m1, Message m2) {
        return m1.getTopic().getName().compareTo(m2.getTopic().getName());
    }
}
