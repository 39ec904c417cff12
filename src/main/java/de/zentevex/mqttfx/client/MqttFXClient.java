package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.exceptions.Mqtt3ConnAckException;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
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

import de.zentevex.mqttfx.configuration.AppInfo;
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
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Alert;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Single instance that owns connecting, subscribing and publishing. Its metric properties follow
 * whichever version-specific consumer is active.
 */
@Singleton
public class MqttFXClient {

    private static final Logger LOGGER = LogManager.getLogger(MqttFXClient.class);

    @Inject
    private MqttFXClientModel mqttFXClientModel;

    @Inject
    private TrialSession trialSession;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private BrokerStatusModel brokerStatusModel;

    @Inject
    private Mqtt3Consumer mqtt3Consumer;

    @Inject
    private Mqtt5Consumer mqtt5Consumer;

    private BrokerConnectService brokerConnectService;

    private BrokerDisconnectService brokerDisconnectService;

    private MqttFXClientDisconnectedListener disconnectedListener;

    /**
     * While connected these follow the active consumer's rates. After a disconnect they read zero.
     */
    private final DoubleProperty msgsPerSec = new SimpleDoubleProperty();

    private final DoubleProperty msgsPerSecEwma = new SimpleDoubleProperty();

    private final DoubleProperty kbPerSec = new SimpleDoubleProperty();

    // --- MQTT performance metrics ---
    private DoubleBinding activeMsgsPerSecBinding;
    private DoubleBinding activeMsgsPerSecEwmaBinding;
    /**
     * These caps are applied to whichever consumer is set up on each connect.
     */
    private final int inboundBufferCap = 1024;
    private final int observeOnPrefetch = 64;
    private final int fxBacklogCap = 20000;
    // --- MQTT performance metrics ---

    private DoubleBinding activeKbPerSecBinding;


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
     * Points the three public metric properties at the consumer matching the profile's MQTT
     * version. The version must be one of the listed cases, otherwise the bindings stay null and
     * bind() below rejects them.
     */
    // Binds the exposed rate properties to the consumer of the configured MQTT version.
    private void bindMetricsToActiveConsumer() {
        // If already bound: unbind from previous consumer
        // Drops the previous bindings so that a reconnect with a different MQTT version stops
        // following the old consumer.
        if (activeMsgsPerSecBinding != null) {
            msgsPerSec.unbind();
            msgsPerSecEwma.unbind();
            kbPerSec.unbind();

            activeKbPerSecBinding = null;
            activeMsgsPerSecEwmaBinding = null;
            activeMsgsPerSecBinding = null;
        }

        // Create a new binding depending on the MQTT version.
        // Only these three versions produce bindings, and the bind calls below need one of them.
        switch (mqttFXClientModel.getConnectionProfile().getConnectionOptions().mqttVersion()) {
        case MQTT_3_1, MQTT_3_1_1:
            // The dependency argument makes the binding recompute whenever the consumer's property
            // changes. Without it the value would be read only once.
            activeMsgsPerSecBinding = Bindings.createDoubleBinding(
                    () -> mqtt3Consumer.msgPerSecProperty().get(), mqtt3Consumer.msgPerSecProperty());
            activeMsgsPerSecEwmaBinding = Bindings.createDoubleBinding(
                    () -> mqtt3Consumer.msgPerSecEwmaProperty().get(), mqtt3Consumer.msgPerSecEwmaProperty());
            activeKbPerSecBinding = Bindings.createDoubleBinding(
                    () -> mqtt3Consumer.kbPerSecProperty().get(), mqtt3Consumer.kbPerSecProperty());
            break;

        case MQTT_5_0:
            activeMsgsPerSecBinding = Bindings.createDoubleBinding(
                    () -> mqtt5Consumer.msgPerSecProperty().get(), mqtt5Consumer.msgPerSecProperty());
            activeMsgsPerSecEwmaBinding = Bindings.createDoubleBinding(
                    () -> mqtt5Consumer.msgPerSecEwmaProperty().get(), mqtt5Consumer.msgPerSecEwmaProperty());
            activeKbPerSecBinding = Bindings.createDoubleBinding(
                    () -> mqtt5Consumer.kbPerSecProperty().get(), mqtt5Consumer.kbPerSecProperty());
            break;
        }

        // and finally bind the properties
        msgsPerSec.bind(activeMsgsPerSecBinding);
        msgsPerSecEwma.bind(activeMsgsPerSecEwmaBinding);
        kbPerSec.bind(activeKbPerSecBinding);
    }

