/*
 * Builds a JavaFX view that scans an MQTT broker and shows the topics it finds as a tree, plus a
 * sorted list of topic paths. Messages from TopicsCollectorService pass through a property
 * listener into the pending queue. An AnimationTimer on the FX thread drains that queue in batches
 * into the TreeView. Each batch creates nodes level by level and raises subtopic and message
 * counters along the path. Selecting a tree node fills the details pane, including MQTT 5 fields.
 * Context menus subscribe to topics, copy them or purge retained messages. initialize must run
 * before any handler, because it creates the service, the root node and the timer.
 */
package de.zentevex.mqttfx.ui.explorer;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.configuration.UIConfiguration;
import de.zentevex.mqttfx.entities.ExplorerNode;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5Message;
import de.zentevex.mqttfx.entities.Mqtt5UserProperty;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.services.TopicsCollectorService;
import de.zentevex.mqttfx.util.JavaFXUtil;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.ToggleSwitch;
import org.jetbrains.annotations.NotNull;

public class ExplorerController extends VBox {

    private static final Logger LOGGER = LogManager.getLogger(ExplorerController.class);

    private final GlyphsFactory gf = FontAwesomeIconFactory.get();

    /**
     * Placed in the payload area by init, so the intro shows before any node is selected.
     */
    private static final String INTRO = """
             
               Introducing the new Namespace Explorer:
               The MQTT.fx Namespace Explorer displays the messaging activities happening on your MQTT Broker!
            
               -------------------------------------------------------
               Click on the [Scan] button to start gathering messages.
               -------------------------------------------------------
            
               Using the selected Connection Profile above, a new MQTT connection is established.
            
               As default The Namespace Explorer subscribes to "#" to capture all messages.
               As an option you can also define an alternative topic filter.
            
               The topic tree's auto-expansion feature can be switched on or off:
                - When auto-expansion is activated, the Namespace Explorer automatically highlights the most recent message.
                - With auto-expansion turned off, you have the ability to navigate through the topic tree.
                  Additionally, selecting a message node will prompt the display of message details upon updates.
            """;

    @FXML
    private ResourceBundle resources;

    @FXML
    private MenuButton collectedTopicsMenuButton;

    @FXML
    private ProgressBar topicsCollectorServiceIndicator;

    @FXML
    private Button          startTopicsCollectorServiceButton;
    @FXML
    private Button          stopTopicsCollectorServiceButton;
    @FXML
    private MenuItem        copyAllTopicsToClipboardMenuItem;
    @FXML
    private MenuItem        copySelectedTopicsToClipboardMenuItem;
    @FXML
    private MenuItem        clearCollectedTopicsMenuItem;
    @FXML
    private TreeView<ExplorerNode> collectedTopicsTreeView;
    @FXML
    private ListView<String> collectedTopicsListView;
    @FXML
    private MenuItem copySelectedTopicsToClipboardContextMenuItem;
    @FXML
    private MenuItem subscribeSelectedTopicsToClipboardContextMenuItem;

    @FXML
    private VBox explorerBox;

    @FXML
    private VBox treeViewControlsBox;

    @FXML
    private VBox messageInfoBox;

    @FXML
    private Label msgIncomingPerSecondLabel;

    /**
     * Supplies the broker connection state, the connection profile and a shared collected-topics
     * list, which onCancelTopicsCollectorService fills.
     */
    private final MqttFXClientModel mqttFXClientModel;
    /**
     * Main client connection; this controller uses it for subscribe calls and for the empty
     * retained publishes that purge messages.
     */
    private final MqttFXClient mqttClient;

    @FXML
    private Label messageTopicLabel;

    @FXML
    private TextArea messagePayloadTextArea;
    /**
     * Created in code in initialize rather than by FXML; addOrUpdateMessage reads it for every
     * message to decide whether to select the newest node.
     */
    private ToggleSwitch autoexpandTreeToggleSwitch;
    private TopicsCollectorService topicsCollectorService;
    @FXML
    private Label messageQoSLabel;
    @FXML
    private Label messageSequenceNumberLabel;
    @FXML
    private Label messageReceivedDateLabel;
    @FXML
    private Label messageRetainedLabel;
    @FXML
    private Label mqttVersionLabel;
    @FXML
    private Label messageDubLabel;
    @FXML
    private TableView userPropertiesTable;
    @FXML
    private Label contentTypeLabel;
    @FXML
    private Label responseTopicLabel;
    @FXML
    private Label messageExpiryIntervalLabel;
    @FXML
    private Label correlationDataLabel;
    @FXML
    private Label payloadFormatIndicatorLabel;
    @FXML
    private SplitPane mqtt5Box;

