package de.zentevex.mqttfx.ui.sparkplug;

import de.jensd.addon.decoder.PayloadDecoder;
import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.zentevex.mqttfx.addon.payload.decoders.PayloadDecodersRegistry;
import de.zentevex.mqttfx.addon.payload.decoders.SparkplugPayloadDecoder;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.SparkplugMessage;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.model.SparkplugMessagesModel;
import de.zentevex.mqttfx.ui.Stages;
import de.zentevex.mqttfx.util.MessagesDumpUtil;
import de.zentevex.mqttfx.util.PayloadConverterUtil;
import de.zentevex.mqttfx.util.SparkplugCommandPayloadBuilder;
import de.zentevex.mqttfx.util.TreeViewUtil;

import jakarta.inject.Inject;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.ToggleSwitch;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.model.MetricDataTypeMap;

/**
 * Controller class for the Sparkplug explorer.
 */
public class SparkplugExplorerController extends VBox {

    private static final Logger LOGGER = LogManager.getLogger(SparkplugExplorerController.class);

    private final GlyphsFactory gf = FontAwesomeIconFactory.get();

    private final Image sparkplugLogo = new Image("/images/sparkplug_logo_trans.png");


    @FXML
    private ResourceBundle resources;

    @FXML
    private VBox rootPane;

    @FXML
    private TreeView<SparkplugNode> sparkplugTreeView;

    @FXML
    private TextArea payloadTextArea;

    @FXML
    private Label namespaceLabel;

    @FXML
    private Label groupIdLabel;

    @FXML
    private Label messageTypeLabel;

    @FXML
    private Label edgeNodeIdLabel;

    @FXML
    private Label deviceIdLabel;

    @FXML
    private VBox detailsBox;

    @FXML
    private VBox treeViewControlsBox;

    @FXML
    private VBox sparkplugMessagesBox;

    @FXML
    private ImageView sparkplugLogoImageView;

    @FXML
    private ComboBox<PayloadDecoder> payloadConverterComboBox;

    @FXML
    private TableView<SparkplugHistoryRow> historyTableView;

    @FXML
    private TableColumn<SparkplugHistoryRow, LocalDateTime> historyReceivedAtColumn;

    @FXML
    private TableColumn<SparkplugHistoryRow, String> historyMessageTypeColumn;

    @FXML
    private TableColumn<SparkplugHistoryRow, Long> historySeqColumn;

    @FXML
    private TableColumn<SparkplugHistoryRow, Boolean> historyHistoricalColumn;

    @FXML
    private ComboBox<HistoryFilter> historyFilterComboBox;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private MqttFXClientModel mqttFXClientModel;

    @Inject
    private PayloadDecodersRegistry addOnRegistry;

    @Inject
    private MqttFXClient mqttClient;

    @Inject
    private SparkplugMessagesModel sparkplugMessagesModel;

    @Inject
    private Stages stages;

    /**
     * The sparkplug messages property.
     */
    private ObjectProperty<SparkplugMessage> sparkplugMessageProperty;

    /**
     * The root item of the tree.
     */
    private TreeItem<SparkplugNode> rootItem;

    private PayloadDecoder sparkplugPayloadDecoder;

    private final ObservableList<SparkplugHistoryRow> historyRows = FXCollections.observableArrayList();

    private ObservableList<SparkplugMessage> displayedHistory;

    private final ListChangeListener<SparkplugMessage> displayedHistoryListener = change -> rebuildHistoryRows();

    private String displayedTopic;

    /**
     * Toggle Switches
     */
    private ToggleSwitch receiveSparkplugMessagesToggleSwitch;
    private ToggleSwitch followMessageFlowToggleSwitch;
    private ToggleSwitch autoexpandTreeToggleSwitch;

