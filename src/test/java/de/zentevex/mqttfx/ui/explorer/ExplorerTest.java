/*
 * Drives the namespace explorer tab against a local mosquitto broker that is started once for the
 * class, with the app connected through an MQTT 5 profile and a separate HiveMQ client publishing
 * the test messages. Before each test three retained topics are published, the collected topics
 * are cleared and a scan is started, and then a non-retained plant/a message arrives while the
 * scan runs; after each test the scan is stopped. Tests look up controls by id inside the tab
 * content, wrap UI access in fx and poll with waitFor, because scan results reach the tree and
 * list only after publishing. The static fields are set in connectToTheBroker and released in
 * disconnect, which re-selects the tab that was shown before.
 */
package de.zentevex.mqttfx.ui.explorer;

import static de.zentevex.mqttfx.TestApp.fx;
import static de.zentevex.mqttfx.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import de.zentevex.mqttfx.Mosquitto;
import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.entities.ExplorerNode;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.Stages;
import de.zentevex.mqttfx.util.TreeViewUtil;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.HBox;

import org.controlsfx.control.ToggleSwitch;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

/**
 * The namespace explorer tab of the main pane against a mosquitto with retained messages on
 * plant/a/temp, plant/a/hum, plant/b/temp and a message on plant/a.
 */
class ExplorerTest {

    /**
     * Started first, because its port feeds both the app's profile and every test client.
     */
    private static Mosquitto broker;
    /**
     * A connected MQTT 5 client apart from the app, so test messages come from outside the
     * connection being scanned.
     */
    private static Mqtt5BlockingClient publisher;
    /**
     * The app's profile, also read by tests to check the client id and the stored custom topic
     * filter.
     */
    private static ConnectionProfile profile;
    /**
     * Captured before any scan, so a later test can prove that scanning left the id unchanged.
     */
    private static String clientId;
    /**
     * Content of the explorer tab and the root of every find lookup; it is only valid once that
     * tab has been selected.
     */
    private static Parent view;
    private static TabPane tabPane;
    /**
     * The tab that was selected before setup, selected again in disconnect.
     */
    private static Tab shownTab;

    /**
     * Used where a real right-click on a shown cell is needed to open its context menu.
     */
    private final FxRobot robot = new FxRobot();

    @BeforeAll
    static void connectToTheBroker() throws Exception {
        broker = Mosquitto.start();
        publisher = client();
        Parent main = (Parent) TestApp.mainPane().getView();
        profile = TestApp.profile(broker.port, MqttVersion.MQTT_5_0);
        clientId = profile.getConnectionOptions().getClientId();
        TestApp.connect(profile);
        // the demo-session warning of the first connect would cover the tree
        fx(() -> TestApp.get(Stages.class).getDemoSessionWarningDialogStage().hide());
        tabPane = (TabPane) main.lookup("#tabPane");
        shownTab = tabPane.getSelectionModel().getSelectedItem();
        // Selects the tab with id explorerTab; orElseThrow fails the setup if no such tab exists.
        fx(() -> tabPane.getSelectionModel().select(tabPane.getTabs().stream().filter(t -> "explorerTab".equals(t.getId())).findFirst().orElseThrow()));
        // Read after the selection, so it is the explorer content and not the tab shown before.
        view = (Parent) tabPane.getSelectionModel().getSelectedItem().getContent();
    }

    @AfterAll
    static void disconnect() throws Exception {
        // The app disconnects and the tab is restored before the publisher and broker go away, so
        // every client ends its session while the broker still runs.
        TestApp.disconnect();
        fx(() -> tabPane.getSelectionModel().select(shownTab));
        publisher.disconnect();
        broker.close();
    }

