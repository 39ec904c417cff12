package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;

import de.zentevex.mqttfx.model.BrokerStatusModel;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.util.JavaFXUtil;

import io.reactivex.BackpressureOverflowStrategy;
import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import jakarta.inject.Inject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared base for the MQTT 3 and 5 consumers: it meters throughput, builds the backpressure
 * pipeline and holds the tuning values.
 */
public abstract class MqttConsumer {

    protected static final Logger LOGGER = LogManager.getLogger(MqttConsumer.class);

    /**
     * A single-thread scheduler per instance, used only for the one-second rate task.
     */
    protected final ScheduledExecutorService scheduler;
    private final LongAdder totalMsgs = new LongAdder();
    private final LongAdder totalBytes = new LongAdder();
    private final LongAdder droppedMsgs = new LongAdder();
    protected final AtomicInteger messagesIncomingCount;
    protected final AtomicInteger messagesProcessingCount;
    protected boolean initilized;
    protected boolean unsubscribing;
    /**
     * Tuning values are read when applyBackpressure builds a pipeline, so setter changes affect
     * only flows registered afterwards.
     */
    private int inboundBufferCap = 5_000;
    @Inject
    private MqttFXClientModel clientModel;
    @Inject
    private MqttFXAppModel appModel;
    @Inject
    private BrokerStatusModel brokerStatusModel;
    private IntegerProperty messagesIncomingPerSecondCounter;
    private IntegerProperty messagesProcessedPerSecondCounter;
    private long uiSampleMs = 10;           // UI-Abtastintervall in ms
    private int observeOnPrefetch = 512;    // Worker-Prefetch auf Computation
    private boolean useThrottleLatest = true;
    /**
     * Volatile because the scheduler thread writes these and the FX thread reads them.
     */
    private volatile long lastMsgs = 0, lastBytes = 0;
    private volatile double msgPerSec = 0, kbPerSec = 0, msgPerSecEwma = 0;
    /** JavaFX-Properties für die UI */
    private DoubleProperty msgPerSecProperty;
    private DoubleProperty kbPerSecProperty;
    private DoubleProperty msgPerSecEwmaProperty;

    protected MqttConsumer() {
        this.messagesIncomingCount = new AtomicInteger(0);
        this.messagesProcessingCount = new AtomicInteger(0);
        this.scheduler = Executors.newScheduledThreadPool(1);
        unsubscribing = false;
    }

    public DoubleProperty msgPerSecProperty() {
        if (msgPerSecProperty == null) {
            msgPerSecProperty = new SimpleDoubleProperty();
        }
        return msgPerSecProperty;
    }

    public DoubleProperty kbPerSecProperty() {
        if (kbPerSecProperty == null) {
            kbPerSecProperty = new SimpleDoubleProperty();
        }
        return kbPerSecProperty;
    }

    public DoubleProperty msgPerSecEwmaProperty() {
        if (msgPerSecEwmaProperty == null) {
            msgPerSecEwmaProperty = new SimpleDoubleProperty();
        }
        return msgPerSecEwmaProperty;
    }

    public abstract void init();

    /**
     * Every second, starting after one second, rates are computed from counter deltas. Example:
     * totals rise from 11000 to 12000 messages and from 2097152 to 3145728 bytes, giving 1000
     * msg/s and 1024 KB/s.
     */
    protected void startMessageRateLogger() {
        scheduler.scheduleAtFixedRate(() -> {
            long curMsgs = totalMsgs.sum();
            long curBytes = totalBytes.sum();
            long dMsgs = curMsgs - lastMsgs;
            long dBytes = curBytes - lastBytes;
            lastMsgs = curMsgs;
            lastBytes = curBytes;

            // A fixed 1-second period makes the delta equal to the per-second rate.
            msgPerSec = dMsgs;             // weil 1s Intervall
            kbPerSec = dBytes / 1024.0;

            // EWMA gegen Jitter
            double alpha = 0.3;
            // Example: EWMA 800 and current 1000 give 0.3*1000 + 0.7*800 = 860. An EWMA of 0 is
            // reseeded with the raw rate, so it jumps after idle seconds.
            msgPerSecEwma = (msgPerSecEwma == 0) ? msgPerSec : (alpha * msgPerSec + (1 - alpha) * msgPerSecEwma);

            // JavaFX properties are bound to the UI, so they are only set on the FX thread.
            JavaFXUtil.get().runOnUIThread(() -> {
                msgPerSecProperty().set(msgPerSec);
                kbPerSecProperty().set(kbPerSec);
                msgPerSecEwmaProperty().set(msgPerSecEwma);
                setMessagesIncomingPerSecondCounter((int) msgPerSec);
            });
        }, 1, 1, TimeUnit.SECONDS);
    }

