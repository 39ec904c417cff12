/*
 * Runs the broker connect on a background thread as a JavaFX Service, then updates the shared
 * client model when it ends. Success marks the broker as connected. Cancel or failure resets the
 * model, and a failure also puts the error message into the feedback property.
 */
package de.zentevex.mqttfx.services;

import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.model.MqttFXClientModel;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BrokerConnectService extends Service<Void> {

   private static final Logger LOGGER = LogManager.getLogger(BrokerConnectService.class);

   private final MqttFXClient mqttFXClient;
   private final MqttFXClientModel mqttClientModel;

   private StringProperty feedback;

   public BrokerConnectService(final MqttFXClient mqttFXClient, final MqttFXClientModel mqttClientModel) {
      this.mqttFXClient = mqttFXClient;
      this.mqttClientModel = mqttClientModel;
   }

   /**
    * Created on first use, so callers and the setter always get the same property instance.
    */
   public StringProperty feedbackProperty() {
      if ( feedback == null ) {
         feedback = new SimpleStringProperty();
      }
      return feedback;
   }

   public String getFeedback() {
      return feedbackProperty().get();
   }

   private void setFeedback(final String feedback) {
      feedbackProperty().set(feedback);
   }

   @Override
   protected void succeeded() {
      // Service callbacks run on the JavaFX application thread, so the model is updated there and
      // not on the worker thread.
      mqttClientModel.setBrokerConnected(Boolean.TRUE);
   }

   @Override
   protected void cancelled() {
      mqttClientModel.reset();
   }

   @Override
   protected void failed() {
      mqttClientModel.reset();

      final String message;
      // A wrapped exception shows its cause's message. For example, a failure wrapped in a
      // RuntimeException shows the inner exception's text, not the wrapper's.
      if ( getException().getCause() != null ) {
         message = getException().getCause().getMessage();
      } else {
         message = getException().getMessage();
      }
      setFeedback(message);
      getException().printStackTrace();
      LOGGER.error(message);
   }

   @Override
   protected Task<Void> createTask() {
      return new Task<Void>() {
         @Override
         protected Void call() throws Exception {
            // Any exception thrown here moves the service to FAILED, which calls failed() below.
            mqttFXClient.connect();
            return null;
         }
      };
   }

}
