package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.util.TopicsScanner;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import jakarta.inject.Singleton;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * MQTT 3 consumer. Publishes pass the rate pipeline, are reduced to plain snapshots and drained on
 * the FX thread in batches. The queue, flag and generation are guarded by the pendingUiUpdates
 * lock.
 * One shared instance per injector, so all publishes feed the same pending batch and client model.
 */
@Singleton
public class Mqtt3Consumer extends MqttConsumer implements Consumer<Mqtt3Publish> {

    private static final Logger LOGGER = LogManager.getLogger(Mqtt3Consumer.class);
    private Disposable inboundSub;
    // UI-Batching
    /**
     * Guarded by its own monitor; uiUpdateScheduled is only read or written while holding that
     * lock.
     */
    private final List<UiUpdate> pendingUiUpdates = new ArrayList<>(20_000);
    /**
     * True from scheduling a drain job until that job takes the queue, so at most one job is
     * pending.
     */
    private boolean uiUpdateScheduled = false;
    /**
     * Advanced by dispose. A drain job carries the value from when it was scheduled and ignores
     * its batch on mismatch.
     */
    private long generation = 0L;

    /**
     * Alternative entry point to the Rx flow, with the same gating, metering and processing.
     */
    @Override
    public void accept(@NotNull Mqtt3Publish p) {
        if (isUnsubscribing()) return;
        messagesIncomingCount.incrementAndGet();
        // Metered size is the buffer's remaining bytes; a publish without payload counts as 0
        // bytes.
        markIncoming(p.getPayload().map(ByteBuffer::remaining).orElse(0));
        enqueueInbound(p);
    }

    @Override
    public void init() {
        if (isInitialized()) return;
        startMessageRateLogger();
        setInitialized(true);
    }

    /**
     * Listener for consuming messages in MQTT3.
     */
    @Override
    public void registerFlow(@NotNull Mqtt3Client client) {
        // Disposing first drops the old subscription and queued snapshots and advances the
        // generation, so drain jobs already posted become no-ops.
        // Dropping the old subscription first keeps a second registration from delivering every
        // publish twice; init only starts the rate logger once.
        dispose(); // alte Pipeline/UI-Batches schließen
        init();

        Flowable<Mqtt3Publish> stream = client.toRx()
                .publishes(MqttGlobalPublishFilter.SUBSCRIBED);

        // Backpressure puffern & DROP_OLDEST, danach auf dem Computation-Scheduler verarbeiten
        inboundSub = applyBackpressure(stream, computation())
                .subscribe(
                        pub -> {
                            if (isUnsubscribing()) return;
                            messagesIncomingCount.incrementAndGet();
                            markIncoming(pub.getPayload().map(ByteBuffer::remaining).orElse(0));
                            enqueueInbound(pub);
                        },
                        err -> LOGGER.error("MQTT3 inbound stream error", err)
                );
    }

    @Override
    public void dispose() {
        if (inboundSub != null && !inboundSub.isDisposed()) {
            inboundSub.dispose();
        }
        inboundSub = null;

        // UI-Batch invalidieren
        synchronized (pendingUiUpdates) {
            pendingUiUpdates.clear();
            uiUpdateScheduled = false;
            generation++; // ungültige FX-Jobs machen sich von selbst noop
        }
    }

    /**
     * Clears the pending snapshots without disposing the flow. A drain job already posted finds
     * the queue empty.
     */
    @Override
    public void clearMessageQueue() {
        synchronized (pendingUiUpdates) {
            pendingUiUpdates.clear();
        }
    }

    @Override
    protected boolean isMessageQueueFull() {
        return pendingUiUpdates.size() >= fxBacklogCap;
    }

    // ---------------- UI-Batch Enqueue/Drain ----------------

    /**
     * Coalesces updates: at most one runLater is pending, and anything enqueued before it runs
     * joins the same batch.
     * Beyond fxBacklogCap waiting snapshots, new publishes are dropped.
     */
    private void enqueueInbound(@NotNull Mqtt3Publish p) {
        if (isUnsubscribing()) return;
        // Publishes arriving while the broker is disconnected are still counted by the caller but
        // never queued.
        if (getClientModel().isBrokerDisconnected()) {
            // Brocker disconnected, don't do anything
            return;
        }

        // Immutable Snapshot nur mit Basisdaten (das meiste weitere Mapping passiert auf dem FX-Thread)
        String topicName   = p.getTopic().toString();
        byte[] payload     = p.getPayloadAsBytes();
        int    qos         = p.getQos().getCode();
        boolean retain     = p.isRetain();

        synchronized (pendingUiUpdates) {
            if (isUnsubscribing()) return;
            if (isMessageQueueFull()) {
                markDropped(1);
                return;
            }
            pendingUiUpdates.add(new UiUpdate(topicName, payload, qos, retain));
            if (!uiUpdateScheduled) {
                uiUpdateScheduled = true;
                // Captured under the lock, so a dispose after this point is seen by the drain job.
                long myGen = generation;
                Platform.runLater(() -> drainOnFx(myGen));
            }
        }
    }

