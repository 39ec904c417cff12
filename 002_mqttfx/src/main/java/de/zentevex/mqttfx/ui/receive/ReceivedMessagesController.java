/*
 * Drives the received-messages pane, which holds a list of subscribed topics, a table of received
 * messages and a detail area for one selected message. The client model's received-message list is
 * wrapped in a FilteredList that feeds the table. Selecting a row sets the details-message
 * property, and its listener refills the detail labels, the MQTT 5 fields and the payload text
 * area on the JavaFX thread. The payload decoder combo box and the model's last selected decoder
 * mirror each other, and any change decodes the shown payload again. Column widths are read from
 * the UI configuration and written back to it, and the save and dump handlers write the detail
 * message or the filtered list to a file the user picks.
 */
package de.zentevex.mqttfx.ui.receive;

import de.jensd.addon.decoder.PayloadDecoder;
import de.zentevex.mqttfx.addon.payload.decoders.PayloadDecodersRegistry;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5Message;
import de.zentevex.mqttfx.entities.Mqtt5UserProperty;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.cells.topic.TopicTile;
import de.zentevex.mqttfx.ui.dialogs.Dialogs;
import de.zentevex.mqttfx.util.IOUtil;
import de.zentevex.mqttfx.util.JavaFXUtil;
import de.zentevex.mqttfx.util.MessagesDumpUtil;
import de.zentevex.mqttfx.util.PayloadConverterUtil;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReceivedMessagesController extends VBox {

   /**
    * Records entry into the save and dump handlers and the size of each dump.
    */
   private static final Logger LOGGER = LogManager.getLogger(ReceivedMessagesController.class);

   /**
    * Supplies the localized texts for column headers, context-menu items and file-chooser titles.
    * A missing key makes getString throw MissingResourceException.
    */
   @FXML
   private ResourceBundle resources;

   @FXML
   private VBox rootPane;

   /**
    * Shows the model's subscribed-topic list through TopicListCell. Its selection is pushed into
    * the model as the last selected topic.
    */
   @FXML
   private ListView<Topic> subscribedTopicsListView;

   /**
    * Hidden in initialize. onShowReceivedMessagesAsList and onShowReceivedMessagesAsTable swap its
    * visibility with the table's.
    */
   @FXML
   private ListView<Message> receivedMessagesDetailsListView;

   /**
    * Main message table. It is backed by filteredMessages, so it shows only the messages that pass
    * the current predicate.
    */
   @FXML
   private TableView<Message> receivedMessagesDetailsTableView;

   /**
    * Shows the detail message's payload, decoded by the selected decoder or converted to a string
    * when no decoder is selected.
    */
   @FXML
   private TextArea selectedMessageTextArea;

   @FXML
   private TextField messageTopicLabel;

   @FXML
   private Label messageWildcardTopicLabel;

   @FXML
   private Label messageSequenceNumberLabel;

   @FXML
   private Label messageReceivedDateLabel;

   @FXML
   private Label messageQoSLabel;

   @FXML
   private Label messageDubLabel;

   @FXML
   private Label messageRetainedLabel;

   @FXML
   private Label messageMqttVersionLabel;

   @FXML
   private VBox messageDetailsBox;

   /**
    * Strip whose -INDICATOR-COLOR style variable is set to the detail message's color, or to white
    * when no message is shown.
    */
   @FXML
   private Parent colorIndicator;

   /**
    * Lists the registry's payload decoders. Its selection is what getPayloadDecoder returns.
    */
   @FXML
   private ComboBox<PayloadDecoder> payloadConverterComboBox;

   /**
    * Holds the MQTT 5 user properties of the detail message. It is cleared for other messages and
    * when nothing is shown.
    */
   @FXML
   private TableView<Mqtt5UserProperty> userPropertiesTable;

   @FXML
   private Label messageContentTypeLabel;

   @FXML
   private Label messageResponseTopicLabel;

   @FXML
   private Label messageExpiryIntervalLabel;

   @FXML
   private Label messageCorrelationDataLabel;

   @FXML
   private Label messagePayloadFormatIndicatorLabel;

   @FXML
   private ToggleButton listViewButton;

   @FXML
   private ToggleButton tableViewButton;

   @FXML
   private ToggleGroup receivedMessagesViewToggleGroup;

   /**
    * Each text change replaces the filtered list's predicate; see the listener in initialize.
    */
   @FXML
   private TextField topicFilterTextField;

   /**
    * Disabled through a binding for as long as the model reports no connected broker.
    */
   @FXML
   private SplitPane mainPane;

   @FXML
   private VBox metaDataBox;

   /**
    * Holds the MQTT 5 labels and is the target of the context menu built in
    * initMqtt5ValuesContextMenu.
    */
   @FXML
   private VBox mqtt5Box;

   /**
    * Per-client state read and written here: the broker connection flag, received messages,
    * subscribed topics, last selected decoder and topic, and the autoscroll flag.
    */
   @Inject
   private MqttFXClientModel mqttFXClientModel;

   /**
    * Application-wide state: the UI configuration that keeps the column widths, and the last
    * chosen directory for file dialogs.
    */
   @Inject
   private MqttFXAppModel mqttFXAppModel;

   /**
    * Provides the decoder list for the combo box and the MIME-type lookup used for MQTT 5 content
    * types.
    */
   @Inject
   private PayloadDecodersRegistry addOnRegistry;

   /**
    * Used to subscribe to a response topic, and handed to each TopicTile.
    */
   @Inject
   private MqttFXClient mqttClient;

   /**
    * Created lazily by detailsMessageProperty(). Access it through that method, because the field
    * stays null until the first call.
    */
   private ObjectProperty<Message> detailsMessageProperty;
   /**
    * Column fields are assigned in initMessagesTableView, which decides which of them go into the
    * table.
    */
   private TableColumn<Message, String> messageColorColumn;
   private TableColumn<Message, String> messageIdColumn;
   private TableColumn<Message, String> messageNameColumn;
   private TableColumn<Message, Integer> messageSequenceNumberColumn;
   private TableColumn<Message, LocalDateTime> receivedTimeColumn;
   private TableColumn<Message, String> topicColumn;
   private TableColumn<Message, ObjectProperty<Topic>> wildcardTopicColumn;
   private TableColumn<Message, Boolean> retainedColumn;
   private TableColumn<Message, Integer> qosColumn;
   private TableColumn<Message, Boolean> duplicateColumn;
   /**
    * View over the model's received-message list. The table, the autoscroll-selection listener and
    * onDumpFilteredMessages all read it, so a dump saves what the filter currently shows.
    */
   private FilteredList<Message> filteredMessages;

   /**
    * The order of steps matters here. filteredMessages must exist before initMessagesTableView
    * adds a listener to it. The details-message listener is registered before the final
    * updateMessageView call, and that call clears the detail area because no message is set yet.
    */
   @FXML
   public void initialize() {

      /* remove mqtt5 meta data box in community/free edition */
      if (AppInfo.isCommunityEdition()) {
         // Only the box node leaves the scene. The labels inside it stay referenced and are still
         // written by updateMessageDetailsView.
         metaDataBox.getChildren().remove(mqtt5Box);
      }

      /* toggle group contains two toggle buttons ListView and TableView */
      JavaFXUtil.get().addAlwaysOneSelectedSupport(receivedMessagesViewToggleGroup);

      /* the list view and table view buttons are hidden */
      listViewButton.setUserData("listView");
      listViewButton.setVisible(false);
      tableViewButton.setUserData("tableView");
      tableViewButton.setVisible(false);

      /* disable the big main pane as long as no broker has been connected */
      mainPane.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());

      /* listen to changes of selected payload decoder */
      mqttFXClientModel.lastSelectedPayloadDecoderProperty().addListener((observable, oldValue, newValue) -> {
         // Copies the model's decoder into the combo box. When the combo box caused the change,
         // the item is already selected, so selecting it again fires no new selection change and
         // the two listeners do not loop.
         payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
      });

      /* initialize ComboBox with PayloadDecoder of Addon Registry */
      payloadConverterComboBox.setItems(addOnRegistry.getPayloadConverters());

      /* lastly selected payload decoder has to be selected */
      payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());

      /* if the payload decoder get changed, all the other GUI controls need to be updated as well */
      payloadConverterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
         // Needs a non-null selection, because getContentType() is called on newValue directly.
         // When updateMessageDetailsView triggers this listener, the label is overwritten right
         // afterwards by the message's content type or by "-".
         messageContentTypeLabel.setText(newValue.getContentType());
         // Stores the choice, so the next message without a matching decoder falls back to it.
         mqttFXClientModel.setLastSelectedPayloadDecoder(newValue);
         // Decodes the current detail message again; this does nothing when no message is shown.
         updateMessageTextArea();
      });

      /* connect subscribedTopicsListView to mqttFXClientModel subscibedTopics */
      subscribedTopicsListView.setItems(mqttFXClientModel.getSubscribedTopics());
      // Each cell builds one TopicTile from the app model and the client. Cells are reused, so
      // updateItem only swaps the topic shown in the tile.
      subscribedTopicsListView.setCellFactory(listView -> new TopicListCell());

      /* "wrap" the ObservableList in a FilteredList (initially display all messages) */
      filteredMessages = new FilteredList<>(mqttFXClientModel.getReceivedMessages(), t -> true);

      /* filter all messages with "topicEnabled" */
      filteredMessages.setPredicate(Message::isTopicEnabled);

      /* set the filter Predicate whenever the filter changes */
      topicFilterTextField.textProperty().addListener((observable, oldValue, newValue) -> {
         // The predicate is replaced on every keystroke, so the FilteredList tests every received
         // message again each time.
         filteredMessages.setPredicate(message -> {
            // With text present, topicEnabled is ignored: a match in the topic name or in the
            // payload shows the message even if its topic is disabled. For example, the filter
            // "TEMP" becomes "temp" and matches the topic "home/Temp/1".
            if (newValue != null && !newValue.isEmpty()) {
               String lowerCaseFilter = newValue.toLowerCase();
               if (lowerCaseFilter.isEmpty()) {
                  return true;
               }
               // Case-insensitive substring test. getPayloadAsString runs for each message on
               // every filter change.
               return message.getTopic().getName().toLowerCase().contains(lowerCaseFilter) ||
                     message.getPayloadAsString().toLowerCase().contains(lowerCaseFilter);
            } else {
               // Null or empty text restores the default predicate, which shows only messages
               // whose topic is enabled.
               return message.isTopicEnabled();
            }
         });
      });

      // The table is the visible view from the start. The list view appears only through
      // onShowReceivedMessagesAsList.
      receivedMessagesDetailsListView.setVisible(false);
      receivedMessagesDetailsTableView.setItems(filteredMessages);

      /* if a message in the table view has been selected the selected message will be set as new "detailsMessage" */
      receivedMessagesDetailsTableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
         // A null newValue, for example after a right-click clears the selection, clears the
         // detail view through updateMessageView.
         setDetailsMessage(newValue);
      });

      /* configure the received messages table view */
      initMessagesTableView();

      subscribedTopicsListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
         // null is passed as well when the topic selection is cleared.
         mqttFXClientModel.setLastSelectedTopic(newValue);
      });

      // The property may be set from a thread other than the FX thread. In that case the refresh
      // is posted with Platform.runLater, and updateMessageView reads the property again when it
      // runs instead of using newValue.
      detailsMessageProperty().addListener((observable, oldValue, newValue) -> {
         if (Platform.isFxApplicationThread()) {
            updateMessageView();
         } else {
            Platform.runLater(() -> updateMessageView());
         }
      });

      // The detail box stays disabled while no message is shown.
      messageDetailsBox.disableProperty().bind(detailsMessageProperty().isNull());

      mqttFXClientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
         // A disconnect clears the detail message, which empties the detail area through the
         // listener above.
         if (!newValue) {
            setDetailsMessage(null);
         }
      });

      mqttFXClientModel.messagesViewAutoscrollProperty().addListener((observable, oldValue, newValue) -> {
         // Switching autoscroll on scrolls the table to the end right away, without waiting for a
         // new message.
         if (newValue) {
            receivedMessagesDetailsTableView.scrollTo(receivedMessagesDetailsTableView.getItems().size());
         }
      });

      // scroll to bottom if autoscroll is enabled
      mqttFXClientModel.getReceivedMessages().addListener((ListChangeListener<Message>) change -> {
         // Listens on the unfiltered source list, so the table scrolls even when the new message
         // is hidden by the filter.
         if (mqttFXClientModel.isMessagesViewAutoscroll()) {
            receivedMessagesDetailsTableView.scrollTo(receivedMessagesDetailsTableView.getItems().size());
         }
      });

      initUserPropertiesTable();

      initMqtt5ValuesContextMenu();

      // No detail message is set yet, so this empties every label and sets the indicator to white.
      updateMessageView();
   }

   /**
    * Builds one context menu for the MQTT 5 box with three items. Each item is enabled according
    * to a label's text: updateMessageDetailsView writes "-" into these labels for plain messages,
    * which disables the items.
    */
   private void initMqtt5ValuesContextMenu() {

      // create the context menu
      final ContextMenu contextMenu = new ContextMenu();

      // add context menu items
      final MenuItem copyCorrelationDataItem = new MenuItem(resources.getString("receive.copyCorrelationData"));
      copyCorrelationDataItem.setOnAction((event) -> {
         // Copies the label text as it is displayed.
         JavaFXUtil.get().copyToClipboard(messageCorrelationDataLabel.getText());
      });
      copyCorrelationDataItem.disableProperty().bind(messageCorrelationDataLabel.textProperty().isEqualTo("-"));
      contextMenu.getItems().add(copyCorrelationDataItem);

      final MenuItem copyResponseTopicItem = new MenuItem(resources.getString("receive.copyResponseTopic"));
      copyResponseTopicItem.setOnAction((event) -> {
         JavaFXUtil.get().copyToClipboard(messageResponseTopicLabel.getText());
      });
      copyResponseTopicItem.disableProperty().bind(messageResponseTopicLabel.textProperty().isEqualTo("-"));
      contextMenu.getItems().add(copyResponseTopicItem);

      final MenuItem subscribeToResponseTopicItem = new MenuItem(resources.getString("receive.subscribeToResponseTopic"));
      subscribeToResponseTopicItem.setOnAction((event) -> {
         // Subscribes using the text currently shown in the response-topic label.
         mqttClient.subscribe(messageResponseTopicLabel.getText());
      });
      subscribeToResponseTopicItem.disableProperty().bind(messageResponseTopicLabel.textProperty().isEqualTo("-"));
      contextMenu.getItems().add(subscribeToResponseTopicItem);

      // when user right clicks in the mqtt5 box, show the context menu
      mqtt5Box.setOnContextMenuRequested(event -> contextMenu.show(mqtt5Box, event.getScreenX(), event.getScreenY()));

   }

   /**
    * Creates the message columns. It restores each sized column's width from the UI configuration
    * and writes the width back on every change, then adds six columns to the table. It must run
    * after filteredMessages is created, because it adds the autoscroll-selection listener to that
    * list.
    */
   private void initMessagesTableView() {

      messageColorColumn = new TableColumn<>();
      // PropertyValueFactory looks up a property or getter named "color" on Message by reflection,
      // and the cell receives the color string.
      messageColorColumn.setCellValueFactory(new PropertyValueFactory<>("color"));

      // Min, max and pref width are all set to the stored value, so the user cannot resize the
      // color column.
      final double messageColorColumnWidth = mqttFXAppModel.getUIConfiguration().getMessageColorColumnWidth();
      messageColorColumn.setMinWidth(messageColorColumnWidth);
      messageColorColumn.setMaxWidth(messageColorColumnWidth);
      messageColorColumn.setPrefWidth(messageColorColumnWidth);
      // Stores the width on every width change, including changes made by the table layout as well
      // as user drags.
      messageColorColumn.widthProperty().addListener(new ChangeListener<Number>() {
         @Override
         public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
            mqttFXAppModel.getUIConfiguration().setMessageColorColumnWidth(newWidth.doubleValue());
         }
      });
      // The TableView recycles cells, so updateItem must reset the graphic on empty rows;
      // otherwise a stale indicator from an earlier message would stay visible.
      messageColorColumn.setCellFactory(column -> new TableCell<>() {
         @Override
         protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);

            setText(null);

            if ((item == null) || empty) {
               setGraphic(null);
            } else {
               // A new HBox is created on each update. Its width uses the value read at setup, not
               // any width stored later.
               final HBox colorIndicator = new HBox();
               colorIndicator.getStyleClass().setAll("color-indicator");
               colorIndicator.setPrefWidth(messageColorColumnWidth);
               colorIndicator.setMinWidth(messageColorColumnWidth);
               colorIndicator.setMaxWidth(messageColorColumnWidth);
               // The item is written into an inline style as a CSS variable value. For example,
               // "#FF0000" gives "-INDICATOR-COLOR: #FF0000".
               colorIndicator.setStyle(String.format("-INDICATOR-COLOR: %s", item));
               setGraphic(colorIndicator);
            }
         }
      });

      messageIdColumn = new TableColumn<>();
      messageIdColumn.setCellValueFactory(new PropertyValueFactory<>("id"));

      messageNameColumn = new TableColumn<>();
      messageNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

      messageSequenceNumberColumn = new TableColumn<>();
      // Only the preferred width is restored, so unlike the color column this column can still be
      // resized.
      final double messageSeqenceNumberColumnWidth = mqttFXAppModel.getUIConfiguration().getMessageSeqenceNumberColumnWidth();
      messageSequenceNumberColumn.setPrefWidth(messageSeqenceNumberColumnWidth);
      messageSequenceNumberColumn.setText(resources.getString("receive.table.column.name.SequenceNumber"));
      messageSequenceNumberColumn.setCellValueFactory(new PropertyValueFactory<>("sequenceNo"));
      messageSequenceNumberColumn.widthProperty().addListener(new ChangeListener<Number>() {
         @Override
         public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
            mqttFXAppModel.getUIConfiguration().setMessageSeqenceNumberColumnWidth(newWidth.doubleValue());
         }
      });
      messageSequenceNumberColumn.setCellFactory(column -> new TableCell<>() {
         @Override
         protected void updateItem(Integer item, boolean empty) {
            super.updateItem(item, empty);

            setText(null);

            if ((item == null) || empty) {
               setGraphic(null);
            } else {
               // Shows the number as a badge that uses the retained-badge style class.
               final Label badge = new Label(item.toString());
               badge.getStyleClass().setAll("badge-retained-label");
               badge.setTextAlignment(TextAlignment.CENTER);
               setGraphic(badge);
            }
         }
      });

      receivedTimeColumn = new TableColumn<>();
      final double receivedTimeColumnWidth = mqttFXAppModel.getUIConfiguration().getReceivedTimeColumnWidth();
      receivedTimeColumn.setPrefWidth(receivedTimeColumnWidth);
      receivedTimeColumn.setText(resources.getString("receive.table.column.name.ReceivedTime"));
      receivedTimeColumn.setCellValueFactory(new PropertyValueFactory<>("receivedTime"));
      receivedTimeColumn.widthProperty().addListener(new ChangeListener<Number>() {
         @Override
         public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
            mqttFXAppModel.getUIConfiguration().setReceivedTimeColumnWidth(newWidth.doubleValue());
         }
      });
      receivedTimeColumn.setCellFactory(column -> new TableCell<>() {
         @Override
         protected void updateItem(LocalDateTime item, boolean empty) {
            super.updateItem(item, empty);

            if ((item == null) || empty) {
               setText(null);
               setGraphic(null);
            } else {
               // Formats the time with the formatter shared by Message and puts the result in a
               // label graphic instead of the cell text.
               final Label badge = new Label(Message.RECEIVED_MESSAGES_TIME_FORMAT.format(item));
               badge.setTextAlignment(TextAlignment.RIGHT);
               setGraphic(badge);
            }

         }
      });

      topicColumn = new TableColumn<>();
      final double topicsColumnWidth = mqttFXAppModel.getUIConfiguration().getTopicsColumnWidth();
      topicColumn.setPrefWidth(topicsColumnWidth);
      topicColumn.setText(resources.getString("receive.table.column.name.Topic"));
      // Bound to the topic's name property instead of a PropertyValueFactory, so a change to that
      // property shows in the row without a refresh.
      topicColumn.setCellValueFactory(cellData -> cellData.getValue().getTopic().nameProperty());
      topicColumn.setStyle("-fx-font-weight: bold;");
      topicColumn.widthProperty().addListener(new ChangeListener<Number>() {
         @Override
         public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
            mqttFXAppModel.getUIConfiguration().setTopicsColumnWidth(newWidth.doubleValue());
         }
      });

      wildcardTopicColumn = new TableColumn<>();
      wildcardTopicColumn.setCellValueFactory(new PropertyValueFactory<>("wildcardTopic"));

      retainedColumn = new TableColumn<>();
      retainedColumn.setCellValueFactory(new PropertyValueFactory<>("retained"));
      retainedColumn.setStyle("-fx-alignment: CENTER;");
      // Fixed width, set the same way as the color column.
      final double retainedColumnWidth = mqttFXAppModel.getUIConfiguration().getRetainedColumnWidth();
      retainedColumn.setMinWidth(retainedColumnWidth);
      retainedColumn.setMaxWidth(retainedColumnWidth);
      retainedColumn.setPrefWidth(retainedColumnWidth);
      retainedColumn.widthProperty().addListener(new ChangeListener<Number>() {
         @Override
         public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
            mqttFXAppModel.getUIConfiguration().setRetainedColumnWidth(newWidth.doubleValue());
         }
      });
      retainedColumn.setCellFactory(column -> new TableCell<>() {
         @Override
         protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);

            setText(null);

            // Only true gets a badge; false and null leave the cell empty.
            if ((item == null) || empty || item.equals(false)) {
               setGraphic(null);
            } else if (item) {
               final Label badge = new Label("Retained");
               badge.getStyleClass().setAll("badge-retained-label");
               badge.setTextAlignment(TextAlignment.CENTER);
               setGraphic(badge);
            }
         }
      });

      qosColumn = new TableColumn<>();
      // Fixed width as well, restored from and written back to the UI configuration.
      final double qosColumnWidth = mqttFXAppModel.getUIConfiguration().getQosColumnWidth();
      qosColumn.setMinWidth(qosColumnWidth);
      qosColumn.setMaxWidth(qosColumnWidth);
      qosColumn.setPrefWidth(qosColumnWidth);
      qosColumn.setText(resources.getString("receive.table.column.name.QoS"));
      qosColumn.setCellValueFactory(new PropertyValueFactory<>("qos"));
      qosColumn.widthProperty().addListener(new ChangeListener<Number>() {
         @Override
         public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
            mqttFXAppModel.getUIConfiguration().setQosColumnWidth(newWidth.doubleValue());
         }
      });
      qosColumn.setCellFactory(column -> new TableCell<>() {
         @Override
         protected void updateItem(Integer item, boolean empty) {
            super.updateItem(item, empty);

            setText(null);

            if ((item == null) || empty) {
               setGraphic(null);
            } else {
               // For example, QoS 1 shows a badge reading "1".
               final Label badge = new Label(item.toString());
               badge.getStyleClass().setAll("badge-value-label");
               badge.setTextAlignment(TextAlignment.CENTER);
               setGraphic(badge);
            }
         }
      });

      duplicateColumn = new TableColumn<>();
      duplicateColumn.setCellValueFactory(new PropertyValueFactory<>("dublicate"));

      // The order of these adds sets the initial left-to-right column order.
      receivedMessagesDetailsTableView.getColumns().add(messageColorColumn);
      receivedMessagesDetailsTableView.getColumns().add(messageSequenceNumberColumn);
      receivedMessagesDetailsTableView.getColumns().add(receivedTimeColumn);
      receivedMessagesDetailsTableView.getColumns().add(topicColumn);
      receivedMessagesDetailsTableView.getColumns().add(qosColumn);
      receivedMessagesDetailsTableView.getColumns().add(retainedColumn);

      /* remove the selection if clicked with RIGHT mouse button */
      receivedMessagesDetailsTableView.setOnMouseClicked(event -> {
         // A right click clears the selection. Through the selection listener in initialize this
         // sets the detail message to null and empties the detail area.
         if (event.getButton() == MouseButton.SECONDARY) {
            receivedMessagesDetailsTableView.getSelectionModel().clearSelection();
         }
      });

      filteredMessages.addListener(new ListChangeListener<Message>() {
         @Override
         public void onChanged(Change<? extends Message> c) {
            // With autoscroll on, any change to the filtered list selects the last visible row,
            // and that row becomes the detail message. This includes a filter edit or a removal.
            if (mqttFXClientModel.isMessagesViewAutoscroll()) {
               receivedMessagesDetailsTableView.getSelectionModel().selectLast();
            }
         }
      });

   }

   /**
    * Builds two text columns bound to each property's name and value properties. The cells are
    * text-field cells with commit handlers, and the table itself is set non-editable at the end.
    */
   private void initUserPropertiesTable() {

      final TableColumn<Mqtt5UserProperty, String> nameCol = new TableColumn<>("Name");
      nameCol.setSortType(TableColumn.SortType.DESCENDING);
      nameCol.setMinWidth(100);
      nameCol.setPrefWidth(100);
      nameCol.setEditable(true);
      nameCol.setCellFactory(TextFieldTableCell.forTableColumn());
      nameCol.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
      nameCol.setOnEditCommit(event -> event.getRowValue().setName(event.getNewValue()));
      final TableColumn<Mqtt5UserProperty, String> valueCol = new TableColumn<>("Value");
      valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
      valueCol.setMinWidth(100);
      valueCol.setPrefWidth(300);
      valueCol.setEditable(true);
      valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
      valueCol.setCellValueFactory(cellData -> cellData.getValue().valueProperty());
      valueCol.setOnEditCommit(event -> event.getRowValue().setValue(event.getNewValue()));

      // The widths follow the table width. For a 500 px table the preferred widths are 195 and 295
      // px; on a 200 px table the preferred 78 px is held up by the 100 px minimum.
      nameCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.39));
      valueCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.59));

      userPropertiesTable.getColumns().addAll(nameCol, valueCol);
      userPropertiesTable.setEditable(false);

   }

   /**
    * Creates the property on first access, so the listeners added in initialize and outside
    * callers share one instance.
    */
   public ObjectProperty<Message> detailsMessageProperty() {
      if (detailsMessageProperty == null) {
         detailsMessageProperty = new SimpleObjectProperty<>();
      }
      return detailsMessageProperty;
   }

   /**
    * Empty when no message is selected, after a right click, or after a disconnect.
    */
   public Optional<Message> getDetailsMessage() {
      return Optional.ofNullable(detailsMessageProperty().get());
   }

   /**
    * Setting a value triggers the listener in initialize. That listener refreshes the detail area,
    * posting the refresh to the FX thread when called from another thread.
    */
   public void setDetailsMessage(Message detailsMessage) {
      detailsMessageProperty().set(detailsMessage);
   }

   /**
    * Decides between filling and clearing the detail area from the property's current value, not
    * from a message passed in.
    */
   private void updateMessageView() {
      if (getDetailsMessage().isPresent()) {
         updateMessageDetailsView(getDetailsMessage().get());
      } else {
         clearMessageView();
      }
   }

   /**
    * Fills the shared labels first, then picks the decoder and the MQTT 5 fields by message type,
    * and finally decodes the payload. If the combo box switches to a different decoder, its
    * listener already decodes once, so the payload can be decoded twice in one call.
    */
   private void updateMessageDetailsView(Message message) {
      messageTopicLabel.setText(message.getTopic().getName());
      if (message.hasWildcardTopic()) {
         messageWildcardTopicLabel.setText(message.getWildcardTopic().getName());
      } else {
         // The empty string clears the wildcard text left from the previous message.
         messageWildcardTopicLabel.setText("");
      }
      messageSequenceNumberLabel.setText(String.valueOf(message.getSequenceNo()));
      messageReceivedDateLabel.setText(message.getReceivedDateTimeFormatted());
      messageDubLabel.setVisible(message.isDuplicate());
      messageRetainedLabel.setVisible(message.isRetained());
      // For example, a message with QoS 2 shows "QoS 2".
      messageQoSLabel.setText(String.format("QoS %d", message.getQos()));
      // Default for plain messages; the Mqtt5Message branch below overwrites it.
      messageMqttVersionLabel.setText("MQTT v3.1.1");
      colorIndicator.setStyle(String.format("-INDICATOR-COLOR: %s;", message.getColor()));

      if (message instanceof Mqtt5Message mqtt5Message) {
         if (mqtt5Message.hasContentType()) {
            // A content type without a matching decoder keeps the last selected one.
            final PayloadDecoder decoder = addOnRegistry.getPayloadDecoderByMimeType(mqtt5Message.getContentType());
            // When this selects a different decoder, the combo listener also makes it the model's
            // last selected decoder, so later messages without a content type keep it.
            payloadConverterComboBox.getSelectionModel().select(decoder != null ? decoder : mqttFXClientModel.getLastSelectedPayloadDecoder());
         } else {
            payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
         }
         messageMqttVersionLabel.setText("MQTT v5.0");
         // Replaces the text the combo listener set from the decoder with the message's own
         // content type.
         messageContentTypeLabel.setText(mqtt5Message.getContentType());
         messageResponseTopicLabel.setText(mqtt5Message.getResponseTopic());
         // String.valueOf writes the interval number as it is, with no unit added.
         messageExpiryIntervalLabel.setText(String.valueOf(mqtt5Message.getMessageExpiryInterval()));
         messageCorrelationDataLabel.setText(mqtt5Message.getCorrelationData());
         messagePayloadFormatIndicatorLabel.setText(mqtt5Message.getPayloadFormatIndicator());
         final ObservableList<Mqtt5UserProperty> properties = FXCollections.observableList(mqtt5Message.getUserPropertiesList());
         // setAll replaces every row with the message's user properties.
         userPropertiesTable.getItems().setAll(properties);
      } else {
         // Plain messages show the model's last selected decoder.
         payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
         // They carry no MQTT 5 properties: "-" as for absent ones, so no earlier message's stay.
         messageContentTypeLabel.setText("-");
         messageResponseTopicLabel.setText("-");
         messageExpiryIntervalLabel.setText("-");
         messageCorrelationDataLabel.setText("-");
         messagePayloadFormatIndicatorLabel.setText("-");
         // Clearing here stops the user properties of an earlier MQTT 5 message from staying on
         // screen.
         userPropertiesTable.getItems().clear();
      }

      // Decodes with whichever decoder is selected after the branches above.
      updateMessageTextArea();
   }

   /**
    * Resets each detail control to empty, sets the MQTT 5 labels to empty strings instead of the
    * "-" used for plain messages, and turns the color indicator white.
    */
   private void clearMessageView() {
      messageTopicLabel.setText("");
      messageWildcardTopicLabel.setText("");
      messageSequenceNumberLabel.setText("");
      messageReceivedDateLabel.setText("");
      messageQoSLabel.setText("");
      messageDubLabel.setVisible(false);
      messageRetainedLabel.setVisible(false);
      selectedMessageTextArea.setText("");
      colorIndicator.setStyle("-INDICATOR-COLOR: #FFFFFF");

      userPropertiesTable.getItems().clear();
      messageMqttVersionLabel.setText("");
      messageContentTypeLabel.setText("");
      messageResponseTopicLabel.setText("");
      messageExpiryIntervalLabel.setText("");
      messageCorrelationDataLabel.setText("");
      messagePayloadFormatIndicatorLabel.setText("");
   }

   /**
    * Does nothing when no message is shown, so callers such as the decoder listener need no check
    * of their own. With a decoder, the raw payload goes to its decode method; without one,
    * PayloadConverterUtil produces the text.
    */
   private void updateMessageTextArea() {
      if (getDetailsMessage().isPresent()) {
         if (getPayloadDecoder().isPresent()) {
            selectedMessageTextArea.setText("");
            // If decode throws, the text area stays empty, because it was cleared on the line
            // before.
            selectedMessageTextArea.setText(getPayloadDecoder().get().decode(getDetailsMessage().get().getPayload()));
         } else {
            selectedMessageTextArea.setText("");
            selectedMessageTextArea.setText(PayloadConverterUtil.getPayloadAsString(getDetailsMessage().get()));
         }
      }
   }

   /**
    * Saves the messages that currently pass the filter as JSON and shows a dialog on IOException.
    * It also remembers the chosen file's directory for the next dialog, and stores that directory
    * even if writing fails.
    */
   @FXML
   public void onDumpFilteredMessages() {
      LOGGER.info("onDumpFilteredMessages(): attempt to dump messages");
      final Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());
      final Optional<File> selectedFile = IOUtil.selectSaveLocation(resources.getString("message.details.filechooser.title.SavePayload"), receivedMessagesDetailsTableView.getScene().getWindow(), initialPath);
      if (selectedFile.isPresent()) {
         final String absolutePathStr = selectedFile.get().getAbsolutePath();
         // Cuts the path at the last separator; for example, "/home/u/dump.json" gives "/home/u".
         final String dumpDirectoryPath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
         mqttFXAppModel.setLastChoosenDirectory(dumpDirectoryPath);
         try {
            MessagesDumpUtil.get().saveMessagesAsJSON(filteredMessages, selectedFile.get());
         } catch (IOException e) {
            Dialogs.showException(e);
         }
         // Runs even after an IOException and logs the filtered list's size.
         LOGGER.info("onDumpMessages(): finished. {} messages dumped.", filteredMessages.size());
      }
   }

   @FXML
   public void onShowReceivedMessagesAsList() {
      // Only visibility is swapped; both views stay in the layout.
      receivedMessagesDetailsTableView.setVisible(false);
      receivedMessagesDetailsListView.setVisible(true);
   }

   @FXML
   public void onShowReceivedMessagesAsTable() {
      receivedMessagesDetailsTableView.setVisible(true);
      receivedMessagesDetailsListView.setVisible(false);
   }

   /**
    * The file dialog opens before the check for a detail message, so with no message selected the
    * user can pick a file and nothing is written.
    */
   @FXML
   public void onSaveAsRaw() {
      LOGGER.info("onSaveAsRaw()");
      final Optional<File> fileToSave = selectFileToSave();
      if (fileToSave.isPresent() && getDetailsMessage().isPresent()) {
         final File selectedFile = fileToSave.get();
         MessagesDumpUtil.get().saveAsRaw(getDetailsMessage().get(), selectedFile);
      }
   }

   /**
    * Same flow as onSaveAsRaw, but writes the message as text.
    */
   @FXML
   public void onSaveAsText() {
      LOGGER.info("onSaveAsText()");
      final Optional<File> fileToSave = selectFileToSave();
      if (fileToSave.isPresent() && getDetailsMessage().isPresent()) {
         final File selectedFile = fileToSave.get();
         MessagesDumpUtil.get().saveAsText(getDetailsMessage().get(), selectedFile);
      }
   }

   /**
    * Same flow as onSaveAsRaw, but writes the message as JSON.
    */
   @FXML
   public void onSaveAsJSON() {
      LOGGER.info("onSaveAsJSON()");
      final Optional<File> fileToSave = selectFileToSave();
      if (fileToSave.isPresent() && getDetailsMessage().isPresent()) {
         final File selectedFile = fileToSave.get();
         MessagesDumpUtil.get().saveAsJSON(getDetailsMessage().get(), selectedFile);
      }
   }

   /**
    * Same flow as onSaveAsRaw, but writes the message as Base64.
    */
   @FXML
   public void onSaveAsBase64() {
      LOGGER.info("onSaveAsBase64()");
      final Optional<File> fileToSave = selectFileToSave();
      if (fileToSave.isPresent() && getDetailsMessage().isPresent()) {
         final File selectedFile = fileToSave.get();
         MessagesDumpUtil.get().saveAsBase64(getDetailsMessage().get(), selectedFile);
      }
   }

   /**
    * Same flow as onSaveAsRaw, but writes the message as hex.
    */
   @FXML
   public void onSaveAsHex() {
      LOGGER.info("onSaveAsHex()");
      final Optional<File> fileToSave = selectFileToSave();
      if (fileToSave.isPresent() && getDetailsMessage().isPresent()) {
         final File selectedFile = fileToSave.get();
         MessagesDumpUtil.get().saveAsHex(getDetailsMessage().get(), selectedFile);
      }
   }

   /**
    * A null result from showSaveFileDialog becomes an empty Optional, which the save handlers
    * treat as nothing to do. The dialog is owned by rootPane's window, while
    * onDumpFilteredMessages uses the table's window.
    */
   private Optional<File> selectFileToSave() {
      return Optional.ofNullable(MessagesDumpUtil.get().showSaveFileDialog(mqttFXAppModel, resources.getString("message.details.filechooser.title.SavePayload"), rootPane.getScene().getWindow()));
   }

   /**
    * Empty when the combo box has no selection, which makes updateMessageTextArea fall back to
    * PayloadConverterUtil.
    */
   private Optional<PayloadDecoder> getPayloadDecoder() {
      return Optional.ofNullable(payloadConverterComboBox.getSelectionModel().getSelectedItem());
   }

   /**
    * Inner, non-static cell, so it can reach the controller's app model and client. Each cell
    * builds its TopicTile once and reuses it across updates.
    */
   public class TopicListCell extends ListCell<Topic> {

      private final TopicTile topicTile;

      public TopicListCell() {
         this.topicTile = new TopicTile(mqttFXAppModel, mqttClient);
         setStyle(" -fx-padding: 0;");
      }

      @Override
      public void updateItem(Topic topic, boolean empty) {
         super.updateItem(topic, empty);
         // Empty or null rows drop the graphic, so a reused cell shows no stale tile.
         if (!empty && topic != null) {
            // The tile is updated on the FX thread: directly when the call is already there,
            // otherwise posted with Platform.runLater. The update holds the cell instance's lock
            // while it sets the topic and graphic.
            final Runnable updateUI = () -> {
               synchronized (TopicListCell.this) {
                  topicTile.setTopic(topic);
                  setGraphic(topicTile);
                  setText(null);
               }
            };
            if (Platform.isFxApplicationThread()) {
               updateUI.run();
            } else {
               Platform.runLater(updateUI);
            }
         } else {
            setGraphic(null);
            setText(null);
         }
      }
   }

   /**
    * Compact message row: a 5 px color strip next to the topic and wildcard labels on the left,
    * with the sequence number and the DUP, Retained and QoS badges on the right. The node tree is
    * built once per cell in init, and only texts, visibility and styles change per message.
    */
   public class MessageListSmallCellNew extends ListCell<Message> {

      private Label topicLabel;
      private Label wildcardTopicLabel;
      private Label receivedTimeLabel;
      private Label sequenceNumberLabel;
      private Label retainedLabel;
      private Label duplicateLabel;
      private Label qosLabel;
      private HBox colorIndicator;
      private HBox mainBox;

      public MessageListSmallCellNew() {
         getStyleClass().add("message-cell");
         init();
      }

      private void init() {

         // Equal min, pref and max widths fix the strip at 5 px.
         colorIndicator = new HBox();
         colorIndicator.getStyleClass().setAll("color-indicator");
         colorIndicator.setPrefWidth(5);
         colorIndicator.setMinWidth(5);
         colorIndicator.setMaxWidth(5);

         topicLabel = new Label();
         topicLabel.getStyleClass().setAll("message-topic-label");

         wildcardTopicLabel = new Label();
         wildcardTopicLabel.getStyleClass().setAll("message-topic-wildcard-label");

         // The badges start hidden; setMessage shows them for each message.
         retainedLabel = new Label("Retained");
         retainedLabel.getStyleClass().setAll("badge-retained-label");
         retainedLabel.setVisible(false);

         duplicateLabel = new Label("DUP");
         duplicateLabel.getStyleClass().setAll("badge-dub-label");
         duplicateLabel.setVisible(false);

         qosLabel = new Label();
         qosLabel.getStyleClass().setAll("badge-value-label-light");

         sequenceNumberLabel = new Label();
         sequenceNumberLabel.getStyleClass().setAll("badge-value-label-light");

         receivedTimeLabel = new Label();
         receivedTimeLabel.getStyleClass().setAll("badge-value-label-light");
         receivedTimeLabel.setPrefWidth(140);

         final VBox box1 = new VBox(topicLabel, wildcardTopicLabel);
         box1.setAlignment(Pos.TOP_LEFT);
         box1.setSpacing(4);
         // The left group grows so that the right group is pushed to the edge.
         HBox.setHgrow(box1, Priority.ALWAYS);

         final HBox box4 = new HBox(duplicateLabel, retainedLabel, qosLabel);
         box4.setAlignment(Pos.CENTER_RIGHT);
         box4.setSpacing(4);
         HBox.setHgrow(box4, Priority.ALWAYS);

         final VBox box2 = new VBox(sequenceNumberLabel, box4);
         box2.setSpacing(4);
         box2.setAlignment(Pos.TOP_RIGHT);
         // NEVER keeps the right column at the width of its content.
         HBox.setHgrow(box2, Priority.NEVER);

         final HBox box3 = new HBox(box1, box2);
         box3.setPadding(new Insets(5, 5, 5, 5));
         HBox.setHgrow(box3, Priority.ALWAYS);

         mainBox = new HBox(colorIndicator, box3);
      }

      /**
       * Overwrites each per-message field, so a recycled cell does not show an earlier message's
       * data. The wildcard label is reset to empty before the optional name is set.
       */
      public void setMessage(Message message) {
         topicLabel.setText(message.getTopic().getName());
         retainedLabel.setVisible(message.isRetained());
         duplicateLabel.setVisible(message.isDuplicate());
         qosLabel.setText(String.format("QoS %d", message.getQos()));
         wildcardTopicLabel.setText("");
         if (message.hasWildcardTopic()) {
            wildcardTopicLabel.setText(message.getWildcardTopic().getName());
         }
         receivedTimeLabel.setText(message.getReceivedTimeFormatted());
         sequenceNumberLabel.setText(String.valueOf(message.getSequenceNo()));
         colorIndicator.setStyle(String.format("-INDICATOR-COLOR: %s", message.getColor()));
         // Sets a -MESSAGE-COLOR variable on the cell itself, in addition to the strip's
         // -INDICATOR-COLOR.
         setStyle(String.format("-MESSAGE-COLOR: %s", message.getColor()));
      }

      @Override
      public void updateItem(Message message, boolean empty) {
         super.updateItem(message, empty);
         // Empty rows remove the graphic, so a recycled cell shows nothing stale.
         if (empty || message == null) {
            setGraphic(null);
            setText(null);
         } else {
            setMessage(message);
            setGraphic(mainBox);
            setText(null);
         }
      }

   }

}
