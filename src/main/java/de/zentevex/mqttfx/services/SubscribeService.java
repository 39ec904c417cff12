/*
 * Asks the client to subscribe to all recent topics at the QoS given to the constructor. The
 * subscribe call always runs on the JavaFX application thread, either directly or queued through
 * Platform.runLater.
 */
package de.zentevex.mqttfx.services;

import de.zentevex.mqttfx.client.MqttFXClient;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SubscribeService extends Service<Void> {

   private final MqttFXClient mqttClient;
   private final int qos;

   public SubscribeService(final MqttFXClient mqttClient, final int qos) {
      this.mqttClient = mqttClient;
      this.qos = qos;
   }

   @Override
   protected Task<Void> createTask() {
      return new Task<Void>() {
         @Override
         protected Void call() throws Exception {
            if ( Platform.isFxApplicationThread() ) {
               mqttClient.subscribeToAllRecentTopics(qos);
            } else {
               // Because the call is only queued, any exception it throws is raised on the UI
               // thread and does not fail this service.
               Platform.runLater(() -> {
                  mqttClient.subscribeToAllRecentTopics(qos);
               });
            }
            return null;
         }
      };
   }


}
