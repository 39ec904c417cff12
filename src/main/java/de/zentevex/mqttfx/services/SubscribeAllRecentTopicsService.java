/*
 * Asks the client to subscribe to all recent topics at a fixed QoS. The call is made on the JavaFX
 * application thread: directly if the task already runs there, otherwise by queuing it with
 * Platform.runLater.
 */
package de.zentevex.mqttfx.services;

import de.zentevex.mqttfx.client.MqttFXClient;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SubscribeAllRecentTopicsService extends Service<Void> {

   private final MqttFXClient mqttClient;
   private final int qos;

   public SubscribeAllRecentTopicsService(final MqttFXClient mqttClient, final int qos) {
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
               // The task then returns at once, so the service can report success before the
               // subscription has run.
               Platform.runLater(() -> {
                  mqttClient.subscribeToAllRecentTopics(qos);
               });
            }
            return null;
         }
      };
   }


}
