/*
 * Drives the received-messages screen: a list of subscribed topics, a filterable table of received
 * messages, and a details pane for one selected message with its decoded payload and MQTT 5
 * properties. Messages flow from the client model's received list through a FilteredList into the
 * table. Table selection sets the details message, and a listener on that property refreshes the
 * details pane. Payload decoding runs on a single worker thread, and the shared decodeSeq counter
 * drops any decode result made stale by a newer request or a cleared view. Following the newest
 * row is handled by a debounced scroll and a throttled animation timer, both gated by the model's
 * autoscroll flag and followTail.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.AnimationTimer;
import javafx.animation.PauseTransition;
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
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends VBox, but its controls come from FXML injection and its models and client come from
 * jakarta injection. initialize reads both kinds of field, so it must run only after both are
 * filled.
 */
public class ReceivedMessagesController extends VBox {

	private static final Logger LOGGER = LogManager.getLogger(ReceivedMessagesController.class);

	@FXML
	private ResourceBundle resources;
	@FXML
	private VBox rootPane;
	@FXML
	private ListView<Topic> subscribedTopicsListView;
	@FXML
	private ListView<Message> receivedMessagesDetailsListView;
	@FXML
	private TableView<Message> receivedMessagesDetailsTableView;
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
	@FXML
	private Parent colorIndicator;
	@FXML
	private ComboBox<PayloadDecoder> payloadConverterComboBox;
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
	@FXML
	private TextField topicFilterTextField;
	@FXML
	private SplitPane mainPane;
	@FXML
	private VBox metaDataBox;
	@FXML
	private VBox mqtt5Box;

	@Inject
	private MqttFXClientModel mqttFXClientModel;
	@Inject
	private MqttFXAppModel mqttFXAppModel;

	@Inject
	private PayloadDecodersRegistry addOnRegistry;

	@Inject
	private MqttFXClient mqttClient;

	/**
	 * Created lazily by detailsMessageProperty(). Always go through that accessor, because this
	 * field is null until the accessor's first call.
	 */
	private ObjectProperty<Message> detailsMessageProperty;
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
	 * A live view over the model's received messages. The table, the follow logic and the dump
	 * action all read this list, so its indices and size count visible messages only, not every
	 * received message.
	 */
	private FilteredList<Message> filteredMessages;
	/**
	 * With one worker thread, decodes run one at a time in submission order. A queued decode still
	 * runs after it becomes outdated; only its result is discarded, through decodeSeq.
	 */
	private final ExecutorService decodePool = Executors.newSingleThreadExecutor();
	/**
	 * Each playFromStart restarts the full 200 ms wait. For example, ten messages arriving 50 ms
	 * apart produce one scroll, 200 ms after the last of them.
	 */
	private final PauseTransition autoFollowDebounce = new PauseTransition(Duration.millis(200));
	private AnimationTimer autoScrollTimer;
	/**
	 * Incremented on the FX thread by every async decode request, by every synchronous decode and
	 * by every clearing of the view. A worker result is shown only if the value captured at
	 * submission still equals this field. For example, selecting message A takes value 5, then
	 * selecting B takes 6, so A's result compares 5 with 6 and is dropped. It is volatile so the
	 * worker thread reads the latest value.
	 */
	private volatile long decodeSeq = 0;
	/**
	 * True while the view should track the last row. The table selection listener and the
	 * autoscroll toggle write it; the debounce handler and the animation timer read it.
	 */
	private volatile boolean followTail = true;

	@FXML
	public void initialize() {
		/* remove mqtt5 meta data box in community/free edition */
		if (AppInfo.isCommunityEdition()) {
			// Removing the box only detaches it from the scene. Its labels still exist and are
			// still written by the details update and the clear method.
			metaDataBox.getChildren().remove(mqtt5Box);
		}

		/* toggle group contains two toggle buttons ListView and TableView */
		// The view toggle group must never end with no button selected.
		JavaFXUtil.get().addAlwaysOneSelectedSupport(receivedMessagesViewToggleGroup);

		/* the list view and table view buttons are hidden */
		listViewButton.setUserData("listView");
		// The user data strings identify the two toggles within the group. With both buttons
		// hidden, the list and table switch is reached only through the FXML handlers below.
		listViewButton.setVisible(false);

		tableViewButton.setUserData("tableView");
		tableViewButton.setVisible(false);

		/* disable the big main pane as long as no broker has been connected */
		// bind disable property with connect state
		mainPane.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());

