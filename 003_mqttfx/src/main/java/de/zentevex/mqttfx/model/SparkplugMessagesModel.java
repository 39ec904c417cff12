package de.zentevex.mqttfx.model;

import de.zentevex.mqttfx.entities.SparkplugMessage;

import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A single instance is injected everywhere, so all callers share one topic map.
 */
@Singleton
public class SparkplugMessagesModel {

    private Map<String, SparkplugMessage> sparkplugMessagesMap;

    /**
     * Gets sparkplugMessages.
     */
    public Map<String, SparkplugMessage> getSparkplugMessagesMap() {
        if (sparkplugMessagesMap == null) {
            sparkplugMessagesMap = new HashMap<>();
        }
        return sparkplugMessagesMap;
    }

    /**
     * Get the sparkplug message for the given topic
     *
     * @param topicName
     * @return Optional<SparkplugMessage> if present
     */
    public Optional<SparkplugMessage> getSparkplugMessagesByTopic(String topicName) {
        return Optional.ofNullable(getSparkplugMessagesMap().get(topicName));
    }

    /**
     * Add new sparkplug message
     *
     * @param sparkplugMessage to add
     */
    public void add(SparkplugMessage sparkplugMessage) {
        // Keyed by the full topic, so a newer message on the same topic replaces the stored one.
        getSparkplugMessagesMap().put(sparkplugMessage.getTopic(), sparkplugMessage);
    }

    /**
     * Get the topic split for new message, with the message type moved to the end
     * for device and edge node messages
     *
     * @param sparkplugMessage
     * @return the array with topic parts
     */
    public String[] getTopicSplit(SparkplugMessage sparkplugMessage) {
        // Device check comes first. For example "spBv1.0/G1/DDATA/E1/D1" becomes [spBv1.0, G1, E1,
        // D1, DDATA]. Fewer than five segments throws ArrayIndexOutOfBoundsException.
        if (sparkplugMessage.isDeviceMessage()) {
            String[] firstSplit = sparkplugMessage.getTopic().split("/");
            String[] split = new String[5];
            split[0] = firstSplit[0];
            split[1] = firstSplit[1];
            split[2] = firstSplit[3];
            split[3] = firstSplit[4];
            split[4] = firstSplit[2];
            return split;
        } else if (sparkplugMessage.isEdgeNodeMessage()) {
            // For example "spBv1.0/G1/NDATA/E1" becomes [spBv1.0, G1, E1, NDATA]. This needs at
            // least four segments.
            String[] firstSplit = sparkplugMessage.getTopic().split("/");
            String[] split = new String[4];
            split[0] = firstSplit[0];
            split[1] = firstSplit[1];
            split[2] = firstSplit[3];
            split[3] = firstSplit[2];
            return split;
        }
        // Any other topic is split without reordering.
        return sparkplugMessage.getTopic().split("/");
    }
}