    /** Pro Nachricht aufrufen */
    protected void markIncoming(int payloadSizeBytes) {
        totalMsgs.add(1);
        // Negative sizes are clamped so the byte total never decreases.
        totalBytes.add(Math.max(payloadSizeBytes, 0));
    }

    /** Wenn du Drops erkennst (z. B. über Buffer-Overflow) */
    protected void markDropped(long n) {
        if (n > 0) {
            droppedMsgs.add(n);
        }
    }

    /**
     * Generischer Backpressure-Wrapper für Inbound-Streams. 1) Puffer mit DROP_OLDEST
     * 2) throttleLatest bzw. sample für den UI-Fluss 3) observeOn auf dem Worker mit Prefetch
     */
    protected <T> Flowable<T> applyBackpressure(Flowable<T> source, Scheduler worker) {
        // When the buffer is full, the oldest item is discarded and a warning is logged. The
        // stream keeps running without error.
        Flowable<T> f = source.onBackpressureBuffer(inboundBufferCap,
                () -> LOGGER.warn("Inbound buffer overflow → DROP_OLDEST"),
                BackpressureOverflowStrategy.DROP_OLDEST);

        // Only one item per window passes: throttleLatest emits the first and then the latest, and
        // sample emits the latest at the window end. With 10 ms that is at most about 100 messages
        // per second.
        f = useThrottleLatest
                ? f.throttleLatest(uiSampleMs, TimeUnit.MILLISECONDS)
                : f.sample(uiSampleMs, TimeUnit.MILLISECONDS);

        // With delayError false, an upstream error is delivered ahead of any items still queued
        // for the worker.
        return f.observeOn(worker, /* delayError= */ false, observeOnPrefetch);
    }

    /** Standard-Worker: wir nutzen Computation statt IO. */
    protected Scheduler computation() {
        return Schedulers.computation();
    }

    /** Feinabstimmung */
    public MqttConsumer inboundBufferCap(int cap) {
        // Values below 128 are raised to 128.
        this.inboundBufferCap = Math.max(128, cap);
        return this;
    }
    public MqttConsumer uiSampleEveryMs(long ms) {
        // Non-positive intervals fall back to 50 ms.
        this.uiSampleMs = ms <= 0 ? 50 : ms;
        return this;
    }
    public MqttConsumer observeOnPrefetch(int prefetch) {
        // Values below 32 are raised to 32.
        this.observeOnPrefetch = Math.max(32, prefetch);
        return this;
    }
    public MqttConsumer useThrottleLatest(boolean on) {
        this.useThrottleLatest = on;
        return this;
    }

    public MqttFXClientModel getClientModel() {
        return this.clientModel;
    }

    public MqttFXAppModel getAppModel() {
        return this.appModel;
    }

    public BrokerStatusModel getBrokerStatusModel() {
        return this.brokerStatusModel;
    }

    public boolean isUnsubscribing() {
        return unsubscribing;
    }

    public void setUnsubscribing(boolean unsubscribing) {
        this.unsubscribing = unsubscribing;
    }

    public boolean isInitilized() {
        return initilized;
    }

    public void setInitilized(boolean initilized) {
        this.initilized = initilized;
    }

    public void clearMessageQueue() {
    }

    protected void printMessageQueueStatus() {
    }

    protected boolean isMessageQueueFull() {
        return false;
    }

    private IntegerProperty messagesIncomingPerSecondCounterProperty() {
        if (messagesIncomingPerSecondCounter == null) {
            messagesIncomingPerSecondCounter = new SimpleIntegerProperty();
        }
        return messagesIncomingPerSecondCounter;
    }

    public int getMessagesIncomingPerSecondCounter() {
        return messagesIncomingPerSecondCounterProperty().get();
    }

    public void setMessagesIncomingPerSecondCounter(final int value) {
        messagesIncomingPerSecondCounterProperty().set(value);
    }

    private IntegerProperty messagesProcessedPerSecondCounterProperty() {
        if (messagesProcessedPerSecondCounter == null) {
            messagesProcessedPerSecondCounter = new SimpleIntegerProperty();
        }
        return messagesProcessedPerSecondCounter;
    }

    public int getMessagesProcessedPerSecondCounter() {
        return messagesProcessedPerSecondCounterProperty().get();
    }

    public void setMessagesProcessedPerSecondCounter(final int value) {
        messagesProcessedPerSecondCounterProperty().set(value);
    }

    public void registerFlow(Mqtt3Client client) {

    }

    public void registerFlow(Mqtt5Client client) {

    }

    public void dispose() {
    }
}
