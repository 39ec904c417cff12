package de.zentevex.mqttfx.model;

import de.zentevex.mqttfx.entities.SparkplugMessage;
import de.zentevex.mqttfx.util.ObservableLimitedList;
import de.zentevex.mqttfx.util.SparkplugSeqChainTracker;

import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.collections.ObservableList;

/**
 * Per-topic history of sparkplug messages, each limited to
 * MAX_MESSAGES_PER_TOPIC entries.
 * A single instance is injected everywhere, so all callers share one topic map.
 */
@Singleton
public class SparkplugMessagesModel {

    public static final int MAX_MESSAGES_PER_TOPIC = 500;

    private Map<String, SparkplugMessage> sparkplugMessagesMap;

    private Map<String, ObservableList<SparkplugMessage>> sparkplugMessageHistories;

    private final SparkplugSeqChainTracker seqChainTracker = new SparkplugSeqChainTracker();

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

    private Map<String, ObservableList<SparkplugMessage>> getSparkplugMessageHistories() {
        if (sparkplugMessageHistories == null) {
            this.sparkplugMessageHistories = new HashMap<>();
        }
        return sparkplugMessageHistories;
    }

    public ObservableList<SparkplugMessage> history(String topic) {
        return getSparkplugMessageHistories().computeIfAbsent(topic, t -> new ObservableLimitedList<>(MAX_MESSAGES_PER_TOPIC));
    }

    /**
     * Returns the most recently added message for the given topic, if any.
     */
    public Optional<SparkplugMessage> latest(String topic) {
        // This uses get rather than history(), so asking about an unknown topic does not create an
        // empty entry.
        ObservableList<SparkplugMessage> history = getSparkplugMessageHistories().get(topic);
        if (history == null || history.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(history.get(history.size() - 1));
    }

    /**
     * Add new sparkplug message
     *
     * @param sparkplugMessage to add
     */
    public void add(SparkplugMessage sparkplugMessage) {
        // The gap count is set on the message before it joins the history, so listeners on that
        // list already see the value when the add fires.
        sparkplugMessage.missedMessagesBeforeProperty().set(seqChainTracker.check(sparkplugMessage));
        // Keyed by the full topic, so a newer message on the same topic replaces the stored one.
        getSparkplugMessagesMap().put(sparkplugMessage.getTopic(), sparkplugMessage);
        history(sparkplugMessage.getTopic()).add(sparkplugMessage);
    }

    public void clear() {
        getSparkplugMessagesMap().clear();
        getSparkplugMessageHistories().clear();
        // The tracker is reset together with the histories, so the first message after a clear is
        // not checked against sequence state from before it.
        seqChainTracker.reset();
    }

    /**
     * Get the topic split for new message, with the message type moved to the end
     * for device and edge node messages
     * Device topics are "ns/group/TYPE/node/device". For example "ns/g1/DDATA/n1/d1" gives [ns,
     * g1, n1, d1, DDATA]. A device topic with fewer than five segments throws
     * ArrayIndexOutOfBoundsException.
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
