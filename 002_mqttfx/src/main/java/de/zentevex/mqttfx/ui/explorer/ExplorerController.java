/*
 * Drives a topic explorer view. A background TopicsCollectorService exposes each received message
 * through a property, and the controller folds that message into a TreeView keyed by topic levels
 * and into a sorted, duplicate-free list of topic paths. Selecting a tree node, or auto-expansion
 * selecting the latest updated node, fills the message detail pane, including MQTT 5 fields for
 * Mqtt5Message instances outside the community edition. The start and stop buttons, the progress
 * indicator and the rate label are bound to the service, and the whole explorer box is disabled
 * while the client model reports no broker connection. When the broker disconnects, the service is
 * cancelled and its topics are copied into the shared model. Context menus copy topics, subscribe
 * to them through the main client, or purge retained messages by publishing empty retained
 * payloads.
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

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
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
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.ToggleSwitch;
import org.jetbrains.annotations.NotNull;

public class ExplorerController extends VBox {

    private static final Logger LOGGER = LogManager.getLogger(ExplorerController.class);
    /**
     * Font icon factory, used here to put the gears icon on the collected-topics menu button.
     */
    private final GlyphsFactory gf = FontAwesomeIconFactory.get();
    /**
     * Placeholder text shown in the payload area by init until a message is displayed or the view
     * is cleared.
     */
    private static final String INTRO = """
             
               Introducing the new Namespace Explorer:
               The MQTT.fx Namespace Explorer displays the messaging activities happening on your MQTT Broker!
            
               -------------------------------------------------------
               Click on the [Scan] button to start gathering messages.
               -------------------------------------------------------
            
               Using the selected Connection Profile above, a new MQTT connection is established.
            
               The Namespace Explorer subscribes to "#" to capture all messages.
            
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
    private Button startTopicsCollectorServiceButton;
    @FXML
    private Button stopTopicsCollectorServiceButton;
    @FXML
    private MenuItem copyAllTopicsToClipboardMenuItem;
    @FXML
    private MenuItem copySelectedTopicsToClipboardMenuItem;
    @FXML
    private MenuItem clearCollectedTopicsMenuItem;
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
     * Shared client state: connection flag, active connection profile and the collected-topics
     * list that is written on cancel.
     */
    private final MqttFXClientModel mqttFXClientModel;
    /**
     * Client used for user-triggered subscribe actions and for the empty retained publishes that
     * purge messages.
     */
    private final MqttFXClient mqttClient;
    @FXML
    private Label messageTopicLabel;
    @FXML
    private TextArea messagePayloadTextArea;
    /**
     * Created in initialize rather than injected from FXML, so it stays null until then;
     * addOrUpdateMessage reads it on every message.
     */
    private ToggleSwitch autoexpandTreeToggleSwitch;
    /**
     * Created once in initialize and reused: each start calls restart on this same instance, so
     * the listeners bound in initialize stay attached.
     */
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
     * Backs the flat topic ListView; addTopicToCollection keeps it sorted and free of duplicates
     * by inserting at the right index.
     */
    private final ObservableList<String> collectedTopics;
    /**
     * Reused for every right click on the tree; its items are rebuilt each time for the node that
     * is currently selected.
     */
    private ContextMenu collectedTopicsTreeContextMenu;

    @Inject
    private UIConfiguration uiConfiguration;

    /**
     * Constructs the ExplorerController with the given MQTT client model and client.
     *
     * @param mqttFXClientModel the model representing the state of the MQTT client
     * @param mqttClient        the MQTT client used for communication
     */
    @Inject
    public ExplorerController(MqttFXClientModel mqttFXClientModel, MqttFXClient mqttClient) {
        // Only plain fields are set here, because the FXML controls are still null at construction
        // time.
        this.mqttFXClientModel = mqttFXClientModel;
        this.mqttClient = mqttClient;
        this.collectedTopics = FXCollections.observableArrayList();
    }

    /**
     * Initializes the controller by setting up various UI components and their behaviors.
     */
    @FXML
    public void initialize() {
        collectedTopicsTreeContextMenu = new ContextMenu();

        // The menu is built for the current selection, not for the item under the pointer, and
        // nothing is shown when no item is selected.
        collectedTopicsTreeView.setOnMouseClicked((MouseEvent event) -> {
            if (event.getButton() == MouseButton.SECONDARY) {
                TreeItem<ExplorerNode> selectedItem = collectedTopicsTreeView.getSelectionModel().getSelectedItem();
                if (selectedItem != null) {
                    // Clearing is required because the builder only appends items; without it,
                    // entries from earlier right clicks would pile up.
                    collectedTopicsTreeContextMenu.getItems().clear();
                    buildCollectedTopicsTreeViewContextMenu(collectedTopicsTreeContextMenu, selectedItem);
                    collectedTopicsTreeContextMenu.show(collectedTopicsTreeView, event.getScreenX(), event.getScreenY());
                }
            }
        });

        // Every explorer control is greyed out while the model reports no broker connection.
        explorerBox.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());
        autoexpandTreeToggleSwitch = new ToggleSwitch(resources.getString("explorer.toggleButton.autoexpandTree"));
        autoexpandTreeToggleSwitch.setSelected(false);
        treeViewControlsBox.getChildren().add(autoexpandTreeToggleSwitch);
        // The root must exist before the collector listener can fire, because addOrUpdateMessage
        // starts its walk at getRoot().
        initCollectedTopicsTreeViewRootNode();

        collectedTopicsTreeView.setCellFactory(mqttMessageTreeView -> new ExplorerTreeCell());
        topicsCollectorService = new TopicsCollectorService();

        // Messages reach the tree only through this property listener; null values, such as a
        // reset of the property, are ignored.
        topicsCollectorService.collectedMessageProperty().addListener((observable, oldValue, message) -> {
            if (message != null) {
                addOrUpdateMessage(collectedTopicsTreeView.getRoot(), message);
            }
        });
        // Any change that leaves the broker disconnected cancels collection, which also publishes
        // the collected topics to the model.
        mqttFXClientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                if (mqttFXClientModel.isBrokerDisconnected()) {
                    onCancelTopicsCollectorService();
                }
            }
        });

        // Rounds the service's rate to a whole number, for example 12.6 becomes "13 msg/s".
        msgIncomingPerSecondLabel.textProperty().bind(topicsCollectorService.msgsPerSecProperty().asString("%.0f msg/s"));
        topicsCollectorServiceIndicator.visibleProperty().bind(topicsCollectorService.runningProperty());
        startTopicsCollectorServiceButton.disableProperty().bind(topicsCollectorService.runningProperty());
        stopTopicsCollectorServiceButton.disableProperty().bind(topicsCollectorService.runningProperty().not());
        // Negative progress puts the bar into indeterminate mode; it is visible only while the
        // service runs.
        topicsCollectorServiceIndicator.setProgress(-1);

        collectedTopicsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        collectedTopicsListView.setItems(collectedTopics);
        collectedTopicsListView.setCellFactory(param -> new CollectedTopicCell());
        // A double click subscribes the main client to the selected topic, but only while the
        // broker is connected.
        collectedTopicsListView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && mqttFXClientModel.isBrokerConnected()) {
                String topicName = collectedTopicsListView.getSelectionModel().getSelectedItem();
                mqttClient.subscribe(topicName);
            }
        });

        gf.setIcon(collectedTopicsMenuButton, FontAwesomeIcon.GEARS, "0.8em");
        collectedTopicsMenuButton.setText("");

        // These three listeners keep the enabled state of the copy, clear and subscribe items in
        // step with the service's list, the local list and the list selection.
        topicsCollectorService.getCollectedTopics().addListener((ListChangeListener<String>) c -> updateMenuItemsStates());
        collectedTopics.addListener((ListChangeListener<String>) c -> updateMenuItemsStates());
        collectedTopicsListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<String>) c -> updateMenuItemsStates());
        // Nodes without a message clear the detail pane; a null selection leaves it unchanged.
        collectedTopicsTreeView.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if (newValue != null) {
                        if (newValue.getValue().hasMessage()) {
                            updateMessageView(newValue.getValue().getMessage());
                        } else {
                            clearMessageView();
                        }
                    }
                }
        );

        // init runs last, and because it queues its resets with runLater, the intro text lands
        // after the current UI pass.
        initUserPropertiesTable();
        initMqtt5ValuesContextMenu();
        init();
    }

    /**
     * Initializes the context menu for MQTT5 values.
     */
    private void initMqtt5ValuesContextMenu() {
        // The menu is built once; each item is enabled only while its label shows something other
        // than the "-" placeholder that clearMessageView writes.
        ContextMenu contextMenu = new ContextMenu();

        MenuItem copyCorrelationDataItem = new MenuItem(resources.getString("receive.copyCorrelationData"));
        copyCorrelationDataItem.setOnAction(event -> {
            JavaFXUtil.get().copyToClipboard(correlationDataLabel.getText());
        });
        copyCorrelationDataItem.disableProperty().bind(correlationDataLabel.textProperty().isEqualTo("-"));
        contextMenu.getItems().add(copyCorrelationDataItem);

        MenuItem copyResponseTopicItem = new MenuItem(resources.getString("receive.copyResponseTopic"));
        copyResponseTopicItem.setOnAction(event -> {
            JavaFXUtil.get().copyToClipboard(responseTopicLabel.getText());
        });
        copyResponseTopicItem.disableProperty().bind(responseTopicLabel.textProperty().isEqualTo("-"));
        contextMenu.getItems().add(copyResponseTopicItem);

        MenuItem subscribeToResponseTopicItem = new MenuItem(resources.getString("receive.subscribeToResponseTopic"));
        subscribeToResponseTopicItem.setOnAction(event -> {
            // Subscribes to whatever text the response topic label currently shows.
            mqttClient.subscribe(responseTopicLabel.getText());
        });
        subscribeToResponseTopicItem.disableProperty().bind(responseTopicLabel.textProperty().isEqualTo("-"));
        contextMenu.getItems().add(subscribeToResponseTopicItem);

        // The menu opens on any context request inside the MQTT 5 pane, at the pointer's screen
        // position.
        mqtt5Box.setOnContextMenuRequested(event -> {
            contextMenu.show(mqtt5Box, event.getScreenX(), event.getScreenY());
        });
    }

    /**
     * Builds the context menu for the collected topics tree view.
     *
     * @param contextMenu  the context menu to be populated
     * @param selectedItem the currently selected tree item
     */
    private void buildCollectedTopicsTreeViewContextMenu(ContextMenu contextMenu, TreeItem<ExplorerNode> selectedItem) {
        // Single purge is offered only when the selected node itself holds a message flagged as
        // retained.
        if (selectedItem.getValue().hasMessage() && selectedItem.getValue().getMessage().isRetained()) {
            MenuItem purgeRetainedMessageItem = new MenuItem("Purge Retained Message");
            purgeRetainedMessageItem.setOnAction(event -> {
                purgeRetainedMessage(selectedItem);
            });
            contextMenu.getItems().add(purgeRetainedMessageItem);
        }

        // Always added, even for leaves; it acts on the descendants only, so on a leaf it
        // publishes nothing.
        MenuItem purgeAllRetainedMessagesItem = new MenuItem("Purge All Retained Messages from here");
        purgeAllRetainedMessagesItem.setOnAction(event -> {
            purgeAllRetainedMessages(selectedItem);
        });
        contextMenu.getItems().add(purgeAllRetainedMessagesItem);
    }

    /**
     * Updates the message view with the currently selected tree item's message.
     */
    private void updateMessageViewWithSelection() {
        // Called after every tree update so the detail pane follows a selected node whose message
        // has just been replaced; a node without a message leaves the pane as it is.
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
        // A null message is treated like a node without a message and resets the pane.
        if (message == null) {
            clearMessageView();
            return;
        }

        // The whole update is queued with runLater so the controls change on the JavaFX thread,
        // whatever thread calls this.
        Platform.runLater(() -> {
            messageTopicLabel.setText(message.getTopic().asStringPath());
            messageQoSLabel.setText(String.format("QoS %d", message.getQos()));
            // Version text defaults to v3.1.1 and is overwritten below for MQTT 5 messages.
            mqttVersionLabel.setText("MQTT v3.1.1");
            messagePayloadTextArea.setText(message.getPayloadAsString());
            messageSequenceNumberLabel.setText(String.valueOf(message.getSequenceNo()));
            messageReceivedDateLabel.setText(message.getReceivedDateTimeFormatted());
            messageRetainedLabel.setVisible(message.isRetained());
            messageDubLabel.setVisible(message.isDuplicate());

            // The MQTT 5 pane is disabled first and enabled again only for an Mqtt5Message outside
            // the community edition.
            mqtt5Box.setDisable(true);
            if (message instanceof Mqtt5Message mqtt5Message && !AppInfo.isCommunityEdition()) {
                mqtt5Box.setDisable(false);
                mqttVersionLabel.setText("MQTT v5.0");
                contentTypeLabel.setText(mqtt5Message.getContentType());
                responseTopicLabel.setText(mqtt5Message.getResponseTopic());
                messageExpiryIntervalLabel.setText(String.valueOf(mqtt5Message.getMessageExpiryInterval()));
                correlationDataLabel.setText(mqtt5Message.getCorrelationData());
                payloadFormatIndicatorLabel.setText(mqtt5Message.getPayloadFormatIndicator());
                // observableList wraps the message's own user-property list instead of copying it,
                // so the table shows that list directly.
                ObservableList<Mqtt5UserProperty> properties = FXCollections.observableList(mqtt5Message.getUserPropertiesList());
                userPropertiesTable.setItems(properties);
            }

            // The info box becomes visible only once a message is shown; init and clearMessageView
            // hide it again.
            messageInfoBox.setVisible(true);
        });
    }

    /**
     * Initializes the UI components with default values.
     */
    private void init() {
        // Same resets as clearMessageView, except that the payload area gets the intro text and
        // the MQTT 5 labels are left alone.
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
        // The "-" written to the MQTT 5 labels also disables the copy and subscribe items of the
        // MQTT 5 context menu.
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
        // Two read-only text columns for key and value; the edit-commit handlers write back into
        // the property objects if editing is ever allowed.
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

        // Each column takes 39% of the table width; for example, a 500 px table gives 195 px per
        // column and leaves the rest empty.
        nameCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.39));
        valueCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.39));

        userPropertiesTable.getColumns().addAll(nameCol, valueCol);
        userPropertiesTable.setEditable(false);
    }

    /**
     * Adds a topic to the collected topics list in the correct sorted order.
     *
     * @param newItem the topic to be added
     */
    public void addTopicToCollection(String newItem) {
        // Duplicates are skipped, and the linear scan keeps the list in natural String order. For
        // example, inserting "b" into [a/b, c] stops at index 1, because "b" sorts after "a/b" and
        // before "c".
        if (!collectedTopics.contains(newItem)) {
            int index = 0;

            // Finde die richtige Position, um die Reihenfolge beizubehalten
            while (index < collectedTopics.size() && newItem.compareTo(collectedTopics.get(index)) >= 0) {
                index++;
            }

            // Füge das neue Element an der richtigen Position ein
            collectedTopics.add(index, newItem);
        }
    }

    /**
     * Initializes the root node of the collected topics tree view.
     */
    private void initCollectedTopicsTreeViewRootNode() {
        // The initial root label comes from the resource bundle; starting a scan later renames it
        // to the broker address.
        collectedTopicsTreeView.setRoot(new TreeItem<>(new ExplorerNode(resources.getString("explorer.rootNode.initial"))));
    }

    /**
     * Updates the states of the menu items based on the current selections.
     */
    private void updateMenuItemsStates() {
        // Recomputed only when a list or the list selection changes, so the subscribe item's
        // connection check reflects the state at the last such change.
        clearCollectedTopicsMenuItem.setDisable(collectedTopics.isEmpty());
        copyAllTopicsToClipboardMenuItem.setDisable(collectedTopics.isEmpty());
        copySelectedTopicsToClipboardMenuItem.setDisable(collectedTopicsListView.getSelectionModel().getSelectedItems().isEmpty());
        copySelectedTopicsToClipboardContextMenuItem.setDisable(collectedTopicsListView.getSelectionModel().getSelectedItems().isEmpty());
        subscribeSelectedTopicsToClipboardContextMenuItem.setDisable(collectedTopicsListView.getSelectionModel().getSelectedItems().isEmpty() || !mqttFXClientModel.isBrokerConnected());
    }

    /**
     * Purges a retained message from the specified tree item.
     *
     * @param item the tree item containing the message to be purged
     */
    private void purgeRetainedMessage(@NotNull TreeItem<ExplorerNode> item) {
        // Nodes without a message are ignored.
        if (item.getValue().hasMessage()) {
            Message message = item.getValue().getMessage();
            LOGGER.info("Purge Retained Message for Topic: " + message.getTopic().getName());
            // Publishing a zero-length payload with the retain flag set makes an MQTT broker drop
            // its retained message for that topic; the local flag is then cleared and the pane
            // redrawn with this message, even if another node is selected.
            mqttClient.publish(message.getTopic().getName(), "".getBytes(), true);
            message.setRetained(false);
            updateMessageView(message);
        }
    }

    /**
     * Purges all retained messages from the specified tree item and its descendants.
     *
     * @param item the tree item to start purging from
     */
    private void purgeAllRetainedMessages(@NotNull TreeItem<ExplorerNode> item) {
        // Only descendants of the given item are visited, not the item itself. Every descendant
        // whose message is flagged as retained gets an empty retained publish.
        for (TreeItem<ExplorerNode> child : item.getChildren()) {
            // Recursion goes as deep as the topic tree.
            if (child.getValue().hasMessage() && child.getValue().getMessage().isRetained()) {
                purgeRetainedMessage(child);
            }
            purgeAllRetainedMessages(child);
        }
    }

    /**
     * Starts the topics collector service.
     */
    @FXML
    public void onStartTopicsCollectorService() {
        LOGGER.info("onStartTopicsCollectorService()");
        // The connection profile and UI configuration must be handed to the service before
        // restart, which starts a fresh run and cancels one already running.
        topicsCollectorService.initWithConnectionProfile(mqttFXClientModel.getConnectionProfile());
        topicsCollectorService.initWithUiConfiguration(uiConfiguration);
        // Renames the tree root to the profile's broker address for this scan.
        collectedTopicsTreeView.getRoot().getValue().setTopicLevel(mqttFXClientModel.getConnectionProfile().getBrokerAddress());
        topicsCollectorService.restart();
    }

    @FXML
    public void onClearMessagesBuffer() {

    }

    /**
     * Cancels the topics collector service.
     */
    @FXML
    public void onCancelTopicsCollectorService() {
        // After cancelling, setAll replaces the model's topic list with the service's current
        // collection.
        topicsCollectorService.cancel();
        mqttFXClientModel.getCollectedTopics().setAll(topicsCollectorService.getCollectedTopics());
    }

    /**
     * Copies all collected topics to the clipboard.
     */
    @FXML
    public void onCopyAllTopicsToClipboard() {
        LOGGER.info("onCopyAllTopicsToClipboard()");
        // Reads the service's collection rather than the local list, sorts it in natural order and
        // joins it with newlines; an empty collection copies an empty string.
        String topics = topicsCollectorService.getCollectedTopics().stream().sorted(String::compareTo).collect(Collectors.joining("\n"));
        putOnClipboard(topics);
    }

    /**
     * Copies selected topics to the clipboard.
     */
    @FXML
    public void onCopySelectedTopicsToClipboard() {
        LOGGER.info("onCopySelectedTopicToClipboard()");
        // Only list selections are copied, sorted the same way; tree selections are not included.
        String topics = collectedTopicsListView.getSelectionModel().getSelectedItems().stream().sorted((t1, t2) -> t1.compareTo(t2)).collect(Collectors.joining("\n"));
        putOnClipboard(topics);
    }

    /**
     * Clears the list of collected topics.
     */
    @FXML
    public synchronized void onClearCollectedTopicsList() {
        LOGGER.info("onClearCollectedTopicsList()");
        // Synchronized on the same monitor as addOrUpdateMessage, so a clear and a tree insert do
        // not interleave through these methods. The root item stays and only its children are
        // removed.
        topicsCollectorService.clearCollection();
        collectedTopicsTreeView.getRoot().getChildren().clear();
        collectedTopicsListView.getItems().clear();
    }

    /**
     * Subscribes to all selected topics.
     */
    @FXML
    public void onSubscribeAllSelectedTopics() {
        LOGGER.info("onSubscribeAllSelectedTopics()");
        // Issues one subscribe per selected topic, with no connection check here; the matching
        // menu item is disabled when the broker is not connected.
        collectedTopicsListView.getSelectionModel().getSelectedItems().forEach(topic -> mqttClient.subscribe(topic));
    }

    /**
     * Puts the provided content onto the system clipboard.
     *
     * @param clipboardContent the content to be put on the clipboard
     */
    private void putOnClipboard(String clipboardContent) {
        // Replaces the whole system clipboard content with a single string.
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(clipboardContent);
        clipboard.setContent(content);
    }

    /**
     * Adds a new message to the tree view or updates an existing one.
     *
     * @param root    the root item of the tree
     * @param message the message to be added or updated
     */
    private synchronized void addOrUpdateMessage(TreeItem<ExplorerNode> root, @NotNull Message message) {
        // Walks the topic levels from the root and creates any missing node on the way. For
        // example, "home/kitchen/temp" gives the path home, kitchen, temp, and the message is
        // stored on the temp node.
        List<String> levels = message.getTopic().getLevels();

        TreeItem<ExplorerNode> current = root;
        for (String level : levels) {
            // Versuche, das TreeItem für die aktuelle Ebene zu finden
            TreeItem<ExplorerNode> next = current.getChildren().stream()
                    .filter(child -> child.getValue().getTopicLevel().equals(level))
                    .findFirst()
                    .orElse(null);

            if (next == null) {
                // Wenn das TreeItem nicht existiert, füge es ein
                next = new TreeItem<>(new ExplorerNode(level));
                insertNodeInSortedOrder(current.getChildren(), next);
            }
            current = next;
        }

        // Stores the message on the last node, in place of any message that node held before.
        current.getValue().setMessage(message);

        // With auto-expansion on, selecting the node fires the selection listener, which shows
        // this message in the pane.
        if (autoexpandTreeToggleSwitch.isSelected()) {
            collectedTopicsTreeView.getSelectionModel().select(current);
        }
        // refresh forces every visible cell to recompute its labels, including the subtopic and
        // message counts of ancestor nodes.
        collectedTopicsTreeView.refresh();
        updateMessageViewWithSelection();
        // The full topic path also goes into the sorted flat list, which ignores paths it already
        // holds.
        addTopicToCollection(message.getTopic().asStringPath());
        LOGGER.info("New Message on " + message.getTopic().getName());
    }

    /**
     * Inserts a message into the tree view in sorted order.
     *
     * @param children the children of the current tree item
     * @param newNode  the new tree item to be inserted
     */
    public synchronized void insertNodeInSortedOrder(ObservableList<TreeItem<ExplorerNode>> children, TreeItem<ExplorerNode> newNode) {
        // Ordering comes from ExplorerNode.compareTo; a node that compares equal to existing ones
        // is placed after them.
        int index = 0;

        while (index < children.size() && newNode.getValue().compareTo(children.get(index).getValue()) >= 0) {
            index++;
        }

        children.add(index, newNode);
    }

    /**
     * List cell that shows each topic path in a single styled label reused across updates.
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

            // Empty or null rows drop both text and graphic so a recycled cell shows nothing
            // stale.
            if (empty || topicName == null) {
                setGraphic(null);
                setText(null);

            } else {
                // Sets the label directly on the JavaFX thread and otherwise queues the change
                // with runLater.
                if (Platform.isFxApplicationThread()) {
                    topicLabel.setText(topicName);
                    setGraphic(topicLabel);
                } else {
                    Platform.runLater(() -> {
                        topicLabel.setText(topicName);
                        setGraphic(topicLabel);
                    });
                }
            }
        }
    }

    /**
     * Tree cell that shows "level = payload" for nodes holding a message, and for other nodes the
     * level name plus counts of descendant nodes and messages.
     */
    public class ExplorerTreeCell extends TreeCell<ExplorerNode> {

        private final Label levelLabel = new Label();
        private final Label messageLabel = new Label();
        private final Label payloadLabel = new Label();
        private final Label infoLabel = new Label();
        private final HBox hBox;

        public ExplorerTreeCell() {
            levelLabel.getStyleClass().add("tree-cell-explorer-level");
            infoLabel.getStyleClass().add("tree-cell-explorer-info");
            messageLabel.getStyleClass().add("tree-cell-explorer-message");
            payloadLabel.getStyleClass().add("tree-cell-explorer-payload");
            // The same four labels are reused on every update; those unused for the current node
            // kind are set to empty text.
            hBox = new HBox(levelLabel, infoLabel, messageLabel, payloadLabel);
            hBox.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(hBox, Priority.ALWAYS);
        }

        @Override
        protected void updateItem(ExplorerNode item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells lose text, style and graphic, so a recycled cell shows nothing stale.
            if (item == null || empty) {
                setText(null);
                setStyle("");
                setGraphic(null);
            } else {
                updateLabelText(getItem());
                setGraphic(hBox);
            }
        }

        private void updateLabelText(@NotNull ExplorerNode item) {
            JavaFXUtil.get().runOnUIThread(() -> {
                // A node holding a message shows no counts, even when it has child nodes.
                if (item.hasMessage()) {
                    levelLabel.setText("");
                    infoLabel.setText("");
                    messageLabel.setText(item.getTopicLevel());
                    payloadLabel.setText("= " + item.getMessage().getPayloadAsStringWithoutNewlines());
                } else {
                    messageLabel.setText("");
                    payloadLabel.setText("");
                    TreeItem<ExplorerNode> treeItem = getTreeItem();
                    int descendantCount = countAllDescendants(treeItem);
                    int messagesCount = countAllMessages(treeItem);
                    levelLabel.setText(item.getTopicLevel());
                    // For example, a "home" node with a "kitchen" child that has a "temp" child
                    // holding 3 messages gets " (2 subtopics, 3 messages)"; the subtopic count
                    // includes every descendant, leaves included.
                    infoLabel.setText("" + " (%d subtopics, %d messages)".formatted(descendantCount, messagesCount));
                }
            });
        }

        /**
         * Counts every descendant node once, recursing over a snapshot of each child list; the
         * node itself is not counted.
         */
        private int countAllDescendants(@NotNull TreeItem<ExplorerNode> node) {
            int count = 0;

            List<TreeItem<ExplorerNode>> childrenCopy = new CopyOnWriteArrayList<>(node.getChildren());
            try {
                for (TreeItem<ExplorerNode> child : childrenCopy) {
                    count++;
                    count += countAllDescendants(child);
                }
            } catch (ConcurrentModificationException e) {
                LOGGER.info("Concurrent modification detected during iteration! Retrying.");
                count += countAllDescendants(node);
            }

            return count;
        }

        /**
         * Sums getNumberOfMessages over all descendants that hold a message, excluding the node
         * itself, and walks each child list through a snapshot copy.
         */
        private int countAllMessages(@NotNull TreeItem<ExplorerNode> node) {
            int count = 0;

            try {
                List<TreeItem<ExplorerNode>> childrenCopy = new CopyOnWriteArrayList<>(node.getChildren());
                for (TreeItem<ExplorerNode> child : childrenCopy) {
                    if (child.getValue().hasMessage()) {
                        count += child.getValue().getNumberOfMessages();
                    }
                    count += countAllMessages(child);
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
                LOGGER.info("Concurrent modification detected during iteration! Retrying.");
            }

            return count;
        }
    }
}