    @FXML
    public void initialize() {
        // Sparkplug subscribed property
        // subscribe anonymous change listener for subscription change on broker to reflect in UI
        mqttFXClientModel.sparkplugSubscribedProperty().addListener((observable, oldValue, newValue) -> {
            // The switch is created further down in this method. These listeners only reach it
            // when the property changes later.
            // Setting the switch fires the listener on its selected property, which subscribes or
            // unsubscribes only while the broker is connected.
            receiveSparkplugMessagesToggleSwitch.setSelected(newValue);
        });

        // broker connected property
        // subscribe anonymous change listener for disconnected from broker to reflect in UI
        mqttFXClientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(Boolean.FALSE)) {
                // Setting false here fires the switch listener. Since the broker is already
                // disconnected, that listener does not call unsubscribe.
                receiveSparkplugMessagesToggleSwitch.setSelected(false);
            }
        });

        // Toggle switches
        // The switches are created after the listeners above are registered. This is fine because
        // those listeners read the fields only when they fire.
        receiveSparkplugMessagesToggleSwitch = new ToggleSwitch(resources.getString("sparkplug.toggleButton.receiveMessages"));
        followMessageFlowToggleSwitch = new ToggleSwitch(resources.getString("sparkplug.toggleButton.followMessageFlow"));
        followMessageFlowToggleSwitch.setSelected(true);
        autoexpandTreeToggleSwitch = new ToggleSwitch(resources.getString("sparkplug.toggleButton.autoexpandTree"));
        autoexpandTreeToggleSwitch.setSelected(true);

        // Fill payload converter combo box and set last selected
        payloadConverterComboBox.setItems(addOnRegistry.getPayloadConverters());
        // get payload decoder
        // The Sparkplug pretty-format decoder is preferred when it is registered. Only without it
        // does the last selection come back.
        sparkplugPayloadDecoder = addOnRegistry.getPayloadDecoderById(SparkplugPayloadDecoder.ID);
        if (sparkplugPayloadDecoder == null) {
            sparkplugPayloadDecoder = addOnRegistry.getPayloadDecoderById("sparkplug_decoder_pretty_format");
        }
        if (sparkplugPayloadDecoder != null) {
            payloadConverterComboBox.getSelectionModel().select(sparkplugPayloadDecoder);
        } else {
            payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
        }
        // The listener is added after the initial selection, so picking the pretty-format decoder
        // at startup does not overwrite the stored last selection.
        // The stored decoder is selected before the listener is added, so this initial selection
        // is not written back and does not redraw.
        payloadConverterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // The choice is kept in the client model so that it outlives this view, and the
            // current message is then redrawn with it.
            mqttFXClientModel.setLastSelectedPayloadDecoder(newValue);
            updateDetailsView();
        });

        treeViewControlsBox.getChildren().add(receiveSparkplugMessagesToggleSwitch);
        treeViewControlsBox.getChildren().add(followMessageFlowToggleSwitch);
        treeViewControlsBox.getChildren().add(autoexpandTreeToggleSwitch);

        // Details view
        // initialize details view
        resetDetails();

        // Sparkplug image
        // logo
        sparkplugLogoImageView.setImage(sparkplugLogo);
        sparkplugLogoImageView.setFitWidth(200);

        // Sparkplug messages box
        // The messages box stays disabled while no broker connection exists.
        sparkplugMessagesBox.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());

        // External message receive toggle button
        //
        // message notifier toggle button
        //
        receiveSparkplugMessagesToggleSwitch.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Toggling while disconnected only changes the switch. No subscribe or unsubscribe is
            // sent.
            if (newValue == Boolean.TRUE) {
                LOGGER.info("SUBCRIBE Sparkplug topics");
                // subscribe sparkplug topics
                if (mqttFXClientModel.isBrokerConnected()) {
                    mqttClient.subscribe(AppResources.SPARKPLUG_B_ALL_TOPIC);
                }
            } else {
                LOGGER.info("UNSUBCRIBE Sparkplug topics");
                // unsubscribe sparkplug topics
                if (mqttFXClientModel.isBrokerConnected()) {
                    mqttClient.unsubscribe(AppResources.SPARKPLUG_B_ALL_TOPIC);
                }
            }
        });

        // init Tree View
        //
        // treeview
        //
        rootItem = new TreeItem<>(SparkplugNode.from(SparkplugNode.SparkplugNodeType.NONE));
        sparkplugTreeView.setRoot(rootItem);
        sparkplugTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            sparkplugTreeViewSelectionChanged(newValue);
        });
        // this is needed to add counter label in treecell
        sparkplugTreeView.setCellFactory(new Callback<TreeView<SparkplugNode>, TreeCell<SparkplugNode>>() {
            @Override
            public TreeCell<SparkplugNode> call(TreeView<SparkplugNode> treeView) {
                return new SparkplugTreeCell();
            }
        });

        // listen to the last received message property of the client model
        mqttFXClientModel.lastReceivedMessageProperty().addListener((observable, oldValue, newValue) -> {
            Message message = newValue;
            // Only Sparkplug B topics are taken, and only while receiving is switched on.
            // Everything else is ignored here.
            if ((message != null) && (message.getTopic().isSparkplugBTopic()) && (receiveSparkplugMessagesToggleSwitch.isSelected())) {
                LOGGER.info("RECEIVED SPARKPLUG TOPIC: " + message.getTopic().getName());
                SparkplugMessage sparkplugMessage = SparkplugMessage.from(message);
                addSparkplugMessage(sparkplugMessage);
            }
        });

        initHistoryTableView();
    }

    private void initHistoryTableView() {
        historyFilterComboBox.setItems(FXCollections.observableArrayList(HistoryFilter.values()));
        // Only toString is used; fromString returns null, so typed text is never turned into a
        // filter.
        historyFilterComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(HistoryFilter filter) {
                return filter == null ? "" : resources.getString(filter.getMessageKey());
            }

            @Override
            public HistoryFilter fromString(String string) {
                return null;
            }
        });
        historyFilterComboBox.getSelectionModel().select(HistoryFilter.ALL);
        // A filter change can drop the selected row, so the newest visible message is selected
        // again.
        historyFilterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            rebuildHistoryRows();
            selectNewestHistoryRow();
        });

        historyTableView.setItems(historyRows);

        // Gap rows have no message, so every value factory returns null for them instead of
        // dereferencing getMessage().
        historyReceivedAtColumn.setCellValueFactory(cellData ->
            cellData.getValue().isGap() ? null : cellData.getValue().getMessage().receivedAtProperty());
        historyReceivedAtColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                // A gap row has a null cell value, so the row object is read from the TableRow to
                // render the gap text in this column.
                SparkplugHistoryRow row = getTableRow() == null ? null : getTableRow().getItem();
                if (empty || row == null || !row.isGap()) {
                    setText(!empty && item != null
                            ? AppResources.RECEIVED_MESSAGES_DATETIME_FORMAT.format(item)
                            : null);
                } else {
                    setText("⚠ " + MessageFormat.format(resources.getString("sparkplug.history.gap.row"),
                            row.getMissedCount(), row.getMissingSeqRange()));
                }
            }
        });
        historyMessageTypeColumn.setCellValueFactory(cellData ->
                cellData.getValue().isGap() ? null : cellData.getValue().getMessage().messageTypeProperty());
        historySeqColumn.setCellValueFactory(cellData ->
                cellData.getValue().isGap() ? null : cellData.getValue().getMessage().seqProperty());
        historyHistoricalColumn.setCellValueFactory(cellData ->
                cellData.getValue().isGap() ? null : cellData.getValue().getMessage().hasHistoricalMetricsProperty());
        historyHistoricalColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || !Boolean.TRUE.equals(item) ? null : "✓");
            }
        });

        historyTableView.setRowFactory(tableView -> new TableRow<>() {
            @Override
            protected void updateItem(SparkplugHistoryRow item, boolean empty) {
                super.updateItem(item, empty);
                // Rows are reused, so the classes, tooltip and disabled state left by the previous
                // item are cleared before the new item's are applied.
                getStyleClass().remove("sparkplug-historical-row");
                getStyleClass().remove("sparkplug-seq-gap-row");
                setTooltip(null);
                setDisable(false);
                if (empty || item == null) {
                    return;
                }
                if (item.isGap()) {
                    getStyleClass().add("sparkplug-seq-gap-row");
                    // Gap rows are disabled so they cannot be picked. The selection listener below
                    // also ignores them, since they carry no message.
                    setDisable(true);
                    setTooltip(new Tooltip(MessageFormat.format(
                            resources.getString("sparkplug.history.tooltip.seqGap"),
                            item.getMissedCount(), item.getMissingSeqRange())));
                } else if (item.getMessage().hasHistoricalMetrics()) {
                    getStyleClass().add("sparkplug-historical-row");
                }
            }
        });

        historyTableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selectedRow) -> {
            if ((selectedRow != null) && !selectedRow.isGap()) {
                setSparkplugMessage(selectedRow.getMessage());
                updateDetailsView();
            }
        });
    }

    /**
     * The listener must come off the previous topic's list. Otherwise its later messages would
     * keep rebuilding this table.
     */
    private void showHistoryForTopic(String topic) {
        displayedTopic = topic;
        if (displayedHistory != null) {
            displayedHistory.removeListener(displayedHistoryListener);
        }
        displayedHistory = sparkplugMessagesModel.history(topic);
        displayedHistory.addListener(displayedHistoryListener);
        rebuildHistoryRows();
    }

    private void rebuildHistoryRows() {
        if (displayedHistory == null) {
            historyRows.clear();
            return;
        }
        Predicate<SparkplugMessage> filter = getHistoryFilterPredicate();
        List<SparkplugHistoryRow> rows = new ArrayList<>();
        // A gap row is added before any message that reports missed messages, even when the filter
        // hides that message. For example, seq 3 then seq 6 with two missed gives rows 3, gap, 6
        // under ALL, and just the gap under a filter that drops both.
        for (SparkplugMessage message : displayedHistory) {
            if (message.getMissedMessagesBefore() != null) {
                rows.add(SparkplugHistoryRow.gap(message));
            }
            if (filter.test(message)) {
                rows.add(SparkplugHistoryRow.of(message));
            }
        }
        historyRows.setAll(rows);
    }

    /**
     * A missing selection counts as ALL.
     */
    private Predicate<SparkplugMessage> getHistoryFilterPredicate() {
        HistoryFilter filter = historyFilterComboBox.getSelectionModel().getSelectedItem();
        if (filter == null) {
            filter = HistoryFilter.ALL;
        }
        switch (filter) {
        case LIVE:
            return message -> !message.hasHistoricalMetrics();
        case HISTORICAL:
            return SparkplugMessage::hasHistoricalMetrics;
        case ALL:
        default:
            return message -> true;
        }
    }

    private void selectNewestHistoryRow() {
        // The scan runs from the end and skips gap rows. When only gaps or no rows remain, the
        // selection and payload text are cleared, but the header labels are kept.
        for (int i = historyTableView.getItems().size() - 1; i >= 0; i--) {
            if (!historyTableView.getItems().get(i).isGap()) {
                historyTableView.getSelectionModel().select(i);
                historyTableView.scrollTo(i);
                return;
            }
        }
        historyTableView.getSelectionModel().clearSelection();
        payloadTextArea.setText("");
    }

    /**
     * The property is created on first access, so every reader goes through this method rather
     * than the field.
     * The property is created lazily on first access, so callers never get null.
     */
    public ObjectProperty<SparkplugMessage> sparkplugMessageProperty() {
        if (sparkplugMessageProperty == null) {
            sparkplugMessageProperty =  new SimpleObjectProperty<SparkplugMessage>();
        }
        return sparkplugMessageProperty;
    }

    /**
     * Get the currently selected sparkplugMessage property.
     *
     * @return the current property.
     */
    public Optional<SparkplugMessage> getSparkplugMessage() {
        return Optional.ofNullable(sparkplugMessageProperty().get());
    }

    /**
     * Set the current sparkplugMessage property.
     *
     * @param sparkplugMessage the sparkplugMessage to set
     */
    public void setSparkplugMessage(SparkplugMessage sparkplugMessage) {
        sparkplugMessageProperty().set(sparkplugMessage);
    }

    /**
     * Open a webpage showing information about Sparkplug.
     */
    @FXML
    public void onAboutSparkplug() {
        /* open default browser */
        try {
            // Failures to build the URI or open the browser are only logged.
            // Browser and URI failures are logged only, and the view carries on.
            Desktop.getDesktop().browse(new URI("https://sparkplug.eclipse.org"));
        } catch (URISyntaxException | IOException ex) {
            LOGGER.error(ex);
        }
    }

    /**
     *
     * The Sparkplug Node.
     *
     */
    private static class SparkplugNode {

        private enum SparkplugNodeType {
            NAMESPACE,
            GROUP_ID,
            MESSAGE_TYPE,
            EDGE_NODE_ID,
            DEVICE_ID,
            NONE
        }

        private final SparkplugNodeType nodetype;
        private final SparkplugMessage sparkplugMessage;
        private int childCount;

        private SparkplugNode(final SparkplugNodeType nodetype, final SparkplugMessage sparkplugMessage) {
            this.nodetype = nodetype;
            this.sparkplugMessage = sparkplugMessage;
            this.childCount = 0;
        }

        public static SparkplugNode from(final SparkplugNodeType nodetype) {
            // A node built this way has no message. getName must not read the message for such a
            // node, which is why NONE falls through to the fixed label.
            return new SparkplugNode(nodetype, null);
        }

        public static SparkplugNode from(final SparkplugNodeType nodetype, final SparkplugMessage sparkplugMessage) {
            return new SparkplugNode(nodetype, sparkplugMessage);
        }

        public SparkplugNodeType getNodetype() {
            return nodetype;
        }

        public SparkplugMessage getSparkplugMessage() {
            return sparkplugMessage;
        }

        /**
         * Every level but NONE reads the message, so only the root node may hold a null message.
         */
        public String getName() {
            switch (getNodetype()) {
                case NAMESPACE:
                    return sparkplugMessage.getNamespace();

                case GROUP_ID:
                    return sparkplugMessage.getGroupId();

                case MESSAGE_TYPE:
                    return sparkplugMessage.getMessageType();

                case EDGE_NODE_ID:
                    return sparkplugMessage.getEdgeNodeId();

                case DEVICE_ID:
                    return sparkplugMessage.getDeviceId();

            }
            // This is the label for NONE, which is the root node.
            return "Sparkplug Messages";
        }

        /**
         * This writes into the message object the node was created with, not into a copy held by
         * the node.
         */
        public void setPayload(byte[] paylaod) {
            this.sparkplugMessage.setPayload(paylaod);
        }

        public int getChildCount() {
            return childCount;
        }

        public void setChildCount(int childCount) {
            this.childCount = childCount;
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * Get the child of the given type whose name matches the message, creating it if missing.
     * A child matches only when both its level type and its name for that level equal the incoming
     * message's. When nothing matches, a new child is appended that holds this message. A newly
     * created leaf is never selected here; only an existing leaf follows the message flow.
     *
     * @param parent        the parent tree item
     * @param newChildType  the node type of the child
     * @param newChildValue the message the child belongs to
     * @return the existing or newly created child
     */
    private TreeItem<SparkplugNode> getOrCreateChild(TreeItem<SparkplugNode> parent, SparkplugNode.SparkplugNodeType newChildType, SparkplugMessage newChildValue) {

        // Is Child already added?
        for (TreeItem<SparkplugNode>child : parent.getChildren()) {
            // A child matches only when both its node type and its name equal the level taken from the
            // incoming message. Messages that share a prefix therefore share the nodes of that prefix.
            if (child.getValue().getNodetype().equals(newChildType)) {
                String childName = "";
                switch (child.getValue().getNodetype()) {
                case NAMESPACE:
                    childName = newChildValue.getNamespace();
                    break;
                case GROUP_ID:
                    childName = newChildValue.getGroupId();
                    break;
                case MESSAGE_TYPE:
                    childName = newChildValue.getMessageType();
                    break;
                case EDGE_NODE_ID:
                    childName = newChildValue.getEdgeNodeId();
                    break;
                case DEVICE_ID:
                    childName = newChildValue.getDeviceId();
                    break;
                default:
                    break;
                }

                // childName stays "" for a type that has no topic level, such as NONE.
                if (child.getValue().getName().equals(childName)) {
                    //
                    // select tree node if follow message flow is set
                    //
                    // A leaf keeps the message it was created with, and its payload stays that
                    // message's: the message is also the first entry of the topic's history.
                    // Selecting it fires sparkplugTreeViewSelectionChanged, which switches the
                    // history to this topic.
                    if (child.isLeaf()) {
                        if (followMessageFlowToggleSwitch.isSelected()) {
                            // select the treeitem, this will update the details view
                            sparkplugTreeView.getSelectionModel().select(child);
                        }
                    }
                    // Inner nodes refresh their count each time a message passes through them.
                    // updateTreeView covers the parents of leaves.
                    // update child count in the treecell
                    child.getValue().setChildCount(child.getChildren().size());

                    // return child
                    return child;
                }
            }
        }
        // A new node is bound to the message that first reached this level, and its displayed name
        // comes from that message. Its child count starts at 0; its parent's count takes it in.
        TreeItem<SparkplugNode> newChild = new TreeItem<>(SparkplugNode.from(newChildType, newChildValue));
        parent.getChildren().add(newChild);
        parent.getValue().setChildCount(parent.getChildren().size());
        return newChild;
    }

    /**
     * Store sparkplug messages by topic.
     * The store is the model's latest message per topic.
     */
    private Map<String, SparkplugMessage> getSparkplugMessagesMap() {
        return sparkplugMessagesModel.getSparkplugMessagesMap();
    }

    /**
     * Get the stored Sparkplug message by topic.
     *
     * @param topicName the topic name
     * @return the optional message stored for the topic
     */
    private Optional<SparkplugMessage> getSparkplugMessagesByTopic(final String topicName) {
        return sparkplugMessagesModel.getSparkplugMessagesByTopic(topicName);
    }

    /**
     * Select the SparkplugMessage instance that the selected tree item holds.
     *
     * @param item the selected tree item
     */
    public void sparkplugTreeViewSelectionChanged(TreeItem<SparkplugNode> item) {
        // Only leaves carry a topic with history. Selecting an inner node, the root or nothing
        // clears the details and detaches the history.
        if ((item != null) && (item.getValue().getSparkplugMessage() != null) && (item.isLeaf())) {
            // Show this topic's history and select its newest message
            showHistoryForTopic(item.getValue().getSparkplugMessage().getTopic());
            selectNewestHistoryRow();
        } else {
            // all the other items, e.g. the root, which holds no message
            resetDetails();
        }
    }

    /**
     * @return the currently selected payload converter.
     */
    private Optional<PayloadDecoder> getPayloadDecoder() {
        return Optional.ofNullable(payloadConverterComboBox.getSelectionModel().getSelectedItem());
    }

    private void updateDetailsView() {
        if (getSparkplugMessage().isPresent()) {
            final SparkplugMessage message = getSparkplugMessage().get();
            namespaceLabel.setText(message.getNamespace());
            groupIdLabel.setText(message.getGroupId());
            messageTypeLabel.setText(message.getMessageType());
            edgeNodeIdLabel.setText(message.getEdgeNodeId());
            deviceIdLabel.setText(message.getDeviceId());

            updatePayloadTextArea();
        }
    }

    private void debug(final SparkplugMessage sparkplugMessage) {
        final SparkplugBPayloadDecoder decoder = new SparkplugBPayloadDecoder();
        try {
            SparkplugBPayload sparkplugBPayload = decoder.buildFromByteArray(sparkplugMessage.getPayload(), new MetricDataTypeMap());
            System.out.println(sparkplugBPayload.getMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the payload text area using the Payload Converter API.
     */
    private void updatePayloadTextArea() {
        if (getSparkplugMessage().isPresent()) {
            // The selected decoder wins. Without one, the raw payload is shown as a string.
            if (getPayloadDecoder().isPresent()) {
                payloadTextArea.setText("");
                // The selected decoder's output is shown as it is returned.
                payloadTextArea.setText(getPayloadDecoder().get().decode(getSparkplugMessage().get().getPayload()));
            } else {
                payloadTextArea.setText("");
                // With no decoder selected, the raw payload bytes are shown through the plain
                // string conversion.
                payloadTextArea.setText(PayloadConverterUtil.getPayloadAsString(getSparkplugMessage().get().getPayload()));
            }
        }
    }

    /**
     * Reset all details view.
     */
    private void resetDetails() {
        payloadTextArea.setText("");
        namespaceLabel.setText("");
        groupIdLabel.setText("");
        messageTypeLabel.setText("");
        edgeNodeIdLabel.setText("");
        deviceIdLabel.setText("");
        displayedTopic = null;
        // Detaching here keeps new messages on the old topic from refilling the cleared table.
        if (displayedHistory != null) {
            displayedHistory.removeListener(displayedHistoryListener);
            displayedHistory = null;
        }
        historyRows.clear();
    }

    //
    // Classes for proper ui update through datamodel
    //
    private final class SparkplugTreeCell extends TreeCell<SparkplugNode> {

        private final Label nameLabel;

        private final Label childCountLabel = new Label();

        private final HBox hBox;

        private final ContextMenu edgeNodeContextMenu;

        private final ContextMenu deviceContextMenu;

        public SparkplugTreeCell() {
            nameLabel = new Label();
            // One HBox per cell is built once here and reused on every updateItem call.
            hBox = new HBox(nameLabel, childCountLabel);
            hBox.setAlignment(Pos.CENTER_LEFT);
            hBox.setSpacing(4d);
            HBox.setHgrow(hBox, Priority.ALWAYS);
            edgeNodeContextMenu = commandContextMenu("sparkplug.tree.menu.requestNodeRebirth",
                    "sparkplug.tree.menu.sendNodeCommand");
            deviceContextMenu = commandContextMenu("sparkplug.tree.menu.requestDeviceRebirth",
                    "sparkplug.tree.menu.sendDeviceCommand");
        }

        private ContextMenu commandContextMenu(String rebirthKey, String commandKey) {
            MenuItem rebirthItem = new MenuItem(resources.getString(rebirthKey));
            // getItem() is read when the action fires, so the menu acts on whatever node the
            // reused cell shows at that moment.
            rebirthItem.setOnAction(event -> requestRebirth(getItem()));
            MenuItem commandItem = new MenuItem(resources.getString(commandKey));
            commandItem.setOnAction(event -> openCommandDialog(getItem()));
            // Commands and rebirth requests need a connected broker.
            rebirthItem.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());
            commandItem.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());
            return new ContextMenu(rebirthItem, commandItem);
        }

        @Override
        protected void updateItem(SparkplugNode item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                // Cells are reused, so an empty cell must drop the graphic left over from its
                // previous item.
                setText(null);
                setGraphic(null);
                setContextMenu(null);
            } else {
                // Cells are reused, so the menu is set on every update. Only edge node and device
                // levels offer commands.
                switch (item.getNodetype()) {
                case EDGE_NODE_ID:
                    setContextMenu(edgeNodeContextMenu);
                    break;
                case DEVICE_ID:
                    setContextMenu(deviceContextMenu);
                    break;
                default:
                    setContextMenu(null);
                    break;
                }

                nameLabel.setText(item.getName());
                // setAll resets the class left by a previous item before the message-type style
                // may replace it.
                nameLabel.getStyleClass().setAll("sparkplug-name-label");
                childCountLabel.setText(String.valueOf(item.getChildCount()));
                childCountLabel.getStyleClass().setAll("badge-sparkplug-count-label");
                // The badge is shown only for nodes with children.
                childCountLabel.setVisible(item.getChildCount() > 0);

                // extend styles
                switch (item.getNodetype()) {
                    case MESSAGE_TYPE:
                        // setAll replaces the default name style, so message-type nodes carry only
                        // this class.
                        nameLabel.getStyleClass().setAll("sparkplug-message-messagetype-label");
                        break;
                    default:
                        break;
                }

                setText(null);
                setGraphic(hBox);
            }
        }
    }

    private void requestRebirth(SparkplugNode node) {
        if ((node == null) || (node.getSparkplugMessage() == null)) {
            return;
        }
        // Any node that is not a device level is addressed as an edge node. Payload build errors
        // are logged and nothing is sent.
        boolean device = node.getNodetype() == SparkplugNode.SparkplugNodeType.DEVICE_ID;
        String topic = commandTopic(node.getSparkplugMessage(), device);
        try {
            publishCommand(topic, SparkplugCommandPayloadBuilder.rebirthPayload(device));
        } catch (Exception e) {
            LOGGER.warn("Could not build rebirth payload for {}", topic, e);
        }
    }

    private void openCommandDialog(SparkplugNode node) {
        if ((node == null) || (node.getSparkplugMessage() == null)) {
            return;
        }
        boolean device = node.getNodetype() == SparkplugNode.SparkplugNodeType.DEVICE_ID;
        String topic = commandTopic(node.getSparkplugMessage(), device);
        SparkplugCommandDialogController dialog = stages.getSparkplugCommandDialogController();
        dialog.configure(topic, device);
        stages.showAndWaitSparkplugCommandDialog();
        // Nothing is published when the dialog returns no command.
        dialog.getCommand().ifPresent(command -> {
            try {
                publishCommand(topic, SparkplugCommandPayloadBuilder.commandPayload(
                        command.metricName(), command.dataType(), command.value()));
            } catch (Exception e) {
                LOGGER.warn("Could not build command payload for {}", topic, e);
            }
        });
    }

    private void publishCommand(String topic, byte[] payload) {
        // Commands go out at QoS 0 without retain. A failed publish is only logged,
        // asynchronously.
        mqttClient.publish(topic, payload, 0, false).whenComplete((result, throwable) -> {
            if (throwable != null) {
                LOGGER.warn("Sending Sparkplug command to {} failed", topic, throwable);
            }
        });
    }

    private String commandTopic(SparkplugMessage message, boolean device) {
        // For namespace "spBv1.0", group "G1", edge node "E1" and device "D1", a device gives
        // "spBv1.0/G1/DCMD/E1/D1". The edge node gives "spBv1.0/G1/NCMD/E1".
        String topic = message.getNamespace() + "/" + message.getGroupId()
                + "/" + (device ? "DCMD" : "NCMD") + "/" + message.getEdgeNodeId();
        return device ? topic + "/" + message.getDeviceId() : topic;
    }

    /**
     * Store the message and add its topic levels to the tree.
     *
     * @param sparkplugMessage the received message
     */
    private void addSparkplugMessage(final SparkplugMessage sparkplugMessage) {
        // The message goes into the model before the tree is touched. If the topic's history is on
        // display, its list listener has already rebuilt the rows when selectNewestHistoryRow runs
        // below.
        // Messages are keyed by full topic, so a later message on the same topic replaces the
        // earlier one.
        sparkplugMessagesModel.add(sparkplugMessage);

        // iterate sparkplug topic tree
        TreeItem<SparkplugNode> current = rootItem;
        // String.split drops trailing empty strings, so "a/b/" yields 2 levels rather than 3.
        String[] topicSplit = sparkplugMessage.getTopic().split("/");
        // Topic level i becomes a node of type SparkplugNodeType.values()[i], so the tree goes
        // NAMESPACE, GROUP_ID, MESSAGE_TYPE, EDGE_NODE_ID, DEVICE_ID. For example
        // "spBv1.0/G1/DDATA/E1/D1" puts the message type above the edge node. A sixth level would
        // map to NONE, and a seventh would run past the enum.
        for (int i = 0; i < topicSplit.length; i++) {
            // Topic level i maps to the enum constant with ordinal i, so the order of
            // SparkplugNodeType must follow the order of topic levels. For example,
            // "spBv1.0/G1/DDATA/E1/D1" splits into 5 parts that become NAMESPACE, GROUP_ID,
            // MESSAGE_TYPE, EDGE_NODE_ID and DEVICE_ID nodes. A 4-level node topic stops at
            // EDGE_NODE_ID, so that node is a leaf.
            current = getOrCreateChild(current, SparkplugNode.SparkplugNodeType.values()[i], sparkplugMessage);
        }

        // expand tree view
        if (autoexpandTreeToggleSwitch.isSelected()) {
            TreeViewUtil.expandAll(rootItem);
        }

        // update tree view, and redraw the cells with the new counts
        updateTreeView(rootItem);
        sparkplugTreeView.refresh();

        // With follow on, the history jumps to the incoming topic and its newest row. The equality
        // check skips a second switch when the tree selection has already shown this topic. With
        // follow off, the current selection is kept unless this topic is on display with nothing
        // selected.
        if (followMessageFlowToggleSwitch.isSelected()) {
            if (!sparkplugMessage.getTopic().equals(displayedTopic)) {
                showHistoryForTopic(sparkplugMessage.getTopic());
            }
            selectNewestHistoryRow();
        } else if (sparkplugMessage.getTopic().equals(displayedTopic)
                && historyTableView.getSelectionModel().isEmpty()) {
            selectNewestHistoryRow();
        }
    }

    /**
     * Update the child counts of the tree.
     * Each parent with at least one leaf child gets its child count set. A parent whose children
     * all have children is only counted in getOrCreateChild.
     *
     * @param root the item to start from
     */
    private void updateTreeView(final TreeItem<SparkplugNode> root) {
        // Each parent's count is the number of its direct children, not of all descendants. For
        // example, an edge node with 3 device leaves shows 3. Counts are written only for parents
        // that have at least one leaf child.
        for (TreeItem<SparkplugNode> child : root.getChildren()) {
            if (child.getChildren().isEmpty()) {
                child.getParent().getValue().setChildCount(child.getParent().getChildren().size());
            } else {
                updateTreeView(child);
            }
        }
    }

    @FXML
    public void onSaveAsRaw() {
        LOGGER.info("onSaveAsRaw()");
        final Optional<File> optFile = selectFileToSave();
        // The save dialog is shown even with no message selected, but a file is only written when
        // both a file and a message are present.
        // Nothing is written unless both a target file and a current message exist.
        if (optFile.isPresent() && getSparkplugMessage().isPresent()) {
            final File selectedFile = optFile.get();
            MessagesDumpUtil.get().saveAsRaw(getSparkplugMessage().get().getPayload(), selectedFile);
        }
    }

    @FXML
    public void onSaveAsText() {
        LOGGER.info("onSaveAsText()");
        final Optional<File> optFile = selectFileToSave();
        if (optFile.isPresent() && getSparkplugMessage().isPresent()) {
            final File selectedFile = optFile.get();
            MessagesDumpUtil.get().saveAsText(getSparkplugMessage().get().getPayload(), selectedFile);
        }
    }

    @FXML
    public void onSaveAsJSON() {
        LOGGER.info("onSaveAsJSON()");
        final Optional<File> optFile = selectFileToSave();
        if (optFile.isPresent() && getSparkplugMessage().isPresent()) {
            final File selectedFile = optFile.get();
            MessagesDumpUtil.get().saveAsJSON(getSparkplugMessage().get().getPayload(), selectedFile);
        }
    }

    @FXML
    public void onSaveAsBase64() {
        LOGGER.info("onSaveAsBase64()");
        final Optional<File> optFile = selectFileToSave();
        if (optFile.isPresent() && getSparkplugMessage().isPresent()) {
            final File selectedFile = optFile.get();
            MessagesDumpUtil.get().saveAsBase64(getSparkplugMessage().get().getPayload(), selectedFile);
        }
    }

    @FXML
    public void onSaveAsHex() {
        LOGGER.info("onSaveAsHex()");
        final Optional<File> optFile = selectFileToSave();
        if (optFile.isPresent() && getSparkplugMessage().isPresent()) {
            final File selectedFile = optFile.get();
            MessagesDumpUtil.get().saveAsHex(getSparkplugMessage().get().getPayload(), selectedFile);
        }
    }

    /**
     * Show file chooser dialog to select a file to save messages', raw bytes or encoded as a text.
     *
     * @return the optional selected file.
     */
    private Optional<File> selectFileToSave() {
        // A cancelled dialog gives null, which becomes an empty Optional, and the save handlers
        // then write nothing.
        return Optional.ofNullable(MessagesDumpUtil.get().showSaveFileDialog(mqttFXAppModel,
                resources.getString("message.details.filechooser.title.SavePayload"),
                rootPane.getScene().getWindow()));
    }

    // Filter options of the history table, with their resource keys
    private enum HistoryFilter {
        ALL("sparkplug.history.filter.all"),
        LIVE("sparkplug.history.filter.live"),
        HISTORICAL("sparkplug.history.filter.historical");

        private final String messageKey;

        HistoryFilter(String messageKey) {
            this.messageKey = messageKey;
        }

        public String getMessageKey() {
            return messageKey;
        }
    }
}
