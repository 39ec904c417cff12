/*
 * Opens a separate broker connection, using a copy of a connection profile with its own random
 * client id. It subscribes to a topic filter and hands each received message to the UI as a
 * Message. start clears the stopped flag. The task then connects, binds the rate property,
 * registers the MQTT 3 and MQTT 5 consumers and subscribes. After that it polls until cancelled
 * and calls stopCollecting, which sets the stopped flag so the consumers drop any later messages.
 * initWithConnectionProfile must be called before start, because the task reads the profile at
 * once.
 */
package de.zentevex.mqttfx.services;

import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.datatypes.MqttUtf8String;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PayloadFormatIndicator;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import de.zentevex.mqttfx.client.MqttConnectOptionsFactory;
import de.zentevex.mqttfx.client.SimpleMqttFXClient;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.MqttConnectOptions;
import de.zentevex.mqttfx.configuration.UIConfiguration;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5Message;
import de.zentevex.mqttfx.entities.Mqtt5UserProperty;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.util.JavaFXUtil;
import de.zentevex.mqttfx.util.PayloadConverterUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TopicsCollectorService extends Service<Void> {
   private static final Logger LOGGER = LogManager.getLogger(TopicsCollectorService.class);

   /**
    * A new client is created on each run. It stays null until the first run gets far enough to
    * build one, which stopCollecting checks before using it.
    */
   private SimpleMqttFXClient mqttFXClient;

   /**
    * Created on first access by getCollectedTopics, so clearCollection never meets a null list.
    */
   private ObservableList<String> collectedTopics;

   /**
    * Set only on the UI thread. Listeners see each received message as the new value.
    */
   private final ObjectProperty<Message> collectedMessage;

   /**
    * Raised once for each accepted message and never reset here, so sequence numbers continue
    * across stop and restart.
    */
   private int receivedMessagesCounter;

   private ConnectionProfile connectionProfile;

   /** The topic filter a scan subscribes to, "#" unless another is set. */
   private String topicFilter = "#";

   private final AtomicInteger messagesIncomingCount;

   private UIConfiguration uiConfiguration;

   private final AtomicInteger messagesProcessingCount;

   private final ScheduledExecutorService scheduler;

   private ScheduledFuture<?> rateLoggerTaskIncoming;
   private ScheduledFuture<?> rateLoggerTaskProcessed;
   /**
    * Bound to the client's rate while a run is active, and set back to 0 when collecting stops.
    */
   private final DoubleProperty msgsPerSec = new SimpleDoubleProperty(0);

   public DoubleProperty msgsPerSecProperty() {
      return msgsPerSec;
   }

   public double getMsgsPerSec() {
      return msgsPerSec.get();
   }

   public TopicsCollectorService() {
      collectedMessage = new SimpleObjectProperty<>();
      scheduler = Executors.newScheduledThreadPool(1);
      messagesIncomingCount = new AtomicInteger(0);
      messagesProcessingCount = new AtomicInteger(0);

      // A new service starts out accepting messages.
      setStopped(false);
   }

   public void initWithUiConfiguration(@NotNull final UIConfiguration uiConfiguration) {
      this.uiConfiguration = uiConfiguration;
   }

   public void initWithConnectionProfile(@NotNull final ConnectionProfile connectionProfile) {
      this.connectionProfile = connectionProfile;
   }


   /**
    * A null or blank filter scans every topic ("#").
    */
   public void setTopicFilter(final String topicFilter) {
      // For example, "" or "   " becomes "#", while "sensors/+" is kept as given.
      this.topicFilter = (topicFilter == null || topicFilter.isBlank()) ? "#" : topicFilter;
   }

   public void clearCollection() {
      getCollectedTopics().clear();
   }

   public ObservableList<String> getCollectedTopics() {
      if ( this.collectedTopics == null ) {
         this.collectedTopics = FXCollections.observableArrayList();
      }
      return this.collectedTopics;
   }

   @Override
   public boolean cancel() {
      return super.cancel();
   }

   @Override
   public void start() {
      // Clears the flag left by an earlier stopCollecting, so the consumers accept messages again
      // once the service is restarted.
      this.setStopped(false);

      super.start();
   }

   @Override
   protected Task<Void> createTask() {
      return new Task<Void>() {
         @Override
         protected Void call() {

            try {
               final MqttConnectOptions mqttConnectOptions = MqttConnectOptionsFactory.get()
                     .createMqttConnectOptions(connectionProfile);
               mqttConnectOptions.setAutomaticReconnect(false);

               // A random UUID with its dashes removed gives a 32-character id. For example,
               // "123e4567-e89b-12d3-a456-426614174000" becomes
               // "123e4567e89b12d3a456426614174000". Only the copy gets it.
               final String clientId = UUID.randomUUID().toString().replaceAll("-", "");
               LOGGER.info("Connecting to {}", connectionProfile.getBrokerAddress());

               // dedicated client connection on a copy of the profile, with its own client id
               final ConnectionProfile copy = connectionProfile.duplicate();
               // The options are copied too, so changing the client id and reconnect flag leaves
               // the original profile's options unchanged.
               final ConnectionOptions optsCopy = connectionProfile.getConnectionOptions().duplicate();

               // The suffix marks the collector's id.
               optsCopy.setClientId( clientId + "xxx" );
               optsCopy.setAutomaticReconnect( false );
               copy.setConnectionOptions(optsCopy);

               // Inbound buffer cap of 10,000 and prefetch of 512 per observeOn request.
               mqttFXClient = SimpleMqttFXClient.of(copy)
                     .inboundBufferCap(10_000)
                     .observeOnPrefetch(512);

               // If the connect fails, the catch below ends the run before any consumer or
               // subscription is set up.
               mqttFXClient.connect();

               LOGGER.info("Connected. Subscribing to '#'");

               // Removes a binding to an earlier run's client before binding to this client's
               // rate.
               if ( msgsPerSec.isBound() ) msgsPerSec.unbind();
               msgsPerSec.bind(mqttFXClient.msgsPerSecProperty());

               // The consumers come first: the retained messages follow the subscription at once.
               mqttFXClient.addMqtt3Consumer(new Topics3Consumer());
               mqttFXClient.addMqtt5Consumer(new Topics5Consumer());

               // "#" matches every topic; a custom filter only its topics.
               mqttFXClient.subscribe(new Topic(topicFilter));

            } catch (final Exception ex) {
               // The wrapper makes the service end FAILED with the original exception as its
               // cause. The polling loop and stopCollecting below are then skipped.
               throw new RuntimeException(ex);
            }

            // Checks every 200 ms whether the task was cancelled. Service.cancel interrupts the
            // worker, so the sleep ends early through the catch.
            while (!isCancelled()) {
               try {
                  Thread.sleep(200);
               } catch (final InterruptedException e) {
                  // Restores the interrupt flag that sleep cleared, before leaving the loop.
                  Thread.currentThread().interrupt();
                  break;
               }
            }

            // Runs on the worker thread after a cancel or an interrupt, never after the setup
            // failure above.
            stopCollecting();
            return null;
         }
      };
   }

   private void stopCollecting() {
      LOGGER.info("Stop collecting.");
      // The flag is set first, so messages that still arrive during the unsubscribe and disconnect
      // are dropped by the consumers.
      setStopped(true);

      if ( msgsPerSec.isBound() ) msgsPerSec.unbind();
      // The reset is queued to the UI thread, where the bound UI controls read the value.
      JavaFXUtil.get().runOnUIThread(() -> msgsPerSec.set(0));
      if (mqttFXClient != null) {
         // Unsubscribe and disconnect each have their own try, so a failed unsubscribe still lets
         // the disconnect run.
         try {
            mqttFXClient.unsubscribe(new Topic(topicFilter));
         } catch (final Exception ex) {
            // ignore
         }
         try {
            mqttFXClient.disconnect();
         } catch (final Exception ex) {
            // ignore
         }
      }
   }

   public boolean isStopped() {
      return this.stopped;
   }

   public void setStopped(final boolean stopped) {
      this.stopped = stopped;
   }

   public int getReceivedMessagesCounter() {
      return receivedMessagesCounter;
   }

   public ObjectProperty<Message> collectedMessageProperty() {
      return collectedMessage;
   }

   @NotNull
   private Message asMessage(@NotNull  final Mqtt5Publish mqtt5Publish) {
      final List<Mqtt5UserProperty> userProperties = new ArrayList<>();
      mqtt5Publish.getUserProperties().asList().forEach(up -> {
         userProperties.add(
               Mqtt5UserProperty.of(
                     up.getName().toString(),
                     up.getValue().toString()) );
      });

      final String contentType = mqtt5Publish.getContentType().map(MqttUtf8String::toString).orElse("-");
      final String responseTopic = mqtt5Publish.getResponseTopic().map(MqttTopic::toString).orElse("-");
      final Long mei = mqtt5Publish.getMessageExpiryInterval().isPresent()
            ? mqtt5Publish.getMessageExpiryInterval().getAsLong()
            : 0L;
            final String meiStr = mei.longValue() == 0
            ? "-"
                  : String.valueOf(mei);
                  final String correlationData = mqtt5Publish.getCorrelationData().map((ByteBuffer cd) -> PayloadConverterUtil.byteBufferToString(cd)).orElse("-");
                  final String pfi = mqtt5Publish.getPayloadFormatIndicator().map(Mqtt5PayloadFormatIndicator::toString).orElse("-");

                  return Mqtt5Message.of(
                        mqtt5Publish.hashCode(),
                        Topic.from(mqtt5Publish.getTopic().toString()),
                        mqtt5Publish.getPayloadAsBytes(),
                        mqtt5Publish.getQos().getCode(),
                        mqtt5Publish.isRetain(),
                        false,
                        mqtt5Publish.getUserProperties(),
                        contentType,
                        responseTopic,
                        meiStr,
                        correlationData,
                        pfi);
   }

   /**
    * Handles MQTT 3 publishes on the client's callback thread. It returns early once stopped.
    * Otherwise it converts the publish, numbers it and hands it to the UI thread. On a new
    * service, the first message gets sequence number 1.
    */
   private class Topics3Consumer implements Consumer<Mqtt3Publish> {

      @Override
      public void accept(final Mqtt3Publish publish) {
         if ( isStopped() ) {
            return;
         }

         messagesIncomingCount.incrementAndGet();

         final Message m = asMessage(publish);
         m.setSequenceNo( ++receivedMessagesCounter );

         messagesProcessingCount.incrementAndGet();

         JavaFXUtil.get().runOnUIThread(() -> collectedMessageProperty().set(m));
      }

   }

   /**
    * Handles MQTT 5 publishes in the same way, but keeps their MQTT 5 properties through the
    * Mqtt5Publish overload of asMessage.
    */
   private class Topics5Consumer implements Consumer<Mqtt5Publish> {

      @Override
      public void accept(final Mqtt5Publish publish) {
         if ( isStopped() ) {
            return;
         }

         messagesIncomingCount.incrementAndGet();

         final Message m = asMessage(publish);
         m.setSequenceNo( ++receivedMessagesCounter );

         messagesProcessingCount.incrementAndGet();

         JavaFXUtil.get().runOnUIThread(() -> collectedMessageProperty().set(m));
      }

   }

   @NotNull
   private Message asMessage(@NotNull final Mqtt3Publish mqtt3Publish) {
      return Message.of(
            mqtt3Publish.hashCode(),
            new Topic(mqtt3Publish.getTopic().toString()),
            mqtt3Publish.getPayloadAsBytes(),
            mqtt3Publish.getQos().getCode(),
            mqtt3Publish.isRetain(),
            false);
   }


   /**
    * Volatile because start and the worker thread write it while the client's callback threads
    * read it.
    */
   private volatile boolean stopped;
}