    /**
     * Connect to a broker.
     */
    public void connect() {
        // Usage is recorded on every attempt, including ones that fail later.
        trialSession.onUsage();

        // Unknown profile types fall back to a plain broker connection.
        switch (mqttFXClientModel.getConnectionProfile().getProfileType()) {
        case GOOGLE_CLOUD_IOT:
            gcpIoTconnect();
            break;
        case MQTT_BROKER:
            connectToMqttBroker();
            break;
        default:
            connectToMqttBroker();
        }
    }

    /**
     * The publish handler is registered before connect so no early message is missed. The client
     * is stored in the model before connecting, so it stays there if connect throws. This path
     * neither configures the consumer nor binds the metrics.
     */
    public void gcpIoTconnect() {
        Mqtt3BlockingClient mqttClient = MqttClientFactory.get().createGoogleIoTMqttClient(
                mqttFXClientModel.getConnectionProfile(),
                mqttFXClientModel.getGoogleCloudIotOptions()
        );
        // The client is stored before the blocking connect, so it stays in the model even if
        // connect throws.
        mqttFXClientModel.setMqttClient(mqttClient);
        // This path registers the consumer as the publish callback without the flow caps used for
        // broker connections, and it binds no metrics.
        mqttClient.toAsync().publishes(MqttGlobalPublishFilter.ALL, mqtt3Consumer);
        final Mqtt3ConnAck mqttConnAck = mqttClient.toBlocking().connect();
        LOGGER.info("connected: " + mqttConnAck.getType().name());
    }

    public void connectToMqttBroker() {
        LOGGER.info("attempt to connect with MQTT v" +
                mqttFXClientModel.getConnectionProfile().getConnectionOptions().mqttVersion());

        // This check runs before any consumer is initialised, so a rejected address leaves nothing
        // to dispose.
        if (AppInfo.isHiveMQCloudEdition() &&
                !mqttFXClientModel.getConnectionProfile().getBrokerAddress().endsWith(".hivemq.cloud")) {
            throw new IllegalArgumentException("Broker address is not a valid HiveMQ Cloud address");
        }

        final AtomicBoolean connectThrew = new AtomicBoolean();
        switch (mqttFXClientModel.getConnectionProfile().getConnectionOptions().mqttVersion()) {

        // The consumer is initialised and its flow registered on the client before connect, so
        // publishes arriving right after CONNACK already have a consumer.
        case MQTT_3_1, MQTT_3_1_1 -> {
            // Initialize the Mqtt3 consumer
            // The consumer flow is registered before connecting, so publishes that arrive
            // right after the handshake, such as queued messages for a persistent session,
            // already have a subscriber.
            mqtt3Consumer.init();

            final Mqtt3BlockingClient mqtt3Client = MqttClientFactory.get().createMqtt3Client(
                    mqttFXClientModel.getConnectionProfile(),
                    untilConnectThrew(connectThrew)
            );


            mqtt3Consumer
                    .inboundBufferCap(inboundBufferCap)
                    .observeOnPrefetch(observeOnPrefetch)
                    .fxBacklogCap(fxBacklogCap)
                    .registerFlow(mqtt3Client);

            // The client is stored and metrics are bound only after CONNACK. On failure the
            // consumer is disposed and the exception rethrown, so the caller sees the failure and
            // no half-registered flow is left running.
            try {
                mqtt3Client.toBlocking().connectWith()
                        .cleanSession(mqttFXClientModel.getConnectionOptions().isCleanSession())
                        .keepAlive(mqttFXClientModel.getConnectionOptions().getKeepAliveInterval())
                        .send();

                mqttFXClientModel.setMqttClient(mqtt3Client);
                // Metrics follow the new consumer only once the connection is established.
                bindMetricsToActiveConsumer();
            }
            catch (Exception e) {
                connectThrew.set(true);
                mqtt3Consumer.dispose();
                throw e;
            }
        }
        case MQTT_5_0 -> {
            // Initialize the Mqtt5 consumer
            mqtt5Consumer.init();

            final Mqtt5BlockingClient mqtt5Client = MqttClientFactory.get()
                    .createMqtt5Client(
                            mqttFXClientModel.getConnectionProfile(),
                            untilConnectThrew(connectThrew)
                    );
            mqtt5Consumer
                    .inboundBufferCap(inboundBufferCap)
                    .observeOnPrefetch(observeOnPrefetch)
                    .fxBacklogCap(fxBacklogCap)
                    .registerFlow(mqtt5Client);

            try {
                mqtt5Client.toBlocking().connectWith()
                        .cleanStart(mqttFXClientModel.getConnectionOptions().isCleanStart())
                        .sessionExpiryInterval(mqttFXClientModel.getConnectionOptions().getSessionExpiryInterval())
                        .keepAlive(mqttFXClientModel.getConnectionOptions().getKeepAliveInterval())
                        .send();

                mqttFXClientModel.setMqttClient(mqtt5Client);
                bindMetricsToActiveConsumer();
            }
            catch (Exception e) {
                connectThrew.set(true);
                mqtt5Consumer.dispose();
                throw e;
            }
        }
        // Any other version connects nothing and stores no client.
        default -> {
        }}
    }