    /**
     * Handoff between the collector's property listener and flushTimer; a ConcurrentLinkedQueue
     * lets offer and poll proceed without locks whatever thread the listener runs on.
     */
    private final java.util.concurrent.ConcurrentLinkedQueue<Message> pending = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * Mirrors collectedTopics for O(1) duplicate checks in addTopicToCollection; the two are
     * cleared together, and if they drift apart topics would be skipped or listed twice.
     */
    private final Set<String> topicSet = ConcurrentHashMap.newKeySet();

    /**
     * Kept in ascending order by the binary-search insertion in addTopicToCollection; shown by
     * collectedTopicsListView and copied to the model when scanning is cancelled.
     */
    private final ObservableList<String> collectedTopics;

    private ContextMenu collectedTopicsTreeContextMenu;

    @Inject
    private UIConfiguration uiConfiguration;
    @FXML
    private TextField topicFilterTextField;
    @FXML
    private CheckBox topicFilterCheckBox;
    /**
     * Created and started in initialize; it is the only consumer of pending.
     */
    private AnimationTimer flushTimer;

    /**
     * Constructs the ExplorerController with the given MQTT client model and client.
     *
     * @param mqttFXClientModel the model representing the state of the MQTT client
     * @param mqttClient        the MQTT client used for communication
     */
    @Inject
    public ExplorerController(MqttFXClientModel mqttFXClientModel, MqttFXClient mqttClient) {
        this.mqttFXClientModel = mqttFXClientModel;
        this.mqttClient = mqttClient;
        // The list is created here so it exists before initialize binds it to the list view and
        // attaches listeners.
        collectedTopics = FXCollections.observableArrayList();
    }

    /**
     * Linear scan of the direct children for a node whose topic level equals level; children with
     * a null value are skipped, and null is returned when nothing matches.
     */
    private static TreeItem<ExplorerNode> findChildByLevel(TreeItem<ExplorerNode> parent, String level) {
        ObservableList<TreeItem<ExplorerNode>> children = parent.getChildren();
        for (int i=0; i<children.size(); i++) {
            TreeItem<ExplorerNode> child = children.get(i);
            ExplorerNode node = child.getValue();
            if (node!=null && level.equals(node.getTopicLevel())) {
                return child;
            }
        }
        return null;
    }


    /**
     * Initializes the context menu for MQTT5 values.
     */
    private void initMqtt5ValuesContextMenu() {
        // The disable bindings compare with "-", the placeholder that clearMessageView writes, so
        // each item is greyed out while no MQTT 5 value is shown.
        ContextMenu contextMenu = new ContextMenu();
        MenuItem copyCorrelationDataItem = new MenuItem(resources.getString("receive.copyCorrelationData"));
        copyCorrelationDataItem.setOnAction(event -> JavaFXUtil.get().copyToClipboard(correlationDataLabel.getText()));
        copyCorrelationDataItem.disableProperty().bind(correlationDataLabel.textProperty().isEqualTo("-"));
        contextMenu.getItems().add(copyCorrelationDataItem);

        MenuItem copyResponseTopicItem = new MenuItem(resources.getString("receive.copyResponseTopic"));
        copyResponseTopicItem.setOnAction(event -> JavaFXUtil.get().copyToClipboard(responseTopicLabel.getText()));
        copyResponseTopicItem.disableProperty().bind(responseTopicLabel.textProperty().isEqualTo("-"));
        contextMenu.getItems().add(copyResponseTopicItem);

        MenuItem subscribeToResponseTopicItem = new MenuItem(resources.getString("receive.subscribeToResponseTopic"));
        // Subscribes the main client to whatever text the response-topic label currently shows.
        subscribeToResponseTopicItem.setOnAction((event) -> mqttClient.subscribe(responseTopicLabel.getText()));
        subscribeToResponseTopicItem.disableProperty().bind(responseTopicLabel.textProperty().isEqualTo("-"));
        contextMenu.getItems().add(subscribeToResponseTopicItem);

        // The menu opens at the pointer's screen position whenever a context menu is requested
        // anywhere over the MQTT 5 pane.
        mqtt5Box.setOnContextMenuRequested(event -> {
            contextMenu.show(mqtt5Box, event.getScreenX(), event.getScreenY());
        });
    }

