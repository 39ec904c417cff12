/*
 * Wraps the HiveMQ MQTT client for a JavaFX desktop app. It connects to a plain broker over MQTT
 * 3.1, 3.1.1 or 5, or through a Google Cloud IoT profile, and routes inbound publishes to a
 * version-specific consumer. Subscribe, unsubscribe and publish all read the active client from
 * the shared MqttFXClientModel and dispatch on that client's configured protocol version, so a
 * successful connect must come before them. Message-rate figures are exposed as stable properties
 * that are rebound to whichever consumer is active. UI-facing results such as alerts and model
 * resets are queued onto the JavaFX Application Thread.
 */
package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.exceptions.Mqtt3ConnAckException;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt3.message.subscribe.suback.Mqtt3SubAck;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PayloadFormatIndicator;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishBuilder;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishResult;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.Mqtt5RetainHandling;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;

import de.zentevex.mqttfx.entities.Mqtt5UserProperty;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.BrokerStatusModel;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.services.BrokerConnectService;
import de.zentevex.mqttfx.services.BrokerDisconnectService;
import de.zentevex.mqttfx.trial.TrialSession;
import de.zentevex.mqttfx.ui.listeners.MqttFXClientDisconnectedListener;
import de.zentevex.mqttfx.ui.theme.ThemeManager;
import de.zentevex.mqttfx.util.JavaFXUtil;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Alert;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One shared instance, so the binding fields, the lazily built services and the disconnect
 * listener are common to every caller and survive reconnects.
 */
@Singleton
public class MqttFXClient {
    private static final Logger LOGGER = LogManager.getLogger(MqttFXClient.class);

    /**
     * Holds the connection profile and options, the live MqttClient and the subscribed topics.
     * Nearly every method here reads from it rather than keeping its own copy.
     */
    @Inject private MqttFXClientModel mqttFXClientModel;
    @Inject private TrialSession trialSession;
    @Inject private MqttFXAppModel mqttFXAppModel;
    @Inject private BrokerStatusModel brokerStatusModel;
    /**
     * Both consumers are always injected, but only the one matching the protocol version is
     * initialised, registered and bound on each broker connect.
     */
    @Inject private Mqtt3Consumer mqtt3Consumer;
    @Inject private Mqtt5Consumer mqtt5Consumer;

    /**
     * Built on first use by the getters below, each with its state listener attached exactly once.
     */
    private BrokerConnectService brokerConnectService;
    private BrokerDisconnectService brokerDisconnectService;
    private MqttFXClientDisconnectedListener disconnectedListener;

    /**
     * These three properties are what callers observe. While connected they are bound to the
     * active consumer's properties, and after disconnect they are unbound and set to zero.
     */
    private final DoubleProperty msgsPerSec = new SimpleDoubleProperty();
    private final DoubleProperty msgsPerSecEwma = new SimpleDoubleProperty();
    private final DoubleProperty kbPerSec = new SimpleDoubleProperty();

    /**
     * A non-null value marks that the exposed properties are currently bound. All three binding
     * fields are set and cleared together.
     */
    private DoubleBinding activeMsgsPerSecBinding;
    private DoubleBinding activeMsgsPerSecEwmaBinding;

    /**
     * Fixed settings passed through the consumer's fluent setters before registerFlow on every
     * broker connect.
     */
    private final int inboundBufferCap = 1024;
    private final int observeOnPrefetch = 64;
    private final int fxBacklogCap = 20000;

    /**
     * Returns the same instance on every call, so a UI binding made once keeps working across
     * reconnects; only the source it is bound to changes.
     */
    public DoubleProperty msgsPerSecProperty() {
        return msgsPerSec;
    }

    public DoubleProperty msgsPerSecEwmaProperty() {
        return msgsPerSecEwma;
    }

    public DoubleProperty kbPerSecProperty() {
        return kbPerSec;
    }

    /**
     * Third member of the binding trio. It is cleared and recreated together with the two bindings
     * above.
     */
    private DoubleBinding activeKbPerSecBinding;