    /**
     * Disconnect from broker and dispose of the consumer.
     */
    public void disconnect() {
        // The client is read up front, because the model is reset at the end.
        final MqttClient client = mqttFXClientModel.getMqttClient();
        // Dispose
        // MQTT 3 and 5 consumer
        // Both consumers are disposed whatever version was in use, so a stale flow never survives
        // a disconnect.
        mqtt3Consumer.dispose();
        mqtt5Consumer.dispose();

        // Set Metrics to 0
        // The counters are reset on the UI thread because UI bindings observe them.
        JavaFXUtil.get().runOnUIThread(() -> {
            mqtt3Consumer.setMessagesIncomingPerSecondCounter(0);
            mqtt5Consumer.setMessagesIncomingPerSecondCounter(0);
        });

        // Unbind the metric properties from the consumer's properties and reset the metric properties back to 0.
        // Unbinding must come before the set(0.0) calls below, because JavaFX refuses to set a
        // bound property. The binding fields are cleared so that a later
        // bindMetricsToActiveConsumer starts fresh.
        if (activeMsgsPerSecBinding != null) {
            msgsPerSec.unbind();
            msgsPerSecEwma.unbind();
            kbPerSec.unbind();

            activeKbPerSecBinding = null;
            activeMsgsPerSecEwmaBinding = null;
            activeMsgsPerSecBinding = null;
        }

        JavaFXUtil.get().runOnUIThread(() -> {
            msgsPerSec.set(0);
            msgsPerSecEwma.set(0);
            kbPerSec.set(0);
        });

        // Disconnect the client
        // Sends DISCONNECT only to a client that is still connected. The model is reset in either
        // case.
        if (client != null && client.getState().isConnected()) {
            // The client config reports MQTT_3_1_1 for both the 3.1 and 3.1.1 profile versions, so
            // these two cases cover every client this class creates.
            // The HiveMQ client config reports only 3.1.1 or 5.0, so a profile set to 3.1 is
            // handled by the 3.1.1 branch here and in the other version switches.
            switch (client.getConfig().getMqttVersion()) {
            case MQTT_3_1_1 -> ((Mqtt3Client) client).toBlocking()
                    .disconnect();
            case MQTT_5_0 ->
                    ((Mqtt5Client) client).toBlocking().disconnect();
            }
        }

        // Reset the client model on the JavaFX application thread
        resetClientModel();
    }

    /**
     * Reset the client model.
     * Queued on the FX thread so that it can be called from client callback threads.
     */
    public void resetClientModel() {
        // Queued with runLater, so the model is still unchanged when this method returns.
        Platform.runLater(() -> mqttFXClientModel.reset());
    }

    /**
     * Set the client model to disconnected (on JavaFX App thread).
     */
    public void setClientModelDisconnected() {
        Platform.runLater(() -> mqttFXClientModel.setBrokerDisconnected());
    }