    @BeforeEach
    void scanThePlant() {
        // Only this message carries a content type and one user property, which
        // selectingANodeShowsItsMessage... checks.
        publisher.publishWith().topic("plant/a/temp").payload("21".getBytes()).retain(true)
                .contentType("text/plain").userProperties().add("unit", "C").applyUserProperties().send();
        publish("plant/a/hum", "40", true);
        publish("plant/b/temp", "19", true);
        // Clearing before the scan drops topics that earlier tests collected, so the counts below
        // start from zero.
        fx(() -> menuItem("clearCollectedTopicsMenuItem").fire());
        scan();
        // Three means the three retained messages have reached the scan.
        waitFor(() -> topics().size() == 3);
        // Not retained, so the scan only sees it because it is already running; a fourth topic
        // proves live delivery.
        publish("plant/a", "on", false);
        waitFor(() -> topics().size() == 4);
        // cell() only finds rendered cells, so every node is expanded first.
        fx(() -> TreeViewUtil.expandAll(tree().getRoot()));
    }

    @AfterEach
    void stop() throws InterruptedException {
        // Tests that already stopped the scan fire the button here a second time.
        fx(() -> ((Button) find("stopTopicsCollectorServiceButton")).fire());
        // the stopped scan's worker closes its connection within 200 ms
        Thread.sleep(500);
    }

    @Test
    void scanShowsTheTopicTreeWithCountsAndPayloads() {
        // Worked counts: below the root are plant, a, hum, temp, b and temp, which gives 6
        // subtopics, and four topics carry a message, which gives 4 messages.
        assertCell("127.0.0.1 (6 subtopics, 4 messages)");
        assertCell("plant (5 subtopics, 4 messages)", "plant");
        // A node that has both a message and children reads "level = payload", like a leaf.
        assertCell("a = on", "plant", "a");
        assertCell("hum = 40", "plant", "a", "hum");
        assertCell("temp = 21", "plant", "a", "temp");
        assertCell("b (1 subtopics, 1 messages)", "plant", "b");
        assertCell("temp = 19", "plant", "b", "temp");
        assertTrue(((Label) find("msgIncomingPerSecondLabel")).getText().endsWith(" msg/s"));
        // Start stays disabled while a scan is running.
        assertTrue(find("startTopicsCollectorServiceButton").isDisabled());
    }

    @Test
    void selectingANodeShowsItsMessageAndAutoExpansionFollowsTheNewest() {
        fx(() -> tree().getSelectionModel().select(item("plant", "a", "temp")));
        // Polls until the detail pane has switched to the selected node before its fields are
        // read.
        waitFor(() -> "plant/a/temp".equals(fx(() -> ((Label) find("messageTopicLabel")).getText())));
        fx(() -> {
            assertEquals("21", ((TextArea) find("messagePayloadTextArea")).getText());
            assertTrue(find("messageRetainedLabel").isVisible());
            assertEquals("MQTT v5.0", ((Label) find("mqttVersionLabel")).getText());
            assertEquals("text/plain", ((Label) find("contentTypeLabel")).getText());
            assertEquals(1, ((TableView<?>) find("userPropertiesTable")).getItems().size());
        });

        // The first toggle switch in the tab turns on the auto expansion that makes selection
        // follow the newest message.
        fx(() -> ((ToggleSwitch) view.lookup(".toggle-switch")).setSelected(true));
        publish("plant/b/temp", "18", false);
        waitFor(() -> "plant/b/temp".equals(fx(() -> ((Label) find("messageTopicLabel")).getText())));
        fx(() -> {
            assertEquals("18", ((TextArea) find("messagePayloadTextArea")).getText());
            // The newest message moved the tree selection from plant/a/temp to plant/b/temp.
            assertEquals(item("plant", "b", "temp"), tree().getSelectionModel().getSelectedItem());
            ((ToggleSwitch) view.lookup(".toggle-switch")).setSelected(false);
        });
    }