    // Binds the exposed rate properties to the consumer of the configured MQTT version.
    private void bindMetricsToActiveConsumer() {
        // Drops any previous bindings first, so properties from a consumer used on an earlier
        // connection stop driving the exposed values.
        if (activeMsgsPerSecBinding != null) {
            msgsPerSec.unbind();
            msgsPerSecEwma.unbind();
            kbPerSec.unbind();

            activeKbPerSecBinding = null;
            activeMsgsPerSecEwmaBinding = null;
            activeMsgsPerSecBinding = null;
        }

        // Chooses the source from the profile's configured version. Both MQTT 3.x variants read
        // from mqtt3Consumer.
        switch (mqttFXClientModel.getConnectionProfile().getConnectionOptions().mqttVersion()) {
            case MQTT_3_1:
            case MQTT_3_1_1:
                // Passing the consumer property as a dependency makes the binding invalidate
                // whenever that property changes. For example, when the consumer sets 12.0
                // messages per second, msgsPerSec reads 12.0 on the next get.
                activeMsgsPerSecBinding = Bindings.createDoubleBinding(
                        () -> mqtt3Consumer.msgPerSecProperty().get(),
                        mqtt3Consumer.msgPerSecProperty()
                );
                activeMsgsPerSecEwmaBinding = Bindings.createDoubleBinding(() -> mqtt3Consumer.msgPerSecEwmaProperty().get(),
                        mqtt3Consumer.msgPerSecEwmaProperty());
                activeKbPerSecBinding = Bindings.createDoubleBinding(() -> mqtt3Consumer.kbPerSecProperty().get(),
                        mqtt3Consumer.kbPerSecProperty());
                break;
            case MQTT_5_0:
                activeMsgsPerSecBinding = Bindings.createDoubleBinding(
                        () -> mqtt5Consumer.msgPerSecProperty().get(),
                        mqtt5Consumer.msgPerSecProperty()
                );
                activeMsgsPerSecEwmaBinding = Bindings.createDoubleBinding(() -> mqtt5Consumer.msgPerSecEwmaProperty().get(),
                        mqtt5Consumer.msgPerSecEwmaProperty());
                activeKbPerSecBinding = Bindings.createDoubleBinding(() -> mqtt5Consumer.kbPerSecProperty().get(),
                        mqtt5Consumer.kbPerSecProperty());
                break;
        }

        // Once bound, the exposed properties can't be set directly; disconnect unbinds them before
        // zeroing.
        msgsPerSec.bind(activeMsgsPerSecBinding);
        msgsPerSecEwma.bind(activeMsgsPerSecEwmaBinding);
        kbPerSec.bind(activeKbPerSecBinding);
    }

    /**
     * Records usage with the trial session before anything else, then routes by profile type. Any
     * type other than Google Cloud IoT takes the plain broker path.
     */
    public void connect() {
        trialSession.onUsage();

        switch (mqttFXClientModel.getConnectionProfile().getProfileType()) {
            case GOOGLE_CLOUD_IOT:
                gcpIoTconnect();
                break;
            case MQTT_BROKER:
            default:
                connectToMqttBroker();
        }
    }

    /**
     * Registers mqtt3Consumer for all publishes before the blocking connect, so messages arriving
     * right after CONNACK have a receiver. Unlike the broker path, it sets no flow tuning and
     * binds no metrics. The client is stored in the model before the connection attempt, and
     * connect failures propagate to the caller.
     */
    public void gcpIoTconnect() {
        Mqtt3BlockingClient mqttClient = MqttClientFactory.get().createGoogleIoTMqttClient(
                mqttFXClientModel.getConnectionProfile(),
                mqttFXClientModel.getGoogleCloudIotOptions()
        );
        mqttFXClientModel.setMqttClient(mqttClient);
        mqttClient.toAsync().publishes(MqttGlobalPublishFilter.ALL, mqtt3Consumer);

        // Blocks until the broker answers with a CONNACK. The logged name is the message type, not
        // a return code.
        Mqtt3ConnAck mqttConnAck = mqttClient.toBlocking().connect();
        LOGGER.info("connected: " + mqttConnAck.getType().name());
    }