    /**
     * Called when the MQTT client disconnects with a cause. Logs the event, resets the
     * client model and shows an information dialog.
     *
     * @param mqttClientDisconnectedContext the disconnected context with the cause of the disconnect
     */
    public void onUnexpectedDisconnect(final MqttClientDisconnectedContext mqttClientDisconnectedContext) {
        final Throwable cause = mqttClientDisconnectedContext.getCause();

        String message = "Broker connection is disconnected";
        String causeMessage = "";

        // Only an MQTT 3 negative CONNACK gets a specific header, with the return code as both
        // header suffix and content. Every other cause shows the exception message.
        // A negative CONNACK is reported by its return code. Any other cause is reported by its
        // message.
        if (cause instanceof Mqtt3ConnAckException) {
            causeMessage = ((Mqtt3ConnAckException) cause).getMqttMessage().getReturnCode().toString();
            message = message.concat(" because of negative CONNACK with code: ").concat(causeMessage);
        } else {
            // default
            causeMessage = cause.getMessage();
        }

        LOGGER.info("Broker disconnected: {} {}", message, causeMessage);
        // runLater keeps submission order, so the model reset runs before the dialog opens.
        // Reset is queued before the alert, so the model is already cleared when the dialog shows.
        resetClientModel();

        // message is reassigned above, so it is not effectively final. Copies are needed for use
        // inside the lambda.
        final String title = "Broker connection is disconnected";
        final String headerText = message;
        final String contentText = causeMessage;
        Platform.runLater(() -> {
            final Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(headerText);
            alert.setContentText(contentText);
            alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            alert.initOwner(mqttFXAppModel.getPrimaryStage());
            alert.showAndWait();
        });

    }

    ////////////////////////////    Subscribe

    /**
     * Attempt to subscribe to all recent topics (using the supplied QoS).
     *
     * @param qos all this topics with this qos
     */
    public void subscribeToAllRecentTopics(final int qos) {
        LOGGER.info("subscribeToAllRecentTopics() with QoS " + qos);

        if (mqttFXClientModel.isBrokerConnected()) {
            // A snapshot keeps the loop independent of changes to the recent-topic list made while
            // subscribing.
            // Walks a snapshot so subscriptions made during the loop cannot change the list being
            // iterated.
            final List<Topic> copy = new ArrayList<>(mqttFXClientModel.getConnectionProfile().getRecentSubscriptionTopics());
            copy.stream().forEach((t) -> subscribe(t, qos));
        }
    }

    public void unsubscribeAllTopics() {
        LOGGER.info("unsubscribeAllTopics()");

        if (mqttFXClientModel.isBrokerConnected()) {
            // Message history is cleared before the topics are unsubscribed.
            mqttFXClientModel.clearMessagesHistory();

            // Iterates a snapshot, because unsubscribe removes each topic from the model's
            // subscriptions while the loop runs.
            // Iterates a copy because unsubscribe removes each topic from the model's subscribed
            // list while the loop runs.
            final List<Topic> copy = new ArrayList<>(mqttFXClientModel.getSubscribedTopics());
            copy.stream().forEach(this::unsubscribe);

            LOGGER.info("successfully unsubscribed from all topics");
        }
    }

    /**
     * Carries the SUBACK outcome and the text used for logging and the failure dialog.
     * Outcome of a subscribe: whether any filter was granted, and the SUBACK text to log or show.
     */
    public record SubscribeResult(boolean success, String message) {}

    /**
     * Subscribe to the topic with QoS 0.
     *
     * @param topic topic to subscribe to
     */
    public void subscribe(final Topic topic) {
        subscribe(topic, 0);
    }

    /**
     * Subscribe to the topic with QoS 0.
     *
     * @param topic topic to subscribe to
     */
    public void subscribe(final String topic) {
        subscribe(new Topic(topic), 0);
    }

    /**
     * Subscribe to the topic with QoS.
     *
     * @param topic topic to subscribe to
     * @param qos   qos for the subscription
     */
    public void subscribe(final String topic, final int qos) {
        subscribe(new Topic(topic), qos);
    }

    /**
     * Subscribe to the topic with QoS.
     *
     * @param topic topic to subscribe to
     * @param qos   qos for the subscription
     */
    public void subscribe(final Topic topic, final int qos) {
        subscribe(topic, qos, false, false, Mqtt5RetainHandling.SEND);
    }

