/*
 * Runs the broker disconnect on a background thread as a JavaFX Service. The shared client model
 * is reset whether the disconnect succeeds or fails. On failure, a message is built from the
 * exception's cause and stored in the feedback property.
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

public class BrokerDisconnectService extends Service<Void> {

   private static final Logger LOGGER = LogManager.getLogger(BrokerDisconnectService.class);

   private final MqttFXClient mqttFXClient;
   private final MqttFXClientModel mqttClientModel;

   private StringProperty feedback;

   public BrokerDisconnectService(final MqttFXClient mqttFXClient, final MqttFXClientModel mqttClientModel) {
      this.mqttFXClient = mqttFXClient;
      this.mqttClientModel = mqttClientModel;
   }

   /**
    * Created on first use, so getFeedback and setFeedback always share one property.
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
      mqttClientModel.reset();
   }

   @Override
   protected void failed() {
      mqttClientModel.reset();

      // "Error" is kept only when the exception has no cause. A cause of type
      // IllegalStateException with message "x" gives "IllegalStateException: x".
      String message = "Error";
      if ( getException().getCause() != null ) {
         message = getException().getCause().getClass().getSimpleName() + ": " + getException().getCause().getMessage();
      }
      setFeedback(message);
      LOGGER.error(message);
   }

   @Override
   protected Task<Void> createTask() {
      return new Task<Void>() {
         @Override
         protected Void call() throws Exception {
            // An exception thrown here leads to failed(), which resets the model just as success
            // does.
            mqttFXClient.disconnect();
            return null;
         }
      };
   }

}
