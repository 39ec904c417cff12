/*
 * Wraps a HiveMQ MQTT client whose protocol family (3.x or 5.0) comes from the connection profile,
 * and offers connect, disconnect, subscribe, unsubscribe, publish and a single inbound consumer
 * stream. connect must come first: every other operation returns early while isBrokerConnected is
 * false. Adding a consumer builds an RxJava pipeline that buffers with drop-oldest, moves to
 * computation threads, counts each delivered message and starts a once-per-second meter that
 * writes the rate to a JavaFX property on the FX thread. disconnect disposes that pipeline and
 * stops the meter. The client, the subscription and the meter state are shared by these methods
 * without any locking.
 */
package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.entities.Topic;

import io.reactivex.BackpressureOverflowStrategy;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SimpleMqttFXClient {

    private static final Logger LOGGER = LogManager.getLogger(SimpleMqttFXClient.class);

    private final ConnectionProfile connectionProfile;

    /**
     * Null until connect runs. disconnect, subscribe and unsubscribe recover its protocol-specific
     * type by casting on the profile's version, while the consumer methods and publish check the
     * client's own configured version.
     */
    private MqttClient mqttClient;

    // ==== msgs/sec meter ====
    private final DoubleProperty msgsPerSec = new SimpleDoubleProperty(0);
    /**
     * Written only through Platform.runLater, so UI bindings on this property see changes on the
     * FX thread.
     */
    public DoubleProperty msgsPerSecProperty() { return msgsPerSec; }
    /**
     * A LongAdder because computation threads increment it while the meter thread reads its sum.
     */
    private final LongAdder deliveredCounter = new LongAdder();
    /**
     * Counter value at the previous meter tick. It is volatile because both the meter thread and
     * the thread calling stopMeter write it.
     */
    private volatile long lastDelivered = 0;

    /**
     * Uses a daemon thread so a running meter does not keep the JVM alive.
     */
    private final ScheduledExecutorService meterScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "mqttfx-msg-meter");
                t.setDaemon(true);
                return t;
            });
    private ScheduledFuture<?> meterTask;
    /**
     * Stops a second task from being scheduled when a consumer is replaced while the meter already
     * runs.
     */
    private volatile boolean meterStarted = false;

    // ==== Backpressure tuning ====
    private int inboundBufferCap = 100;
    /**
     * These defaults of 100 and 16 stay in effect until the setters are called. After a setter
     * call the value is at least 128 or 32, and it affects only consumers added afterwards.
     */
    private int observeOnPrefetch = 16;

    // ==== Reactive inbound subscription ====
    private Disposable inboundSub;

    /**
     * A null profile fails here with NullPointerException rather than later inside connect.
     */
    public SimpleMqttFXClient(ConnectionProfile connectionProfile) {
        this.connectionProfile = Objects.requireNonNull(connectionProfile);
    }

    public static SimpleMqttFXClient of(ConnectionProfile connectionProfile) {
        return new SimpleMqttFXClient(connectionProfile);
    }

    /** Buffer capacity before DROP_OLDEST kicks in (min 128). */
    public SimpleMqttFXClient inboundBufferCap(int cap) {
        // For example, cap 50 becomes 128 and cap 500 stays 500.
        this.inboundBufferCap = Math.max(128, cap);
        return this;
    }

    /** Tune prefetch for the scheduler hop (min 32). */
    public SimpleMqttFXClient observeOnPrefetch(int prefetch) {
        // For example, prefetch 8 becomes 32 and prefetch 64 stays 64.
        this.observeOnPrefetch = Math.max(32, prefetch);
        return this;
    }

    private void startMeterIfNeeded() {
        if (meterStarted) return;
        meterStarted = true;

        // Resetting means the first tick counts only messages delivered since the meter started.
        deliveredCounter.reset();
        lastDelivered = 0;

        if (meterTask != null) meterTask.cancel(true);
        // The first tick runs one second after scheduling. If the sum is 1500 and the last
        // snapshot 1200, the property shows 300 messages per second.
        meterTask = meterScheduler.scheduleAtFixedRate(() -> {
            long cur = deliveredCounter.sum();
            long delta = cur - lastDelivered;
            lastDelivered = cur;
            // delta is copied into an effectively final local so the FX-thread lambda can capture
            // the value of this tick.
            Platform.runLater(() -> msgsPerSec.set(delta));
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void stopMeter() {
        meterStarted = false;
        if (meterTask != null) {
            meterTask.cancel(true);
            meterTask = null;
        }
        // Aligns the snapshot with the counter so no stale difference is left behind.
        lastDelivered = deliveredCounter.sum();
        Platform.runLater(() -> msgsPerSec.set(0.0));
    }

    /**
     * Connects blocking on the calling thread, and any failure from the client propagates to the
     * caller. The MQTT 3 branch stores the client before connecting, while the MQTT 5 branch
     * stores it only after connect returns.
     */
    public void connect() {
        LOGGER.info("attempt to connect version: {}", connectionProfile.getConnectionOptions().mqttVersion());
        if (mqttClient != null && mqttClient.getState().isConnected()) {
            LOGGER.info("broker is already connected");
            return;
        }
        switch (connectionProfile.getConnectionOptions().mqttVersion()) {
            case MQTT_3_1, MQTT_3_1_1 -> {
                Mqtt3BlockingClient mqtt3Client = MqttClientFactory.get().createMqtt3Client(connectionProfile, null);
                mqttClient = mqtt3Client;
                Mqtt3ConnAck mqtt3ConnAck = mqtt3Client.toBlocking().connect();
                LOGGER.info("connected: {}", mqtt3ConnAck.getType().name());
            }
            case MQTT_5_0 -> {
                Mqtt5BlockingClient mqtt5Client = MqttClientFactory.get().createMqtt5Client(connectionProfile, null);
                Mqtt5ConnAck mqtt5ConnAck = mqtt5Client.toBlocking().connect();
                mqttClient = mqtt5Client;
                LOGGER.info("connected: {}", mqtt5ConnAck.getType().name());
            }
            // A version outside the three handled values is rejected before any client is built.
            default -> throw new IllegalStateException("Unexpected value: " + connectionProfile.getConnectionOptions().mqttVersion());
        }
    }

    /**
     * Tears down the inbound stream and meter both before and inside finally. If the blocking
     * broker disconnect throws, or the default branch returns, the subscription is still disposed
     * and the rate still reset to 0.
     */
    public void disconnect() {
        if (inboundSub != null && !inboundSub.isDisposed()) {
            inboundSub.dispose();
        }
        inboundSub = null;
        stopMeter();

        try {
            if (isBrokerConnected()) {
                switch (connectionProfile.getConnectionOptions().mqttVersion()) {
                    case MQTT_3_1, MQTT_3_1_1 -> ((Mqtt3Client) mqttClient).toBlocking().disconnect();
                    case MQTT_5_0 -> ((Mqtt5Client) mqttClient).toBlocking().disconnect();
                    default -> {
                        return;
                    }
                }
            }
        } finally {
            if (inboundSub != null && !inboundSub.isDisposed()) {
                inboundSub.dispose();
            }
            inboundSub = null;
            stopMeter();
        }
    }

    public boolean isBrokerConnected() {
        return mqttClient != null && mqttClient.getState().isConnected();
    }

    // ---------------- Subscribe/Unsubscribe ----------------

    public void subscribe(Topic topic) {
        // default single-arg behavior = AT_MOST_ONCE
        subscribe(topic, MqttQos.AT_MOST_ONCE);
    }

    /**
     * Subscribe with an explicit QoS. The provided QoS must be a valid MQTT QoS (0..2).
     * NOTE: the broker controls the **final QoS** granted.
     */
    public void subscribe(Topic topic, MqttQos qos) {
        // Returns silently when not connected, so nothing is logged or thrown.
        if (!isBrokerConnected()) return;

        // Build topic filter string
        String t = topic.getName();

        // Sent asynchronously, so the log line below means only that the request was sent; a
        // refused or failed subscription is logged when its SUBACK or error arrives.
        switch (connectionProfile.getConnectionOptions().mqttVersion()) {
            case MQTT_3_1, MQTT_3_1_1 -> {
                // explicit QoS for SUBSCRIBE
                ((Mqtt3Client) mqttClient)
                        .toAsync()
                        .subscribeWith()
                        .topicFilter(t)
                        .qos(qos)
                        .send()
                        .whenComplete((subAck, err) -> {
                            // Runs on a client thread once the SUBACK or error arrives, after
                            // subscribe has already returned.
                            if (err != null) LOGGER.error("subscribe failed for topic {}", t, err);
                        });
            }
            case MQTT_5_0 -> {
                ((Mqtt5Client) mqttClient)
                        .toAsync()
                        .subscribeWith()
                        .topicFilter(t)
                        .qos(qos)
                        .send()
                        .whenComplete((subAck, err) -> {
                            if (err != null) LOGGER.error("subscribe failed for topic {}", t, err);
                        });
            }
            default -> {}
        }
        LOGGER.info("subscribe sent for topic {} (requested QoS {})", t, qos);
    }

    public void unsubscribe(Topic topic) {
        // Unlike subscribe, this blocks until the unsubscribe completes, and failures propagate to
        // the caller.
        if (!isBrokerConnected()) return;

        switch (connectionProfile.getConnectionOptions().mqttVersion()) {
            case MQTT_3_1, MQTT_3_1_1 -> ((Mqtt3Client) mqttClient)
                    .toBlocking()
                    .unsubscribeWith()
                    .topicFilter(topic.getName())
                    .send();
            case MQTT_5_0 -> ((Mqtt5Client) mqttClient)
                    .toBlocking()
                    .unsubscribeWith()
                    .topicFilter(topic.getName())
                    .send();
            default -> {}
        }
        LOGGER.info("successfully unsubscribed from topic {})", topic.getName());
    }

    // ---------------- Consumers (backpressure) ----------------

    public void addMqtt3Consumer(@NotNull Consumer<@NotNull Mqtt3Publish> appConsumer) {
        // Only one consumer is active at a time, and a later call replaces the earlier one.
        if (!isBrokerConnected()) return;
        // Returns without subscribing unless the client's configured version is exactly
        // MQTT_3_1_1.
        if (mqttClient.getConfig().getMqttVersion() != com.hivemq.client.mqtt.MqttVersion.MQTT_3_1_1) return;

        // Disposing the previous pipeline keeps a single stream feeding the counter and a single
        // consumer receiving messages.
        if (inboundSub != null && !inboundSub.isDisposed()) {
            inboundSub.dispose();
        }

        // The SUBSCRIBED filter passes publishes that match this client's subscriptions.
        Flowable<Mqtt3Publish> stream = ((Mqtt3Client) mqttClient)
                .toRx()
                .publishes(MqttGlobalPublishFilter.SUBSCRIBED);

        // Overflow beyond inboundBufferCap drops the oldest messages; all others reach the
        // consumer, a burst of retained messages too. The consumer runs on a computation thread,
        // not the FX thread.
        inboundSub = stream
                .onBackpressureBuffer(
                        inboundBufferCap,
                        () -> LOGGER.warn("Inbound buffer overflow (Mqtt3) → dropping oldest"),
                        BackpressureOverflowStrategy.DROP_OLDEST
                )
                .observeOn(Schedulers.computation(), /*delayError=*/false, observeOnPrefetch)
                .subscribe(
                        publish -> {
                            // Counted after the buffer, so the meter shows the delivered rate, not
                            // the broker's inbound rate.
                            deliveredCounter.add(1);
                            // If the consumer throws, RxJava routes the exception to the error
                            // handler below and the stream ends until a consumer is added again.
                            appConsumer.accept(publish);
                        },
                        error -> LOGGER.error("MQTT 3 inbound stream error", error)
                );

        // The meter keeps running, and keeps its counter, when a consumer replaces an earlier one.
        startMeterIfNeeded();
    }

    /**
     * Works like addMqtt3Consumer, but only for a client configured for MQTT 5.0.
     */
    public void addMqtt5Consumer(@NotNull Consumer<@NotNull Mqtt5Publish> appConsumer) {
        if (!isBrokerConnected()) return;
        if (mqttClient.getConfig().getMqttVersion() != com.hivemq.client.mqtt.MqttVersion.MQTT_5_0) return;

        if (inboundSub != null && !inboundSub.isDisposed()) {
            inboundSub.dispose();
        }

        Flowable<Mqtt5Publish> stream = ((Mqtt5Client) mqttClient)
                .toRx()
                .publishes(MqttGlobalPublishFilter.SUBSCRIBED);

        inboundSub = stream
                .onBackpressureBuffer(
                        inboundBufferCap,
                        () -> LOGGER.warn("Inbound buffer overflow (Mqtt5) → dropping oldest"),
                        BackpressureOverflowStrategy.DROP_OLDEST
                )
                .observeOn(Schedulers.computation(), /*delayError=*/false, observeOnPrefetch)
                .subscribe(
                        publish -> {
                            // Counted after the buffer, like the MQTT 3 path, so dropped messages
                            // are not counted.
                            deliveredCounter.add(1);
                            appConsumer.accept(publish);
                        },
                        error -> LOGGER.error("MQTT 5 inbound stream error", error)
                );

        startMeterIfNeeded();
    }

    // ---------------- Publish ----------------

    public void publish(String topic, byte[] payload, int qos, boolean retained) {
        // Publishes blocking on the caller's thread. qos is converted with MqttQos.fromCode, so it
        // is expected to be 0, 1 or 2.
        if (!isBrokerConnected()) return;

        // Selects the branch from the client's configured version rather than the profile. A
        // client of any other version publishes nothing, yet the success line below is still
        // logged.
        switch (mqttClient.getConfig().getMqttVersion()) {
            case MQTT_3_1_1 -> ((Mqtt3Client) mqttClient)
                    .toBlocking()
                    .publishWith()
                    .topic(topic)
                    .payload(payload)
                    .qos(MqttQos.fromCode(qos))
                    .retain(retained)
                    .send();
            case MQTT_5_0 -> ((Mqtt5Client) mqttClient)
                    .toBlocking()
                    .publishWith()
                    .topic(topic)
                    .payload(payload)
                    .qos(MqttQos.fromCode(qos))
                    .retain(retained)
                    .send();
            default -> {}
        }
        // The payload is logged as text decoded with the platform default charset.
        LOGGER.info("successfully published message {} to topic {} (QoS {}, Retained: {})",
                new String(payload), topic, qos, retained);
    }

    /**
     * Returns null before the first connect call.
     */
    public MqttClient getMqttClient() {
        return mqttClient;
    }
}