    /**
     * Blocks the calling thread through the connect handshake. On failure the consumer for the
     * chosen version is disposed and the exception is rethrown unchanged.
     */
    public void connectToMqttBroker() {
        LOGGER.info("attempt to connect with MQTT v" + mqttFXClientModel
                .getConnectionProfile().getConnectionOptions().mqttVersion()
        );

        switch (mqttFXClientModel.getConnectionProfile().getConnectionOptions().mqttVersion()) {
            case MQTT_3_1:
            case MQTT_3_1_1:
                // The consumer is initialised before the client exists, so registerFlow below
                // attaches to a fresh consumer state.
                mqtt3Consumer.init();
                Mqtt3BlockingClient mqtt3Client = MqttClientFactory.get().createMqtt3Client(
                        mqttFXClientModel.getConnectionProfile(),
                        getDisconnectedListener()
                );
                // The inbound flow is registered before connecting, so publishes delivered
                // straight after the session starts are not lost.
                mqtt3Consumer.inboundBufferCap(inboundBufferCap).observeOnPrefetch(observeOnPrefetch).fxBacklogCap(fxBacklogCap).registerFlow(mqtt3Client);

                try {
                    mqtt3Client.toBlocking()
                            .connectWith()
                            .cleanSession(mqttFXClientModel.getConnectionOptions().isCleanSession())
                            .keepAlive(mqttFXClientModel.getConnectionOptions().getKeepAliveInterval())
                            .send();
                    // The client is stored and the metrics bound only after send() returns. A
                    // failed connect therefore never publishes the new client through the model.
                    mqttFXClientModel.setMqttClient(mqtt3Client);
                    bindMetricsToActiveConsumer();
                } catch (Exception e) {
                    mqtt3Consumer.dispose();
                    throw e;
                }
                break;
            case MQTT_5_0:
                mqtt5Consumer.init();
                Mqtt5BlockingClient mqtt5Client = MqttClientFactory.get().createMqtt5Client(
                        mqttFXClientModel.getConnectionProfile(),
                        getDisconnectedListener()
                );
                mqtt5Consumer.inboundBufferCap(inboundBufferCap).observeOnPrefetch(observeOnPrefetch).fxBacklogCap(fxBacklogCap).registerFlow(mqtt5Client);

                try {
                    // MQTT 5 replaces cleanSession with cleanStart and adds a session expiry
                    // interval. Keep-alive comes from the same options as in the 3.x branch.
                    mqtt5Client.toBlocking()
                            .connectWith()
                            .cleanStart(mqttFXClientModel.getConnectionOptions().isCleanStart())
                            .sessionExpiryInterval(mqttFXClientModel.getConnectionOptions().getSessionExpiryInterval())
                            .keepAlive(mqttFXClientModel.getConnectionOptions().getKeepAliveInterval())
                            .send();
                    mqttFXClientModel.setMqttClient(mqtt5Client);
                    bindMetricsToActiveConsumer();
                } catch (Exception e) {
                    mqtt5Consumer.dispose();
                    throw e;
                }
                break;
        }
    }

    /**
     * Order matters here. Both consumers are disposed regardless of version, their counters and
     * the exposed rates are zeroed on the UI thread, the broker is told to disconnect only if the
     * client is still connected, and finally the model is reset.
     */
    public void disconnect() {
        // Captured before anything changes, because resetClientModel at the end clears the model
        // asynchronously.
        MqttClient client = mqttFXClientModel.getMqttClient();

        mqtt3Consumer.dispose();
        mqtt5Consumer.dispose();
        JavaFXUtil.get().runOnUIThread(() -> {
            mqtt3Consumer.setMessagesIncomingPerSecondCounter(0);
            mqtt5Consumer.setMessagesIncomingPerSecondCounter(0);
        });

        // Unbinding now, on the calling thread, means the queued set(0.0) calls below run against
        // unbound properties and don't fail.
        if (activeMsgsPerSecBinding != null) {
            msgsPerSec.unbind();
            msgsPerSecEwma.unbind();
            kbPerSec.unbind();

            activeKbPerSecBinding = null;
            activeMsgsPerSecEwmaBinding = null;
            activeMsgsPerSecBinding = null;
        }

        JavaFXUtil.get().runOnUIThread(() -> {
            msgsPerSec.set(0.0);
            msgsPerSecEwma.set(0.0);
            kbPerSec.set(0.0);
        });

        // Skips the DISCONNECT packet when no client was created or the connection is already
        // gone, for example after an unexpected drop.
        if ((client != null) && client.getState().isConnected()) {
            switch (client.getConfig().getMqttVersion()) {
                case MQTT_3_1_1:
                    ((Mqtt3Client) client).toBlocking().disconnect();
                    break;
                case MQTT_5_0:
                    ((Mqtt5Client) client).toBlocking().disconnect();
                    break;
            }
        }

        resetClientModel();
    }