    /**
     * Does nothing when disconnected or when a topic of the same name is already subscribed. The
     * unsubscribing flags are cleared before the duplicate check, so they reset even for a
     * duplicate.
     */
    public void subscribe(
            final Topic topic, final int qos,
            boolean noLocal, boolean retainAsPublished, Mqtt5RetainHandling retainHandling
    ) {
        if (!mqttFXClientModel.isBrokerConnected()) {
            return;
        }

        // Any subscribe attempt ends unsubscribing mode, even one that returns early as a
        // duplicate. This also clears flags left set when an unsubscribe send threw.
        mqtt3Consumer.setUnsubscribing(false);
        mqtt5Consumer.setUnsubscribing(false);

        // Duplicates are matched by topic name. A second subscribe to the same filter is silently
        // ignored and nothing is sent to the broker.
        if (mqttFXClientModel.getSubscribedTopicsMap().containsKey(topic.getName())) {
            return;
        }

        // The topic is enabled before the broker answers and stays enabled if the SUBACK reports
        // failure.
        // The topic is enabled before the broker answers and stays enabled if the subscribe fails.
        topic.setEnabled(Boolean.TRUE);


        // The version comes from the live client, not the profile. MqttQos.fromCode returns null
        // for codes outside 0..2, so qos must be 0, 1 or 2 for the send to succeed.
        final SubscribeResult result = switch (mqttFXClientModel.getMqttClient().getConfig().getMqttVersion()) {

        case MQTT_3_1_1 -> subscribeMqtt3(topic.getName(), qos);

        case MQTT_5_0 -> subscribeMqtt5(topic.getName(), qos, noLocal, retainAsPublished, retainHandling);

        default -> {
            LOGGER.warn("Unsupported MQTT version");
            yield null;
        }
        };

        // null only for an unsupported version, which is logged and not shown to the user.
        if (result == null) {
            return;
        }

        // Only a successful SUBACK adds the topic to the model. A refused one leaves the model
        // unchanged and shows a dialog. Exceptions from the blocking send propagate to the caller.
        if (result.success()) {
            mqttFXClientModel.addSubscribedTopic(topic);
            LOGGER.info(String.format("Successfully subscribed to topic %s (QoS %s)",
                     topic.getName(), qos));
        }
        else {
            showSubscribeFailedDialog(topic, result.message());
        }

    }

    private SubscribeResult subscribeMqtt3(final String topic, final int qos) {
        final Mqtt3SubAck sub3Ack = ((Mqtt3Client)mqttFXClientModel.getMqttClient())
                .toBlocking()
                .subscribeWith()
                .topicFilter(topic)
                .qos(MqttQos.fromCode(qos))
                .send();
        // One filter is sent, so this is true exactly when its single return code is not an error.
        // Success means at least one non-error code, so a grant at a lower QoS than requested
        // still counts. An empty code list counts as failure.
        final boolean atLeastOneSuccess = sub3Ack.getReturnCodes().stream()
                .anyMatch(rc -> !rc.isError());

        final StringBuilder msg = new StringBuilder("MQTT 3 SUBACK: ");
        sub3Ack.getReturnCodes().forEach(rc -> msg.append(rc).append(" "));
        if (atLeastOneSuccess) {
            LOGGER.info(msg.toString());
            return new SubscribeResult(true, msg.toString());
        }
        else {
            LOGGER.warn("Subscribe failed (MQTT 3): " + msg);
            return new SubscribeResult(false, "Subscribe failed: " + msg);
        }

    }

    private SubscribeResult subscribeMqtt5(
            final String topic, final int qos,
            boolean noLocal, boolean retainAsPublished, Mqtt5RetainHandling retainHandling
    ) throws RuntimeException
    {
        final Mqtt5SubAck sub5Ack = ((Mqtt5Client)mqttFXClientModel.getMqttClient())
                .toBlocking()
                .subscribeWith()
                .topicFilter(topic)
                .qos(MqttQos.fromCode(qos))
                .noLocal(noLocal)
                .retainAsPublished(retainAsPublished)
                .retainHandling(retainHandling)
                .send();
        // Same rule as MQTT 3. The optional reason string is appended to the message shown in the
        // dialog.
        final boolean atLeastOneSuccess = sub5Ack.getReasonCodes().stream()
                .anyMatch(rc -> !rc.isError());

        final StringBuilder msg = new StringBuilder("MQTT 5 SUBACK: ");
        sub5Ack.getReasonCodes().forEach(rc -> msg.append(rc).append(" "));
        // The optional broker reason string is appended after the codes.
        sub5Ack.getReasonString().ifPresent(rs -> msg.append(" | Reason: ").append(rs));
        if (atLeastOneSuccess) {
            LOGGER.info(msg.toString());
            return new SubscribeResult(true, msg.toString());
        }
        else {
            LOGGER.warn("Subscribe failed (MQTT 5): " + msg);
            return new SubscribeResult(false, "Subscribe failed: " + msg);
        }
    }

