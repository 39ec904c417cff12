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
 * Base for the MQTT consumers. It provides rate metrics, the backpressure pipeline and the
 * injected models. Subclasses do the FX batching.
 */
public abstract class MqttConsumer {
    protected static final Logger LOGGER = LogManager.getLogger(MqttConsumer.class);

    /**
     * A single-thread scheduler per instance, used only for the one-second rate task.
     */
    /** Scheduler für das 1-Sekunden-RateLogging */
    protected final ScheduledExecutorService scheduler;

    /** Aggregationszähler (thread-sicher) */
    private final LongAdder totalMsgs  = new LongAdder();
    private final LongAdder totalBytes = new LongAdder();
    private final LongAdder droppedMsgs = new LongAdder();

    /** Zählt eingehende Nachrichten (vor Batching) */
    protected final AtomicInteger messagesIncomingCount;

    /** Zählt verarbeitete Nachrichten (nach Batching/Filter) */
    protected final AtomicInteger messagesProcessingCount;

    /** Markiert, ob die Klasse schon initialisiert wurde */
    protected boolean initialized;

    /** Flag für laufende Shutdown/Unsubscribe-Phase */
    protected boolean unsubscribing;

    // ---------- Konfiguration (mit Defaults) ----------

    /**
     * Tuning values are read when applyBackpressure builds a pipeline, so setter changes affect
     * only flows registered afterwards.
     */
    /** Kapazität der upstream-Pufferung (Backpressure) */
    private int inboundBufferCap = 10_000;

    // ---------- Model-Referenzen ----------

    @Inject
    private MqttFXClientModel clientModel;

    @Inject
    private MqttFXAppModel appModel;

    @Inject
    private BrokerStatusModel brokerStatusModel;

    private IntegerProperty messagesIncomingPerSecondCounter;

    private IntegerProperty messagesProcessedPerSecondCounter;

    /** Prefetch für observeOn */
    private int observeOnPrefetch = 32;    // Worker-Prefetch auf Computation

    /** The most messages waiting for the FX thread */
    protected int fxBacklogCap = 20_000;

    // ---------- Throughput/EWMA ----------

    /**
     * Volatile because the scheduler thread writes these and the FX thread reads them.
     */
    private volatile long lastMsgs = 0L;
    private volatile long lastBytes = 0L;
    private volatile double msgPerSec = 0.0;
    private volatile double kbPerSec  = 0.0;
    private volatile double msgPerSecEwma = 0.0;

    /** JavaFX-Properties für die UI */
    private DoubleProperty msgPerSecProperty;
    private DoubleProperty kbPerSecProperty;
    private DoubleProperty msgPerSecEwmaProperty;

    // --------------------------------------------------

    protected MqttConsumer() {
        this.messagesIncomingCount = new AtomicInteger(0);
        this.messagesProcessingCount = new AtomicInteger(0);
        // One thread, so rate ticks run one after another and only that thread writes lastMsgs and
        // lastBytes.
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.unsubscribing = false;
    }

    // ====== Property-Accessoren für UI-Binding ======

    public DoubleProperty msgPerSecProperty() {
        if (msgPerSecProperty == null) msgPerSecProperty = new SimpleDoubleProperty();
        return msgPerSecProperty;
    }

    public DoubleProperty kbPerSecProperty() {
        if (kbPerSecProperty == null) kbPerSecProperty = new SimpleDoubleProperty();
        return kbPerSecProperty;
    }

    public DoubleProperty msgPerSecEwmaProperty() {
        if (msgPerSecEwmaProperty == null) msgPerSecEwmaProperty = new SimpleDoubleProperty();
        return msgPerSecEwmaProperty;
    }

    // ====== Lifecycle ======

    public abstract void init();