    @Test
    void purgeRemovesTheRetainedMessageOfANodeAndAllBelowANode() throws Exception {
        // Selected first, so the payload area shows this node's message and the purge result can
        // be read there.
        fx(() -> tree().getSelectionModel().select(item("plant", "a", "temp")));
        assertCell("temp = 21", "plant", "a", "temp");
        robot.rightClickOn(fx(() -> cell("plant", "a", "temp"))).clickOn("Purge Retained Message");
        // the broker sends the empty message on to the scan
        assertCell("temp =", "plant", "a", "temp");
        // The detail pane now holds the empty purge message.
        assertEquals("", fx(() -> ((TextArea) find("messagePayloadTextArea")).getText()));
        // A fresh subscriber no longer gets plant/a/temp, while the other two retained topics
        // remain.
        assertEquals(Set.of("plant/a/hum", "plant/b/temp"), retainedBelowPlant());

        robot.rightClickOn(fx(() -> cell("plant", "b"))).clickOn("Purge All Retained Messages from here");
        // Polled, because each purge reaches the broker only after the menu click.
        waitFor(() -> retainedBelowPlant().equals(Set.of("plant/a/hum")));
    }

    @Test
    void purgeAllLeavesTopicsWithoutARetainedMessageAlone() {
        fx(() -> tree().getSelectionModel().select(item("plant")));
        robot.rightClickOn(fx(() -> cell("plant"))).clickOn("Purge All Retained Messages from here");
        // the empty message on plant/b/temp is the last purge sent
        assertCell("temp =", "plant", "b", "temp");
        // plant/a had a non-retained message, so the purge sent nothing there and its payload is
        // still shown.
        assertCell("a = on", "plant", "a");
        assertTrue(retainedBelowPlant().isEmpty());
    }

    @Test
    void topicListCopiesSubscribesAndClears() {
        ListView<String> list = find("collectedTopicsListView");
        fx(() -> menuItem("copyAllTopicsToClipboardMenuItem").fire());
        // The list holds one line per topic in sorted order, and the clipboard text joins them
        // with newlines.
        assertEquals("plant/a\nplant/a/hum\nplant/a/temp\nplant/b/temp", fx(() -> Clipboard.getSystemClipboard().getString()));

        fx(() -> {
            // Indices 0 and 3 are plant/a and plant/b/temp, as the expected clipboard text shows.
            list.getSelectionModel().selectIndices(0, 3);
            menuItem("copySelectedTopicsToClipboardMenuItem").fire();
            assertEquals("plant/a\nplant/b/temp", Clipboard.getSystemClipboard().getString());
            list.getSelectionModel().clearAndSelect(2);
            // Index 2 is plant/a/temp, and the second context menu item subscribes the app to it,
            // which the wait below confirms.
            list.getContextMenu().getItems().get(1).fire();
        });
        MqttFXClientModel model = TestApp.get(MqttFXClientModel.class);
        waitFor(() -> model.getSubscribedTopics().stream().map(Topic::getName).toList().contains("plant/a/temp"));
        // Drops the subscription again so it does not stay in the shared app for later tests.
        fx(() -> TestApp.get(MqttFXClient.class).unsubscribeAllTopics());

        fx(() -> menuItem("clearCollectedTopicsMenuItem").fire());
        // After clearing, the root counts fall to zero while the root node stays.
        assertCell("127.0.0.1 (0 subtopics, 0 messages)");
        assertTrue(topics().isEmpty());
    }

    @Test
    void scanLeavesTheProfilesClientIdAndConnectionAlone() {
        // The scan keeps the profile's client id as it was at connect time.
        assertEquals(clientId, profile.getConnectionOptions().getClientId());
        assertTrue(TestApp.get(MqttFXClientModel.class).isBrokerConnected());
    }

