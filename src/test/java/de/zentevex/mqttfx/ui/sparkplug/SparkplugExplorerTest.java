/*
 * Tests the Sparkplug explorer tab against a broker of its own, with a plain MQTT 3 client acting
 * as the edge node. startEdgeNode selects the tab, connects the app with Sparkplug receiving on,
 * subscribes the edge node to its NCMD and DCMD topics and publishes five messages. Each publish
 * waits until SparkplugMessagesModel holds that seq for its topic, so every test starts from the
 * same state. The tests cover the topic tree and its badges, the NDATA history with its gap row,
 * the history filter, the receive switch across a disconnect, and the commands sent from the
 * tree's context menus. Those commands are read back from the edge node's commands stream. stop
 * switches receiving off, disconnects, reselects the first tab and closes the clients and the
 * broker.
 */
package de.zentevex.mqttfx.ui.sparkplug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import de.zentevex.mqttfx.Mosquitto;
import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.model.SparkplugMessagesModel;
import de.zentevex.mqttfx.ui.Stages;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.ToggleSwitch;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.protobuf.SparkplugBProto;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The Sparkplug tab against a mosquitto of its own, with an edge node G1/E1 (device D1) simulated
 * by a plain client: NBIRTH, DBIRTH, then NDATA seq 1, DDATA seq 2, NDATA seq 4 (historical).
 */
class SparkplugExplorerTest {

    /**
     * NDATA is published twice, with seq 1 and seq 4, and its tree item is the one whose history
     * the tests open.
     */
    private static final String NDATA = "spBv1.0/G1/NDATA/E1";

    private static Mosquitto broker;
    private static Mqtt3BlockingClient edgeNode;
    /**
     * Every publish the edge node receives on its NCMD and DCMD subscriptions lands here, and
     * command() takes them in arrival order.
     */
    private static Mqtt3BlockingClient.Mqtt3Publishes commands;
    private static Parent view;
    private static TabPane tabPane;

    @BeforeAll
    static void startEdgeNode() throws Exception {
        broker = Mosquitto.start();
        tabPane = (TabPane) TestApp.mainPane().getView().lookup("#tabPane");
        Tab tab = tabPane.getTabs().stream().filter(t -> "sparkplugTab".equals(t.getId())).findFirst().orElseThrow();
        TestApp.fx(() -> tabPane.getSelectionModel().select(tab));
        view = (Parent) tab.getContent();
        connectAndReceive();

        edgeNode = Mqtt3Client.builder().serverHost("127.0.0.1").serverPort(broker.port).buildBlocking();
        edgeNode.connect();
        // The stream is opened before the subscriptions, so no command can arrive unseen.
        commands = edgeNode.publishes(MqttGlobalPublishFilter.ALL);
        edgeNode.subscribeWith().topicFilter("spBv1.0/G1/NCMD/E1").send();
        edgeNode.subscribeWith().topicFilter("spBv1.0/G1/DCMD/E1/D1").send();
        publish("spBv1.0/G1/NBIRTH/E1", 0, false);
        publish("spBv1.0/G1/DBIRTH/E1/D1", 0, false);
        publish(NDATA, 1, false);
        publish("spBv1.0/G1/DDATA/E1/D1", 2, false);
        // Seq 4 follows seq 2 and skips seq 3, which the NDATA history shows as a gap. It is
        // marked historical for the filter test.
        publish(NDATA, 4, true);
    }

    @AfterAll
    static void stop() throws Exception {
        try {
            TestApp.fx(() -> receiveSwitch().setSelected(false));
            TestApp.disconnect();
            TestApp.fx(() -> tabPane.getSelectionModel().selectFirst());
            commands.close();
            edgeNode.disconnect();
        } finally {
            broker.close();
        }
    }