    /**
     * Startet periodisches 1-Sekunden-Logging von aggregierten Inbound-Metriken.
     * Enthält Roh-Msg/s, KB/s und EWMA(α=0.3).
     * Every second, starting after one second, rates are computed from counter deltas. Example:
     * totals rise from 11000 to 12000 messages and from 2097152 to 3145728 bytes, giving 1000
     * msg/s and 1024 KB/s.
     */
    protected void startMessageRateLogger() {
        // Each call schedules another task. init avoids this through the initialized flag.
        scheduler.scheduleAtFixedRate(() -> {
            long curMsgs  = totalMsgs.sum();
            long curBytes = totalBytes.sum();

            // Deltas since the last tick. Example: totals 1500 msgs and 307200 bytes after 1000
            // and 102400 give 500 msg/s and 200 KB/s.
            long dMsgs  = curMsgs  - lastMsgs;
            long dBytes = curBytes - lastBytes;

            lastMsgs  = curMsgs;
            lastBytes = curBytes;

            // A fixed 1-second period makes the delta equal to the per-second rate.
            msgPerSec = dMsgs;    // weil 1s Intervall
            kbPerSec  = dBytes / 1024.0;

            // EWMA gegen Jitter
            double alpha = 0.3;
            // An EWMA of exactly zero is reseeded from the raw rate. Otherwise, for example, 0.3 *
            // 500 + 0.7 * 400 = 430.
            msgPerSecEwma = (msgPerSecEwma == 0.0)
                    ? msgPerSec
                    : alpha * msgPerSec + (1 - alpha) * msgPerSecEwma;
            // Example: EWMA 800 and current 1000 give 0.3*1000 + 0.7*800 = 860. An EWMA of 0 is
            // reseeded with the raw rate, so it jumps after idle seconds.

            // The UI binds these properties, so they are set on the FX thread.
            // JavaFX properties are bound to the UI, so they are only set on the FX thread.
            JavaFXUtil.get().runOnUIThread(() -> {
                msgPerSecProperty().set(msgPerSec);
                kbPerSecProperty().set(kbPerSec);
                msgPerSecEwmaProperty().set(msgPerSecEwma);
                // Truncated to whole messages.
                setMessagesIncomingPerSecondCounter((int) msgPerSec);
            });
        }, 1, 1, TimeUnit.SECONDS);
    }

    // ====== Rate/Backpressure Helpers (für Subklassen) ======

    /**
     * Marker für eingehende Nachricht inkl. Payload-Größe in Bytes.
     */
    /** Pro Nachricht aufrufen */
    protected void markIncoming(int payloadSizeBytes) {
        totalMsgs.add(1L);
        // Negative sizes count as zero bytes.
        // Negative sizes are clamped so the byte total never decreases.
        totalBytes.add(Math.max(payloadSizeBytes, 0));
    }

    /**
     * Markiert Drops durch Overflow o. ä. (falls extern nachverfolgt).
     */
    /** Wenn du Drops erkennst (z. B. über Buffer-Overflow) */
    protected void markDropped(long n) {
        // Zero and negative counts are ignored.
        if (n > 0) droppedMsgs.add(n);
    }

    /**
     * Kapselt Backpressure:
     * - upstream Puffer mit DROP_OLDEST
     * - observeOn worker mit konfigurierbarem Prefetch & delayError=false
     *
     * HINWEIS: Die weitere UI-Batchverarbeitung (z. B. Datenpuffer + Platform.runLater)
     * macht ihr gemanagtes UI-Update in Subklassen, wo die Publish-Typen passend sind.
     *
     * Generischer Backpressure-Wrapper für Inbound-Streams. 1) Puffer mit DROP_OLDEST
     * 2) observeOn auf dem Worker mit Prefetch
     */
    protected <T> Flowable<T> applyBackpressure(Flowable<T> source, Scheduler worker) {
        // Holds up to inboundBufferCap items, 10000 by default. On overflow the oldest buffered
        // item is dropped and a warning is logged. markDropped is not called here.
        // When the buffer is full, the oldest item is discarded and a warning is logged. The
        // stream keeps running without error.
        Flowable<T> f = source
                .onBackpressureBuffer(inboundBufferCap,
                        () -> LOGGER.warn("Inbound buffer overflow → DROP_OLDEST"),
                        BackpressureOverflowStrategy.DROP_OLDEST);

        // Every message passes on: the subclasses batch them for the FX thread, so the UI pace
        // needs no sampling, which would drop all but one message per window.

        // With delayError false, an error is delivered at once, ahead of items still in the
        // prefetch buffer.
        // With delayError false, an upstream error is delivered ahead of any items still queued
        // for the worker.
        return f.observeOn(worker, /* delayError= */ false, observeOnPrefetch);
    }

