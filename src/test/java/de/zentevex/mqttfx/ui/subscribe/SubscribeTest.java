/*
 * Tests the Subscribe tab against a broker of its own, with a plain HiveMQ MQTT 5 client
 * publishing. Before each test the tab is selected and the app connects with an MQTT 5.0 profile.
 * After each test the filter text is cleared, all topics are unsubscribed, the app disconnects and
 * test/a's retained message is cleared, so the next test starts without subscriptions or stored
 * messages. receiveThreeMessages publishes one retained message, subscribes to test/# at QoS 1,
 * publishes two more and waits out a list rebuild. select and the decoder test reselect in a loop
 * for the same reason.
 */
package de.zentevex.mqttfx.ui.subscribe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;

import de.zentevex.mqttfx.Mosquitto;
import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.addon.payload.decoders.SparkplugPayloadDecoder;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5UserProperty;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.util.MessagesDumpUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The Subscribe tab of the main pane against a mosquitto of its own; a plain HiveMQ client
 * publishes.
 */
class SubscribeTest {

    private static final String JSON = "{\"format\": \"json\"}";

    private static Mosquitto broker;

    private static Mqtt5BlockingClient publisher;

    /**
     * These fields are per instance; JUnit creates a new instance for each test, and connect sets
     * view and table again every time.
     */
    private final MqttFXClientModel clientModel = TestApp.get(MqttFXClientModel.class);

    private Node view;

