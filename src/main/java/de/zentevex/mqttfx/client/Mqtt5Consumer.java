package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.util.PayloadConverterUtil;
import de.zentevex.mqttfx.util.TopicsScanner;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import jakarta.inject.Singleton;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * MQTT 5 consumer. Unlike the MQTT 3 variant, it queues the raw publishes and does all mapping on
 * the FX thread. Staleness is tracked by the epoch counter, which both dispose and registerFlow
 * advance.
 * One shared instance per injector, so all publishes feed the same pending batch and client model.
 */
@Singleton
public class Mqtt5Consumer extends MqttConsumer implements Consumer<Mqtt5Publish> {

    private static final Logger LOGGER = LogManager.getLogger(Mqtt5Consumer.class);
    private Disposable inboundSub;
    /**
     * Snapshot taken by the subscriber, enqueue and each FX job. Any mismatch with the current
     * value means the work belongs to a disposed flow and is dropped.
     */
    private final AtomicLong epoch = new AtomicLong(0);
    // UI-Batching
    /**
     * Guarded by its own monitor; flushScheduled is only read or written while holding that
     * lock.
     */
    private final List<Mqtt5Publish> pendingPublishes = new ArrayList<>(20_000);
    private boolean flushScheduled = false;


    @Override
    public void init() {
        if (isInitialized()) return;
        startMessageRateLogger();
        setInitialized(true);
    }

    /**
     * Alternative entry point to the Rx flow, with the same gating, metering and processing.
     */
    @Override
    public void accept(@NotNull Mqtt5Publish p) {
        if (isUnsubscribing()) return;
        messagesIncomingCount.incrementAndGet();
        // Metered size is the buffer's remaining bytes; a publish without payload counts as 0
        // bytes.
        markIncoming(p.getPayload().map(ByteBuffer::remaining).orElse(0));
        enqueuePublish(p);
    }

    /**
     * Listener for consuming messages in MQTT5.
     */
    @Override
    public void registerFlow(@NotNull Mqtt5Client client) {
        // Dropping the old subscription first keeps a second registration from delivering every
        // publish twice; init only starts the rate logger once.
        dispose();   // alte Disposables sauber beenden
        init();

        // dispose has already advanced the epoch, so this is a second step. Example: 4, then 5
        // after dispose, then 6 here, and callbacks of this subscription carry 6 until the next
        // dispose.
        epoch.incrementAndGet();   // neue Epoche
        long myEpoch = epoch.get();

        Flowable<Mqtt5Publish> stream = client.toRx()
                .publishes(MqttGlobalPublishFilter.SUBSCRIBED);

        // Backpressure puffern & DROP_OLDEST, danach auf dem Computation-Scheduler verarbeiten
        inboundSub = applyBackpressure(stream, computation())
                .subscribe(
                        pub -> {
                            if (isUnsubscribing()) return;
                            // Events still delivered by a disposed subscription are dropped before
                            // being counted.
                            if (myEpoch != epoch.get()) return; // stale callback → ignorieren

                            messagesIncomingCount.incrementAndGet();
                            markIncoming(pub.getPayload().map(ByteBuffer::remaining).orElse(0));
                            enqueuePublish(pub);
                        },
                        err -> LOGGER.error("MQTT5 inbound stream error", err)
                );
    }

    @Override
    public void dispose() {
        epoch.incrementAndGet(); // ab jetzt ungültig

        if (inboundSub != null && !inboundSub.isDisposed()) {
            inboundSub.dispose();
        }
        inboundSub = null;

        synchronized (pendingPublishes) {
            pendingPublishes.clear();
            flushScheduled = false;
        }
    }

    /**
     * Clears the pending publishes without disposing the flow. A flush job already posted finds
     * the queue empty.
     */
    @Override
    public void clearMessageQueue() {
        synchronized (pendingPublishes) {
            pendingPublishes.clear();
        }
    }

    @Override
    protected boolean isMessageQueueFull() {
        return pendingPublishes.size() >= fxBacklogCap;
    }

    /**
     * Coalesces updates: at most one runLater is pending, and anything enqueued before it runs
     * joins the same batch.
     * Beyond fxBacklogCap waiting publishes, new ones are dropped.
     */
    private void enqueuePublish(@NotNull Mqtt5Publish p) {
        if (isUnsubscribing()) return;

        // Read outside the lock and checked again inside it, so a dispose between the two rejects
        // the publish instead of queuing it into a cleared list.
        long myEpoch = epoch.get();
        synchronized (pendingPublishes) {
            if (isUnsubscribing()) return;
            if (myEpoch != epoch.get()) return;
            if (isMessageQueueFull()) {
                markDropped(1);
                return;
            }

            pendingPublishes.add(p);

            // At most one FX flush job is pending. The flag stays true until that job takes the
            // queue or finds its epoch stale.
            if (!flushScheduled) {
                flushScheduled = true;
                Platform.runLater(() -> flushOnFx(myEpoch)); // ← epoch mitgeben
            }
        }
    }

    private void flushOnFx(long myEpoch) {
        // A job posted under an earlier epoch flushes for the current one: the queue only takes
        // publishes of the current epoch, as dispose cleared the rest. An unsubscribing job
        // discards whatever is queued and resets the flag, so the next enqueue schedules a fresh
        // job.
        myEpoch = epoch.get();
        if (isUnsubscribing() || myEpoch != epoch.get()) {
            synchronized (pendingPublishes) {
                pendingPublishes.clear();
                flushScheduled = false;
            }
            return;
        }

        List<Mqtt5Publish> batch;
        synchronized (pendingPublishes) {
            // Copied and cleared under the lock, then applied outside it, so network threads can
            // keep enqueuing while the FX thread updates the model.
            // Copy and clear under the lock, then apply outside it, so the worker
            // thread never waits on UI work.
            batch = new ArrayList<>(pendingPublishes);
            pendingPublishes.clear();
            flushScheduled = false;
        }
        applyFxBatch(batch, myEpoch);
    }

