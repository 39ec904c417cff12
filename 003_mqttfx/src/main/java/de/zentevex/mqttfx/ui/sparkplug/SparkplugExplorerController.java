package de.zentevex.mqttfx.ui.sparkplug;

import de.jensd.addon.decoder.PayloadDecoder;
import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.zentevex.mqttfx.addon.payload.decoders.PayloadDecodersRegistry;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.SparkplugMessage;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.util.MessagesDumpUtil;
import de.zentevex.mqttfx.util.PayloadConverterUtil;
import de.zentevex.mqttfx.util.TreeViewUtil;

import jakarta.inject.Inject;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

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

    @Inject
    private MqttFXAppModel mqttFXAppModel;
    @Inject
    private MqttFXClientModel mqttFXClientModel;
    @Inject
    private PayloadDecodersRegistry addOnRegistry;
    @Inject
    private MqttFXClient mqttClient;

    /**
     * The sparkplug messages property.
     */
    private ObjectProperty<SparkplugMessage> sparkplugMessageMessageProperty;

    /**
     * The root item of the tree.
     */
    private TreeItem<SparkplugNode> rootItem;

    private PayloadDecoder sparkplugPayloadDecoder;

    /**
     * Store sparkplug messages by topic.
     */
    private Map<String, SparkplugMessage> sparkplugMessagesMap;

    /**
     * Toggle Switches
     */
    private ToggleSwitch receiveSparkplugMessagesToggleSwitch;
    private ToggleSwitch followMessageFlowToggleSwitch;
    private ToggleSwitch autoexpandTreeToggleSwitch;

    @FXML
    public void initialize() {
        // subscribe anonymous change listener for subscription change on broker to reflect in UI
        mqttFXClientModel.sparkplugSubscribedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            // Setting the switch fires the listener on its selected property, which subscribes or
            // unsubscribes only while the broker is connected.
            receiveSparkplugMessagesToggleSwitch.setSelected((Boolean) newValue);
        });

        // subscribe anonymous change listener for disconnected from broker to reflect in UI
        mqttFXClientModel.brokerConnectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if (((Boolean) newValue).equals(Boolean.FALSE)) {
                // Clearing the switch on disconnect fires the selected-property listener, but no
                // unsubscribe call follows because the broker is no longer connected.
                receiveSparkplugMessagesToggleSwitch.setSelected(false);
            }
        });

        // The switches are created after the listeners above are registered. This is fine because
        // those listeners read the fields only when they fire.
        receiveSparkplugMessagesToggleSwitch = new ToggleSwitch(resources.getString("sparkplug.toggleButton.receiveMessages"));
        followMessageFlowToggleSwitch = new ToggleSwitch(resources.getString("sparkplug.toggleButton.followMessageFlow"));
        followMessageFlowToggleSwitch.setSelected(true);
        autoexpandTreeToggleSwitch = new ToggleSwitch(resources.getString("sparkplug.toggleButton.autoexpandTree"));
        autoexpandTreeToggleSwitch.setSelected(true);

        payloadConverterComboBox.setItems(addOnRegistry.getPayloadConverters());
        // The stored decoder is selected before the listener is added, so this initial selection
        // is not written back and does not redraw.
        payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
        payloadConverterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // The choice is kept in the client model so that it outlives this view, and the
            // current message is then redrawn with it.
            mqttFXClientModel.setLastSelectedPayloadDecoder(newValue);
            updateDetailsView();
        });

        treeViewControlsBox.getChildren().add(receiveSparkplugMessagesToggleSwitch);
        treeViewControlsBox.getChildren().add(followMessageFlowToggleSwitch);
        treeViewControlsBox.getChildren().add(autoexpandTreeToggleSwitch);

        // initialize details view
        resetDetails();

        // logo
        sparkplugLogoImageView.setImage(sparkplugLogo);
        sparkplugLogoImageView.setFitWidth(200);

        // get payload decoder
        sparkplugPayloadDecoder = addOnRegistry.getPayloadDecoderById("sparkplug_decoder_pretty_format");

        // The messages box stays disabled while no broker connection exists.
        sparkplugMessagesBox.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());

        //
        // message notifier toggle button
        //
        receiveSparkplugMessagesToggleSwitch.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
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

        //
        // treeview
        //
        rootItem = new TreeItem(SparkplugNode.from(SparkplugNode.SparkplugNodeType.NONE));
        sparkplugTreeView.setRoot(rootItem);
        sparkplugTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            sparkplugTreeViewSelectionChanged((TreeItem<SparkplugNode>) newValue);
        });
        // this is needed to add counter label in treecell
        sparkplugTreeView.setCellFactory(new Callback<TreeView<SparkplugNode>, TreeCell<SparkplugNode>>() {
            @Override
            public TreeCell<SparkplugNode> call(TreeView<SparkplugNode> treeView) {
                return new SparkplugTreeCell();
            }
        });

        // listen to the last received message property of the client model
        mqttFXClientModel.lastReceivedMessageProperty().addListener((ChangeListener) (observable, oldValue, message) -> {
            // Messages are taken in only while the receive switch is on. Non-Sparkplug topics and
            // null values are ignored.
            if (message != null && ((Message) message).getTopic().isSparkplugBTopic() && receiveSparkplugMessagesToggleSwitch.isSelected()) {
                LOGGER.info("RECEIVED SPARKPLUG TOPIC: " + ((Message) message).getTopic().getName());
                SparkplugMessage sparkplugMessage = SparkplugMessage.from((Message) message);
                addSparkplugMessage(sparkplugMessage);
            }
        });
    }

    /**
     * The property is created on first access, so every reader goes through this method rather
     * than the field.
     */
    public ObjectProperty<SparkplugMessage> sparkplugMessageMessageProperty() {
        if (sparkplugMessageMessageProperty == null) {
            sparkplugMessageMessageProperty = new SimpleObjectProperty();
        }

        return sparkplugMessageMessageProperty;
    }

    /**
     * Get the currently selected sparkplugMessage property.
     *
     * @return the current property.
     */
    public Optional<SparkplugMessage> getSparkplugMessage() {
        return Optional.ofNullable(sparkplugMessageMessageProperty().get());
    }

    /**
     * Set the current sparkplugMessage property.
     *
     * @param sparkplugMessage the sparkplugMessage to set
     */
    public void setSparkplugMessage(final SparkplugMessage sparkplugMessage) {
        sparkplugMessageMessageProperty().set(sparkplugMessage);
    }

    /**
     * Open a webpage showing information about Sparkplug.
     */
    @FXML
    public void onAboutSparkplug() {
        /* open default browser */
        try {
            // Browser and URI failures are logged only, and the view carries on.
            Desktop.getDesktop().browse(new URI("https://sparkplug.eclipse.org"));
        } catch (URISyntaxException | IOException ex) {
            LOGGER.error(ex);
        }
    }

    /**
     * Get the child of the given type whose name matches the message, creating it if missing.
     *
     * @param parent        the parent tree item
     * @param newChildType  the node type of the child
     * @param newChildValue the message the child belongs to
     * @return the existing or newly created child
     */
    private TreeItem<SparkplugNode> getOrCreateChild(TreeItem<SparkplugNode> parent, SparkplugNode.SparkplugNodeType newChildType, final SparkplugMessage newChildValue) {
        // A child matches only when both its node type and its name equal the level taken from the
        // incoming message. Messages that share a prefix therefore share the nodes of that prefix.
        for (TreeItem<SparkplugNode> child : parent.getChildren()) {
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
                }

                // childName stays "" for a type that has no topic level, such as NONE.
                if (child.getValue().getName().equals(childName)) {
                    //
                    // update payload in details view at each mqtt message in leaf nodes
                    //
                    if (child.isLeaf()) {
                        // A node keeps the SparkplugMessage it was created with, and only that
                        // message's payload is overwritten. The leaf therefore always holds the
                        // latest bytes, while its topic fields stay those of the first message.
                        child.getValue().setPayload(newChildValue.getPayload());

                        //
                        // select tree node if follow message flow is set
                        //
                        if (followMessageFlowToggleSwitch.isSelected()) {
                            // select the treeitem, this will update the details view
                            sparkplugTreeView.getSelectionModel().select(child);
                            // set the property for the details view
                            setSparkplugMessage(child.getValue().getSparkplugMessage());
                            // This call redraws the details for the leaf just selected.
                            // addSparkplugMessage then sets the property again to the same
                            // incoming message.
                            updateDetailsView();

                        }

                    }
                    // update child count in the treecell
                    child.getValue().setChildCount(child.getChildren().size());

                    // return child
                    return child;
                }
            }
        }
        // A new node is bound to the message that first reached this level, and its displayed name
        // comes from that message. Its child count starts at 0 and is set later by updateTreeView.
        TreeItem<SparkplugNode> newChild = new TreeItem<>(SparkplugNode.from(newChildType, newChildValue));
        parent.getChildren().add(newChild);
        return newChild;
    }

    private Map<String, SparkplugMessage> getSparkplugMessagesMap() {
        if (sparkplugMessagesMap == null) {
            sparkplugMessagesMap = new HashMap<>();
        }
        return sparkplugMessagesMap;
    }

    /**
     * Get the stored Sparkplug message by topic.
     *
     * @param topicName the topic name
     * @return the optional message stored for the topic
     */
    private Optional<SparkplugMessage> getSparkplugMessagesByTopic(final String topicName) {
        return Optional.ofNullable(getSparkplugMessagesMap().get(topicName));
    }

    /**
     * Select the SparkplugMessage instance that the selected tree item holds.
     *
     * @param item the selected tree item
     */
    public void sparkplugTreeViewSelectionChanged(final TreeItem<SparkplugNode> item) {
        // The root holds no message, so selecting it only clears the details.
        if (item.getValue().getSparkplugMessage() != null) {
            // Intermediate nodes hold a message too, so the lookup by topic can succeed for them.
            // The isLeaf check below keeps their details view empty.
            final Optional<SparkplugMessage> selectedMessage = getSparkplugMessagesByTopic(item.getValue().getSparkplugMessage().getTopic());
            // ensure payload update is only done for leaf nodes
            if (selectedMessage.isPresent() && item.isLeaf()) {
                setSparkplugMessage(selectedMessage.get());
                updateDetailsView();
            } else {
                // all the other items
                resetDetails();
            }
        } else {
            // item without a message, e.g. the root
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
            // Re-selecting the stored decoder keeps the combo box in step with a choice made
            // elsewhere. If it differs, the combo listener runs and calls this method once more,
            // this time with no change.
            payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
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
    }

    /**
     * Store the message and add its topic levels to the tree.
     *
     * @param sparkplugMessage the received message
     */
    private void addSparkplugMessage(final SparkplugMessage sparkplugMessage) {
        // Messages are keyed by full topic, so a later message on the same topic replaces the
        // earlier one.
        getSparkplugMessagesMap().put(sparkplugMessage.getTopic(), sparkplugMessage);

        // iterate sparkplug topic tree
        TreeItem<SparkplugNode> current = rootItem;
        // String.split drops trailing empty strings, so "a/b/" yields 2 levels rather than 3.
        String[] topicSplit = sparkplugMessage.getTopic().split("/");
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

        // update tree view
        updateTreeView(rootItem);

        // set the property for the details view
        setSparkplugMessage(sparkplugMessage);

        // While following the message flow, every incoming message is shown. Otherwise the details
        // refresh only when the selected node's topic equals the new message's topic.
        if (followMessageFlowToggleSwitch.isSelected()) {
            updateDetailsView();
        } else {
            // refresh payload details view in the case when selected message is leaf node and update the message is matching to
            // the selected item from the tree view
            final TreeItem<SparkplugNode> selectedItem = sparkplugTreeView.getSelectionModel().getSelectedItem();
            // The selected node may be the root, whose message is null, so both checks are needed
            // before comparing topics.
            if (selectedItem != null && selectedItem.getValue().getSparkplugMessage() != null
                    && selectedItem.getValue().getSparkplugMessage().getTopic().equals(sparkplugMessage.getTopic())) {
                updateDetailsView();
            }
        }
    }

    /**
     * Update the child counts of the tree.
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

    //
    // Classes for proper ui update through datamodel
    //
    private final class SparkplugTreeCell extends TreeCell<SparkplugNode> {

        private final Label nameLabel;

        private final Label childCountLabel = new Label();

        private final HBox hBox;

        public SparkplugTreeCell() {
            nameLabel = new Label();
            // One HBox per cell is built once here and reused on every updateItem call.
            hBox = new HBox(nameLabel, childCountLabel);
            hBox.setAlignment(Pos.CENTER_LEFT);
            hBox.setSpacing(4d);
            HBox.setHgrow(hBox, Priority.ALWAYS);
        }

        @Override
        protected void updateItem(SparkplugNode item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                // Cells are reused, so an empty cell must drop the graphic left over from its
                // previous item.
                setText(null);
                setGraphic(null);
            } else {
                nameLabel.setText(item.getName());
                nameLabel.getStyleClass().setAll("sparkplug-name-label");
                childCountLabel.setText(String.valueOf(item.getChildCount()));
                childCountLabel.getStyleClass().setAll("badge-sparkplug-count-label");
                // The count is filled in and styled, but the badge is kept hidden.
                childCountLabel.setVisible(false);

                // extend styles
                switch (item.getNodetype()) {
                    case MESSAGE_TYPE:
                        // setAll replaces the default name style, so message-type nodes carry only
                        // this class.
                        nameLabel.getStyleClass().setAll("sparkplug-message-messagetype-label");
                        break;

                }

                setText(null);
                setGraphic(hBox);
            }
        }
    }

}