    @Test
    void customFilterScansOnlyItsTopicsAndUntickedScansAllAgain() throws InterruptedException {
        // The filter is set while no scan is running; AfterEach later stops a second time.
        stop();
        CheckBox filter = find("topicFilterCheckBox");
        fx(() -> {
            menuItem("clearCollectedTopicsMenuItem").fire();
            filter.setSelected(true);
            ((TextField) find("topicFilterTextField")).setText("plant/b/#");
        });
        scan();
        // plant/a is missing because its message was not retained, so a new scan only gets the
        // retained topics matching plant/b/#.
        waitFor(() -> topics().equals(List.of("plant/b/temp")));
        // Starting a filtered scan stores the filter in the profile's explorer options.
        assertEquals("plant/b/#", profile.getNamespaceExplorerOptions().getLastCustomTopicFilter());

        stop();
        fx(() -> filter.setSelected(false));
        scan();
        // With the filter unticked, the scan covers all topics again: the three retained ones, but
        // still not plant/a.
        waitFor(() -> topics().equals(List.of("plant/a/hum", "plant/a/temp", "plant/b/temp")));
    }

    @Test
    void stopEndsTheScanAndDisconnectDisablesTheView() throws Exception {
        stop();
        assertFalse(find("startTopicsCollectorServiceButton").isDisabled());
        assertTrue(find("stopTopicsCollectorServiceButton").isDisabled());
        // The list view and the model's collected topics hold the same topics.
        assertEquals(topics(), TestApp.get(MqttFXClientModel.class).getCollectedTopics());
        publish("plant/c", "late", false);
        // No waitFor here, since the expected outcome is that nothing changes; the pause leaves
        // time for a late delivery to show up.
        Thread.sleep(500);
        assertEquals(4, topics().size());

        scan();
        TestApp.disconnect();
        // Disconnecting disables the whole explorer box and also the stop button of the running
        // scan.
        waitFor(() -> find("explorerBox").isDisabled() && find("stopTopicsCollectorServiceButton").isDisabled());
        // Reconnects, so the AfterEach stop and the following tests find a connected app.
        TestApp.connect(profile);
    }

    @Test
    void treeCountsNewNodesExistingNodesAndDeeperNodes() {
        // Clearing removes the plant nodes, so only count/... contributes below.
        fx(() -> menuItem("clearCollectedTopicsMenuItem").fire());
        publish("count/x/y", "1", false);
        waitFor(() -> fx(() -> item("count", "x", "y")) != null);
        fx(() -> TreeViewUtil.expandAll(tree().getRoot()));
        // count/x/y gives count 2 subtopics (x, y) and 1 message.
        assertCell("count (2 subtopics, 1 messages)", "count");
        assertCell("x (1 subtopics, 1 messages)", "count", "x");

        publish("count/x/y", "2", false);
        // A second message on the same topic raises the message count to 2 while the node count
        // stays the same; the leaf shows the latest payload.
        assertCell("count (2 subtopics, 2 messages)", "count");
        assertCell("y = 2", "count", "x", "y");

        publish("count/x/y/z", "3", false);
        waitFor(() -> fx(() -> item("count", "x", "y", "z")) != null);
        // Expanded again so that the new z node below y is rendered too.
        fx(() -> TreeViewUtil.expandAll(tree().getRoot()));
        // After count/x/y/z: count has x, y and z (3 subtopics) and 3 messages, x has y and z, and
        // the root adds count itself for 4 subtopics.
        assertCell("count (3 subtopics, 3 messages)", "count");
        assertCell("x (2 subtopics, 3 messages)", "count", "x");
        assertCell("127.0.0.1 (4 subtopics, 3 messages)");
    }

    private void scan() {
        fx(() -> ((Button) find("startTopicsCollectorServiceButton")).fire());
    }

    private static void publish(String topic, String payload, boolean retained) {
        // Sent with the client's defaults and no properties, unlike the plant/a/temp message in
        // scanThePlant.
        publisher.publishWith().topic(topic).payload(payload.getBytes()).retain(retained).send();
    }

    private static Mqtt5BlockingClient client() {
        Mqtt5BlockingClient client = MqttClient.builder().useMqttVersion5()
                .serverHost("127.0.0.1").serverPort(broker.port).buildBlocking();
        client.connect();
        return client;
    }

