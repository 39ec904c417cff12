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
 */
@Singleton
public class SparkplugMessagesModel {

    public static final int MAX_MESSAGES_PER_TOPIC = 500;

    private Map<String, ObservableList<SparkplugMessage>> sparkplugMessageHistories;

    private final SparkplugSeqChainTracker seqChainTracker = new SparkplugSeqChainTracker();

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

    public void add(SparkplugMessage sparkplugMessage) {
        // The gap count is set on the message before it joins the history, so listeners on that
        // list already see the value when the add fires.
        sparkplugMessage.missedMessagesBeforeProperty().set(seqChainTracker.check(sparkplugMessage));
        history(sparkplugMessage.getTopic()).add(sparkplugMessage);
    }

    public void clear() {
        getSparkplugMessageHistories().clear();
        // The tracker is reset together with the histories, so the first message after a clear is
        // not checked against sequence state from before it.
        seqChainTracker.reset();
    }

    /**
     * Device topics are "ns/group/TYPE/node/device". For example "ns/g1/DDATA/n1/d1" gives [ns,
     * g1, n1, d1, DDATA]. A device topic with fewer than five segments throws
     * ArrayIndexOutOfBoundsException.
     */
    public String[] getTopicSplit(SparkplugMessage sparkplugMessage) {
        if (sparkplugMessage.isDeviceMessage()) {
            var firstSplit = sparkplugMessage.getTopic().split("/");
            return new String[] {
                firstSplit[0],   // namespace
                firstSplit[1],   // group id
                firstSplit[3],   // node id
                firstSplit[4],   // device id
                firstSplit[2]    // message type
            };
        } else {
            if (sparkplugMessage.isEdgeNodeMessage()) {
                var firstSplit = sparkplugMessage.getTopic().split("/");
                return new String[] {
                    firstSplit[0],   // namespace
                    firstSplit[1],   // group id
                    firstSplit[3],   // node id
                    firstSplit[2]    // message type
                };
            } else {
                // Any other topic is returned split but not reordered.
                return sparkplugMessage.getTopic().split("/");
            }
        }
    }
}