    /**
     * Runs on the FX thread. An exception skips the rest of the batch and is only logged; entries
     * already added stay.
     * One Message per enabled matching subscription, so a publish matching both "a/#" and "a/b"
     * gets two entries and two sequence numbers.
     */
    private void applyFxBatch(List<Mqtt5Publish> batch, long myEpoch) {
        if (batch.isEmpty() ) return;
        if ( isUnsubscribing() ) return;
        if (myEpoch != epoch.get()) return;

        try {
            MqttFXClientModel m = getClientModel();

            boolean needRebuild = false;

            for (Mqtt5Publish p : batch) {
                // Stops mid-batch. The remaining publishes of this batch are discarded, not
                // requeued, while the rebuild still applies to those already handled.
                if (isUnsubscribing() || myEpoch != epoch.get() || m.isBrokerDisconnected()) break;

                String topicName = p.getTopic().toString();
                // $SYS topics are skipped only when the setting is explicitly FALSE. A null
                // setting lets them through.
                // $SYS topics are dropped before being collected only when the setting is exactly FALSE; a
                // null setting lets them through.
                if (topicName.startsWith("$SYS") && Boolean.FALSE.equals(getAppModel().isSysTopicsSubscriptionsEnabled())) {
                    continue;
                }

                if (!m.getCollectedTopics().contains(topicName)) {
                    m.getCollectedTopics().add(topicName);
                }

                Set<String> subscribedTopics = m.getSubscribedTopicsMap().keySet();
                List<String> affectedTopics = TopicsScanner.findMatchingTopics(subscribedTopics, topicName);

                // Without an exact or wildcard match, the topic is subscribed with the next colour
                // and matching is recomputed, so the message lands under the new topic.
                // A topic with no matching subscription is auto-added with the next colour, then matching
                // is rerun so the new entry is found.
                if (!m.isTopicSubscribed(topicName) && affectedTopics.isEmpty()) {
                    m.addSubscribedTopic(Topic.from(topicName, m.getNextColor()));
                    subscribedTopics = m.getSubscribedTopicsMap().keySet();
                    affectedTopics = TopicsScanner.findMatchingTopics(subscribedTopics, topicName);
                }

                // One message per matching subscription. A topic matched by both a/# and a/b
                // counts twice and gets two sequence numbers.
                for (String t : affectedTopics) {
                    Topic topicFromMap = m.getSubscribedTopicsMap().get(t);
                    // Sichtbarkeitsprüfung VOR jeder Arbeit (keine Zähler, kein UI)
                    if (topicFromMap != null && !topicFromMap.isEnabled()) {
                        // Topic existiert, aber ausgeblendet/deaktiviert -> ignorieren
                        continue;
                    }

                    m.addReceivedMessagesCount();
                    int seq = m.getReceivedMessagesCount();

                    // Absent MQTT 5 properties are shown as "-". They are rebuilt for each
                    // matching subscription.
                    // Absent MQTT 5 properties are stored as "-", so later display code never handles an
                    // empty Optional.
                    String contentType = p.getContentType().map(Object::toString).orElse("-");
                    String responseTopic = p.getResponseTopic().map(Object::toString).orElse("-");
                    String meiStr = p.getMessageExpiryInterval().isPresent()
                            ? String.valueOf(p.getMessageExpiryInterval().getAsLong())
                            : "-";
                    String correlationData = p.getCorrelationData().isPresent()
                            ? PayloadConverterUtil.byteBufferToString(p.getCorrelationData().get())
                            : "-";
                    String pfi = p.getPayloadFormatIndicator().map(Object::toString).orElse("-");

                    Message msg = Mqtt5Message.of(
                            seq,
                            Topic.from(topicName),
                            p.getPayloadAsBytes(),
                            p.getQos().getCode(),
                            p.isRetain(),
                            false,
                            p.getUserProperties(),
                            contentType,
                            responseTopic,
                            meiStr,
                            correlationData,
                            pfi
                    );

                    Topic topicToUse = m.getSubscribedTopicsMap().get(t);
                    // Here the message reaches the received list only when the subscription is
                    // found in the map.
                    if (topicToUse != null) { // subscription exists
                        if (topicToUse.isWildcardTopic()) msg.setWildcardTopic(topicToUse);
                        else msg.setTopic(topicToUse);

                        m.getReceivedMessages().add(msg);
                        // topicFromMap is non-null and enabled here, so the message also goes into that
                        // topic's own list.
                        ObservableList<Message> list =
                                topicFromMap != null
                                        ? topicFromMap.getMessages()
                                        : null;
                        // The processing counter counts only messages added to a topic's own list.
                        if (list != null) { list.add(msg);
                            messagesProcessingCount.incrementAndGet();
                        }

                        // Set for every message, so listeners such as the Sparkplug explorer
                        // see each one, not only the last of the batch.
                        m.setLastReceivedMessage(msg);
                    }
                }

                // Only marked per publish, so the list is rebuilt once after the whole batch.
                if (m.isFilterShowLatestMessage()) {
                    needRebuild = true;
                }
            }

            // Rebuilt once per batch rather than once per message.
            if (needRebuild) {
                m.rebuildMessagesList();
            }
        } catch (Exception e) {
            LOGGER.error("FX batch apply failed", e);
        }
    }
}
