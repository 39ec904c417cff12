package de.zentevex.mqttfx.scripts;

import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;

import jakarta.inject.Inject;

public class MqttManager {

  private static final long WAIT_FOR_MILLIS_LONG = 50L;
  private static final long WAIT_FOR_MILLIS_SHORT = 10L;

  @Inject
  private MqttFXClient mqttClient;

  @Inject
  private MqttFXAppModel appModel;

  public void publish( String topic, String messageBody ) throws InterruptedException {
    publish( topic, messageBody, 0, false );
  }

  public void publish( String topic, String messageBody, int qos ) throws InterruptedException {
    publish( topic, messageBody, qos, true );
  }

  public void publish( String topic, String messageBody, int qos, boolean retained ) throws InterruptedException {
    Thread.sleep( WAIT_FOR_MILLIS_SHORT );
    mqttClient.publish(
      topic,
      messageBody.getBytes(), qos, retained );
  }

  public void subscribe( String topicFilter ) throws InterruptedException {
    subscribe( topicFilter, 0 );
  }

  public void subscribe( String topicFilter, int qos ) throws InterruptedException {
    Thread.sleep( WAIT_FOR_MILLIS_LONG );
    mqttClient.subscribe( new Topic( topicFilter ), qos );
  }

  public void unsubscribe( String topicFilter ) throws InterruptedException {
    Thread.sleep( WAIT_FOR_MILLIS_LONG );
    mqttClient.unsubscribe( new Topic( topicFilter ) );
  }

}
