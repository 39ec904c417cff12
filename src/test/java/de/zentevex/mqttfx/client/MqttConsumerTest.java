/*
 * Runs the message consumer end to end against a mosquitto broker started for each test, with a
 * separate HiveMQ blocking client publishing into it. Both tests block the JavaFX thread with
 * busyFxThread so that incoming messages pile up, then release the latch and read results back
 * through TestApp.fx. The first test checks that a batch applied in one go still fires the
 * last-received listener once per message and in order, and that a backlog cap trims the next
 * batch. The second checks that messages of a newly registered flow still arrive while a job of
 * the old flow waits on the FX thread.
 */
package de.zentevex.mqttfx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;

import de.zentevex.mqttfx.Mosquitto;
import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXClientModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;

import org.junit.jupiter.api.Test;

class MqttConsumerTest {

    @Test
    void everyAppliedMessageIsTheLastReceivedOneAndTheFxBacklogIsCapped() throws Exception {
        MqttFXClientModel model = TestApp.get(MqttFXClientModel.class);
        MqttFXClient client = TestApp.get(MqttFXClient.class);
        // A CopyOnWriteArrayList, because the listener adds to it while the test thread later
        // reads it; it has to record every value the property takes, in order.
        List<Message> lastReceived = new CopyOnWriteArrayList<>();
        ChangeListener<Message> listener = (observable, oldValue, message) -> lastReceived.add(message);
        Topic topic = new Topic("burst/#");
        try (Mosquitto broker = Mosquitto.start()) {
            TestApp.connect(TestApp.profile(broker.port, MqttVersion.MQTT_3_1_1));
            TestApp.fx(() -> {
                client.subscribe(topic);
                model.lastReceivedMessageProperty().addListener(listener);
            });
            Mqtt3BlockingClient publisher = MqttClient.builder().useMqttVersion3()
                    .serverHost("127.0.0.1").serverPort(broker.port).buildBlocking();
            publisher.connect();

            // the FX thread is busy while the messages come in, so they are applied in one batch
            publishWhileFxIsBusy(publisher);
            // The list is copied inside TestApp.fx, so the assertions compare a snapshot and not a
            // list the FX thread could still change.
            List<Message> applied = TestApp.fx(() -> List.copyOf(topic.getMessages()));
            // More than one message must have been applied, or the list comparison below would
            // pass without any batching taking place.
            assertTrue(applied.size() > 1);
            // Whole-list equality means the property changed once for each applied message, in the
            // same order, and not only to the last message of the batch.
            assertEquals(applied, lastReceived);

            // With a cap of 5, the next burst adds only 5 messages to the topic; for example, if
            // the first batch applied 20, the topic holds 25 afterwards.
            TestApp.get(Mqtt3Consumer.class).fxBacklogCap(5);
            publishWhileFxIsBusy(publisher);
            assertEquals(applied.size() + 5, TestApp.fx(() -> topic.getMessages().size()));
            publisher.disconnect();
            TestApp.fx(() -> client.unsubscribe(topic));
        } finally {
            // The listener is removed in finally, so it stops collecting messages from later tests
            // that use the same model instance.
            TestApp.fx(() -> model.lastReceivedMessageProperty().removeListener(listener));
            TestApp.disconnect();
        }
    }

    @Test
    void messagesOfANewFlowSurviveADrainJobOfTheOldOneStillWaitingOnTheFxThread() throws Exception {
        MqttFXClientModel model = TestApp.get(MqttFXClientModel.class);
        MqttFXClient client = TestApp.get(MqttFXClient.class);
        try (Mosquitto broker = Mosquitto.start()) {
            Mqtt3BlockingClient publisher = MqttClient.builder().useMqttVersion3()
                    .serverHost("127.0.0.1").serverPort(broker.port).buildBlocking();
            publisher.connect();
            // The same scenario runs once for MQTT 3.1.1 and once for 5, each round with its own
            // connection and topic filter, so a message from one round cannot satisfy the check of
            // the next.
            for (MqttVersion version : List.of(MqttVersion.MQTT_3_1_1, MqttVersion.MQTT_5_0)) {
                TestApp.connect(TestApp.profile(broker.port, version));
                Topic topic = new Topic("flow/" + version + "/#");
                TestApp.fx(() -> client.subscribe(topic));
                // The FX thread is blocked before the first publish, so the job that applies the
                // old message queues behind it.
                CountDownLatch released = busyFxThread();
                publisher.publishWith().topic("flow/" + version + "/old").send();
                // The sleep gives the old message time to reach the client and queue its job
                // before the flow is replaced.
                Thread.sleep(300);
                // the flow is registered anew while the old flow's job waits on the FX thread
                if (version == MqttVersion.MQTT_5_0) {
                    // The model's client is cast to the version's own client interface, because
                    // each consumer's registerFlow takes that interface.
                    TestApp.get(Mqtt5Consumer.class).registerFlow((com.hivemq.client.mqtt.mqtt5.Mqtt5Client) model.getMqttClient());
                } else {
                    TestApp.get(Mqtt3Consumer.class).registerFlow((com.hivemq.client.mqtt.mqtt3.Mqtt3Client) model.getMqttClient());
                }
                publisher.publishWith().topic("flow/" + version + "/new").send();
                Thread.sleep(300);
                // Only after the release can the queued jobs run; the wait below passes only once
                // the message published after re-registration is in the topic.
                released.countDown();
                TestApp.waitFor(() -> TestApp.fx(() -> topic.getMessages().stream().anyMatch(m -> m.getTopic().getName().endsWith("/new"))));
                TestApp.fx(() -> client.unsubscribe(topic));
                // Disconnecting at the end of each round lets the next version connect from
                // scratch.
                TestApp.disconnect();
            }
            publisher.disconnect();
        }
    }

    /**
     * Sends 20 QoS 1 publishes 20 ms apart while the FX thread is blocked, so about 400 ms of
     * traffic plus a 300 ms pause pass before the release.
     */
    private static void publishWhileFxIsBusy(Mqtt3BlockingClient publisher) throws InterruptedException {
        CountDownLatch published = busyFxThread();
        for (int i = 0; i < 20; i++) {
            // apart, so the pipeline's sampling lets them through
            publisher.publishWith().topic("burst/" + i).qos(MqttQos.AT_LEAST_ONCE).send();
            Thread.sleep(20);
        }
        // The extra 300 ms lets the last publishes reach the client before the FX thread is freed.
        Thread.sleep(300);
        published.countDown();
        // returns once the FX thread has applied the batch
        TestApp.fx(() -> { });
    }

    /**
     * Keeps the FX thread busy until the returned latch is counted down.
     */
    private static CountDownLatch busyFxThread() {
        CountDownLatch released = new CountDownLatch(1);
        // runLater puts the blocking job on the FX queue, so everything posted after it waits for
        // the latch; the caller has to count the latch down, or the FX thread stays blocked for
        // every later test.
        Platform.runLater(() -> {
            try {
                released.await();
            } catch (InterruptedException ex) {
                // The interrupt flag is set again so that the FX thread's own loop can still see
                // it.
                Thread.currentThread().interrupt();
            }
        });
        return released;
    }
}