    private void drainOnFx(long expectedGen) {
        // The model lists are observed by the UI and must only change on the FX thread, so the job
        // re-posts itself there.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> drainOnFx(expectedGen));
            return;
        }
        List<UiUpdate> batch;
        synchronized (pendingUiUpdates) {
            // A stale job leaves the queue and the flag alone: dispose already cleared them, and
            // what is queued now belongs to the current generation's job.
            if (expectedGen != generation) {
                return;
            }
            // Copied and cleared under the lock and applied outside it, so producers are not
            // blocked during model updates.
            // Copy and clear under the lock, then apply outside it, so the worker
            // thread never waits on UI work.
            batch = new ArrayList<>(pendingUiUpdates);
            pendingUiUpdates.clear();
            uiUpdateScheduled = false;
        }
        applyUiBatch(batch);
    }

    /**
     * Runs on the FX thread. An exception skips the rest of the batch and is only logged; entries
     * already added stay.
     * One Message per enabled matching subscription, so a publish matching both "a/#" and "a/b"
     * gets two entries and two sequence numbers.
     */
    private void applyUiBatch(List<UiUpdate> batch) {
        if (batch.isEmpty()) return;
        if (isUnsubscribing()) return;
        MqttFXClientModel m = getClientModel();
        if (m.isBrokerDisconnected()) return;

        try {
            for (UiUpdate u : batch) {
                String topicName = u.topicName;

                // Kollektion pflegen
                if (!m.getCollectedTopics().contains(topicName)) {
                    m.getCollectedTopics().add(topicName);
                }

                // Subscribe-/Wildcard-Auflösung
                Set<String> subscribedTopics = m.getSubscribedTopicsMap().keySet();
                List<String> affectedTopics   = TopicsScanner.findMatchingTopics(subscribedTopics, topicName);
                // Without an exact or wildcard match, the topic is subscribed with the next colour
                // and matching is recomputed.
                // A topic with no matching subscription is auto-added with the next colour, then matching
                // is rerun so the new entry is found.
                if (!m.isTopicSubscribed(topicName) && affectedTopics.isEmpty()) {
                    m.addSubscribedTopic(Topic.from(topicName, m.getNextColor()));
                    subscribedTopics = m.getSubscribedTopicsMap().keySet();
                    affectedTopics   = TopicsScanner.findMatchingTopics(subscribedTopics, topicName);
                }

                for (int i = 0; i < affectedTopics.size(); i++) {
                    String t = affectedTopics.get(i);
                    Topic topicFromMap = m.getSubscribedTopicsMap().get(t);
                    // Disabled subscriptions get no message and do not advance the sequence
                    // counter.
                    if (topicFromMap != null && !topicFromMap.isEnabled()) {
                        // Topic existiert, aber ausgeblendet/deaktiviert -> ignorieren
                        continue;
                    }

                    // One message per matching subscription. A topic matched by a/# and a/b counts
                    // twice.
                    m.addReceivedMessagesCount();
                    int seq = m.getReceivedMessagesCount();

                    Message msg = Message.of(
                            seq,
                            Topic.from(topicName),
                            u.payload,
                            u.qos,
                            u.retain,
                            false
                    );

                    Topic topicToUse =  m.getSubscribedTopicsMap().get(t);
                    if (topicToUse != null) { // subscription exists
                        // A wildcard subscription is attached as the wildcard topic, an exact one
                        // replaces the message topic.
                        if (topicToUse.isWildcardTopic()) {
                            msg.setWildcardTopic(topicToUse);
                        } else {
                            msg.setTopic(topicToUse);
                        }
                    }

                    m.getReceivedMessages().add(msg);
                    if (topicFromMap != null)  {
                      topicFromMap.getMessages().add(msg);
                    }
                    messagesProcessingCount.incrementAndGet();
                    // Set for every message, so listeners such as the Sparkplug explorer see each
                    // one, not only the last of the batch.
                    m.setLastReceivedMessage(msg);
                }
            }

            // Rebuilt once per batch rather than once per message.
            if (m.isFilterShowLatestMessage()) {
                m.rebuildMessagesList();
            }
        } catch (Exception e) {
            LOGGER.error("UI batch update failed (MQTT3)", e);
        }
    }

    // ---------------- Helper ----------------

    private static final class UiUpdate {
        final String topicName;
        final byte[] payload;
        final int    qos;
        final boolean retain;

        UiUpdate(String topicName, byte[] payload, int qos, boolean retain) {
            this.topicName = topicName;
            this.payload   = payload;
            this.qos       = qos;
            this.retain    = retain;
        }
    }
}