    /**
     * Queued with runLater, because subscribe may run off the JavaFX thread.
     */
    private void showSubscribeFailedDialog(final Topic topic, final String message) {
        Platform.runLater(() -> {
            final Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Subscribe failed");
            alert.setHeaderText("Could not subscribe to topic '" + topic.getName() + "'");
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    private void setUnsubscribingStatus() {
        // Mark both consumers as unsubscribing
        mqtt3Consumer.setUnsubscribing(true);
        mqtt5Consumer.setUnsubscribing(true);
    }

    /**
     * Unsubscribe from the given topic.
     *
     * @param topic topic to unsubscribe
     */
    public void unsubscribe(final Topic topic) {

        // Order matters. Consumers are flagged as unsubscribing and their queue is cleared before
        // the broker call, so messages already buffered for this topic are dropped rather than
        // shown. clearMessageQueue reads the model's client before the connected check, so a
        // client must be set even here.
        // Flags are set, the queue is cleared and the topic is removed from the model before the
        // broker call, even when not connected. If send() throws, the flags stay set until the
        // next subscribe.
        setUnsubscribingStatus();

        clearMessageQueue();

        // The topic leaves the model even when the broker is not connected and no UNSUBSCRIBE is
        // sent.
        mqttFXClientModel.removeSubscribedTopic(topic);

        if (mqttFXClientModel.isBrokerConnected()) {

            if (mqttFXAppModel.isClearMessageBufferOnUnsubscribeEnabled()) {
                // A topic's message buffer is cleared only when that app option is enabled.
                topic.getMessages().clear();
            }

            switch (mqttFXClientModel.getMqttClient().getConfig().getMqttVersion()) {
                case MQTT_3_1_1 -> {
                    ((Mqtt3Client) mqttFXClientModel.getMqttClient())
                            .toBlocking()
                            .unsubscribeWith()
                            .topicFilter(topic.getName())
                            .send();
                    // The unsubscribing flags are only cleared after a send that returns. If send
                    // throws, they stay set until the next subscribe resets them.
                    cleanupAfterUnsubscribe(topic);
                }

                case MQTT_5_0 -> {
                    ((Mqtt5Client) mqttFXClientModel.getMqttClient()).toBlocking().unsubscribeWith().topicFilter(topic.getName()).send();
                    cleanupAfterUnsubscribe(topic);
                }
            }
        }
    }

    private void cleanupAfterUnsubscribe(Topic topic) {
        mqtt3Consumer.setUnsubscribing(false);
        mqtt5Consumer.setUnsubscribing(false);
        LOGGER.info("successfully unsubscribed from topic: " + topic.getName());
    }

    ////////////////////////////    Publish

    /**
     * Publish the given topic and message.
     * With these defaults the MQTT 5 path skips content type, expiry and response topic. The UTF_8
     * indicator and the zero-length correlation data are non-null, so they are sent.
     *
     * @param topic   topic to publish
     * @param message message
     */
    public CompletableFuture<?> publish(final String topic, final byte[] message) {
        // Defaults: QoS 0, not retained, no user properties, UTF_8 indicator. The empty content
        // type, zero expiry and empty response topic are skipped for MQTT 5. The empty correlation
        // data array is non-null, so it is still set.
        return publish(topic, message, 0, false, Collections.emptyList(), "",
                Mqtt5PayloadFormatIndicator.UTF_8, 0L, "",
                "".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Publish the given topic and message.
     *
     * @param topic   topic to publish
     * @param message message
     */
    public CompletableFuture<?> publish(final String topic, final byte[] message, final boolean retained) {
        return publish(topic, message, 0, retained);
    }

    /**
     * Publish the given topic and message.
     *
     * @param topic   topic to publish
     * @param message message
     * @param qos     qos
     */
    public CompletableFuture<?> publish(final String topic, final byte[] message, final int qos, final boolean retained) {
        return publish(topic, message, qos, retained, Collections.emptyList(), "",
                Mqtt5PayloadFormatIndicator.UTF_8, 0L, "", "".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Publish the given topic and message.
     *
     * @param topic   topic to publish
     * @param payload payload
     * @param qos     qos
     */
    public CompletableFuture<?> publish(final String topic, final byte[] payload, final int qos, final boolean retained,
                        final List<Mqtt5UserProperty> userProperties, final String contentType,
                        final Mqtt5PayloadFormatIndicator payloadFormatIndicator,
                        final Long messageExpiryInterval,
                        final String responseTopic,
                        final byte[] correlationData) {

        // Silent no-op when disconnected, with an already completed future. Sending is
        // asynchronous: the method returns before the broker answers; the outcome is logged and
        // completes the returned future.
        CompletableFuture<?> result;

        if (mqttFXClientModel.isBrokerConnected()) {

            switch (mqttFXClientModel.getMqttClient().getConfig().getMqttVersion()) {
            case MQTT_3_1_1:
                // Publish with MQTT_3
                result = ((Mqtt3Client) mqttFXClientModel.getMqttClient())
                        .toAsync()
                        .publishWith()
                        .topic(topic).payload(payload).qos(MqttQos.fromCode(qos)).retain(retained)
                        .send()
                        .whenComplete((Mqtt3Publish mqtt3Publish, Throwable throwable) -> {
                            if (throwable != null) {
                                // no publish result on failure: log the requested values
                                // no publish result on failure, so log the requested values
                                LOGGER.info(String.format("error when publishing the message %s to topic %s (QoS %s, Retained: %s): %s",
                                        new String(payload),
                                        topic,
                                        MqttQos.fromCode(qos),
                                        retained,
                                        throwable.getMessage()
                                ));
                            }
                            else {
                                LOGGER.info(String.format("successfully published message %s to topic %s (QoS %s, Retained: %s)",
                                        new String(mqtt3Publish.getPayloadAsBytes()),
                                        mqtt3Publish.getTopic(),
                                        mqtt3Publish.getQos(),
                                        mqtt3Publish.isRetain()));
                            }
                        });
                break;

            case MQTT_5_0:
            // Publish with MQTT_5
                Collection<com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperty> hiveMqUserProperties = new ArrayList<>();
                // Converts the app's own user property entity to the library type. The full name
                // avoids a clash with the imported entity of the same simple name.
                // Converts the app's property entities into HiveMQ user properties. A null or
                // empty list adds none.
                if (userProperties!=null && !userProperties.isEmpty()) {
                    userProperties.forEach(up ->
                            hiveMqUserProperties.add(
                                    com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperty.of(up.getName(), up.getValue())
                            )
                    );
                }

                Mqtt5AsyncClient asyncClient = ((Mqtt5Client) mqttFXClientModel.getMqttClient()).toAsync();
                @NotNull Mqtt5PublishBuilder.Send.Complete<CompletableFuture<Mqtt5PublishResult>> publishBuilder =
                        asyncClient.publishWith()
                        .topic(topic)
                        .payload(payload)
                        .qos(MqttQos.fromCode(qos))
                        .retain(retained)
                        ;

                // Each optional MQTT 5 property is only added when meaningful. For example, an
                // expiry of 0 or null sends no expiry, so the message does not expire.
                if (userProperties!=null && !userProperties.isEmpty()) {
                    publishBuilder.userProperties(Mqtt5UserProperties.of(hiveMqUserProperties));
                }
                if (contentType!=null && !contentType.isEmpty()) {
                    publishBuilder.contentType(contentType);
                }
                if (payloadFormatIndicator!=null) {
                    publishBuilder.payloadFormatIndicator(payloadFormatIndicator);
                }
                if (messageExpiryInterval != null && messageExpiryInterval > 0) {
                    publishBuilder.messageExpiryInterval(messageExpiryInterval);
                }
                if (responseTopic != null && !responseTopic.isEmpty()) {
                    publishBuilder.responseTopic(responseTopic);
                }
                // Only null skips correlation data. An empty array is still set.
                if (correlationData!=null) {
                    publishBuilder.correlationData(correlationData);
                }
                result = publishBuilder.send()
                        .whenComplete((Mqtt5PublishResult mqtt5PublishResult, Throwable throwable) -> {
                      // throwable == null -> successful
                      // throwable != null -> error, no publish result available
                      // no publish result on failure, so log the requested values
                  if (throwable != null) {
                      LOGGER.info(String.format("error when publishing the message %s to topic %s (QoS %s, Retained: %s, ContentType: %s): %s",
                              new String(payload),
                              topic,
                              MqttQos.fromCode(qos),
                              retained,
                              contentType,
                              throwable.getMessage()
                      ));
                  }
                  else {
                      Mqtt5Publish mqtt5Publish = mqtt5PublishResult.getPublish();
                      LOGGER.info(String.format("successfully published message %s to topic %s (QoS %s, Retained: %s, ContentType: %s)",
                              new String(mqtt5Publish.getPayloadAsBytes()),
                              mqtt5Publish.getTopic(),
                              mqtt5Publish.getQos(),
                              mqtt5Publish.isRetain(),
                              mqtt5Publish.getContentType()));
                  }
                });

                break;

            default:
                // Completes with null instead of failing for an unexpected version.
                result = CompletableFuture.completedFuture(null);
            }
            // Remember
            // The topic is recorded as soon as the send is started, whatever the later outcome.
            mqttFXClientModel.addRecentPublishTopic(topic);
        } else {
            // When disconnected, callers get an already completed null future and no error.
            result = CompletableFuture.completedFuture(null);
        }
        return result;
    }

    /**
     * Called when the connection to the broker is lost. With automatic reconnect enabled
     * only the retry is logged; otherwise the connection is marked as lost and the client
     * model is reset.
     */
    public void connectionLost() {
        // With automatic reconnect the model is kept, so the UI keeps its state while the client
        // retries. Otherwise the model is flagged as lost and reset on the JavaFX thread.
        // With automatic reconnect the model is left as it is while the client retries.
        if (mqttFXClientModel.getConnectionOptions().isAutomaticReconnect()) {
            // Automatic reconnect is enabled: the client retries
            LOGGER.info("Broker connection lost: Retrying...");
            Platform.runLater(() -> mqttFXClientModel.setBrokerConnectionLost(Boolean.TRUE));
        } else {
            // No automatic reconnect: reset the client model
            LOGGER.info("Broker connection lost: Resetting client.");
            Platform.runLater(() -> {
                mqttFXClientModel.setBrokerConnectionLost(Boolean.TRUE);
                mqttFXClientModel.reset();
            });

        }
    }

    /**
     * Created lazily and shared by every client this instance creates.
     * One listener is created lazily and reused for every client this instance builds.
     */
    private MqttFXClientDisconnectedListener getDisconnectedListener() {
        if (disconnectedListener == null) {
            // only need one listener for all clients.
            disconnectedListener = new MqttFXClientDisconnectedListener(this);
        }
        return disconnectedListener;
    }

    /**
     * Hands a client's end to the shared listener until its connect has thrown. The client of a
     * cancelled attempt goes on connecting until its timeout; its end is not retried and leaves
     * the current connection alone. A refused or failed connect has reached the listener before
     * it throws.
     */
    private MqttClientDisconnectedListener untilConnectThrew(final AtomicBoolean connectThrew) {
        return context -> {
            if (!connectThrew.get()) {
                getDisconnectedListener().onDisconnected(context);
            } else {
                context.getReconnector().reconnect(false);
            }
        };
    }

    /**
     * The state listener is added only when the service is created, so repeated calls do not stack
     * listeners. States other than SUCCEEDED and FAILED are ignored.
     */
    public BrokerConnectService getBrokerConnectService() {
        if (brokerConnectService == null) {
            brokerConnectService = new BrokerConnectService(this, mqttFXClientModel);
            // The listener is attached once, when the service is first created. A successful
            // connect starts with no subscription status, and a failed one resets the broker
            // status.

            brokerConnectService.stateProperty().addListener((observable, oldValue, newValue) -> {
                switch (newValue) {
                    case SUCCEEDED:
                        brokerStatusModel.setBrokerStatusSubscribed(Boolean.FALSE);
                        break;

                    case FAILED:
                        brokerStatusModel.reset();
                        break;
                }
            });
        }

        return brokerConnectService;
    }

    public BrokerDisconnectService getBrokerDisconnectService() {

        if (brokerDisconnectService == null) {

            brokerDisconnectService = new BrokerDisconnectService(this, mqttFXClientModel);

            // Both outcomes leave the broker status reset.
            // Either outcome of a disconnect resets the broker status.
            brokerDisconnectService.stateProperty().addListener((observable, oldValue, newValue) -> {

                switch (newValue) {

                    case SUCCEEDED:
                        brokerStatusModel.reset();
                        break;

                    case FAILED:
                        brokerStatusModel.reset();
                        break;
                }

            });

        }

        return brokerDisconnectService;

    }


    /**
     * Whether the client model holds a connection.
     */
    public boolean isBrokerConnected() {
        return mqttFXClientModel.isBrokerConnected();
    }

    public MqttVersion getMqttVersion() {
        return mqttFXClientModel.getMqttVersion();
    }

    /**
     * Clears only the consumer matching the live client's version. A client must be present in the
     * model.
     * Clears only the active version's queue. It needs a client in the model.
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

}