		/* listen to changes of selected payload decoder */
		// Keeps the combo box in step when the model's last decoder changes elsewhere. The
		// listener registered below writes selections back to the model, so both stay aligned.
		mqttFXClientModel.lastSelectedPayloadDecoderProperty().addListener((observable, oldValue, newValue) -> payloadConverterComboBox
				.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder()));
		/* initialize ComboBox with PayloadDecoder of Addon Registry */
		payloadConverterComboBox.setItems(addOnRegistry.getPayloadConverters());
		/* lastly selected payload decoder has to be selected */
		payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
		/* if the payload decoder get changed, all the other GUI controls need to be updated as well */
		// A decoder change also re-decodes the shown payload synchronously on the FX thread.
		payloadConverterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// This listener also fires during updateMessageDetailsView whenever that method
			// selects a different decoder. In that case it sets the content type label, bumps
			// decodeSeq and decodes synchronously; the caller then overwrites the label with the
			// message's own content type and starts an async decode that replaces the text again.
			messageContentTypeLabel.setText(newValue.getContentType());
			mqttFXClientModel.setLastSelectedPayloadDecoder(newValue);
			updateMessageTextArea();
		});
		/* connect subscribedTopicsListView to mqttFXClientModel subscibedTopics */
		subscribedTopicsListView.setItems(mqttFXClientModel.getSubscribedTopics());
		// Each visible row gets one TopicListCell, which keeps its own TopicTile and rebinds it to
		// whichever topic the cell currently shows.
		subscribedTopicsListView.setCellFactory(listView -> new TopicListCell());
		/* "wrap" the ObservableList in a FilteredList (initially display all messages) */
		// The match-all predicate is overwritten on the next line. Until the filter field is
		// edited, only messages whose topic is enabled are shown.
		filteredMessages = new FilteredList<>(mqttFXClientModel.getReceivedMessages(), p -> true);
		/* filter all messages with "topicEnabled" */
		filteredMessages.setPredicate(Message::isTopicEnabled);

		/* set the filter Predicate whenever the filter changes */
		// Replaces the whole predicate on every keystroke. With an empty field, the per-topic
		// enable flag decides. With text, the enable flag is ignored and a case-insensitive
		// substring match on topic name or payload text decides.
		topicFilterTextField.textProperty().addListener((observable, oldValue, newValue) -> this.filteredMessages.setPredicate(message -> {
			if (newValue == null || newValue.isEmpty()) {
				return message.isTopicEnabled();
			}
			// Example: the filter "Temp" becomes "temp" and matches the topic "home/Temperature"
			// or a payload containing "TEMP". Because a new predicate is set on each keystroke,
			// the FilteredList re-tests every received message each time.
			final String lowerCaseFilter = newValue.toLowerCase();

			if (lowerCaseFilter.isEmpty()) {
				return true;
			} else if (message.getTopic().getName().toLowerCase().contains(lowerCaseFilter)) {
				return true;
			} else if (message.getPayloadAsString().toLowerCase().contains(lowerCaseFilter)) {
				return true;
			}
			return false;
		}));

		receivedMessagesDetailsListView.setVisible(false);

		// The table shows the filtered list directly, so hiding a topic or typing a filter removes
		// rows from the table and shifts the indices that the follow logic uses.
		receivedMessagesDetailsTableView.setItems(filteredMessages);
		/* if a message in the table view has been selected the selected message will be set as new "detailsMessage" */
		// Selection drives both the details pane and the tail-follow flag. Selecting any row but
		// the last turns following off. Reselecting the last row turns it back on.
		receivedMessagesDetailsTableView.getSelectionModel().selectedItemProperty().addListener((obs, oldMsg, newMsg) -> {
			setDetailsMessage(newMsg);

			// On an empty table last and idx are -1, so following goes on when messages come again.
			int last = receivedMessagesDetailsTableView.getItems().size() - 1;
			// Example: with ten visible rows and autoscroll on, selecting index 9 sets followTail
			// to true and selecting index 4 sets it to false. A cleared selection gives idx -1,
			// which matches last only when the table is empty.
			int idx = receivedMessagesDetailsTableView.getSelectionModel().getSelectedIndex();

			// If AutoScroll is ON, we use this selection as signal “follow the end”
			followTail = mqttFXClientModel.isMessagesViewAutoscroll() && idx == last;
		});

		// Only switching autoscroll on is handled here. Switching it off leaves followTail as it
		// is, but the timer and the debounce handler check the model flag themselves and stop
		// scrolling. Switching it on forces following even if the user had picked an earlier row.
		mqttFXClientModel.messagesViewAutoscrollProperty().addListener((obs, oldV, newV) -> {
			if (Boolean.TRUE.equals(newV)) {
				followTail = true;
				requestAutoFollow();
			}
		});

		// Runs on the FX thread once 200 ms have passed without a new follow request. All three
		// guards must pass: autoscroll on, following wanted and at least one row.
		autoFollowDebounce.setOnFinished(e -> {
			if (!mqttFXClientModel.isMessagesViewAutoscroll()) {
				return;
			}
			if (!followTail) {
				return;
			}

			int last = receivedMessagesDetailsTableView.getItems().size() - 1;
			if (last < 0) {
				return;
			}

			// scroll to the last message
			receivedMessagesDetailsTableView.scrollTo(last);

			// opcjonalnie: zaznacz ostatni (ale uwaga na „bounce” – robimy to tylko w zdebouncowanym tempie)
			if (receivedMessagesDetailsTableView.getSelectionModel().getSelectedIndex() != last) {
				// Selecting the last row triggers the selection listener above. That listener
				// shows the newest message in the details pane and recomputes followTail as true,
				// because idx equals last, so following continues.
				receivedMessagesDetailsTableView.getSelectionModel().select(last);
			}
		});

		// This listener fires for every change to the filtered view, including rows removed and
		// predicate changes from the filter field, not only for new messages.
		filteredMessages.addListener((ListChangeListener<Message>) change -> {
			// tutaj nie scrollujemy per-message. Tylko “poproś o follow”.
			requestAutoFollow();
		});

		/* configure the received messages table view */
		initMessagesTableView();

		// Forwards the topic list selection to the model; a cleared selection forwards null.
		subscribedTopicsListView.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> mqttFXClientModel.setLastSelectedTopic(newValue));

		// The property can be set through the public setter from any thread, but updateMessageView
		// writes controls. It therefore runs directly on the FX thread and is otherwise posted
		// with runLater.
		detailsMessageProperty().addListener((observable, oldValue, newValue) -> {
			if (Platform.isFxApplicationThread()) {
				updateMessageView();
			}
			else {
				Platform.runLater(() -> updateMessageView());
			}
		});
		// The details box stays disabled whenever no message is shown.
		// The box is enabled exactly while a details message is set. Because disableProperty is
		// bound, calling setDisable on it elsewhere would throw.
		messageDetailsBox.disableProperty().bind(detailsMessageProperty().isNull());

		// Setting null makes the details listener clear the pane, and the isNull binding then
		// disables the details box.
		mqttFXClientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				setDetailsMessage(null);
			}
		});

		// A hidden view also stops taking layout space, so whichever of the two views is visible
		// fills the area.
		receivedMessagesDetailsListView.managedProperty().bind(receivedMessagesDetailsListView.visibleProperty());
		receivedMessagesDetailsTableView.managedProperty().bind(receivedMessagesDetailsTableView.visibleProperty());

		// The timer starts ticking at once. The final updateMessageView call finds no details
		// message and so brings every details label to its empty state.
		initAutoScrollTicker();
		initUserPropertiesTable();
		initMqtt5ValuesContextMenu();

		updateMessageView();
	}

	/**
	 * Called for list changes and when autoscroll is switched on. Restarting the transition
	 * collapses a burst of such requests into one scroll.
	 */
	private void requestAutoFollow() {
		// restart debounce
		autoFollowDebounce.playFromStart();
	}

	/**
	 * The three menu items read their values from the MQTT 5 labels at the moment they are
	 * clicked, so they act on whatever message the details pane shows.
	 */
	private void initMqtt5ValuesContextMenu() {

		// create the context menu
		final ContextMenu contextMenu = new ContextMenu();

		// add context menu items
		MenuItem copyCorrelationDataItem = new MenuItem(resources.getString("receive.copyCorrelationData"));
		// Copies exactly the text the label shows, so the copied value is whatever
		// updateMessageDetailsView last wrote there.
		copyCorrelationDataItem.setOnAction(event -> JavaFXUtil.get().copyToClipboard(messageCorrelationDataLabel.getText()));
		// "-" is the text meaning "no value". Copy and subscribe stay disabled while the label
		// shows it.
		// Each item is disabled only while its source label reads exactly "-"; any other text,
		// including an empty label, leaves it enabled.
		copyCorrelationDataItem.disableProperty().bind(messageCorrelationDataLabel.textProperty().isEqualTo("-"));
		contextMenu.getItems().add(copyCorrelationDataItem);

		MenuItem copyResponseTopicItem = new MenuItem(resources.getString("receive.copyResponseTopic"));
		copyResponseTopicItem.setOnAction(event -> JavaFXUtil.get().copyToClipboard(messageResponseTopicLabel.getText()));
		copyResponseTopicItem.disableProperty().bind(messageResponseTopicLabel.textProperty().isEqualTo("-"));
		contextMenu.getItems().add(copyResponseTopicItem);

		MenuItem subscribeToResponseTopicItem = new MenuItem(resources.getString("receive.subscribeToResponseTopic"));
		// Subscribes to the displayed response topic text as it stands, through the injected
		// client.
		subscribeToResponseTopicItem.setOnAction(event -> mqttClient.subscribe(messageResponseTopicLabel.getText()));
		subscribeToResponseTopicItem.disableProperty().bind(messageResponseTopicLabel.textProperty().isEqualTo("-"));
		contextMenu.getItems().add(subscribeToResponseTopicItem);

		// when user right clicks in the mqtt5 box, show the context menu
		mqtt5Box.setOnContextMenuRequested(event -> contextMenu.show(mqtt5Box, event.getScreenX(), event.getScreenY()));
	}

	private void initAutoScrollTicker() {
		// JavaFX calls handle once per rendered frame on the FX thread, with a timestamp in
		// nanoseconds.
		autoScrollTimer = new AnimationTimer() {
			private long last = 0;

			@Override
			public void handle(long now) {
				// ~5 Hz max
				if (now - last < 200_000_000L) {
					return;
				}
				last = now;

				if (mqttFXClientModel.isMessagesViewAutoscroll() && followTail) {
					// Math.max turns an empty table's -1 into 0. Unlike the debounce handler, the
					// timer only scrolls and never changes the selection.
					receivedMessagesDetailsTableView.scrollTo(Math.max(0, receivedMessagesDetailsTableView.getItems().size() - 1));
				}
			}
		};
		autoScrollTimer.start();
	}

	private void initMessagesTableView() {
		messageColorColumn = new TableColumn<>();
		messageColorColumn.setCellValueFactory(new PropertyValueFactory<>("color"));
		// Setting min, max and pref to the same stored value pins this column's width. The width
		// listener writes any change back to the UI configuration.
		final double MESSAGE_COLOR_COLUMN_WIDTH = mqttFXAppModel.getUIConfiguration().getMessageColorColumnWidth();
		messageColorColumn.setMinWidth(MESSAGE_COLOR_COLUMN_WIDTH);
		messageColorColumn.setMaxWidth(MESSAGE_COLOR_COLUMN_WIDTH);
		messageColorColumn.setPrefWidth(MESSAGE_COLOR_COLUMN_WIDTH);
		messageColorColumn.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
				mqttFXAppModel.getUIConfiguration().setMessageColorColumnWidth(newWidth.doubleValue());
			}
		});
		// The cell value is the message's colour string, which goes into a CSS variable on a
		// fixed-width HBox rather than being shown as text.
		messageColorColumn.setCellFactory(column -> {
			return new TableCell<Message, String>() {

				private final HBox indicator = new HBox();

				{
					indicator.getStyleClass().setAll("color-indicator");
					indicator.setPrefWidth(MESSAGE_COLOR_COLUMN_WIDTH);
					indicator.setMinWidth(MESSAGE_COLOR_COLUMN_WIDTH);
					indicator.setMaxWidth(MESSAGE_COLOR_COLUMN_WIDTH);
				}

				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);

					// Cells are reused for other rows, so the text is cleared on every update, not
					// only for empty cells.
					setText(null);

					if (empty || item == null) {
						setGraphic(null);
					}
					else {
						// Example: the colour "#ff0000" yields the inline style "-INDICATOR-COLOR:
						// #ff0000" on the indicator box.
						indicator.setStyle(String.format("-INDICATOR-COLOR: %s", item));
						setGraphic(indicator);
					}
				}
			};
		});

		messageIdColumn = new TableColumn<>();
		messageIdColumn.setCellValueFactory(new PropertyValueFactory<>("id"));

		messageNameColumn = new TableColumn<>();
		messageNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

		messageSequenceNumberColumn = new TableColumn<>();
		// Only the preferred width is set, so the user can resize this column, and the listener
		// then stores the new width in the configuration.
		final double MESSAGE_SEQUENCE_NUMBER_COLUMN_WIDTH = mqttFXAppModel.getUIConfiguration().getMessageSeqenceNumberColumnWidth();
		messageSequenceNumberColumn.setPrefWidth(MESSAGE_SEQUENCE_NUMBER_COLUMN_WIDTH);
		messageSequenceNumberColumn.setText(resources.getString("receive.table.column.name.SequenceNumber"));
		messageSequenceNumberColumn.setCellValueFactory(new PropertyValueFactory<>("sequenceNo"));
		messageSequenceNumberColumn.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
				mqttFXAppModel.getUIConfiguration().setMessageSeqenceNumberColumnWidth(newWidth.doubleValue());
			}
		});
		messageSequenceNumberColumn.setCellFactory(column -> {
			return new TableCell<Message, Integer>() {

				private final Label badge = new Label();

				{
					badge.getStyleClass().setAll("badge-retained-label");
					badge.setTextAlignment(TextAlignment.CENTER);
				}

				@Override
				protected void updateItem(Integer item, boolean empty) {
					super.updateItem(item, empty);

					setText(null);

					if (empty || item == null) {
						setGraphic(null);
					}
					else {
						// The sequence number is shown as text inside a styled badge; an empty or
						// null cell shows no badge.
						badge.setText(item.toString());
						setGraphic(badge);
					}
				}
			};
		});

		receivedTimeColumn = new TableColumn<>();
		final double RECEIVED_TIME_COLUMN_WIDTH = mqttFXAppModel.getUIConfiguration().getReceivedTimeColumnWidth();
		receivedTimeColumn.setPrefWidth(RECEIVED_TIME_COLUMN_WIDTH);
		receivedTimeColumn.setText(resources.getString("receive.table.column.name.ReceivedTime"));
		receivedTimeColumn.setCellValueFactory(new PropertyValueFactory<>("receivedTime"));
		receivedTimeColumn.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
				mqttFXAppModel.getUIConfiguration().setReceivedTimeColumnWidth(newWidth.doubleValue());
			}
		});
		receivedTimeColumn.setCellFactory(column -> {
			return new TableCell<Message, LocalDateTime>() {

				private final Label badge = new Label();

				{
					badge.setTextAlignment(TextAlignment.RIGHT);
				}

				@Override
				protected void updateItem(LocalDateTime item, boolean empty) {
					super.updateItem(item, empty);

					if (empty || item == null) {
						setText(null);
						setGraphic(null);
					}
					else {
						// Formats the received time with the shared pattern defined on Message, so
						// the table and other views show times in the same format.
						badge.setText(Message.RECEIVED_MESSAGES_TIME_FORMAT.format(item));
						setGraphic(badge);
					}
				}
			};
		});

		topicColumn = new TableColumn<>();
		final double TOPICS_COLUMN_WIDTH = mqttFXAppModel.getUIConfiguration().getTopicsColumnWidth();
		topicColumn.setPrefWidth(TOPICS_COLUMN_WIDTH);
		topicColumn.setText(resources.getString("receive.table.column.name.Topic"));
		// Binds to the topic's name property rather than copying the name, so a renamed topic
		// updates its rows.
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
		final double RETAINED_COLUMN_WIDTH = mqttFXAppModel.getUIConfiguration().getRetainedColumnWidth();
		retainedColumn.setMinWidth(RETAINED_COLUMN_WIDTH);
		retainedColumn.setMaxWidth(RETAINED_COLUMN_WIDTH);
		retainedColumn.setPrefWidth(RETAINED_COLUMN_WIDTH);
		retainedColumn.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
				mqttFXAppModel.getUIConfiguration().setRetainedColumnWidth(newWidth.doubleValue());
			}
		});
		retainedColumn.setCellFactory(column -> {
			return new TableCell<Message, Boolean>() {

				private final Label badge = new Label("Retained");

				{
					badge.getStyleClass().setAll("badge-retained-label");
					badge.setTextAlignment(TextAlignment.CENTER);
				}

				@Override
				protected void updateItem(Boolean item, boolean empty) {
					super.updateItem(item, empty);

					setText(null);

					// Only a true value shows the badge. A null or false value leaves the cell
					// blank, so non-retained rows stay empty.
					if (empty || item == null || item == false) {
						setGraphic(null);
					}
					else {
						setGraphic(badge);
					}
				}
			};
		});

		qosColumn = new TableColumn<>();
		final double QOS_COLUMN_WIDTH = mqttFXAppModel.getUIConfiguration().getQosColumnWidth();
		qosColumn.setMinWidth(QOS_COLUMN_WIDTH);
		qosColumn.setMaxWidth(QOS_COLUMN_WIDTH);
		qosColumn.setPrefWidth(QOS_COLUMN_WIDTH);
		qosColumn.setText(resources.getString("receive.table.column.name.QoS"));
		qosColumn.setCellValueFactory(new PropertyValueFactory<>("qos"));
		qosColumn.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
				mqttFXAppModel.getUIConfiguration().setQosColumnWidth(newWidth.doubleValue());
			}
		});
		qosColumn.setCellFactory(column -> {
			return new TableCell<Message, Integer>() {

				private final Label badge = new Label();

				{
					badge.getStyleClass().setAll("badge-value-label");
					badge.setTextAlignment(TextAlignment.CENTER);
				}

				@Override
				protected void updateItem(Integer item, boolean empty) {
					super.updateItem(item, empty);

					setText(null);

					// The QoS number goes into a value badge; a null value leaves the cell without
					// a graphic.
					if (empty || item == null) {
						setGraphic(null);
					}
					else {
						badge.setText(item.toString());
						setGraphic(badge);
					}
				}
			};
		});

		duplicateColumn = new TableColumn<>();
		// The property name "dublicate" is passed as it stands to PropertyValueFactory, which
		// looks up a getter by that name.
		duplicateColumn.setCellValueFactory(new PropertyValueFactory<>("dublicate"));

		// Only these six columns are attached. The id, name, wildcard and duplicate columns are
		// created but not added to the table.
		// Column order from left to right: colour, sequence number, received time, topic, QoS,
		// retained.
		receivedMessagesDetailsTableView.getColumns().add(messageColorColumn);
		receivedMessagesDetailsTableView.getColumns().add(messageSequenceNumberColumn);
		receivedMessagesDetailsTableView.getColumns().add(receivedTimeColumn);
		receivedMessagesDetailsTableView.getColumns().add(topicColumn);
		receivedMessagesDetailsTableView.getColumns().add(qosColumn);
		receivedMessagesDetailsTableView.getColumns().add(retainedColumn);

		/* remove the selection if clicked with RIGHT mouse button */
		// reset selection on right click
		receivedMessagesDetailsTableView.setOnMouseClicked(event -> {
			if (event.getButton() == MouseButton.SECONDARY) {
				receivedMessagesDetailsTableView.getSelectionModel().clearSelection();
			}
		});
	}

	private void initUserPropertiesTable() {
		TableColumn<Mqtt5UserProperty, String> nameCol = new TableColumn<>("Name");
		// This sort type takes effect only once the user sorts by this column.
		nameCol.setSortType(TableColumn.SortType.DESCENDING);
		nameCol.setMinWidth(100);
		nameCol.setPrefWidth(100);
		// Both columns allow editing, but the table itself is set non-editable at the end of this
		// method. While that holds, no cell edit starts and the commit handlers are never called.
		nameCol.setEditable(true);
		nameCol.setCellFactory(TextFieldTableCell.forTableColumn());
		nameCol.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
		nameCol.setOnEditCommit(event -> event.getRowValue().setName(event.getNewValue()));

		TableColumn<Mqtt5UserProperty, String> valueCol = new TableColumn<>("Value");
		valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
		valueCol.setMinWidth(100);
		valueCol.setPrefWidth(300);
		valueCol.setEditable(true);
		valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
		valueCol.setCellValueFactory(cellData -> cellData.getValue().valueProperty());
		valueCol.setOnEditCommit(event -> event.getRowValue().setValue(event.getNewValue()));

		// The two shares add up to 0.98 of the table width. Example: a 500 px table gives 195 px
		// and 295 px, leaving 10 px unassigned.
		// This binding takes over from the fixed pref widths set above.
		nameCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.39));
		// The proportional bindings recompute whenever the table resizes, so the columns keep
		// their ratio.
		valueCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.59));
		userPropertiesTable.getColumns().addAll(nameCol, valueCol);
		userPropertiesTable.setEditable(false);
	}

	/**
	 * An inner rather than a static class, so each cell can reach the injected app model and
	 * client when it builds its TopicTile.
	 */
	public class TopicListCell extends ListCell<Topic> {

		private final TopicTile topicTile;

		public TopicListCell() {
			topicTile = new TopicTile(mqttFXAppModel, mqttClient);
			setStyle(" -fx-padding: 0;");
		}

		@Override
		public void updateItem(Topic topic, boolean empty) {
			super.updateItem(topic, empty);

			// The same tile is rebound to each new topic; empty cells drop the graphic so no stale
			// tile is left showing.
			if(!empty && topic != null) {
				topicTile.setTopic(topic);
				setGraphic(topicTile);
				setText(null);
			}
			else {
				setGraphic(null);
				setText(null);
			}
		}
	}

	/**
	 * A compact message cell.
	 * The node tree is built once per cell in init(). setMessage only rewrites texts, visibility
	 * and styles, so every field must be reset for each item.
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
			super();
			this.getStyleClass().add("message-cell");
			init();
		}

		private void init() {
			colorIndicator = new HBox();
			colorIndicator.getStyleClass().setAll("color-indicator");
			// A fixed 5-pixel strip coloured by the message's colour through a CSS variable.
			colorIndicator.setPrefWidth(5);
			colorIndicator.setMinWidth(5);
			colorIndicator.setMaxWidth(5);

			topicLabel = new Label();
			topicLabel.getStyleClass().setAll("message-topic-label");
			wildcardTopicLabel = new Label();
			wildcardTopicLabel.getStyleClass().setAll("message-topic-wildcard-label");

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

			// Layout: the topic and wildcard labels on the left take any spare width, while the
			// sequence number sits above the DUP, Retained and QoS badges on the right.
			VBox box1 = new VBox(topicLabel, wildcardTopicLabel);
			box1.setAlignment(Pos.TOP_LEFT);
			box1.setSpacing(4.0);
			HBox.setHgrow(box1, Priority.ALWAYS);

			HBox box4 = new HBox(duplicateLabel, retainedLabel, qosLabel);
			box4.setAlignment(Pos.CENTER_RIGHT);
			box4.setSpacing(4.0);
			HBox.setHgrow(box4, Priority.ALWAYS);

			VBox box2 = new VBox(sequenceNumberLabel, box4);
			box2.setSpacing(4.0);
			box2.setAlignment(Pos.TOP_RIGHT);
			HBox.setHgrow(box2, Priority.NEVER);

			HBox box3 = new HBox(box1, box2);
			box3.setPadding(new Insets(5.0, 5.0, 5.0, 5.0));
			HBox.setHgrow(box3, Priority.ALWAYS);

			mainBox = new HBox(colorIndicator, box3);
		}

		public void setMessage(Message message) {
			topicLabel.setText(message.getTopic().getName());
			retainedLabel.setVisible(message.isRetained());
			duplicateLabel.setVisible(message.isDuplicate());
			qosLabel.setText(String.format("QoS %d", message.getQos()));

			// Reset first because the cell is reused. Without it, a message with no wildcard topic
			// would show the previous item's wildcard.
			wildcardTopicLabel.setText("");
			if (message.hasWildcardTopic()) {
				wildcardTopicLabel.setText(message.getWildcardTopic().getName());
			}
			receivedTimeLabel.setText(message.getReceivedTimeFormatted());
			sequenceNumberLabel.setText(String.valueOf(message.getSequenceNo()));
			colorIndicator.setStyle(String.format("-INDICATOR-COLOR: %s", message.getColor()));
			// Sets the colour variable on the cell itself as well, so the cell's stylesheet rules
			// can use the message colour.
			setStyle(String.format("-MESSAGE-COLOR: %s", message.getColor()));
		}

		@Override
		public void updateItem(Message message, boolean empty) {
			super.updateItem(message, empty);

			if (empty || message == null) {
				setGraphic(null);
				setText(null);
			}
			else {
				setMessage(message);
				setGraphic(mainBox);
				setText(null);
			}
		}
	}

	/**
	 * Lazy creation means every reader and writer in this class uses this accessor and never the
	 * field directly.
	 */
	public ObjectProperty<Message> detailsMessageProperty() {
		if (detailsMessageProperty == null) {
			detailsMessageProperty = new SimpleObjectProperty<>();
		}
		return detailsMessageProperty;
	}

	public Optional<Message> getDetailsMessage() {
		return Optional.ofNullable(detailsMessageProperty().get());
	}

	public void setDetailsMessage(final Message detailsMessage) {
		detailsMessageProperty().set(detailsMessage);
	}

	/**
	 * Called on the FX thread, either by initialize or through the details listener, which moves
	 * to that thread when needed.
	 */
	private void updateMessageView() {
		if (getDetailsMessage().isPresent()) {
			updateMessageDetailsView(getDetailsMessage().get());
		}
		else {
			clearMessageView();
		}
	}

	/**
	 * Order matters: labels are filled first, then the decoder is chosen, then the MQTT 5 fields
	 * are set, and the async decode runs last.
	 */
	private void updateMessageDetailsView(final Message message) {
		messageTopicLabel.setText(message.getTopic().getName());

		if (message.hasWildcardTopic()) {
			messageWildcardTopicLabel.setText(message.getWildcardTopic().getName());
		}
		else {
			messageWildcardTopicLabel.setText("");
		}

		messageSequenceNumberLabel.setText(String.valueOf(message.getSequenceNo()));
		messageReceivedDateLabel.setText(message.getReceivedDateTimeFormatted());

		messageDubLabel.setVisible(message.isDuplicate());
		messageRetainedLabel.setVisible(message.isRetained());
		messageQoSLabel.setText(String.format("QoS %d", message.getQos()));
		// Every message starts out labelled as MQTT 3.1.1, and the label is overwritten below only
		// for an Mqtt5Message.
		messageMqttVersionLabel.setText("MQTT v3.1.1");

		colorIndicator.setStyle(String.format("-INDICATOR-COLOR: %s;", message.getColor()));

		if (message instanceof Mqtt5Message) {
			final Mqtt5Message mqtt5Message = (Mqtt5Message) message;

			if (mqtt5Message.hasContentType()) {
				// A content type without a matching decoder keeps the last selected one.
				final PayloadDecoder decoder = addOnRegistry.getPayloadDecoderByMimeType(mqtt5Message.getContentType());
				// Example: the content type "application/json" selects a decoder registered for
				// that type if there is one; an unknown type falls back to the last decoder the
				// user picked.
				payloadConverterComboBox.getSelectionModel().select(decoder != null ? decoder : mqttFXClientModel.getLastSelectedPayloadDecoder());
			}
			else {
				payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
			}

			messageMqttVersionLabel.setText("MQTT v5.0");
			messageContentTypeLabel.setText(mqtt5Message.getContentType());
			messageResponseTopicLabel.setText(mqtt5Message.getResponseTopic());
			messageExpiryIntervalLabel.setText(String.valueOf(mqtt5Message.getMessageExpiryInterval()));
			messageCorrelationDataLabel.setText(mqtt5Message.getCorrelationData());
			messagePayloadFormatIndicatorLabel.setText(mqtt5Message.getPayloadFormatIndicator());

			// setAll copies the properties into the table's own item list, replacing those of the
			// previously shown message.
			final ObservableList<Mqtt5UserProperty> properties = FXCollections.observableList(mqtt5Message.getUserPropertiesList());
			userPropertiesTable.getItems().setAll(properties);
		}
		else {
			payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
			// They carry no MQTT 5 properties: "-" as for absent ones, so no earlier message's stay.
			messageContentTypeLabel.setText("-");
			messageResponseTopicLabel.setText("-");
			messageExpiryIntervalLabel.setText("-");
			messageCorrelationDataLabel.setText("-");
			messagePayloadFormatIndicatorLabel.setText("-");
			userPropertiesTable.getItems().clear();
		}

		// Decoding is deferred to the worker thread so large payloads do not block the UI while
		// the selection changes.
		// Runs last, so the payload is decoded with the decoder selected above.
		updateMessageTextAreaAsync();
	}

	private void clearMessageView() {
		// Outdates any pending async decode, so it cannot fill the cleared text area.
		++decodeSeq;
		messageTopicLabel.setText("");
		messageWildcardTopicLabel.setText("");
		messageSequenceNumberLabel.setText("");
		messageReceivedDateLabel.setText("");
		messageQoSLabel.setText("");
		messageDubLabel.setVisible(false);
		messageRetainedLabel.setVisible(false);
		selectedMessageTextArea.setText("");
		// White is used as the neutral indicator colour when no message is shown.
		colorIndicator.setStyle("-INDICATOR-COLOR: #FFFFFF");
		userPropertiesTable.getItems().clear();

		// MQTT 5
		messageMqttVersionLabel.setText("");
		messageContentTypeLabel.setText("");
		messageResponseTopicLabel.setText("");
		messageExpiryIntervalLabel.setText("");
		messageCorrelationDataLabel.setText("");
		messagePayloadFormatIndicatorLabel.setText("");
	}

	/**
	 * Captures the message and the decoder on the FX thread, takes a new sequence value, and hands
	 * the decoding to the worker. It does nothing when no details message is set.
	 */
	private void updateMessageTextAreaAsync() {
		final Optional<Message> optMsg = getDetailsMessage();
		if (optMsg.isEmpty()) {
			return;
		}

		final Message msg = optMsg.get();
		// Read here, on the FX thread, so the worker never touches the combo box. A null selection
		// makes the worker use the generic payload-to-string conversion instead.
		final PayloadDecoder dec = payloadConverterComboBox.getSelectionModel().getSelectedItem();

		// increase sequence number so results of outdated decode tasks are discarded
		final long mySeq = ++decodeSeq;

		decodePool.submit(() -> {
			String decoded = "";
			try {
				decoded = (dec != null) ? dec.decode(msg.getPayload()) : PayloadConverterUtil.getPayloadAsString(msg);
			}
			catch (RuntimeException e) {
				// A failing decoder leaves the area empty, as the synchronous path does.
				LOGGER.error("Payload of message {} could not be decoded", msg.getSequenceNo(), e);
			}
			final String text = decoded;

			// This early check avoids posting UI work for a result that is already outdated. The
			// check inside runLater is still needed, because the value can change before the
			// posted task runs.
			if (mySeq != decodeSeq) {
				return;
			}
			// TextArea may only be touched on the FX thread. The sequence is checked again in the
			// posted task: a decoder change or a cleared view may come before it runs.
			Platform.runLater(() -> {
				// Example: a decode takes value 8 and posts its text, then the user changes the
				// decoder, which raises the value to 9 before the post runs. The posted text is
				// dropped, and the synchronous result stays.
				if (mySeq == decodeSeq) {
					selectedMessageTextArea.setText(text);
				}
			});
		});
	}

	/**
	 * The synchronous path, used when the decoder selection changes. It decodes on the FX thread
	 * with the current decoder, or uses the generic string conversion when no decoder is selected,
	 * and it does nothing without a details message.
	 */
	private void updateMessageTextArea() {
		// Outdates any pending async decode, so it cannot overwrite this text.
		++decodeSeq;
		if (getDetailsMessage().isPresent()) {
			if (getPayloadDecoder().isPresent()) {
				selectedMessageTextArea.setText("");
				selectedMessageTextArea.setText(getPayloadDecoder().get().decode(getDetailsMessage().get().getPayload()));
			}
			else {

				selectedMessageTextArea.setText("");
				selectedMessageTextArea.setText(PayloadConverterUtil.getPayloadAsString(getDetailsMessage().get()));
			}
		}
	}

	@FXML
	public void onDumpFilteredMessages() {
		LOGGER.info("onDumpFilteredMessages(): attempt to dump messages");

		// The last used directory is checked by IOUtil before being offered as the start location
		// of the save dialog.
		final Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());

		final Optional<File> selectedFile = IOUtil.selectSaveLocation(resources.getString("message.details.filechooser.title.SavePayload"),
				receivedMessagesDetailsTableView.getScene().getWindow(), initialPath);

		if (selectedFile.isPresent()) {
			final String absolutePathStr = selectedFile.get().getAbsolutePath();
			// Keeps everything before the last separator as the directory to remember. Example:
			// "/tmp/dumps/msgs.json" stores "/tmp/dumps".
			final String dumpDirectoryPath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
			mqttFXAppModel.setLastChoosenDirectory(dumpDirectoryPath);

			try {
				// Dumps the filtered view, so only the messages currently shown, in their current
				// order, are written.
				MessagesDumpUtil.get().saveMessagesAsJSON(filteredMessages, selectedFile.get());
			}
			catch (IOException e) {
				// A failed write is shown to the user, and the finishing log line below still runs
				// afterwards with the list size.
				Dialogs.showException(e);
			}

			LOGGER.info("onDumpMessages(): finished. {} messages dumped.", filteredMessages.size());
		}
	}

	@FXML
	public void onShowReceivedMessagesAsList() {
		// The managed binding set in initialize makes the hidden view give up its layout space.
		receivedMessagesDetailsTableView.setVisible(false);
		receivedMessagesDetailsListView.setVisible(true);
	}

	@FXML
	public void onShowReceivedMessagesAsTable() {
		receivedMessagesDetailsTableView.setVisible(true);
		receivedMessagesDetailsListView.setVisible(false);
	}

	@FXML
	public void onSaveAsRaw() {
		LOGGER.info("onSaveAsRaw()");
		final Optional<File> selectedFile = selectFileToSave();
		// Each save handler follows the same pattern: nothing is written if the dialog gives no
		// file or no message is shown in the details pane.
		if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
			MessagesDumpUtil.get().saveAsRaw(getDetailsMessage().get(), selectedFile.get());
		}
	}

	@FXML
	public void onSaveAsText() {
		LOGGER.info("onSaveAsText()");
		final Optional<File> selectedFile = selectFileToSave();
		if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
			MessagesDumpUtil.get().saveAsText(getDetailsMessage().get(), selectedFile.get());
		}
	}

	@FXML
	public void onSaveAsJSON() {
		LOGGER.info("onSaveAsJSON()");
		final Optional<File> selectedFile = selectFileToSave();
		if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
			MessagesDumpUtil.get().saveAsJSON(getDetailsMessage().get(), selectedFile.get());
		}
	}

	@FXML
	public void onSaveAsBase64() {
		LOGGER.info("onSaveAsBase64()");
		final Optional<File> selectedFile = selectFileToSave();
		if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
			MessagesDumpUtil.get().saveAsBase64(getDetailsMessage().get(), selectedFile.get());
		}
	}

	@FXML
	public void onSaveAsHex() {
		LOGGER.info("onSaveAsHex()");
		final Optional<File> selectedFile = selectFileToSave();
		if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
			MessagesDumpUtil.get().saveAsHex(getDetailsMessage().get(), selectedFile.get());
		}
	}

	private Optional<File> selectFileToSave() {
		// A null result from the dialog becomes an empty Optional, which the save handlers treat
		// as nothing to save.
		return Optional.ofNullable(MessagesDumpUtil.get().showSaveFileDialog(mqttFXAppModel,
				resources.getString("message.details.filechooser.title.SavePayload"), rootPane.getScene().getWindow()));
	}

	/**
	 * Wraps the combo box selection, which is null when nothing is selected, for the synchronous
	 * decode path.
	 */
	private Optional<PayloadDecoder> getPayloadDecoder() {
		return Optional.ofNullable(payloadConverterComboBox.getSelectionModel().getSelectedItem());
	}
}
