/*
 * Holds a client, topic, payload, QoS and retain flag for a publish, and runs a background task
 * through the JavaFX Service machinery. The task's call method returns null without using any of
 * the stored values.
 */
package de.zentevex.mqttfx.services;

import com.hivemq.client.mqtt.MqttClient;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class PublishService extends Service<Void> {

   /**
    * The values are set once in the constructor and stay fixed for every run of this service.
    */
   private final MqttClient mqttClient;
   private final String topic;
   private final int qos;
   private final boolean retained;
   private final byte[] payload;

   public PublishService(final MqttClient mqttClient, final String topic, final byte[] payload, final int qos, final boolean retained) {
      this.mqttClient = mqttClient;
      this.topic = topic;
      this.qos = qos;
      this.retained = retained;
      this.payload = payload;
   }

   @Override
   protected Task<Void> createTask() {
      return new Task<Void>() {
         @Override
         protected Void call() throws Exception {
            return null;
         }
      };
   }

}