    /**
     * Standard-Scheduler für schwere, asynchrone Verarbeitung (computation).
     */
    /** Standard-Worker: wir nutzen Computation statt IO. */
    protected Scheduler computation() { return Schedulers.computation(); }

    // ====== Konfiguration (Fluent-Setter) ======

    /** Feinabstimmung */
    public MqttConsumer inboundBufferCap(int cap) {
        // Floor of 128. Affects only pipelines built after this call.
        // Values below 128 are raised to 128.
        inboundBufferCap = Math.max(128, cap);
        return this;
    }
    public MqttConsumer observeOnPrefetch(int prefetch) {
        // Floor of 32.
        // Values below 32 are raised to 32.
        observeOnPrefetch = Math.max(32, prefetch);
        return this;
    }

    /**
     * The most messages waiting for the FX thread; beyond it, new messages are dropped.
     */
    public MqttConsumer fxBacklogCap(int cap) {
        fxBacklogCap = cap;
        return this;
    }

    // ====== Getter/Setter für Modelle und Status ======

    public MqttFXClientModel getClientModel() { return clientModel; }

    public MqttFXAppModel getAppModel() { return appModel; }

    public BrokerStatusModel getBrokerStatusModel() { return brokerStatusModel; }

    public boolean isUnsubscribing() { return unsubscribing; }
    public void setUnsubscribing(boolean unsubscribing) { this.unsubscribing = unsubscribing; }

    public boolean isInitialized() { return initialized; }
    public void setInitialized(boolean initialized) { this.initialized = initialized; }

    private IntegerProperty messagesIncomingPerSecondCounterProperty() {
        if (messagesIncomingPerSecondCounter == null) messagesIncomingPerSecondCounter = new SimpleIntegerProperty();
        return messagesIncomingPerSecondCounter;
    }
    public int  getMessagesIncomingPerSecondCounter()             { return messagesIncomingPerSecondCounterProperty().get(); }
    public void setMessagesIncomingPerSecondCounter(int counter)  { messagesIncomingPerSecondCounterProperty().set(counter); }

    private IntegerProperty messagesProcessedPerSecondCounterProperty() {
        if (messagesProcessedPerSecondCounter == null) messagesProcessedPerSecondCounter = new SimpleIntegerProperty();
        return messagesProcessedPerSecondCounter;
    }
    public int  getMessagesProcessedPerSecondCounter() { return messagesProcessedPerSecondCounterProperty().get(); }
    public void setMessagesProcessedPerSecondCounter(int counter) { messagesProcessedPerSecondCounterProperty().set(counter); }

    // --------------------------------------------------
    // Überschreibbare Steuer-Methoden (Defaults gefüllt)
    // --------------------------------------------------

    /**
     * Hook für optionale Queue-Diagnostik (default: no-op).
     */
    protected void printMessageQueueStatus() { /* optional in Subklassen */ }

    /**
     * Hook um eigene Queues zu leeren (default: no-op).
     */
    public void clearMessageQueue() { /* optional in Subklassen */ }

    /**
     * Hook, ob eine Queue am Limit ist (default: false).
     */
    protected boolean isMessageQueueFull() { return false; }

    /**
     * Registriert die Subscription/Listener-Pipeline für MQTT 3 (optional).
     */
    public void registerFlow(Mqtt3Client client) { /* zu überschreiben */ }

    /**
     * Registriert die Subscription/Listener-Pipeline für MQTT 5 (optional).
     */
    public void registerFlow(Mqtt5Client client) { /* zu überschreiben */ }

    /**
     * Optionales Cleanup in Subklassen (default: no-op).
     */
    public void dispose() { /* zu überschreiben */ }
}