    /**
     * Platform.runLater queues the reset onto the JavaFX Application Thread, so any thread may
     * call this. The reset takes effect after the method returns.
     */
    public void resetClientModel() {
        Platform.runLater(() -> mqttFXClientModel.reset());
    }

    public void setClientModelDisconnected() {
        Platform.runLater(() -> mqttFXClientModel.setBrokerDisconnected());
    }

    /**
     * Builds a header and detail text from the cause. A rejected MQTT 3 CONNACK reports its return
     * code; for NOT_AUTHORIZED the header reads "Broker connection is disconnected because of
     * negative CONNACK with code: NOT_AUTHORIZED". Any other cause uses its exception message as
     * the detail. The model is then reset and an information alert is shown.
     */
    public void onUnexpectedDisconnect(MqttClientDisconnectedContext mqttClientDisconnectedContext) {
        Throwable cause = mqttClientDisconnectedContext.getCause();

        String message = "Broker connection is disconnected";
        String causeMessage = "";

        if (cause instanceof Mqtt3ConnAckException) {
            causeMessage = (((Mqtt3ConnAckException) cause).getMqttMessage().getReturnCode()).toString();
            message = message.concat(" because of negative CONNACK with code: ").concat(causeMessage);
        } else {
            causeMessage = cause.getMessage();
        }
        LOGGER.info("Broker disconnected: {} {}", message, causeMessage);

        resetClientModel();
        // message and causeMessage are reassigned above, so they are copied into effectively final
        // locals that the lambda can capture.
        String headerText = message;
        String contentText = causeMessage;
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Broker connection is disconnected");
            alert.setHeaderText(headerText);
            alert.setContentText(contentText);
            // Applies the app's theme stylesheets and the primary stage as owner, so the alert
            // matches and stays above the main window.
            alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            alert.initOwner(mqttFXAppModel.getPrimaryStage());
            alert.showAndWait();
        });
    }

    /**
     * Does nothing when not connected. Each topic goes through the full subscribe path, so topics
     * already subscribed are skipped there.
     */
    public void subscribeToAllRecentTopics(int qos) {
        LOGGER.info(String.format("subscribeToAllRecentTopics() with QoS %s", qos));

        if (mqttFXClientModel.isBrokerConnected()) {
            // Iterates a snapshot, so changes to the profile's recent-topic list during the
            // subscribes can't disturb the loop.
            List<Topic> topics = new ArrayList<>(mqttFXClientModel.getConnectionProfile().getRecentSubscriptionTopics());
            topics.stream().forEach(topic -> subscribe(topic, qos));
        }
    }

    public void unsubscribeAllTopics() {
        LOGGER.info("unsubscribeAllTopics()");

        // Message history is cleared before any topic is removed.
        if (mqttFXClientModel.isBrokerConnected()) {
            mqttFXClientModel.clearMessagesHistory();
            // unsubscribe removes each topic from the model, so looping over a copy avoids
            // modifying the collection being iterated if the model returns its live list.
            List<Topic> topics = new ArrayList<>(mqttFXClientModel.getSubscribedTopics());
            topics.stream().forEach(topic -> unsubscribe(topic));
            LOGGER.info("successfully unsubscribed from all topics");
        }
    }

    /**
     * The short overloads default to QoS 0, noLocal false, retainAsPublished false and retain
     * handling SEND. The last three only matter on MQTT 5.
     */
    public void subscribe(Topic topic) {
        subscribe(topic, 0);
    }

    public void subscribe(String topicName) {
        subscribe(new Topic(topicName), 0);
    }

    public void subscribe(String topicName, int qos) {
        subscribe(new Topic(topicName), qos);
    }

    public void subscribe(Topic topic, int qos) {
        subscribe(topic, qos, false, false, Mqtt5RetainHandling.SEND);
    }

    /**
     * Returns silently when not connected, or when a topic of the same name is already in the
     * subscribed map. Otherwise it sends a blocking SUBSCRIBE. The topic joins the model only if
     * the broker granted it; a refusal opens an error dialog instead.
     */
    public void subscribe(Topic topic, int qos, boolean noLocal, boolean retainAsPublished, Mqtt5RetainHandling retainHandling) {
        if (!mqttFXClientModel.isBrokerConnected()) {
            return;
        }

        // The unsubscribing flags are lowered on both consumers before the duplicate check, so
        // even a skipped duplicate subscribe clears them.
        mqtt3Consumer.setUnsubscribing(false);
        mqtt5Consumer.setUnsubscribing(false);

        if (mqttFXClientModel.getSubscribedTopicsMap().containsKey(topic.getName())) {
            return;
        }

        // The topic is marked enabled before the broker's answer, so it stays enabled even when
        // the subscribe is refused.
        topic.setEnabled(Boolean.TRUE);

        SubscribeResult result;

        // Dispatches on the live client's configured version. Any value other than the two cases
        // logs a warning and returns without subscribing.
        switch (mqttFXClientModel.getMqttClient().getConfig().getMqttVersion()) {
            case MQTT_3_1_1:
                result = subscribeMqtt3(topic.getName(), qos);
                break;
            case MQTT_5_0:
                result = subscribeMqtt5(topic.getName(), qos, noLocal, retainAsPublished, retainHandling);
                break;
            default:
                LOGGER.warn("Unsupported MQTT version");
                return;
        }

        if (result.success()) {
            mqttFXClientModel.addSubscribedTopic(topic);
            LOGGER.info(String.format("Successfully subscribed to topic %s (QoS %s)", topic.getName(), qos));
        } else {
            showSubscribeFailedDialog(topic, result.message());
        }
    }

    /**
     * With a single topic filter, the SUBACK holds one return code, so "at least one success"
     * means that code. For example, SUCCESS_MAXIMUM_QOS_1 yields success with the text "MQTT 3
     * SUBACK: SUCCESS_MAXIMUM_QOS_1 ". FAILURE yields "Subscribe failed: MQTT 3 SUBACK: FAILURE ".
     */
    private SubscribeResult subscribeMqtt3(String topicName, int qos) {
        Mqtt3SubAck sub3Ack = ((Mqtt3Client) mqttFXClientModel.getMqttClient())
                .toBlocking()
                .subscribeWith()
                .topicFilter(topicName)
                .qos(MqttQos.fromCode(qos))
                .send();

        boolean atLeastOneSuccess = sub3Ack.getReturnCodes().stream()
                .anyMatch(rc -> !rc.isError());

        StringBuilder msg = new StringBuilder("MQTT 3 SUBACK: ");
        // Every code is listed, each followed by a space, so the dialog shows exactly what the
        // broker returned.
        sub3Ack.getReturnCodes().forEach(rc -> msg.append(rc).append(" "));

        if (atLeastOneSuccess) {
            LOGGER.info(msg.toString());
            return new SubscribeResult(true, msg.toString());
        } else {
            LOGGER.warn("Subscribe failed (MQTT 3): " + msg);
            return new SubscribeResult(false, "Subscribe failed: " + msg);
        }
    }

    /**
     * Works like the MQTT 3 variant but also sends the MQTT 5 subscription options. It reads
     * reason codes, and it appends the broker's optional reason string after " | Reason: " when
     * one is present.
     */
    private SubscribeResult subscribeMqtt5(String topicName, int qos, boolean noLocal,
                                           boolean retainAsPublished, Mqtt5RetainHandling retainHandling) throws RuntimeException {

        Mqtt5SubAck sub5Ack = ((Mqtt5Client) mqttFXClientModel.getMqttClient())
                .toBlocking()
                .subscribeWith()
                .topicFilter(topicName)
                .qos(MqttQos.fromCode(qos))
                .noLocal(noLocal)
                .retainAsPublished(retainAsPublished)
                .retainHandling(retainHandling)
                .send();

        // A reason code such as GRANTED_QOS_0 counts as success; error codes such as
        // NOT_AUTHORIZED do not.
        boolean atLeastOneSuccess = sub5Ack.getReasonCodes().stream()
                .anyMatch(rc -> !rc.isError());

        StringBuilder msg = new StringBuilder("MQTT 5 SUBACK: ");
        sub5Ack.getReasonCodes().forEach(rc -> msg.append(rc).append(" "));
        sub5Ack.getReasonString().ifPresent(rs -> msg.append(" | Reason: ").append(rs));

        if (atLeastOneSuccess) {
            LOGGER.info(msg.toString());
            return new SubscribeResult(true, msg.toString());
        } else {
            LOGGER.warn("Subscribe failed (MQTT 5): " + msg);
            return new SubscribeResult(false, "Subscribe failed: " + msg);
        }
    }

    /**
     * Queued onto the JavaFX thread because subscribe may run on any thread. The message is the
     * SUBACK text built by the version-specific helper.
     */
    private void showSubscribeFailedDialog(Topic topic, String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Subscribe failed");
            alert.setHeaderText("Could not subscribe to topic '" + topic.getName() + "'");
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    /**
     * Raised on both consumers because either may be active. cleanupAfterUnsubscribe lowers them
     * after a sent UNSUBSCRIBE, and the next subscribe call lowers them otherwise.
     */
    private void setUnsubscribingStatus() {
        mqtt3Consumer.setUnsubscribing(true);
        mqtt5Consumer.setUnsubscribing(true);
    }

    /**
     * The flags are raised, the consumer's queue is cleared and the topic is removed from the
     * model before the connection check. So even while disconnected the topic leaves the model,
     * and the flags stay raised until the next subscribe.
     */
    public void unsubscribe(Topic topic) {
        setUnsubscribingStatus();
        // Reads the version from the client stored in the model, so a client must be present
        // there.
        clearMessageQueue();
        mqttFXClientModel.removeSubscribedTopic(topic);

        if (mqttFXClientModel.isBrokerConnected()) {
            // The topic's stored messages are dropped only when the app setting asks for it;
            // otherwise they remain on the Topic object.
            if (mqttFXAppModel.isClearMessageBufferOnUnsubscribeEnabled()) {
                topic.getMessages().clear();
            }
            // The UNSUBSCRIBE is blocking. Cleanup, which lowers the flags and logs success, runs
            // only after send() returns without throwing.
            switch (mqttFXClientModel.getMqttClient().getConfig().getMqttVersion()) {
                case MQTT_3_1_1:
                    ((Mqtt3Client) mqttFXClientModel.getMqttClient()).toBlocking().unsubscribeWith()
                            .topicFilter(topic.getName())
                            .send();
                    cleanupAfterUnsubscribe(topic);
                    break;
                case MQTT_5_0:
                    ((Mqtt5Client) mqttFXClientModel.getMqttClient()).toBlocking().unsubscribeWith()
                            .topicFilter(topic.getName())
                            .send();
                    cleanupAfterUnsubscribe(topic);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lowers the flags raised by setUnsubscribingStatus once the broker has handled the request.
     */
    private void cleanupAfterUnsubscribe(Topic topic) {
        mqtt3Consumer.setUnsubscribing(false);
        mqtt5Consumer.setUnsubscribing(false);
        LOGGER.info("successfully unsubscribed from topic: " + topic.getName());
    }

    /**
     * The shortest form uses QoS 0, not retained, and no MQTT 5 extras. In the full method, the
     * empty content type and response topic and the zero expiry are skipped, but the empty
     * correlation byte array is non-null and so is still handed to the builder.
     */
    public CompletableFuture<?> publish(String topic, byte[] payload) {
        return publish(topic, payload, 0, false,
                Collections.emptyList(), "", Mqtt5PayloadFormatIndicator.UTF_8,
                0L, "", "".getBytes(StandardCharsets.UTF_8));
    }

    public CompletableFuture<?> publish(String topic, byte[] payload, boolean retained) {
        return publish(topic, payload, 0, retained);
    }

    public CompletableFuture<?> publish(String topic, byte[] payload, int qos, boolean retained) {
        return publish(topic, payload, qos, retained,
                Collections.emptyList(), "", Mqtt5PayloadFormatIndicator.UTF_8,
                0L, "", "".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends asynchronously and returns the client's future with logging attached. When not
     * connected, or for a version without a case, it returns an already completed future holding
     * null without sending anything. Any connected call records the topic as recently published
     * before the send completes.
     */
    public CompletableFuture<?> publish(String topic, byte[] payload, int qos, boolean retained,
                                        List<Mqtt5UserProperty> userProperties, String contentType,
                                        Mqtt5PayloadFormatIndicator payloadFormatIndicator, Long messageExpiryInterval,
                                        String responseTopic, byte[] correlationData
    ) {
        CompletableFuture<?> result;

        // The connected flag comes from the model, not from the client's own state.
        if (mqttFXClientModel.isBrokerConnected()) {
            switch (mqttFXClientModel.getMqttClient().getConfig().getMqttVersion()) {
                case MQTT_3_1_1:
                    result = ((Mqtt3Client) mqttFXClientModel.getMqttClient())
                            .toAsync()
                            .publishWith()
                            .topic(topic)
                            .payload(payload)
                            .qos(MqttQos.fromCode(qos))
                            .retain(retained)
                            .send()
                            .whenComplete((mqtt3Publish, throwable) -> {
                                // Failures are logged at info level with the requested values. new
                                // String(payload) decodes with the platform default charset.
                                if (throwable != null) {
                                    // no publish result on failure, so log the requested values
                                    LOGGER.info(String.format("error when publishing the message %s to topic %s (QoS %s, Retained: %s): %s",
                                            new String(payload), topic, MqttQos.fromCode(qos),
                                            retained, throwable.getMessage()));
                                } else if (LOGGER.isDebugEnabled()) {
                                    // The debug check avoids decoding the payload and formatting
                                    // the string when debug logging is off.
                                    LOGGER.debug(String.format("successfully published message %s to topic %s (QoS %s, Retained: %s)",
                                            new String(mqtt3Publish.getPayloadAsBytes()), mqtt3Publish.getTopic(), mqtt3Publish.getQos(),
                                            mqtt3Publish.isRetain()));
                                }
                            });
                    break;
                case MQTT_5_0:
                    // Converts the app's own user-property entities into HiveMQ's type of the same
                    // simple name, hence the fully qualified name. A null or empty list leaves the
                    // collection empty and unused.
                    Collection<com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperty> hiveMqUserProperties = new ArrayList<>();
                    if (userProperties != null && !userProperties.isEmpty()) {
                        userProperties.forEach(up -> {
                            hiveMqUserProperties.add(com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperty.of(up.getName(), up.getValue()));
                        });
                    }

                    Mqtt5AsyncClient asyncClient = ((Mqtt5Client) mqttFXClientModel.getMqttClient()).toAsync();

                    Mqtt5PublishBuilder.Send.@org.jetbrains.annotations.NotNull Complete<CompletableFuture<Mqtt5PublishResult>> publishBuilder = asyncClient
                            .publishWith()
                            .topic(topic)
                            .payload(payload)
                            .qos(MqttQos.fromCode(qos))
                            .retain(retained);

                    // Each MQTT 5 option is applied only when given. For example,
                    // messageExpiryInterval 0 or null leaves expiry unset, while 60 sets it to 60.
                    if (userProperties != null && !userProperties.isEmpty()) {
                        publishBuilder.userProperties(Mqtt5UserProperties.of(hiveMqUserProperties));
                    }
                    if (contentType != null && !contentType.isEmpty()) {
                        publishBuilder.contentType(contentType);
                    }
                    if (payloadFormatIndicator != null) {
                        publishBuilder.payloadFormatIndicator(payloadFormatIndicator);
                    }
                    if (messageExpiryInterval != null && messageExpiryInterval > 0) {
                        publishBuilder.messageExpiryInterval(messageExpiryInterval);
                    }
                    if (responseTopic != null && !responseTopic.isEmpty()) {
                        publishBuilder.responseTopic(responseTopic);
                    }
                    if (correlationData != null) {
                        publishBuilder.correlationData(correlationData);
                    }

                    // The returned future completes with an Mqtt5PublishResult. The publish itself
                    // is read back from that result for the debug log.
                    result = publishBuilder
                            .send()
                            .whenComplete((mqtt5PublishResult, throwable) -> {
                                if (throwable != null) {
                                    // no publish result on failure, so log the requested values
                                    LOGGER.info(String.format("error when publishing the message %s to topic %s (QoS %s, Retained: %s, ContentType: %s): %s",
                                            new String(payload), topic, MqttQos.fromCode(qos),
                                            retained, contentType, throwable.getMessage()));
                                } else if (LOGGER.isDebugEnabled()) {
                                    Mqtt5Publish mqtt5Publish = mqtt5PublishResult.getPublish();
                                    LOGGER.debug(String.format("successfully published message %s to topic %s (QoS %s, Retained: %s, ContentType: %s)",
                                            new String(mqtt5Publish.getPayloadAsBytes()), mqtt5Publish.getTopic(), mqtt5Publish.getQos(),
                                            mqtt5Publish.isRetain(), mqtt5Publish.getContentType()));
                                }
                            });
                    break;
                default:
                    // Versions without a case send nothing, but the topic is still recorded as
                    // recently published below.
                    result = CompletableFuture.completedFuture(null);
                    break;
            }

            mqttFXClientModel.addRecentPublishTopic(topic);
        } else {
            result = CompletableFuture.completedFuture(null);
        }

        return result;
    }

    /**
     * With automatic reconnect enabled it only logs, leaving recovery to the client. Otherwise it
     * queues two steps onto the UI thread: the connection-lost flag is set, then the model is
     * reset.
     */
    public void connectionLost() {
        if (mqttFXClientModel.getConnectionOptions().isAutomaticReconnect()) {
            LOGGER.info("Broker connection lost: Retrying...");
        } else {
            LOGGER.info("Broker connection lost: Resetting client.");
            Platform.runLater(() -> {
                mqttFXClientModel.setBrokerConnectionLost(Boolean.TRUE);
                mqttFXClientModel.reset();
            });
        }
    }

    /**
     * Created once and reused, so every client built by the factory reports disconnects to this
     * same instance.
     */
    private MqttFXClientDisconnectedListener getDisconnectedListener() {
        if (disconnectedListener == null) {
            disconnectedListener = new MqttFXClientDisconnectedListener(this);
        }
        return disconnectedListener;
    }

    /**
     * The state listener is attached only on creation, so it never fires twice per transition. A
     * SUCCEEDED state clears the broker's subscribed status, and a FAILED state resets the whole
     * broker status.
     */
    public BrokerConnectService getBrokerConnectService() {
        if (brokerConnectService == null) {
            brokerConnectService = new BrokerConnectService(this, mqttFXClientModel);
            brokerConnectService.stateProperty().addListener((observable, oldValue, newValue) -> {
                switch (newValue) {
                    case SUCCEEDED:
                        brokerStatusModel.setBrokerStatusSubscribed(Boolean.FALSE);
                        break;
                    case FAILED:
                        brokerStatusModel.reset();
                        break;
                    default:
                        break;
                }
            });
        }
        return brokerConnectService;
    }

    /**
     * Both a successful and a failed disconnect reset the broker status. Other states leave it
     * unchanged.
     */
    public BrokerDisconnectService getBrokerDisconnectService() {
        if (brokerDisconnectService == null) {
            brokerDisconnectService = new BrokerDisconnectService(this, mqttFXClientModel);
            brokerDisconnectService.stateProperty().addListener((observable, oldValue, newValue) -> {
                switch (newValue) {
                    case SUCCEEDED:
                        brokerStatusModel.reset();
                        break;
                    case FAILED:
                        brokerStatusModel.reset();
                        break;
                    default:
                        break;
                }
            });
        }
        return brokerDisconnectService;
    }

    /**
     * Reads the version from the model rather than from the live client's config, which the
     * dispatching methods use.
     */
    public MqttVersion getMqttVersion() {
        return mqttFXClientModel.getMqttVersion();
    }

    /**
     * Clears the queue of the consumer matching the live client's version. Any other version does
     * nothing, and a client must already be stored in the model.
     */
    public void clearMessageQueue() {
        switch (mqttFXClientModel.getMqttClient().getConfig().getMqttVersion()) {
            case MQTT_3_1_1:
                mqtt3Consumer.clearMessageQueue();
                break;
            case MQTT_5_0:
                mqtt5Consumer.clearMessageQueue();
                break;
        }
    }

    /**
     * Carries the SUBACK outcome from the version-specific helpers back to subscribe. message is
     * logged on success and shown in the error dialog on failure.
     */
    public record SubscribeResult(boolean success, String message) {}
}
