/*
 * Lets a script publish, subscribe and unsubscribe through the application's MQTT client. Each
 * call pauses the script thread briefly, then queues the client call on the JavaFX thread and
 * waits for it to finish.
 */
package de.zentevex.mqttfx.scripts;

import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;

import com.google.common.base.Throwables;

import jakarta.inject.Inject;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

/**
 * The MQTT client as scripts see it ("client"). Scripts run on their own thread; the calls go to
 * the application's client on the JavaFX thread, which owns the model's lists, and return when
 * it is done, passing on what it threw.
 */
public class MqttManager {

  /**
   * Pause used before subscribe and unsubscribe.
   */
  private static final long WAIT_FOR_MILLIS_LONG = 50L;
  /**
   * Pause used before publish.
   */
  private static final long WAIT_FOR_MILLIS_SHORT = 10L;

  @Inject
  private MqttFXClient mqttClient;

  @Inject
  private MqttFXAppModel appModel;

  public void publish( String topic, String messageBody ) throws InterruptedException {
    // Defaults are QoS 0 and not retained.
    publish( topic, messageBody, 0, false );
  }

  public void publish( String topic, String messageBody, int qos ) throws InterruptedException {
    publish( topic, messageBody, qos, false );
  }

  public void publish( String topic, String messageBody, int qos, boolean retained ) throws InterruptedException {
    Thread.sleep( WAIT_FOR_MILLIS_SHORT );
    // The message text is encoded with the platform default charset.
    onFXThread( () -> mqttClient.publish(
      topic,
      messageBody.getBytes(), qos, retained ) );
  }

  public void subscribe( String topicFilter ) throws InterruptedException {
    subscribe( topicFilter, 0 );
  }

  public void subscribe( String topicFilter, int qos ) throws InterruptedException {
    Thread.sleep( WAIT_FOR_MILLIS_LONG );
    onFXThread( () -> mqttClient.subscribe( new Topic( topicFilter ), qos ) );
  }

  public void unsubscribe( String topicFilter ) throws InterruptedException {
    Thread.sleep( WAIT_FOR_MILLIS_LONG );
    onFXThread( () -> mqttClient.unsubscribe( new Topic( topicFilter ) ) );
  }

  /**
   * Must not be called on the JavaFX thread itself. Otherwise get would wait for a task queued
   * behind the current one and never return.
   */
  private void onFXThread( Runnable runnable ) throws InterruptedException {
    // FutureTask with a null result turns the Runnable into something whose completion and
    // exceptions can be waited on.
    FutureTask<Void> task = new FutureTask<>( runnable, null );
    Platform.runLater( task );
    try {
      task.get();
    } catch( ExecutionException ex ) {
      // Unchecked causes are rethrown unchanged, while checked ones are wrapped in
      // IllegalStateException.
      Throwables.throwIfUnchecked( ex.getCause() );
      throw new IllegalStateException( ex.getCause() );
    }
  }

}
