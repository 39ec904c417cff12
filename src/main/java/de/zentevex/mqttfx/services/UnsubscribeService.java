/*
 * Unsubscribes the client from each given topic filter in turn, on a background thread through a
 * JavaFX Service.
 */
package de.zentevex.mqttfx.services;

import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.entities.Topic;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UnsubscribeService extends Service<Void> {

   private final MqttFXClient mqttClient;
   private final String[] topicFilters;

   public UnsubscribeService(final MqttFXClient mqttClient, final String[] topicFilters) {
      this.mqttClient = mqttClient;
      this.topicFilters = topicFilters;
   }

   @Override
   protected Task<Void> createTask() {
      return new Task<Void>() {
         @Override
         protected Void call() throws Exception {
            // Filters are handled in array order. An exception from one stops the loop and fails
            // the service, leaving later filters subscribed. An empty array does nothing.
            for (final String topic : topicFilters) {
               mqttClient.unsubscribe(Topic.from(topic));
            }
            return null;
         }
      };
   }

}