    /**
     * Builds the context menu for the collected topics tree view.
     * The menu is rebuilt on every right click. The single-purge entry appears only for a node
     * whose message is retained. The subtree purge entry is always offered.
     *
     * @param contextMenu  the context menu to be populated
     * @param selectedItem the currently selected tree item
     */
    private void buildCollectedTopicsTreeViewContextMenu(ContextMenu contextMenu, TreeItem<ExplorerNode> selectedItem) {
        // The node value is used without a null check; the root and every node created by
        // addOrUpdateMessage carry an ExplorerNode.
        if(selectedItem.getValue().hasMessage() && selectedItem.getValue().getMessage().isRetained()){
            MenuItem purgeRetainedMessageItem = new MenuItem("Purge Retained Message");
            purgeRetainedMessageItem.setOnAction(event -> purgeRetainedMessage(selectedItem));
            contextMenu.getItems().add(purgeRetainedMessageItem);
        }
        MenuItem purgeAllRetainedMessagesItem = new MenuItem("Purge All Retained Messages from here");
        purgeAllRetainedMessagesItem.setOnAction(event -> purgeAllRetainedMessages(selectedItem));
        contextMenu.getItems().add(purgeAllRetainedMessagesItem);
    }


    /**
     * Updates the message view with the currently selected tree item's message.
     */
    private void updateMessageViewWithSelection() {
        // Called by flushTimer after each batch; if nothing is selected or the selected node has
        // no message, the details pane keeps what it showed.
        TreeItem<ExplorerNode> item = collectedTopicsTreeView.getSelectionModel().getSelectedItem();
        if (item != null) {
            ExplorerNode node = item.getValue();
            if (node != null && node.hasMessage()) {
                updateMessageView(node.getMessage());
            }
        }
    }

    /**
     * Updates the message view with the provided message.
     *
     * @param message the message to be displayed
     */
    private void updateMessageView(Message message) {
        // A null message clears the pane. Otherwise the label updates are posted with runLater,
        // even when already on the FX thread, so they apply after the current event or timer
        // pulse.
        if(message == null){
            clearMessageView();
            return;
        }
        Platform.runLater(() -> {
            messageTopicLabel.setText(message.getTopic().asStringPath());
            messageQoSLabel.setText(String.format("QoS %d", message.getQos()));
            // Starts from the MQTT 3.1.1 state with the MQTT 5 pane disabled. Only an Mqtt5Message
            // outside the community edition enables the pane and overwrites its labels, so in
            // every other case those labels keep their previous text.
            mqttVersionLabel.setText("MQTT v3.1.1");
            messagePayloadTextArea.setText(message.getPayloadAsString());
            messageSequenceNumberLabel.setText(String.valueOf(message.getSequenceNo()));
            messageReceivedDateLabel.setText(message.getReceivedDateTimeFormatted());
            messageRetainedLabel.setVisible(message.isRetained());
            messageDubLabel.setVisible(message.isDuplicate());
            mqtt5Box.setDisable(true);
            if(message instanceof Mqtt5Message mqtt5Message && !AppInfo.isCommunityEdition()){
                mqtt5Box.setDisable(false);
                mqttVersionLabel.setText("MQTT v5.0");
                contentTypeLabel.setText(mqtt5Message.getContentType());
                responseTopicLabel.setText(mqtt5Message.getResponseTopic());
                messageExpiryIntervalLabel.setText(String.valueOf(mqtt5Message.getMessageExpiryInterval()));
                correlationDataLabel.setText(mqtt5Message.getCorrelationData());
                payloadFormatIndicatorLabel.setText(mqtt5Message.getPayloadFormatIndicator());
                // The table receives an observable wrapper around the message's own user-property
                // list.
                ObservableList<Mqtt5UserProperty> properties = FXCollections.observableList(mqtt5Message.getUserPropertiesList());
                userPropertiesTable.setItems(properties);
            }
            messageInfoBox.setVisible(true);
        });
    }

    /**
     * Initializes the UI components with default values.
     */
    private void init(){
        // Same defaults as clearMessageView, except that the payload area gets INTRO and the MQTT
        // 5 labels are left untouched.
        Platform.runLater(() -> {
            messageTopicLabel.setText("");
            messagePayloadTextArea.setText(INTRO);
            messageQoSLabel.setText("QoS 0");
            messageSequenceNumberLabel.setText("0");
            messageReceivedDateLabel.setText("0");
            messageInfoBox.setVisible(false);
            messageRetainedLabel.setVisible(false);
        });
    }

    /**
     * Clears the message view and resets all labels to default values.
     */
    private void clearMessageView() {
        // Writing "-" into the MQTT 5 labels also disables the copy and subscribe items bound in
        // initMqtt5ValuesContextMenu.
        Platform.runLater(() -> {
            messageTopicLabel.setText("");
            messagePayloadTextArea.setText("");
            messageQoSLabel.setText("QoS 0");
            messageSequenceNumberLabel.setText("0");
            messageReceivedDateLabel.setText("0");
            messageInfoBox.setVisible(false);
            messageRetainedLabel.setVisible(false);

            contentTypeLabel.setText("-");
            responseTopicLabel.setText("-");
            messageExpiryIntervalLabel.setText("-");
            correlationDataLabel.setText("-");
            payloadFormatIndicatorLabel.setText("-");

        });
    }