    /**
     * The topics a new subscriber to plant/# gets as retained messages.
     */
    private static Set<String> retainedBelowPlant() {
        // A new client, so the broker replays the retained messages on its subscribe.
        Mqtt5BlockingClient subscriber = client();
        // The publishes stream is opened before subscribing, so no retained message is lost
        // between the two calls.
        try (Mqtt5BlockingClient.Mqtt5Publishes publishes = subscriber.publishes(MqttGlobalPublishFilter.ALL)) {
            subscriber.subscribeWith().topicFilter("plant/#").send();
            Set<String> topics = new TreeSet<>();
            // Collects until 300 ms pass without a message; the TreeSet sorts the topics and drops
            // repeats.
            for (Optional<Mqtt5Publish> p; (p = publishes.receive(300, TimeUnit.MILLISECONDS)).isPresent(); ) {
                topics.add(p.get().getTopic().toString());
            }
            return topics;
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        } finally {
            // Runs on both return and interrupt, so no test client stays connected.
            subscriber.disconnect();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T find(String id) {
        // Unchecked cast to whatever type the caller assigns; it returns null when no node in the
        // tab has the id.
        return (T) view.lookup("#" + id);
    }

    private static MenuItem menuItem(String id) {
        // Menu items are not nodes of the scene graph, so lookup cannot find them and the menu
        // button's items are searched instead; orElseThrow fails for an unknown id.
        return ((MenuButton) find("collectedTopicsMenuButton")).getItems().stream()
                .filter(item -> id.equals(item.getId())).findFirst().orElseThrow();
    }

    private static TreeView<ExplorerNode> tree() {
        return find("collectedTopicsTreeView");
    }

    private static List<String> topics() {
        // Copied inside fx, so the caller holds a snapshot that later list changes do not alter.
        return fx(() -> List.copyOf(((ListView<String>) find("collectedTopicsListView")).getItems()));
    }

    private static TreeItem<ExplorerNode> item(String... levels) {
        // Starts at the root, which is what no levels returns.
        TreeItem<ExplorerNode> item = tree().getRoot();
        for (String level : levels) {
            // Each name moves one level down by topic level, e.g. ("plant", "a") goes root, then
            // plant, then a; once a level is missing the result stays null.
            item = item == null ? null : item.getChildren().stream()
                    .filter(child -> level.equals(child.getValue().getTopicLevel())).findFirst().orElse(null);
        }
        return item;
    }

    private static TreeCell<?> cell(String... levels) {
        // Tree cells are reused, so only a non-empty cell currently showing the item counts; the
        // result is null when the item is collapsed away or not rendered.
        return view.lookupAll(".tree-cell").stream().map(node -> (TreeCell<?>) node)
                .filter(cell -> !cell.isEmpty() && cell.getTreeItem() == item(levels)).findFirst().orElse(null);
    }

    /**
     * Waits until the node's cell reads the expected text.
     */
    private static void assertCell(String expected, String... levels) {
        // With no levels the root cell is checked.
        try {
            waitFor(() -> expected.equals(cellText(levels)));
        } catch (AssertionError timeout) {
            // waitFor signals its timeout with an AssertionError; comparing again turns it into a
            // failure that shows expected and actual text.
            assertEquals(expected, cellText(levels));
        }
    }

    /**
     * The cell's labels as the user reads them, e.g. "plant (5 subtopics, 4 messages)".
     */
    private static String cellText(String... levels) {
        // Null when no cell is rendered, so assertCell keeps waiting; empty labels are dropped, so
        // a purged leaf reads "temp =" with nothing after the equals sign.
        return fx(() -> cell(levels) == null ? null : ((HBox) cell(levels).getGraphic()).getChildren().stream()
                .map(node -> ((Label) node).getText().strip()).filter(text -> !text.isEmpty()).collect(Collectors.joining(" ")));
    }
}