    private TableView<Message> table;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = Mosquitto.start();
        publisher = Mqtt5Client.builder().serverHost("127.0.0.1").serverPort(broker.port).buildBlocking();
        publisher.connect();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        publisher.disconnect();
        broker.close();
    }

    @BeforeEach
    void connect() {
        // The tab is selected before connecting, so its view is the one that shows the incoming
        // traffic.
        TabPane tabPane = (TabPane) TestApp.mainPane().getView().lookup(".tab-pane");
        Tab tab = tabPane.getTabs().stream().filter(t -> "subscribeTab".equals(t.getId())).findFirst().orElseThrow();
        TestApp.fx(() -> tabPane.getSelectionModel().select(tab));
        view = tab.getContent();
        table = lookup("#receivedMessagesDetailsTableView");
        ConnectionProfile profile = TestApp.profile(broker.port, MqttVersion.MQTT_5_0);
        TestApp.connect(profile);
    }

    @AfterEach
    void disconnect() {
        TestApp.fx(() -> {
            // The filter is reset so that a filter set in one test does not hide rows in the next.
            this.<TextField>lookup("#topicFilterTextField").setText("");
            TestApp.get(MqttFXClient.class).unsubscribeAllTopics();
        });
        TestApp.disconnect();
        // an empty retained message clears test/a's
        publisher.publishWith().topic("test/a").retain(true).send();
    }

    @Test
    void subscribesToTheTopicFilterWithItsQoSAndRefusesAnEmptyFilter() {
        // The refusal appears as a dialog, so the button is fired through runLater without waiting
        // and the dialog is polled for.
        Platform.runLater(() -> subscribeButton("").fire());
        TestApp.waitFor(() -> dialog() != null);
        DialogPane refusal = dialog();
        // The dialog header gives the simple name of the exception behind the refusal.
        assertEquals("IllegalArgumentException", refusal.getHeaderText());
        TestApp.fx(() -> ((Button) refusal.lookupButton(ButtonType.OK)).fire());
        // A refused subscription leaves nothing subscribed.
        assertTrue(clientModel.getSubscribedTopics().isEmpty());

        subscribe("wild/#", 1);
        publisher.publishWith().topic("wild/x/y").qos(MqttQos.EXACTLY_ONCE).send();

        TestApp.waitFor(() -> table.getItems().size() == 1);
        // The message is published at QoS 2 but arrives at QoS 1, because the subscription was
        // made at QoS 1.
        assertEquals("wild/x/y 1", table.getItems().get(0).getTopic().getName() + " " + table.getItems().get(0).getQos());
        // The subscribed filter becomes the first entry of the recent topics.
        assertEquals("wild/#", this.<ComboBox<Topic>>lookup("#topicComboBox").getItems().get(0).getName());

        // another profile selected and this one again: each keeps its own recent topics
        ConnectionProfile first = clientModel.getConnectionProfile();
        ConnectionProfile second = TestApp.profile(broker.port, MqttVersion.MQTT_5_0);
        second.getRecentSubscriptionTopics().add(new Topic("other/#"));
        TestApp.fx(() -> clientModel.setConnectionProfile(second));
        TestApp.fx(() -> clientModel.setConnectionProfile(first));
        // Lists print with brackets, so each profile shows exactly its own single recent topic.
        assertEquals("[wild/#] [other/#]", TestApp.fx(() -> names(first.getRecentSubscriptionTopics())
                + " " + names(second.getRecentSubscriptionTopics())));
    }

    private static List<String> names(List<Topic> topics) {
        return topics.stream().map(Topic::getName).toList();
    }

    @Test
    void topicTileShowsTheTopicSwitchesItOffAndUnsubscribes() {
        subscribe("test/#", 1);
        publisher.publishWith().topic("test/a").send();
        // Tile label 0 is the topic filter and label 1 is the received-message count, which
        // reaches "1" after test/a.
        TestApp.waitFor(() -> "1".equals(tileLabel(1)));
        assertEquals("test/#", tileLabel(0));
        // The tile's colour indicator uses the colour stored on the subscribed topic.
        assertTrue(lookup(".topic-tile .color-indicator").getStyle().contains(clientModel.getSubscribedTopics().get(0).getColor()));

        // With the tile switched off, the model still collects test/disabled but the table does
        // not show it.
        TestApp.fx(() -> this.<CheckBox>lookup(".topic-tile .check-box").fire());
        publisher.publishWith().topic("test/disabled").send();
        TestApp.waitFor(() -> clientModel.getCollectedTopics().contains("test/disabled"));
        TestApp.fx(() -> this.<CheckBox>lookup(".topic-tile .check-box").fire());
        publisher.publishWith().topic("test/enabled").send();
        // After switching the tile back on, test/enabled makes the count 2, and the table holds
        // only test/a and test/enabled.
        TestApp.waitFor(() -> "2".equals(tileLabel(1)));
        assertEquals(List.of("test/a", "test/enabled"), table.getItems().stream().map(m -> m.getTopic().getName()).toList());

        // The tile's button unsubscribes, and the tile disappears.
        TestApp.fx(() -> this.<Button>lookup(".topic-tile .button").fire());
        TestApp.waitFor(() -> lookup(".topic-tile") == null);
        assertTrue(clientModel.getSubscribedTopics().isEmpty());

        // Subscribing all recent topics brings test/# back from the history.
        TestApp.fx(() -> this.<Button>lookup("#subscribeAllRecentTopicsButton").fire());
        TestApp.waitFor(() -> "test/#".equals(tileLabel(0)));
    }

    @Test
    void receivedMessagesShowInTheTableWithTheirDetailsAndTheFilter() {
        receiveThreeMessages();
        // autoscroll selects the newest message
        TestApp.waitFor(() -> table.getSelectionModel().getSelectedIndex() == 2);
        assertEquals(List.of("test/a", "test/b", "test/c"), cells(3));
        // Columns 3, 4 and 5 are topic, QoS and retained. test/a arrives retained at QoS 0. test/c
        // was sent at QoS 2 and shows 1, capped by the subscription.
        assertEquals(List.of(0, 1, 1), cells(4));
        assertEquals(List.of(true, false, false), cells(5));

        // The table selects the newest message, test/c, so the detail pane must show its payload
        // and its MQTT 5 properties.
        TestApp.waitFor(() -> "mqtt5".equals(this.<TextArea>lookup("#selectedMessageTextArea").getText()));
        assertEquals("test/c", this.<TextField>lookup("#messageTopicLabel").getText());
        assertEquals("MQTT v5.0", label("#messageMqttVersionLabel"));
        assertEquals("text/plain", label("#messageContentTypeLabel"));
        assertEquals("test/reply", label("#messageResponseTopicLabel"));
        TableView<Mqtt5UserProperty> userProperties = lookup("#userPropertiesTable");
        assertEquals("unit=celsius", userProperties.getItems().get(0).getName() + "=" + userProperties.getItems().get(0).getValue());

        // The filter "JSON" leaves only test/b, the message whose payload is JSON.
        TestApp.fx(() -> this.<TextField>lookup("#topicFilterTextField").setText("JSON"));
        assertEquals(List.of("test/b"), cells(3));
    }

    @Test
    void anMqtt3MessageAfterAnMqtt5OneShowsNoMqtt5Properties() {
        receiveThreeMessages();
        select("test/c", "mqtt5");
        assertEquals("test/reply", label("#messageResponseTopicLabel"));
        // as an MQTT 3.1.1 connection delivers it
        clientModel.onIncomingMessage(Message.of(4, Topic.from("test/v3"), "v3".getBytes(), 0, false, false));
        select("test/v3", "v3");
        assertEquals("MQTT v3.1.1", label("#messageMqttVersionLabel"));
        // Properties that are absent show as "-", and the user properties table is empty.
        assertEquals("- -", label("#messageResponseTopicLabel") + " " + label("#messageContentTypeLabel"));
        assertTrue(this.<TableView<?>>lookup("#userPropertiesTable").getItems().isEmpty());
    }

    @Test
    void decoderChoiceDecodesTheSelectedPayloadAndIsRememberedInTheProfile() {
        receiveThreeMessages();
        ComboBox<Object> decoders = lookup("#payloadConverterComboBox");
        TextArea payload = lookup("#selectedMessageTextArea");
        // A list rebuild may still reset the selection to the newest row: select until it holds.
        TestApp.waitFor(() -> {
            TestApp.fx(() -> table.getSelectionModel().select(0));
            return "hello".equals(TestApp.fx(() -> payload.getText()));
        });

        // Decoder 1 cannot read "hello" as Sparkplug and says so. The choice is stored in the
        // profile under SparkplugPayloadDecoder.ID.
        TestApp.fx(() -> decoders.getSelectionModel().select(1));
        assertEquals("Not a Sparkplug B payload.", payload.getText());
        assertEquals(SparkplugPayloadDecoder.ID, clientModel.getConnectionProfile().getLastSelectedPayloadDecoderId());

        // Going back to decoder 0 shows the plain text again.
        TestApp.fx(() -> decoders.getSelectionModel().select(0));
        assertEquals("hello", payload.getText());

        // an MQTT 5 content type picks its decoder
        publisher.publishWith().topic("test/d").payload("x".getBytes()).contentType("application/x-sparkplug-b").send();
        TestApp.waitFor(() -> table.getItems().size() == 4);
        // The Sparkplug content type picks the Sparkplug decoder even though the selected decoder
        // is 0, so "x" is refused as Sparkplug.
        select("test/d", "Not a Sparkplug B payload.");
    }

    @Test
    void savesThePayloadAsHexAndBase64AndDumpsTheFilteredMessages(@TempDir Path dir) throws Exception {
        receiveThreeMessages();
        Message selected = TestApp.fx(() -> table.getItems().stream()
                .filter(m -> m.getTopic().getName().equals("test/a")).findFirst().orElseThrow());
        File hex = dir.resolve("payload.hex").toFile();
        File base64 = dir.resolve("payload.b64").toFile();
        MessagesDumpUtil.get().saveAsHex(selected, hex);
        MessagesDumpUtil.get().saveAsBase64(selected, base64);
        // "hello" becomes the ASCII bytes 68 65 6C 6C 6F, and the Base64 file decodes back to the
        // same bytes.
        assertEquals("68 65 6C 6C 6F", Files.readString(hex.toPath()).trim());
        assertArrayEquals("hello".getBytes(), Base64.getDecoder().decode(Files.readString(base64.toPath()).trim()));

        TestApp.fx(() -> this.<TextField>lookup("#topicFilterTextField").setText("json"));
        File dump = dir.resolve("dump.json").toFile();
        // The dump is written from the table items after filtering by "json", so only test/b is in
        // it, with its payload Base64-encoded.
        MessagesDumpUtil.get().saveMessagesAsJSON(table.getItems(), dump);
        JsonNode messages = new ObjectMapper().readTree(dump).get("messages");
        assertEquals(1, messages.size());
        assertEquals("test/b", messages.get(0).get("topic").getTextValue());
        assertEquals(JSON, new String(Base64.getDecoder().decode(messages.get(0).get("payload").getTextValue()), StandardCharsets.UTF_8));
    }

    /**
     * test/a (retained, QoS 0), test/b (JSON, QoS 1) and test/c (MQTT 5 properties, QoS 2) through
     * a QoS 1 subscription to test/#.
     */
    private void receiveThreeMessages() {
        publisher.publishWith().topic("test/a").payload("hello".getBytes()).retain(true).send();
        subscribe("test/#", 1);
        publisher.publishWith().topic("test/b").payload(JSON.getBytes()).qos(MqttQos.AT_LEAST_ONCE).send();
        publisher.publishWith().topic("test/c").payload("mqtt5".getBytes()).qos(MqttQos.EXACTLY_ONCE)
                .contentType("text/plain").responseTopic("test/reply")
                .userProperties().add("unit", "celsius").applyUserProperties().send();
        // Waiting for three rows only shows arrival; the sleep below lets the selection settle as
        // well.
        TestApp.waitFor(() -> table.getItems().size() == 3);
        // the model rebuilds the list 150 ms after the subscription changed, which resets the
        // selection: let it pass
        WaitForAsyncUtils.sleep(400, TimeUnit.MILLISECONDS);
    }

    /**
     * Selects the message of the topic until its payload shows: a list rebuild may reset the selection.
     */
    private void select(String topic, String payload) {
        TextArea text = lookup("#selectedMessageTextArea");
        // The selection is retried inside waitFor until the payload area shows the expected text.
        TestApp.waitFor(() -> {
            TestApp.fx(() -> table.getItems().stream().filter(m -> m.getTopic().getName().equals(topic))
                    .findFirst().ifPresent(table.getSelectionModel()::select));
            return payload.equals(TestApp.fx(() -> text.getText()));
        });
    }

    private void subscribe(String topicFilter, int qos) {
        TestApp.fx(() -> {
            // The QoS is set before the button fires, so the subscription uses it.
            this.<ComboBox<Integer>>lookup("#qosComboBox").setValue(qos);
            subscribeButton(topicFilter).fire();
        });
    }

    private Button subscribeButton(String topicFilter) {
        // The filter is typed into the combo box editor, and the button is returned unfired so
        // each caller chooses how to fire it.
        this.<ComboBox<?>>lookup("#topicComboBox").getEditor().setText(topicFilter);
        return lookup("#subscribeButton");
    }

    private List<Object> cells(int column) {
        // Values are read through getCellData on each row and not from rendered cells, so rows
        // outside the visible area count too.
        return TestApp.fx(() -> table.getItems().stream().map(m -> (Object) table.getColumns().get(column).getCellData(m)).toList());
    }

    private String tileLabel(int index) {
        // Returns null when there is no tile, so "1".equals keeps polling instead of throwing.
        // Labels are indexed in lookupAll order.
        return TestApp.fx(() -> view.lookup(".topic-tile") == null ? null
                : ((Label) view.lookupAll(".topic-tile .label").toArray()[index]).getText());
    }

    private String label(String id) {
        return this.<Label>lookup(id).getText();
    }

    private DialogPane dialog() {
        // Returns the root of the first open window whose root is a DialogPane, or null when there
        // is none.
        return TestApp.fx(() -> Window.getWindows().stream()
                .filter(w -> w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T lookup(String selector) {
        return (T) view.lookup(selector);
    }
}
