package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.util.TopicsScanner;

import io.reactivex.disposables.Disposable;

import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * One shared instance per injector, so all publishes feed the same pending batch and client model.
 */
@Singleton
public class Mqtt3Consumer extends MqttConsumer implements Consumer<Mqtt3Publish> {

    private static final Logger LOGGER = LogManager.getLogger(Mqtt3Consumer.class);

    private Disposable inboundSub;

    /**
     * Guarded by its own monitor; uiUpdateScheduled is only read or written while holding that
     * lock.
     */
    private final List<UiUpdate> pendingUiUpdates = new ArrayList<>();
    private boolean uiUpdateScheduled = false;

    /**
     * Alternative entry point to the Rx flow, with the same gating, metering and processing.
     */
    @Override
    public void accept(@NotNull final Mqtt3Publish p) {
        if (isUnsubscribing()) {
            return;
        }

        messagesIncomingCount.incrementAndGet();
        // Metered size is the buffer's remaining bytes; a publish without payload counts as 0
        // bytes.
        markIncoming(p.getPayload().map(bb -> bb.remaining()).orElse(0));

        processMessage(p);
    }

    @Override
    public void init() {
        if (isInitilized()) {
            return;
        }
        startMessageRateLogger();
        setInitilized(true);
    }

    /**
     * Listener for consuming messages in MQTT3.
     */
    @Override
    public void registerFlow(@NotNull final Mqtt3Client client) {
        // Dropping the old subscription first keeps a second registration from delivering every
        // publish twice; init only starts the rate logger once.
        dispose();
        init();

        final var stream = client.toRx().publishes(MqttGlobalPublishFilter.SUBSCRIBED);

        // Backpressure puffern & DROP_OLDEST, danach auf dem Computation-Scheduler verarbeiten
        inboundSub = applyBackpressure(stream, computation()).subscribe(pub -> {
            if (isUnsubscribing()) {
                return;
            }
            messagesIncomingCount.incrementAndGet();
            markIncoming(pub.getPayload().map(bb -> bb.remaining()).orElse(0));

            processMessage(pub);
        }, err -> LOGGER.error("MQTT3 inbound stream error", err));
    }

    /**
     * One Message per enabled matching subscription, so a publish matching both "a/#" and "a/b"
     * gets two entries and two sequence numbers.
     */
    private void processMessage(@NotNull final Mqtt3Publish p) {
        if (isUnsubscribing()) {
            return;
        }

        if (getClientModel().isBrokerDisconnected()) {
            // Brocker disconnected, don't do anything
            return;
        }

        final String topicName = p.getTopic().toString();
        if (!getClientModel().getCollectedTopics().contains(topicName)) {
            getClientModel().getCollectedTopics().add(topicName);
        }

        Set<String> subscribedTopics = getClientModel().getSubscribedTopicsMap().keySet();
        List<String> affectedTopics = TopicsScanner.findMatchingTopics(subscribedTopics, topicName);
        // A topic with no matching subscription is auto-added with the next colour, then matching
        // is rerun so the new entry is found.
        if (!getClientModel().isTopicSubscribed(topicName) && affectedTopics.isEmpty()) {

            getClientModel().addSubscribedTopic(Topic.from(topicName, getClientModel().getNextColor()));
            subscribedTopics = getClientModel().getSubscribedTopicsMap().keySet();
            affectedTopics = TopicsScanner.findMatchingTopics(subscribedTopics, topicName);
        }
        for (String t : affectedTopics) {
            Topic topicFromMap = getClientModel().getSubscribedTopicsMap().get(t);
            if (topicFromMap != null && !topicFromMap.isEnabled()) {
                // Topic existiert, aber ausgeblendet/deaktiviert -> ignorieren
                continue;
            }
            getClientModel().addReceivedMessagesCount();
            final int seq = getClientModel().getReceivedMessagesCount();
            final Message msg = Message.of(seq, Topic.from(topicName),
                    p.getPayloadAsBytes(), p.getQos().getCode(), p.isRetain(), false);
            Topic topicToUse = getClientModel().getSubscribedTopicsMap().get(t);
            if (topicToUse != null) { // subscription exists
                if (topicToUse.isWildcardTopic()) {
                    msg.setWildcardTopic(topicToUse);
                } else {
                    msg.setTopic(topicToUse);
                }
                // topicFromMap is non-null and enabled here, so the message also goes into that
                // topic's own list.
                enqueueUiUpdate(msg, topicFromMap);
            }
        }

    }

    @Override
    public void dispose() {
        if (inboundSub != null && !inboundSub.isDisposed()) {
            inboundSub.dispose();
        }
        inboundSub = null;
    }

    /**
     * Coalesces updates: at most one runLater is pending, and anything enqueued before it runs
     * joins the same batch.
     */
    private void enqueueUiUpdate(Message msg, Topic topicForList) {
        synchronized (pendingUiUpdates) {
            pendingUiUpdates.add(new UiUpdate(msg, topicForList));
            if (!uiUpdateScheduled) {
                uiUpdateScheduled = true;
                javafx.application.Platform.runLater(() -> {
                    List<UiUpdate> batch;
                    synchronized (pendingUiUpdates) {
                        // Copy and clear under the lock, then apply outside it, so the worker
                        // thread never waits on UI work.
                        batch = new ArrayList<>(pendingUiUpdates);
                        pendingUiUpdates.clear();
                        uiUpdateScheduled = false;
                    }
                    applyUiBatch(batch);
                });
            }
        }
    }

    /**
     * Runs on the FX thread. An exception skips the rest of the batch and is only logged; entries
     * already added stay.
     */
    private void applyUiBatch(List<UiUpdate> batch) {
        if (batch.isEmpty()) {
            return;
        }
        try {
            var model = getClientModel();
            Message last = batch.get(batch.size() - 1).msg;

            for (UiUpdate u : batch) {
                Message m = u.msg;
                model.getReceivedMessages().add(m);
                var list = (u.topicForList != null) ? u.topicForList.getMessages() : null;
                if (list != null) {
                    list.add(m);
                    // Counts only messages that reached a topic list, not every received message.
                    messagesProcessingCount.incrementAndGet();
                }
            }
            model.setLastReceivedMessage(last);
            // Rebuilt once per batch rather than once per message.
            if (model.isFilterShowLastestMessage()) {
                model.rebuildMessagesList();
            }
        } catch (Exception e) {
            LOGGER.error("UI update failed", e);
        }
    }

    private static final class UiUpdate {
        final Message msg;
        final Topic topicForList;

        UiUpdate(Message msg, Topic topicForList) {
            this.msg = msg;
            this.topicForList = topicForList;
        }
    }

}