    @Test
    void edgeNodeTrafficShowsTreeDecodedPayloadAndHistoryWithGap() {
        // leafPaths joins the tree levels with "/", so each published topic shows up as one
        // root-to-leaf path equal to the topic string.
        List<String> leaves = leafPaths(tree().getRoot(), "");
        assertTrue(leaves.containsAll(List.of("spBv1.0/G1/NBIRTH/E1", "spBv1.0/G1/DBIRTH/E1/D1", NDATA,
                "spBv1.0/G1/DDATA/E1/D1")), leaves.toString());
        // a badge shows the number of direct children: the message types of G1, the edge node of DBIRTH
        WaitForAsyncUtils.waitForFxEvents();
        for (String name : List.of("G1", "DBIRTH")) {
            // Each badge must equal the child count of its tree item. badge returns "none" when
            // the badge is hidden, which can never match a count.
            assertEquals(TestApp.fx(() -> String.valueOf(cell(name).getTreeItem().getChildren().size())),
                    TestApp.fx(() -> badge(name)), name);
        }

        showNdataHistory();
        TableView<SparkplugHistoryRow> history = lookup("#historyTableView");
        List<SparkplugHistoryRow> rows = history.getItems();
        // The three rows are seq 1, a gap row and seq 4. Only seq 3 counts as missing, because seq
        // 2 went out as DDATA from the same node.
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).isGap());
        assertEquals("3", rows.get(1).getMissingSeqRange());
        // The gap text is checked in the rendered table cells as well as in the row model.
        assertTrue(TestApp.fx(() -> cellTexts(history)).contains("⚠ 1 message(s) missed: seq 3"));
        // The payload area shows the decoded newest message: seq 4 carries the metric value 4 +
        // 0.5 = 4.5.
        assertTrue(text().contains("Seq: 4"), text());
        assertTrue(text().contains("Temperature | alias: - | type: Double | value: 4.5"), text());
        // the newer message did not overwrite the first one's payload
        TestApp.fx(() -> history.getSelectionModel().select(0));
        assertTrue(text().contains("Seq: 1"), text());
        assertEquals("NDATA", ((Label) lookup("#messageTypeLabel")).getText());

        // a STATE message of a host application is not taken into the tree
        List<Throwable> errors = new ArrayList<>();
        // The current handler of the thread the lambdas run on is saved, then replaced by one that
        // collects errors. An exception raised while handling the STATE message then shows up in
        // the list instead of passing unnoticed.
        Thread.UncaughtExceptionHandler handler = TestApp.fx(() -> Thread.currentThread().getUncaughtExceptionHandler());
        TestApp.fx(() -> Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> errors.add(error)));
        try {
            edgeNode.publishWith().topic("spBv1.0/STATE/host1").payload("{\"online\":true}".getBytes(StandardCharsets.UTF_8)).send();
            // Waiting until the STATE message is the last one received proves it was processed
            // before the errors and the tree are checked.
            TestApp.waitFor(() -> TestApp.fx(() -> lastTopic().equals("spBv1.0/STATE/host1")));
        } finally {
            // The original handler is put back even when the wait times out.
            TestApp.fx(() -> Thread.currentThread().setUncaughtExceptionHandler(handler));
        }
        assertEquals(List.of(), errors);
        // The tree's leaf paths are exactly what they were at the start of the test.
        assertEquals(leaves, leafPaths(tree().getRoot(), ""));
    }

    @Test
    void historyFilterShowsLiveOrHistoricalMessages() {
        showNdataHistory();
        ComboBox<Object> filter = lookup("#historyFilterComboBox");
        TableView<SparkplugHistoryRow> history = lookup("#historyTableView");
        try {
            // Index 1 keeps the live messages: seq 1 and the gap (shown as -1). Index 2 keeps the
            // historical side: the gap and seq 4.
            TestApp.fx(() -> filter.getSelectionModel().select(1));
            assertEquals(List.of(1L, -1L), TestApp.fx(() -> seqs(history)));
            TestApp.fx(() -> filter.getSelectionModel().select(2));
            assertEquals(List.of(-1L, 4L), TestApp.fx(() -> seqs(history)));
        } finally {
            // The filter goes back to index 0 in finally, because the other tests expect the full
            // history.
            TestApp.fx(() -> filter.getSelectionModel().select(0));
        }
        assertEquals(List.of(1L, -1L, 4L), TestApp.fx(() -> seqs(history)));
    }

    @Test
    void toggleSubscribesUnsubscribesAndGoesOffOnDisconnect() {
        MqttFXClientModel model = TestApp.get(MqttFXClientModel.class);
        // Each switch change is followed by a wait for the client model's subscribed flag, so the
        // next step starts from a settled subscription.
        TestApp.fx(() -> receiveSwitch().setSelected(false));
        TestApp.waitFor(() -> !model.isSparkplugSubscribed());
        TestApp.fx(() -> receiveSwitch().setSelected(true));
        TestApp.waitFor(model::isSparkplugSubscribed);
        // A disconnect must turn the switch off and disable the messages box.
        TestApp.disconnect();
        assertFalse(TestApp.fx(() -> receiveSwitch().isSelected()));
        assertTrue(lookup("#sparkplugMessagesBox").isDisabled());
        // The class shares one connection, so the test reconnects and restarts receiving for the
        // tests that follow.
        connectAndReceive();
    }

    @Test
    void rebirthFromTheNodeMenuSendsNodeControlRebirth() throws Exception {
        // The first item of E1's context menu sends the rebirth command, and command() reads it
        // from the edge node's NCMD subscription.
        TestApp.fx(() -> cell("E1").getContextMenu().getItems().get(0).fire());
        SparkplugBProto.Payload.Metric metric = command("spBv1.0/G1/NCMD/E1");
        assertEquals("Node Control/Rebirth", metric.getName());
        assertTrue(metric.getBooleanValue());
    }

    @Test
    void commandDialogMarksEmptyInputAndSendsAnInt32DeviceCommand() throws Exception {
        // The menu item is fired through Platform.runLater without waiting, and the test then
        // polls until the dialog stage is showing.
        Platform.runLater(() -> cell("D1").getContextMenu().getItems().get(1).fire());
        Stage stage = TestApp.fx(() -> TestApp.get(Stages.class).getSparkplugCommandDialogStage());
        TestApp.waitFor(stage::isShowing);
        Parent dialog = stage.getScene().getRoot();
        ComboBox<String> metricName = (ComboBox<String>) dialog.lookup("#metricNameComboBox");
        ComboBox<MetricDataType> dataType = (ComboBox<MetricDataType>) dialog.lookup("#dataTypeComboBox");
        TextField value = (TextField) dialog.lookup("#valueTextField");
        Button send = (Button) dialog.lookup("#sendButton");
        assertEquals("spBv1.0/G1/DCMD/E1/D1", ((Label) dialog.lookup("#topicLabel")).getText());

        TestApp.fx(send::fire);
        // Sending with every field empty marks the metric name field with a border style.
        assertTrue(metricName.getStyle().contains("border"));
        TestApp.fx(() -> {
            metricName.getEditor().setText("Device Control/Scan Rate");
            dataType.getSelectionModel().select(MetricDataType.Int32);
            send.fire();
        });
        // With a name and a type but no value, the value field is marked and the dialog stays
        // open. The edge node receives nothing within 300 ms.
        assertTrue(value.getStyle().contains("border"));
        assertTrue(stage.isShowing());
        assertEquals(null, commands.receive(300, TimeUnit.MILLISECONDS).orElse(null));

        TestApp.fx(() -> {
            value.setText("250");
            send.fire();
        });
        // With value 250 the dialog closes, and the DCMD carries the name, the Int32 type code and
        // 250.
        assertFalse(stage.isShowing());
        SparkplugBProto.Payload.Metric metric = command("spBv1.0/G1/DCMD/E1/D1");
        assertEquals("Device Control/Scan Rate", metric.getName());
        assertEquals(MetricDataType.Int32.toIntValue(), metric.getDatatype());
        assertEquals(250, metric.getIntValue());
    }

    private static void connectAndReceive() {
        ConnectionProfile profile = TestApp.profile(broker.port, MqttVersion.MQTT_3_1_1);
        TestApp.connect(profile);
        // after a reconnect the client model still lists spBv1.0/# as subscribed (buffer kept), so
        // subscribe would skip it: switching off first drops it
        TestApp.fx(() -> receiveSwitch().setSelected(true));
        TestApp.fx(() -> receiveSwitch().setSelected(false));
        TestApp.fx(() -> receiveSwitch().setSelected(true));
        // The test waits until the client model reports the Sparkplug subscription, so the edge
        // node's messages are not published before it exists.
        TestApp.waitFor(() -> TestApp.get(MqttFXClientModel.class).isSparkplugSubscribed());
    }

    /**
     * Publishes a Tahu-encoded payload with one Double metric and waits until the explorer has it.
     */
    private static void publish(String topic, long seq, boolean historical) throws Exception {
        // The value seq + 0.5 lets each payload show its seq, for example seq 1 gives 1.5 and seq
        // 4 gives 4.5.
        Metric metric = new Metric.MetricBuilder("Temperature", MetricDataType.Double, seq + 0.5).isHistorical(historical).createMetric();
        SparkplugBPayload payload = new SparkplugBPayload(new Date(), List.of(metric), seq);
        edgeNode.publishWith().topic(topic).payload(new SparkplugBPayloadEncoder().getBytes(payload, false)).send();
        SparkplugMessagesModel model = TestApp.get(SparkplugMessagesModel.class);
        // Each publish waits until its seq is the latest for its topic, which keeps the five
        // messages processed in order.
        TestApp.waitFor(() -> TestApp.fx(() -> model.latest(topic).map(m -> m.getSeq() == seq).orElse(false)));
    }

    private static void showNdataHistory() {
        TestApp.fx(() -> {
            // The selection is cleared first, so selecting NDATA fires a change even when it was
            // already selected.
            tree().getSelectionModel().clearSelection();
            tree().getSelectionModel().select(find(tree().getRoot(), NDATA, ""));
        });
    }

    private static SparkplugBProto.Payload.Metric command(String topic) throws Exception {
        Mqtt3Publish publish = commands.receive(10, TimeUnit.SECONDS).orElseThrow();
        // Commands arrive in order, so the topic check catches a command that was sent to the
        // wrong node or device.
        assertEquals(topic, publish.getTopic().toString());
        // the explorer, subscribed to spBv1.0/#, takes the command in too
        SparkplugMessagesModel model = TestApp.get(SparkplugMessagesModel.class);
        TestApp.waitFor(() -> TestApp.fx(() -> model.latest(topic).map(m -> Arrays.equals(m.getPayload(), publish.getPayloadAsBytes())).orElse(false)));
        // The raw bytes are parsed with the protobuf class, and the first metric is returned.
        return SparkplugBProto.Payload.parseFrom(publish.getPayloadAsBytes()).getMetrics(0);
    }

    private static String lastTopic() {
        var message = TestApp.get(MqttFXClientModel.class).lastReceivedMessageProperty().get();
        // Before any message arrives this returns "" instead of null, so the caller's equals check
        // stays safe.
        return message == null ? "" : message.getTopic().getName();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T lookup(String selector) {
        return (T) view.lookup(selector);
    }

    private static ToggleSwitch receiveSwitch() {
        // The receive switch is taken as the first child of the controls box.
        return (ToggleSwitch) ((VBox) lookup("#treeViewControlsBox")).getChildren().get(0);
    }

    private static TreeView<Object> tree() {
        return lookup("#sparkplugTreeView");
    }

    private static String text() {
        return ((TextArea) lookup("#payloadTextArea")).getText();
    }

    private static TreeCell<?> cell(String name) {
        return view.lookupAll(".tree-cell").stream().map(node -> (TreeCell<?>) node)
                .filter(cell -> cell.getItem() != null && cell.getItem().toString().equals(name)).findFirst().orElseThrow();
    }

    private static String badge(String name) {
        // The badge is the second child of the cell's HBox graphic.
        Label badge = (Label) ((HBox) cell(name).getGraphic()).getChildren().get(1);
        return badge.isVisible() ? badge.getText() : "none";
    }

    private static List<String> leafPaths(TreeItem<Object> item, String prefix) {
        List<String> paths = new ArrayList<>();
        for (TreeItem<Object> child : item.getChildren()) {
            String path = prefix + child.getValue();
            // A leaf adds its full path. An inner item recurses with its path plus "/", so G1 then
            // NDATA then E1 under spBv1.0 gives "spBv1.0/G1/NDATA/E1".
            paths.addAll(child.isLeaf() ? List.of(path) : leafPaths(child, path + "/"));
        }
        return paths;
    }

    private static TreeItem<Object> find(TreeItem<Object> item, String path, String prefix) {
        for (TreeItem<Object> child : item.getChildren()) {
            String childPath = prefix + child.getValue();
            // A depth-first search that returns the first item whose joined path equals the given
            // path, or null when none does.
            TreeItem<Object> found = childPath.equals(path) ? child : find(child, path, childPath + "/");
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<Long> seqs(TableView<SparkplugHistoryRow> history) {
        // Gap rows carry no message, so they map to -1.
        return history.getItems().stream().map(row -> row.isGap() ? -1L : row.getMessage().getSeq()).toList();
    }

    private static List<String> cellTexts(TableView<?> table) {
        // Empty cells have null text and are dropped.
        return table.lookupAll(".table-cell").stream().map(node -> ((Labeled) node).getText())
                .filter(Objects::nonNull).toList();
    }
}