    /**
     * Initializes the table for displaying MQTT5 user properties.
     */
    private void initUserPropertiesTable() {
        // Both columns read the Mqtt5UserProperty JavaFX properties. The columns and the table are
        // set non-editable, so the edit-commit handlers would only run if editing were enabled
        // later.
        TableColumn<Mqtt5UserProperty, String> nameCol = new TableColumn<>("Key");
        nameCol.setSortType(TableColumn.SortType.DESCENDING);
        nameCol.setMinWidth(100);
        nameCol.setPrefWidth(200);
        nameCol.setEditable(false);
        nameCol.setCellFactory(TextFieldTableCell.forTableColumn());
        nameCol.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
        nameCol.setOnEditCommit(event -> event.getRowValue().setName(event.getNewValue()));

        TableColumn<Mqtt5UserProperty, String> valueCol = new TableColumn<>("Value");
        valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        valueCol.setMinWidth(100);
        valueCol.setPrefWidth(200);
        valueCol.setEditable(false);
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
        valueCol.setCellValueFactory(cellData -> cellData.getValue().valueProperty());
        valueCol.setOnEditCommit(event -> event.getRowValue().setValue(event.getNewValue()));

        // Each column takes 39% of the table width, for example 195 px of a 500 px table, and
        // follows the width when it changes.
        nameCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.39));
        valueCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.39));

        userPropertiesTable.getColumns().addAll(nameCol, valueCol);
        userPropertiesTable.setEditable(false);
    }

    /**
     * Initializes the controller by setting up various UI components and their behaviors.
     */
    @FXML
    public void initialize() {
        // The tree context menu is cleared and rebuilt on every secondary click, so its items
        // match the node selected at that moment; with no selection no menu appears.
        collectedTopicsTreeContextMenu = new ContextMenu();
        collectedTopicsTreeView.setOnMouseClicked(event -> {
            if(event.getButton() == MouseButton.SECONDARY){
                TreeItem<ExplorerNode> selectedItem = collectedTopicsTreeView.getSelectionModel().getSelectedItem();
                if(selectedItem != null){
                    collectedTopicsTreeContextMenu.getItems().clear();
                    buildCollectedTopicsTreeViewContextMenu(collectedTopicsTreeContextMenu,selectedItem);
                    collectedTopicsTreeContextMenu.show(collectedTopicsTreeView, event.getScreenX(), event.getScreenY());
                }
            }
        });

        // The whole explorer stays disabled while the model reports no broker connection.
        explorerBox.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());

        autoexpandTreeToggleSwitch = new ToggleSwitch(resources.getString("explorer.toggleButton.autoexpandTree"));
        autoexpandTreeToggleSwitch.setSelected(false);
        treeViewControlsBox.getChildren().add(autoexpandTreeToggleSwitch);

        // The root must exist before the timer starts, because every tick reads getRoot and passes
        // the root to addOrUpdateMessage.
        initCollectedTopicsTreeViewRootNode();

        collectedTopicsTreeView.setCellFactory(treeView -> new ExplorerTreeCell());

        topicsCollectorService = new TopicsCollectorService();

        // Only non-null values are queued; tree work happens later on the timer rather than inside
        // the listener.
        topicsCollectorService.collectedMessageProperty().addListener((obs, oldV, msg) -> { if (msg != null) pending.offer(msg); });

        // handle runs once per rendered frame with a nanosecond timestamp. At 60 frames per
        // second, roughly every sixth or seventh frame passes the 100 ms check. Each passing tick
        // drains at most 2000 messages, about 20,000 per second; anything beyond that waits in
        // pending.
        flushTimer = new AnimationTimer() {
            private long last = 0;
            @Override public void handle(long now) {
                // last starts at 0, so the first frame, whose timestamp is far above 100,000,000
                // ns, always passes.
                if (now - last < 100_000_000L) return; // 0.1s
                last = now;

                // cap per tick
                int processed = 0; boolean changed = false;
                TreeItem<ExplorerNode> root = collectedTopicsTreeView.getRoot();

                Message m;
                // The count is tested before poll, so when the cap is hit the loop stops without
                // taking a 2001st message off the queue; that message stays queued for the next
                // tick.
                while (processed++ < 2000 && (m = pending.poll()) != null) {
                    addOrUpdateMessage(root, m);
                    changed = true;
                }
                if (changed) {
                    // addOrUpdateMessage mutates ExplorerNode objects in place, so the tree cells
                    // only redraw their counters and payloads through this refresh.
                    collectedTopicsTreeView.refresh();
                    // With auto-expansion on, the newest leaf is already selected. If a new
                    // message replaces the message on the same node, the selection does not change
                    // and the selection listener does not fire, so the details are refreshed here.
                    // With auto-expansion off, this still refreshes the details when the node the user
                    // selected has just received a new message.
                    updateMessageViewWithSelection();
                }
            }
        };
        // The timer start is posted to the FX thread instead of being called directly.
        Platform.runLater(flushTimer::start);

        // The filter field can be edited only while the checkbox is ticked and no scan is running;
        // it is visible whenever the box is ticked, even during a scan.
        topicFilterTextField.disableProperty().bind(topicFilterCheckBox.selectedProperty().not().or(topicsCollectorService.runningProperty()));
        topicFilterTextField.visibleProperty().bind(topicFilterCheckBox.selectedProperty());
        topicFilterCheckBox.disableProperty().bind(topicsCollectorService.runningProperty());
        // Ticking the box loads the last custom filter from the connection profile;
        // onStartTopicsCollectorService writes the used filter back there.
        topicFilterCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue){
                topicFilterTextField.setText(mqttFXClientModel.getConnectionProfile().getNamespaceExplorerOptions().getLastCustomTopicFilter());
            }
        });

        // On any change of the connection state, a scan is cancelled if the model now reports the
        // broker as disconnected; this also copies the collected topics into the model.
        mqttFXClientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue != null && mqttFXClientModel.isBrokerDisconnected()){
                onCancelTopicsCollectorService();
            }
        });
        // The rate is formatted with no decimals, so 12.6 is shown as "13 msg/s".
        msgIncomingPerSecondLabel.textProperty().bind(topicsCollectorService.msgsPerSecProperty().asString("%.0f msg/s"));

        topicsCollectorServiceIndicator.visibleProperty().bind(topicsCollectorService.runningProperty());
        startTopicsCollectorServiceButton.disableProperty().bind(topicsCollectorService.runningProperty());
        stopTopicsCollectorServiceButton.disableProperty().bind(topicsCollectorService.runningProperty().not());

        // A progress of -1 makes the bar indeterminate; it is visible only while the service runs.
        topicsCollectorServiceIndicator.setProgress(-1.0);

        collectedTopicsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        collectedTopicsListView.setItems(collectedTopics);
        collectedTopicsListView.setCellFactory(view -> new CollectedTopicCell());
        // A double click subscribes only to the single selected topic, and only while a broker is
        // connected.
        collectedTopicsListView.setOnMouseClicked(event -> {
            if(event.getClickCount() == 2 && mqttFXClientModel.isBrokerConnected()){
                String topicName = collectedTopicsListView.getSelectionModel().getSelectedItem();
                mqttClient.subscribe(topicName);
            }
        });

        // The gear icon replaces the button text.
        gf.setIcon(collectedTopicsMenuButton, FontAwesomeIcon.GEARS, "0.8em");
        collectedTopicsMenuButton.setText("");

        // Menu item states are recomputed when the service's topic list, this controller's list or
        // the list selection changes.
        topicsCollectorService.getCollectedTopics().addListener((ListChangeListener<String>) c -> updateMenuItemsStates());
        collectedTopics.addListener((ListChangeListener<String>) c -> updateMenuItemsStates());
        collectedTopicsListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<String>) c -> updateMenuItemsStates());

        // A selected node without a message clears the details; a null selection, for example
        // after clearing, leaves the pane unchanged.
        collectedTopicsTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue != null){
                if(newValue.getValue().hasMessage()){
                    updateMessageView(newValue.getValue().getMessage());
                } else {
                    clearMessageView();
                }
            }
        });

        initUserPropertiesTable();
        initMqtt5ValuesContextMenu();

        // Runs last; its defaults are posted with runLater and apply after initialize returns.
        init();

    }

    /**
     * Initializes the root node of the collected topics tree view.
     */
    private void initCollectedTopicsTreeViewRootNode() {
        // The root label comes from the resource bundle until onStartTopicsCollectorService
        // renames it to the broker address.
        collectedTopicsTreeView.setRoot(new TreeItem<>(new ExplorerNode(resources.getString("explorer.rootNode.initial"))));
    }

    /**
     * Updates the states of the menu items based on the current selections.
     */
    private void updateMenuItemsStates() {
        // Clear and copy-all depend only on collectedTopics.
        clearCollectedTopicsMenuItem.setDisable(collectedTopics.isEmpty());
        copyAllTopicsToClipboardMenuItem.setDisable(collectedTopics.isEmpty());

        copySelectedTopicsToClipboardMenuItem.setDisable(collectedTopicsListView.getSelectionModel().getSelectedItems().isEmpty());
        copySelectedTopicsToClipboardContextMenuItem.setDisable(collectedTopicsListView.getSelectionModel().getSelectedItems().isEmpty());
        // Subscribing also needs a connection. That state is checked only when one of the watched
        // lists changes, not when the connection itself changes.
        subscribeSelectedTopicsToClipboardContextMenuItem.setDisable(collectedTopicsListView.getSelectionModel().getSelectedItems().isEmpty() ||  ! mqttFXClientModel.isBrokerConnected());
    }

    /**
     * Purges a retained message from the specified tree item.
     *
     * @param item the tree item containing the message to be purged
     */
    private void purgeRetainedMessage(@NotNull TreeItem<ExplorerNode> item) {
        // Publishing an empty payload with the retain flag set is the MQTT way to delete a
        // broker's retained message. The local copy is then marked not retained and shown again;
        // the node stays in the tree.
        if(item.getValue().hasMessage()){
            Message message = item.getValue().getMessage();
            LOGGER.info("Purge Retained Message for Topic: " + message.getTopic().getName());
            mqttClient.publish(message.getTopic().getName(),"".getBytes(),true);
            message.setRetained(false);
            updateMessageView(message);
        }
    }

    /**
     * This walks the tree depth first below item; item itself is not purged. Every descendant
     * holding a retained message is passed to purgeRetainedMessage.
     *
     * @param item the tree item to start purging from
     */
    private void purgeAllRetainedMessages(@NotNull TreeItem<ExplorerNode> item) {
        // Only descendants of the given item are visited, not the item itself. Every descendant
        // whose message is flagged as retained gets an empty retained publish.
        for (TreeItem<ExplorerNode> child : item.getChildren()) {
            // Parents are checked before their children, and each retained descendant is purged
            // separately, so a subtree with three retained messages causes three publishes.
            if(child.getValue().hasMessage() && child.getValue().getMessage().isRetained()){
                purgeRetainedMessage(child);
            }
            purgeAllRetainedMessages(child);
        }
    }

    /**
     * Adds a topic to the collected topics list in the correct sorted order.
     *
     * @param topic the topic to be added
     */
    public void addTopicToCollection(String topic) {
        // A duplicate makes topicSet.add return false and ends the call. For a new topic,
        // binarySearch in the sorted list returns -(insertion point)-1. For example, "b" in [a, c]
        // gives -2, so idx becomes 1 and the list stays sorted.
        if (!topicSet.add(topic)) return;            // O(1)
        int idx = Collections.binarySearch(collectedTopics, topic); // FX-Liste sortiert
        if (idx < 0) idx = -idx - 1;
        collectedTopics.add(idx, topic);
    }

    @FXML
    public void onClearMessagesBuffer() {
    }

    /**
     * Cancels the topics collector service.
     */
    @FXML
    public void onCancelTopicsCollectorService() {
        // After cancelling, the model's list is replaced with this controller's topics so other
        // views can use them.
        topicsCollectorService.cancel();
        mqttFXClientModel.getCollectedTopics().setAll(collectedTopics);
    }

    /**
     * Copies all collected topics to the clipboard.
     */
    @FXML
    public void onCopyAllTopicsToClipboard() {
        LOGGER.info("onCopyAllTopicsToClipboard()");
        // Topics are joined with newlines; an empty list puts an empty string on the clipboard.
        String topics = collectedTopics.stream().sorted(Comparable::compareTo).collect(Collectors.joining("\n"));
        putOnClipboard(topics);
    }

    /**
     * Copies selected topics to the clipboard.
     */
    @FXML
    public void onCopySelectedTopicsToClipboard() {
        LOGGER.info("onCopySelectedTopicToClipboard()");
        // Selected items come in selection order, so they are sorted before joining with newlines.
        String topics = collectedTopicsListView.getSelectionModel().getSelectedItems().stream().sorted((t1, t2) -> t1.compareTo(t2)).collect(Collectors.joining("\n"));
        putOnClipboard(topics);
    }

    /**
     * Clears the list of collected topics.
     * This resets the service collection, the tree below root, the topic list and topicSet
     * together.
     */
    @FXML
    public synchronized void onClearCollectedTopicsList(){
        // Handlers and flushTimer all run on the FX thread, so no batch can interleave with this
        // reset.
        LOGGER.info("onClearCollectedTopicsList()");
        topicsCollectorService.clearCollection();
        collectedTopicsTreeView.getRoot().getChildren().clear();
        // A fresh root node with the same label starts its counters at 0. Queued messages would
        // fill the tree again, so they are dropped.
        collectedTopicsTreeView.getRoot().setValue(new ExplorerNode(collectedTopicsTreeView.getRoot().getValue().getTopicLevel()));
        pending.clear();
        collectedTopicsListView.getItems().clear();
        topicSet.clear();
    }

    /**
     * Subscribes to all selected topics.
     */
    @FXML
    public void onSubscribeAllSelectedTopics(){
        LOGGER.info("onSubscribeAllSelectedTopics()");
        // Each selected topic gets its own subscribe call on the main client.
        collectedTopicsListView.getSelectionModel().getSelectedItems().forEach(topic -> {
            mqttClient.subscribe(topic);
        });
    }

    /**
     * Puts the provided content onto the system clipboard.
     *
     * @param clipboardContent the content to be put on the clipboard
     */
    private void putOnClipboard(String clipboardContent) {
        // Replaces the system clipboard content with plain text.
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(clipboardContent);
        clipboard.setContent(content);
    }

    /**
     * Starts the topics collector service.
     */
    @FXML
    public void onStartTopicsCollectorService() {
        LOGGER.info("onStartTopicsCollectorService()");
        // The filter is reset to "#" on every start, and the checkbox text replaces it only when
        // the box is ticked, so a previous custom filter never carries over by itself.
        topicsCollectorService.setTopicFilter("#");
        if(topicFilterCheckBox.isSelected()){
            topicsCollectorService.setTopicFilter(topicFilterTextField.getText());
            mqttFXClientModel.getConnectionProfile().getNamespaceExplorerOptions().setLastCustomTopicFilter(topicFilterTextField.getText());
        }
        // The service must receive the profile and the UI configuration before restart. JavaFX
        // Service.restart cancels a running run and starts a new one.
        topicsCollectorService.initWithConnectionProfile(mqttFXClientModel.getConnectionProfile());
        topicsCollectorService.initWithUiConfiguration(uiConfiguration);
        // The root is renamed in place; the new label appears on the next refresh.
        collectedTopicsTreeView.getRoot().getValue().setTopicLevel(mqttFXClientModel.getConnectionProfile().getBrokerAddress());
        topicsCollectorService.restart();
    }

    /**
     * Adds a new message to the tree view or updates an existing one.
     *
     * @param root    the root item of the tree
     * @param message the message to be added or updated
     */
    private void addOrUpdateMessage(TreeItem<ExplorerNode> root, @NotNull Message message) {
        // The TreeView observes TreeItem children, so changing them off the FX thread is refused
        // with an exception.
        if (!Platform.isFxApplicationThread()) throw new IllegalStateException("Tree mutation must run on FX thread");
        List<String> levels = message.getTopic().getLevels();
        TreeItem<ExplorerNode> current = root;

        // path holds the root and every node on the route, so both counters can be applied to all
        // ancestors.
        ArrayList<TreeItem<ExplorerNode>> path = new ArrayList<>(levels.size() + 1);
        path.add(root);

        // For "home/kitchen/temp" on an empty tree, creating home adds 1 to root. Creating kitchen
        // adds 1 to root and home, and creating temp adds 1 to root, home and kitchen. The totals
        // are root 3, home 2, kitchen 1 and temp 0.
        for (String level : levels) {
            // Versuche, das TreeItem für die aktuelle Ebene zu finden
            TreeItem<ExplorerNode> next = null;
            ObservableList<TreeItem<ExplorerNode>> children = current.getChildren();
            for (int i=0; i<children.size(); i++) {
                TreeItem<ExplorerNode> child = children.get(i);
                ExplorerNode node = child.getValue();
                if (node!=null && level.equals(node.getTopicLevel())) { next = child; break; }
            }
            if (next == null) {
                // Wenn das TreeItem nicht existiert, füge es ein
                next = new TreeItem<>(new ExplorerNode(level));
                insertNodeInSortedOrder(children, next);
                // delta 1 für alle Vorfahren
                for (int i=0; i<path.size(); i++) {
                    ExplorerNode n = path.get(i).getValue();
                    if (n!=null) n.addSubtopicsCount(1);
                }
            }
            current = next;
            path.add(current);
        }

        // The message is stored on the node of the last level and replaces any earlier message
        // there. An empty level list stores it on root.
        // The node object is changed in place, not replaced, so the tree cells are not notified of
        // the new message.
        current.getValue().setMessage(message);

        // Selecting the newest node fires the selection listener when the selection changes; when
        // it does not change, the timer's updateMessageViewWithSelection call covers it.
        if (autoexpandTreeToggleSwitch.isSelected()) {
            collectedTopicsTreeView.getSelectionModel().select(current);
        }

        // delta 1 für Message-zähler entlang des Pfades
        for (int i=0; i<path.size(); i++) {
            ExplorerNode n = path.get(i).getValue();
            if (n!=null) n.addSubtreeMessagesCount(1);
        }
        // The full topic path also goes into the sorted, duplicate-free list.
        addTopicToCollection(message.getTopic().asStringPath());
    }

    /**
     * Inserts a message into the tree view in sorted order.
     *
     * @param children the children of the current tree item
     * @param newNode  the new tree item to be inserted
     */
    public void insertNodeInSortedOrder(ObservableList<TreeItem<ExplorerNode>> children, TreeItem<ExplorerNode> newNode) {
        // Children stay sorted by ExplorerNode.compareTo because every insertion goes through
        // here. Inserting b into [a, c] gives -2 from the search and index 1. A match makes the
        // search return its index, and the new node goes in front of it.
        if (!Platform.isFxApplicationThread()) throw new IllegalStateException("Tree mutation must run on FX thread");
        int idx = java.util.Collections.binarySearch(children, newNode,
                (a,b) -> a.getValue().compareTo(b.getValue()));
        if (idx < 0) idx = -idx - 1;  // idx = Einfügeposition
        children.add(idx, newNode);
    }


    /**
     * List cell that shows each topic path in a styled Label, reused while the cell is recycled.
     */
    public class CollectedTopicCell extends ListCell<String> {

        private final Label topicLabel = new Label();

        public CollectedTopicCell() {
            topicLabel.getStyleClass().setAll("collected-topic-textfield");
            setStyle(" -fx-padding: 3 1 1 3;");
        }

        @Override
        public void updateItem(String topicName, boolean empty) {
            super.updateItem(topicName, empty);

            // Empty or null rows drop the graphic so a recycled cell shows no stale topic.
            if (empty || topicName == null) {
                setGraphic(null);
                setText(null);
            } else {
                topicLabel.setText(topicName);
                setGraphic(topicLabel);
            }
        }

    }

    /**
     * Tree cell with four labels in one HBox. A node with a message shows its level and payload;
     * any other node shows its level with its subtopic and message counts.
     */
    public class ExplorerTreeCell extends TreeCell<ExplorerNode> {

        private final Label levelLabel = new Label();
        private final Label messageLabel = new Label();
        private final Label payloadLabel = new Label();
        private final Label infoLabel = new Label();

        private final HBox hBox;

        public ExplorerTreeCell() {
            super();
            levelLabel.getStyleClass().add("tree-cell-explorer-level");
            infoLabel.getStyleClass().add("tree-cell-explorer-info");
            messageLabel.getStyleClass().add("tree-cell-explorer-message");
            payloadLabel.getStyleClass().add("tree-cell-explorer-payload");

            hBox = new HBox(levelLabel, infoLabel, messageLabel, payloadLabel);
            hBox.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(hBox, Priority.ALWAYS);
        }

        @Override
        protected void updateItem(ExplorerNode item, boolean empty) {
            super.updateItem(item, empty);
            // getItem returns the same value as item here, as set by super.updateItem.
            if (item != null && !empty) {
                updateLabelText(getItem());
                setGraphic(hBox);

            } else {
                setText(null);
                setStyle("");
                setGraphic(null);
            }

        }

        private void updateLabelText(@NotNull ExplorerNode item) {
            if (item.hasMessage()) {
                levelLabel.setText("");
                infoLabel.setText("");
                messageLabel.setText(item.getTopicLevel());
                // The payload text is requested with a limit of 40 and shown after "= ".
                payloadLabel.setText("= " + item.getMessage().getPayloadAsStringWithoutNewlines(40));
            } else {
                messageLabel.setText("");
                payloadLabel.setText("");

                // The counts come from the counters that addOrUpdateMessage keeps current, not
                // from walking the subtree. A node that holds a message shows no counts even when
                // it has children.
                int descendantCount = item.getSubtopicsCount();
                int messagesCount = item.getSubtreeMessagesCount();

                levelLabel.setText(item.getTopicLevel());
                infoLabel.setText(" (%d subtopics, %d messages)".formatted(descendantCount, messagesCount));
            }
        }

        /**
         * Each child adds 1 plus its own descendants, so home over kitchen over temp gives 2.
         */
        private int countAllDescendants(@NotNull TreeItem<ExplorerNode> node) {
            int count = 0;
            ObservableList<TreeItem<ExplorerNode>> children = node.getChildren();
            for (int i=0; i<children.size(); i++) {
                TreeItem<ExplorerNode> child = children.get(i);
                count += 1;
                count += countAllDescendants(child);
            }
            return count;
        }

        /**
         * Sums getNumberOfMessages over all descendants that hold a message; the node passed in is
         * not counted.
         */
        private int countAllMessages(@NotNull TreeItem<ExplorerNode> node) {
            int count = 0;
            ObservableList<TreeItem<ExplorerNode>> children = node.getChildren();
            for (int i=0; i<children.size(); i++) {
                TreeItem<ExplorerNode> child = children.get(i);
                ExplorerNode v = child.getValue();
                if (v!=null && v.hasMessage()) {
                    count +=  v.getNumberOfMessages();
                }
                count += countAllMessages(child);
            }
            return count;
        }

    }
}
