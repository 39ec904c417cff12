/*
 * Holds the observable client-side state of one MQTT session for a JavaFX UI: subscribed topics,
 * received messages, recent publish and subscription topics, predefined messages, connection flags
 * and the active connection profile. Incoming messages enter through onIncomingMessage, which
 * moves to the FX application thread, adds the message to its subscribed topic's own list, and
 * then either appends it to the shared received list or, in latest-only mode, replaces that
 * topic's single row. Any change to the subscribed-topics map schedules a debounced rebuild, which
 * regenerates the received list from the per-topic lists or from the latest-per-topic map. Many
 * setters also write their value into the current ConnectionProfile, so a profile has to be set
 * before they are called.
 */
package de.zentevex.mqttfx.model;

import com.google.common.base.Preconditions;
import com.hivemq.client.mqtt.MqttClient;

import de.jensd.addon.decoder.PayloadDecoder;
import de.zentevex.mqttfx.addon.payload.decoders.PayloadDecodersRegistry;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.GoogleCloudIotOptions;
import de.zentevex.mqttfx.configuration.ProfileType;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.MessageTopicComparator;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.scripts.ScriptAction;
import de.zentevex.mqttfx.scripts.ScriptingManager;
import de.zentevex.mqttfx.util.ObservableLimitedList;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A single injected instance shares this state across the application. Most properties are created
 * lazily on first access, so each getter, setter and property accessor goes through the accessor
 * method and never reads the field directly.
 */
@Singleton
public class MqttFXClientModel {

    private static final Logger LOGGER = LogManager.getLogger(MqttFXClientModel.class);
    /**
     * Field injection happens after the constructor, so this and the other injected fields are
     * still null while init() runs.
     */
    @Inject
    private ScriptingManager scriptingManager;
    @Inject
    private MqttFXAppModel appModel;
    @Inject
    private PayloadDecodersRegistry addOnRegistry;
    private BooleanProperty topicSubscribedProperty;
    private BooleanProperty sparkplugSubscribedProperty;
    private ObservableList<String> recentPublishTopics;
    private ObjectProperty<Topic> lastSelectedTopic;
    private ObservableList<Topic> recentSubscribedTopics;
    private ObservableList<String> collectedTopics;
    private ObservableMap<String, Topic> recentSubscribedTopicsMap;
    /**
     * Feeds the messages view; in latest-only mode it holds one message per topic, sorted with
     * messageTopicComparator, and otherwise it holds every buffered message in natural order.
     */
    private ObservableLimitedList<Message> receivedMessages;
    private ObservableList<Message> preDefinedMessages;
    private ObservableList<Topic> subscribedTopics;
    private ObservableList<String> filteredTopics;
    private StringProperty lastPublishTopicProperty;
    private ObjectProperty<Topic> lastSubscriptionTopicProperty;
    private StringProperty scriptsPathProperty;
    private ObjectProperty<Message> lastReceivedMessageProperty;
    private ObservableList<ScriptAction> scriptActions;
    private ObjectProperty<ConnectionProfile> connectionProfileProperty;
    private ObservableMap<String, Topic> subscribedTopicsMap;
    private ObservableList<String> topicColorsList;
    /**
     * Set to the size of the received list after each rebuild, and to zero by reset.
     */
    private IntegerProperty refreshBufferCounter;
    private IntegerProperty receivedMessagesCount;
    private MessageTopicComparator messageTopicComparator;
    private BooleanProperty notificationsEnabledProperty;
    private BooleanProperty filterShowLatestMessagesOnlyProperty;
    private BooleanProperty messagesViewAutoscrollProperty;
    private ObjectProperty<PayloadDecoder> lastSelectedPayloadDecoderProperty;
    private BooleanProperty brokerConnectedProperty;
    private BooleanProperty brokerConnectionLostProperty;
    private ObjectProperty<MqttClient> mqttClientProperty;
    private ObjectProperty<MqttVersion> mqttVersionProperty;
    /**
     * Taken only by addSubscribedTopic and reset, which serializes these two against each other
     * when they are called from different threads.
     */
    private final Lock lock = new ReentrantLock();


    public MqttFXClientModel() {
        // Instance field initializers such as the lock, the debounce transition and the per-topic
        // maps run before this body, so init can rely on them.
        init();
    }

    private void init() {
        messageTopicComparator = new MessageTopicComparator();

        // Keeps topicSubscribedProperty equal to whether at least one topic is subscribed,
        // whatever adds or removes list entries.
        getSubscribedTopics().addListener((ListChangeListener<Topic>) c -> setAnyTopicSubscribed(!getSubscribedTopics().isEmpty()));
    }

    /**
     * Each new request restarts the 150 ms pause, so a burst of changes to the subscribed-topics
     * map produces one rebuild 150 ms after the last change.
     */
    private final PauseTransition rebuildDebounce = new PauseTransition(Duration.millis(150));

    private void requestRebuildMessagesList() {
        // playFromStart restarts a running pause, so a rebuild starts only after requests stop
        // arriving. Callers must be on the FX thread; the map listener enforces this.
        rebuildDebounce.setOnFinished(e -> rebuildMessagesList());
        rebuildDebounce.playFromStart();
    }

    // per-topic state for O(1) replace
    private final Map<String, Message> latestByTopic = new HashMap<>();
    /**
     * Maps a topic name to the row that was last known to hold that topic in the received list.
     * The entry is only a hint and is checked against the list before use.
     */
    private final Map<String, Integer> indexByTopic   = new HashMap<>();

    /**
     * Entry point for every received message. Both the per-topic list and the received list are
     * observed by the UI, so all changes happen on the FX thread.
     */
    public void onIncomingMessage(@NotNull Message m) {
        if (!Platform.isFxApplicationThread()) {
            // Re-posts the same call to the FX thread and returns. The re-posted call then takes
            // the branch below.
            Platform.runLater(() -> onIncomingMessage(m));
            return;
        }
        Topic t = getSubscribedTopicsMap().get(m.getTopic().getName());
        // Messages for topics not in the subscribed map still reach the received list, but they
        // are not stored under any topic, so a later full rebuild drops them.
        if (t != null) t.getMessages().add(m);

        if (isFilterShowLatestMessage()) {
            upsertLatestMessage(m);
        } else {
            // Full-history mode appends at the end, and the limited list applies its own size
            // bound.
            getReceivedMessages().add(m);
        }
    }

    /**
     * Keeps one row per topic in the received list, which stays sorted with
     * messageTopicComparator. A topic seen for the first time is inserted by binary search, and a
     * known topic has its row overwritten. For example, with rows for topics a and c, a first
     * message on b goes to row 1, c moves to row 2, and both indices are rewritten.
     */
    private void upsertLatestMessage(@NotNull Message m) {
        String topic = m.getTopic().getName();
        // put returns the previous latest message, so a null result means the topic is new to this
        // mode (or was removed below to force a reinsert).
        Message prev = latestByTopic.put(topic, m);
        if (prev == null) {
            // new topic: insert at its position in the topic-sorted list
            int idx = Collections.binarySearch(getReceivedMessages(), m, messageTopicComparator);
            // A miss returns -(insertionPoint) - 1, so idx becomes the insertion point; for
            // example -3 becomes 2.
            if (idx < 0) idx = -idx - 1;
            getReceivedMessages().add(idx, m);
            // update the indices of the shifted region
            for (int i = idx; i < getReceivedMessages().size(); i++) {
                // Every row from idx to the end moved down by one, so the stored index of each of
                // these topics is rewritten, including the new row.
                indexByTopic.put(getReceivedMessages().get(i).getTopic().getName(), i);
            }
        } else {
            Integer idx = indexByTopic.get(topic);
            // Bounds and topic are checked because the list can shrink or shift through clear(), a
            // rebuild or the buffer limit while the index map still holds older positions.
            if (idx != null && idx >= 0 && idx < getReceivedMessages().size()
                    && topic.equals(getReceivedMessages().get(idx).getTopic().getName())) {
                // Replacing in place gives one set notification and keeps the topic's row
                // position.
                getReceivedMessages().set(idx, m);
            } else {
                // fallback: full scan once
                ObservableList<Message> list = getReceivedMessages();
                for (int i = 0; i < list.size(); i++) {
                    if (topic.equals(list.get(i).getTopic().getName())) {
                        // Repairs the stale index so that later messages on this topic take the
                        // fast path again.
                        list.set(i, m);
                        indexByTopic.put(topic, i);
                        return;
                    }
                }
                // the row is gone (cleared or dropped by the buffer limit): insert it as a new topic
                latestByTopic.remove(topic);
                // After the remove, the recursive call sees prev == null and takes the insert
                // branch, so it recurses at most once.
                upsertLatestMessage(m);
            }
        }
    }

    /**
     * Resubscribes a topic by name. It reuses the Topic object from the recent-subscriptions map
     * when one exists, so that object's state carries over, and otherwise creates a new one.
     */
    private void handleReconnectedTopic(String topicName) {
        Topic topic;

        if (this.getRecentSubscribedTopicsMap().containsKey(topicName)) {
            topic = this.getRecentSubscribedTopicsMap().get(topicName);
        } else {
            topic = new Topic(topicName);
        }

        this.addSubscribedTopic(topic);
    }

    /**
     * Registers a subscription. The color is picked before the map put, so the first subscribed
     * topic gets the first palette color. The map put schedules a debounced rebuild, and the topic
     * is also recorded as a recent subscription, a recent publish topic and the last subscription
     * topic. Needs a connection profile, because several of these steps write into it.
     */
    public void addSubscribedTopic(@NotNull Topic topic) {
        lock.lock();
        try {
            topic.setColor(getNextColor());
            getSubscribedTopicsMap().put(topic.getName(), topic);
            addRecentSubscriptionTopic(topic);
            addRecentPublishTopic(topic.getName());
            setLastSubscriptionTopic(topic);
            // binary search for the insert position in the sorted topics
            ObservableList<Topic> list = getSubscribedTopics();
            // Binary search needs the list to be kept in Topic natural order; sorted inserts here
            // and the re-sort in removeSubscribedTopic keep it that way.
            int idx = Collections.binarySearch(list, topic);
            if (idx < 0) idx = -idx - 1;
            list.add(idx, topic);
            // Subscribing to the Sparkplug B wildcard topic turns on the Sparkplug flag;
            // removeSubscribedTopic turns it off again.
            if (topic.getName().equals(AppResources.SPARKPLUG_B_ALL_TOPIC.getName())) {
                setSparkplugSubscribed(Boolean.TRUE);
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Removes a subscription by name. The map entry goes first, which also schedules a debounced
     * rebuild. The list entry is then removed on the FX thread, followed by an immediate rebuild,
     * so the received list no longer shows the topic's messages even before the debounced rebuild
     * runs.
     */
    public void removeSubscribedTopic(@NotNull Topic topic) {
        this.setLastSubscriptionTopic(topic);
        Map<String, Topic> topicMap = getSubscribedTopicsMap();
        if (topicMap != null) {
            topicMap.remove(topic.getName());
        }
        Topic topicToRemove = null;
        final ObservableList<Topic> subscribedTopics = getSubscribedTopics();
        if (subscribedTopics != null) {
            synchronized (subscribedTopics) {
                // Matches by name instead of by identity, so a different Topic instance with the
                // same name still removes the listed entry.
                topicToRemove = subscribedTopics.stream()
                        .filter(t -> t.getName().equals(topic.getName()))
                        .findFirst()
                        .orElse(null);
            }
        }
        final Topic removeTopic = topicToRemove;
        if (removeTopic != null) {
            Runnable updateUI = () -> {
                if (subscribedTopics != null) {
                    synchronized (subscribedTopics) {
                        subscribedTopics.remove(removeTopic);
                        FXCollections.sort(subscribedTopics);
                    }
                }
                // Clears the last received message, since it may belong to the removed topic.
                this.setLastReceivedMessage(null);
                this.rebuildMessagesList();
            };

            if (Platform.isFxApplicationThread()) {
                updateUI.run();
            } else {
                Platform.runLater(updateUI);
            }
        }
        if (Objects.equals(topic.getName(), AppResources.SPARKPLUG_B_ALL_TOPIC.getName())) {
            this.setSparkplugSubscribed(Boolean.FALSE);
        }
    }


    /**
     * Empties the shared received list and every subscribed topic's own list. The latest-per-topic
     * map is left as is, so a later latest-only rebuild refills one row per topic from it.
     */
    public void clearMessagesHistory() {
        getReceivedMessages().clear();
        getSubscribedTopicsMap().values().forEach(topic -> topic.getMessages().clear());
    }

    public void clearMessagesClipboard() {
        getPreDefinedMessages().clear();
        // Clears the model's list and the profile's list, since the two are kept as separate
        // lists; needs a connection profile.
        getConnectionProfile().getPreDefinedMessages().clear();
    }

    public ObjectProperty<MqttVersion> mqttVersionProperty() {
        if (mqttVersionProperty == null) {
            // MQTT 3.1.1 is the default until a version is set; reset() restores it.
            mqttVersionProperty = new SimpleObjectProperty<>(MqttVersion.MQTT_3_1_1);
        }
        return mqttVersionProperty;
    }

    public void setMqttVersion(MqttVersion mqttVersion) {
        mqttVersionProperty().setValue(mqttVersion);
    }

    public MqttVersion getMqttVersion() {
        return mqttVersionProperty().getValue();
    }

    public ObjectProperty<PayloadDecoder> lastSelectedPayloadDecoderProperty() {
        if (lastSelectedPayloadDecoderProperty == null) {
            lastSelectedPayloadDecoderProperty = new SimpleObjectProperty<>();
        }
        return lastSelectedPayloadDecoderProperty;
    }

    public PayloadDecoder getLastSelectedPayloadDecoder() {
        return lastSelectedPayloadDecoderProperty().getValue();
    }

    public void setLastSelectedPayloadDecoder(PayloadDecoder lastSelectedPayloadDecoder) {
        lastSelectedPayloadDecoderProperty().setValue(lastSelectedPayloadDecoder);
        // Also stores the decoder's id in the profile. The argument must be non-null, and a
        // connection profile must be set.
        getConnectionProfile().setLastSelectedPayloadDecoderId(lastSelectedPayloadDecoder.getId());
    }

    public ObservableList<String> getCollectedTopics() {
        if (collectedTopics == null) {
            collectedTopics = FXCollections.observableArrayList();
        }
        return collectedTopics;
    }

    public ObjectProperty<Topic> lastSelectedTopicProperty() {
        if (lastSelectedTopic == null) {
            lastSelectedTopic = new SimpleObjectProperty<>();
        }
        return lastSelectedTopic;
    }

    public Topic getLastSelectedTopic() {
        return lastSelectedTopicProperty().getValue();
    }

    public void setLastSelectedTopic(Topic lastSelectedTopic) {
        this.lastSelectedTopicProperty().setValue(lastSelectedTopic);
    }

    public IntegerProperty refreshBufferCounterProperty() {
        if (refreshBufferCounter == null) {
            refreshBufferCounter = new SimpleIntegerProperty();
        }
        return refreshBufferCounter;
    }

    public Integer getRefreshBufferCounter() {
        return refreshBufferCounterProperty().getValue();
    }

    public void setRefreshBufferCounter(Integer refreshBufferCounter) {
        this.refreshBufferCounterProperty().setValue(refreshBufferCounter);
    }

    /**
     * The listener on this map is the only caller of the debounced rebuild.
     */
    public ObservableMap<String, Topic> getSubscribedTopicsMap() {
        if (subscribedTopicsMap == null) {
            subscribedTopicsMap = FXCollections.observableHashMap();
            subscribedTopicsMap.addListener((MapChangeListener<String, Topic>) change -> {
                // Map changes can come from any thread, but the PauseTransition must be driven
                // from the FX thread.
                if (Platform.isFxApplicationThread()) requestRebuildMessagesList();
                else Platform.runLater(this::requestRebuildMessagesList);
            });
        }
        return subscribedTopicsMap;
    }


    public BooleanProperty brokerConnectionLostProperty() {
        if (brokerConnectionLostProperty == null) {
            brokerConnectionLostProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return brokerConnectionLostProperty;
    }

    public Boolean isBrokerConnectionLost() {
        return brokerConnectionLostProperty().getValue();
    }

    public void setBrokerConnectionLost(Boolean brokerConnectionLost) {
        brokerConnectionLostProperty().setValue(brokerConnectionLost);
    }

    public ObservableList<String> getFilteredTopics() {
        if (filteredTopics == null) {
            filteredTopics = FXCollections.observableArrayList();
        }
        return filteredTopics;
    }

    public void clearFilteredTopics() {
        this.getFilteredTopics().clear();
    }

    public void addFilteredTopic(String topic) {
        // Keeps the filter list free of duplicates.
        if (!getFilteredTopics().contains(topic)) {
            getFilteredTopics().add(topic);
        }
    }

    public void removeFilteredTopic(String topic) {
        getFilteredTopics().remove(topic);
    }

    public boolean isTopicFiltered(String topic) {
        return getFilteredTopics().contains(topic);
    }

    public boolean isAnyTopicFiltered() {
        return !getFilteredTopics().isEmpty();
    }

    public ObjectProperty<Message> lastReceivedMessageProperty() {
        if (lastReceivedMessageProperty == null) {
            lastReceivedMessageProperty = new SimpleObjectProperty<>();
        }
        return lastReceivedMessageProperty;
    }

    public Message getLastReceivedMessage() {
        return lastReceivedMessageProperty().get();
    }

    public void setLastReceivedMessage(Message lastReceivedMessage) {
        this.lastReceivedMessageProperty().set(lastReceivedMessage);
    }

    public BooleanProperty notificationsEnabledProperty() {
        if (notificationsEnabledProperty == null) {
            notificationsEnabledProperty = new SimpleBooleanProperty(Boolean.FALSE);
            // Each change is written into the current connection profile, so changing the value
            // requires a profile to be set.
            notificationsEnabledProperty.addListener((observable, oldValue, newValue) -> this.getConnectionProfile().setNotificatonsEnabled(newValue));
        }
        return notificationsEnabledProperty;
    }

    public Boolean isNotificationsEnabled() {
        return this.notificationsEnabledProperty().get();
    }

    public void setNotificationsEnabled(Boolean notificationsEnabled) {
        this.notificationsEnabledProperty().set(notificationsEnabled);
    }

    public IntegerProperty receivedMessagesCountProperty() {
        if (receivedMessagesCount == null) {
            receivedMessagesCount = new SimpleIntegerProperty(0);
        }
        return receivedMessagesCount;
    }

    public Integer getReceivedMessagesCount() {
        return receivedMessagesCountProperty().get();
    }

    private void setReceivedMessagesCount(Integer receivedMessagesCount) {
        this.receivedMessagesCountProperty().set(receivedMessagesCount);
    }

    public void addReceivedMessagesCount() {
        // Reads and writes the property without locking, so it must only be called from one thread
        // at a time to avoid lost increments.
        this.receivedMessagesCountProperty().set(this.getReceivedMessagesCount() + 1);
    }

    public BooleanProperty messagesViewAutoscrollProperty() {
        if (messagesViewAutoscrollProperty == null) {
            messagesViewAutoscrollProperty = new SimpleBooleanProperty(Boolean.TRUE);
        }
        return messagesViewAutoscrollProperty;
    }

    public Boolean isMessagesViewAutoscroll() {
        return messagesViewAutoscrollProperty().get();
    }

    public void messagesViewAutoscroll(Boolean autoScroll) {
        messagesViewAutoscrollProperty().set(autoScroll);
    }

    public BooleanProperty filterShowLatestMessageProperty() {
        if (filterShowLatestMessagesOnlyProperty == null) {
            filterShowLatestMessagesOnlyProperty = new SimpleBooleanProperty();
            // Each change writes the flag back into the connection profile, so changing it
            // requires a profile. The change does not rebuild the received list by itself.
            filterShowLatestMessagesOnlyProperty.addListener((observable, oldValue, newValue) -> this.getConnectionProfile().setShowLastestMessagesOnly(newValue));
        }
        return filterShowLatestMessagesOnlyProperty;
    }

    public void setFilterShowLatestMessage(Boolean filterShowLatestMessage) {
        filterShowLatestMessageProperty().set(filterShowLatestMessage);
    }

    public Boolean isFilterShowLatestMessage() {
        return this.filterShowLatestMessageProperty().get();
    }

    /**
     * Regenerates the received list. In latest-only mode it uses latestByTopic, not the per-topic
     * lists, sorts the rows by topic and recomputes every row index, so indexByTopic matches the
     * list exactly again. Otherwise it collects every subscribed topic's messages and sorts them
     * in Message natural order.
     */
    public void rebuildMessagesList() {
        if (isFilterShowLatestMessage()) {
            // setAll replaces the contents with a single change event, and the sort then reorders
            // them.
            getReceivedMessages().setAll(latestByTopic.values()); // single notification
            FXCollections.sort(getReceivedMessages(), messageTopicComparator);
            // rebuild indexByTopic in one pass
            indexByTopic.clear();
            for (int i = 0; i < getReceivedMessages().size(); i++) {
                indexByTopic.put(getReceivedMessages().get(i).getTopic().getName(), i);
            }
            setRefreshBufferCounter(getReceivedMessages().size());
            return;
        }
        // The full-history path clears and then adds, which gives observers two changes.
        clearReceivedMessages();
        addAllToReceivedMessages(createTempMessageList());
        sortReceivedMessages();
        setRefreshBufferCounter(getReceivedMessages().size());
    }

    private void clearReceivedMessages() {
        this.getReceivedMessages().clear();
    }

    /**
     * Iterates the subscribed-topics map, so topics that are not subscribed contribute nothing.
     * The messages are collected in map iteration order, so the caller sorts them afterwards.
     */
    private ObservableList<Message> createTempMessageList() {
        ObservableList<Message> tempList = FXCollections.observableArrayList();

        this.getSubscribedTopicsMap().forEach((String topicName, Topic topic) -> {
            ObservableList<Message> messages = topic.getMessages();

            if (this.isFilterShowLatestMessage()) {
                addLastMessageIfExists(tempList, messages);
            } else {
                tempList.addAll(messages);
            }
        });

        return tempList;
    }

    private void addLastMessageIfExists(ObservableList<Message> tempList, ObservableList<Message> messages) {
        if (!messages.isEmpty()) {
            tempList.add(messages.get(messages.size() - 1));
        }
    }

    private Message getLastMessage(List<Message> messages) {
        return messages.get(messages.size() - 1);
    }

    private void addAllToReceivedMessages(List<Message> tempList) {
        this.getReceivedMessages().addAll(tempList);
    }

    private void sortReceivedMessages() {
        ObservableList<Message> receivedMessages = this.getReceivedMessages();

        if (this.isFilterShowLatestMessage()) {
            FXCollections.sort(receivedMessages, this.messageTopicComparator);
        } else {
            // Uses Message's own compareTo, while latest-only mode uses messageTopicComparator.
            FXCollections.sort(receivedMessages);
        }
    }

    public ObservableList<String> getTopicColorsList() {
        if (topicColorsList == null) {
            topicColorsList = FXCollections.observableArrayList();
            // A fixed palette of 13 hex color strings, cycled through by getNextColor.
            topicColorsList.addAll("#8E44AD", "#B3E6E6", "#B3CCFF", "#CCB3FF", "#E6B3E6", "#E6B3CC", "#FFB3B3", "#FFB399", "#FFE6B3", "#FFE699", "#FFFF99", "#E6E6B3", "#B3E6B3");
        }
        return topicColorsList;
    }

    public String getNextColor() {
        // The palette index is the number of subscribed topics modulo the palette size, so colors
        // repeat: with 13 colors, 13 existing subscriptions give index 0 again, and 14 give index
        // 1.
        int size = this.getSubscribedTopicsMap().size();
        final int n = getTopicColorsList().size();
        return getTopicColorsList().get(size % n);
    }

    public StringProperty scriptsPathProperty() {
        if (scriptsPathProperty == null) {
            scriptsPathProperty = new SimpleStringProperty();
        }
        return scriptsPathProperty;
    }

    public String getScriptsPath() {
        return this.scriptsPathProperty().get();
    }

    public void setScriptsPath(String scriptsPath) {
        this.scriptsPathProperty().set(scriptsPath);
    }

    public void loadScriptActions() {
        // Replaces the action list with a single setAll change. Must be called after injection,
        // since it uses scriptingManager.
        this.setScriptActions(this.scriptingManager.getActions());
    }

    public ObservableLimitedList<Message> getReceivedMessages() {
        if (receivedMessages == null) {
            // The extractor lets observers see changes to message properties, not only additions
            // and removals.
            receivedMessages = new ObservableLimitedList<>(MqttFXAppModel.RECEIVED_MESSAGES_BUFFER_SIZE, Message.extractor());
        }
        return receivedMessages;
    }

    public BooleanProperty sparkplugSubscribedProperty() {
        if (sparkplugSubscribedProperty == null) {
            sparkplugSubscribedProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return sparkplugSubscribedProperty;
    }

    public void setSparkplugSubscribed(Boolean sparkplugSubscribed) {
        sparkplugSubscribedProperty().set(sparkplugSubscribed);
    }

    public Boolean isSparkplugSubscribed() {
        return this.sparkplugSubscribedProperty().get();
    }


    public BooleanProperty topicSubscribedProperty() {
        if (topicSubscribedProperty == null) {
            topicSubscribedProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return topicSubscribedProperty;
    }

    public void setAnyTopicSubscribed(Boolean topicSubscribed) {
        topicSubscribedProperty().set(topicSubscribed);
    }

    public Boolean isTopicSubscribed(String topicName) {
        // A linear scan of the list compares topic names with equals.
        for (Topic t : getSubscribedTopics()) {
            if (t.getName().equals(topicName)) {
                return true;
            }
        }
        return false;
    }

    public BooleanProperty brokerConnectedProperty() {
        if (brokerConnectedProperty == null) {
            brokerConnectedProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return brokerConnectedProperty;
    }

    public void setBrokerConnected(Boolean brokerConnected) {
        brokerConnectedProperty().set(brokerConnected);
    }

    public Boolean isBrokerConnected() {
        return this.brokerConnectedProperty().get();
    }

    public Boolean isBrokerDisconnected() {
        return !this.brokerConnectedProperty().get();
    }

    public MqttClient getMqttClient() {
        return mqttClientProperty().get();
    }

    public void setMqttClient(MqttClient mqttClient) {
        // Only logs the change; a null argument detaches the client and is stored like any other
        // value.
        if (mqttClient == null) {
            LOGGER.info("MqttClient detached.");
        } else {
            LOGGER.info(String.format("MqttClient with ID %s assigned.", mqttClient.getConfig().getClientIdentifier()));
        }
        mqttClientProperty().setValue(mqttClient);
    }

    public ObjectProperty<MqttClient> mqttClientProperty() {
        if (mqttClientProperty == null) {
            mqttClientProperty = new SimpleObjectProperty<>();
        }
        return mqttClientProperty;
    }

    public ObservableList<Topic> getRecentSubscribedTopics() {
        if (recentSubscribedTopics == null) {
            // The extractor makes changes to a Topic's properties appear as list updates.
            recentSubscribedTopics = FXCollections.observableArrayList(Topic.extractor());
        }
        return recentSubscribedTopics;
    }

    public ObservableList<String> getRecentPublishTopics() {
        if (recentPublishTopics == null) {
            recentPublishTopics = FXCollections.observableArrayList();
        }
        return recentPublishTopics;
    }

    public void setRecentPublishTopics(List<String> publishTopics) {
        // Clear followed by addAll fires two change events; the model's list and the profile's
        // list stay separate.
        getRecentPublishTopics().clear();
        getRecentPublishTopics().addAll(publishTopics);
    }

    public ObservableList<Topic> getSubscribedTopics() {
        if (subscribedTopics == null) {
            subscribedTopics = FXCollections.observableArrayList(Topic.extractor());
        }
        return subscribedTopics;
    }

    public ObservableList<ScriptAction> getScriptActions() {
        if (scriptActions == null) {
            scriptActions = FXCollections.observableArrayList();
        }
        return scriptActions;
    }

    public void setScriptActions(List<ScriptAction> scriptActions) {
        this.getScriptActions().setAll(scriptActions);
    }

    public ObservableList<Message> getPreDefinedMessages() {
        if (preDefinedMessages == null) {
            preDefinedMessages = FXCollections.observableArrayList(Message.extractor());
        }
        return preDefinedMessages;
    }

    public void setPreDefinedMessages(List<Message> messages) {
        getPreDefinedMessages().clear();
        getPreDefinedMessages().addAll(messages);
    }

    public void clearProfileSubscriptionTopicsHistory() {
        // The map is cleared before the list, so its listener copies the still-full list into the
        // profile; clearing the profile list at the end removes that copy as well.
        lastSubscriptionTopicProperty().set(new Topic());
        getRecentSubscribedTopicsMap().clear();
        getRecentSubscribedTopics().clear();
        getConnectionProfile().setLastSubscriptionTopic(new Topic());
        getConnectionProfile().getRecentSubscriptionTopics().clear();
    }

    public void clearProfileNotSubscribedTopicsHistory() {
        lastSubscriptionTopicProperty().set(new Topic());
        // Candidates are collected first, because removing entries from the map while iterating
        // its values view would fail.
        List<Topic> topicsToBeRemoved = new ArrayList<>();
        for (Topic recentTopic : this.getRecentSubscribedTopicsMap().values()) {
            if (!this.getSubscribedTopicsMap().containsKey(recentTopic.getName())) {
                topicsToBeRemoved.add(recentTopic);
            }
        }
        topicsToBeRemoved.forEach(t -> getRecentSubscribedTopicsMap().remove(t.getName()));
        // Runs after the map removals, because each removal triggers the listener, which resets
        // the profile list from the model list.
        getConnectionProfile().getRecentSubscriptionTopics().removeAll(topicsToBeRemoved);
    }

    public void clearProfilePublishTopicsHistory() {
        lastPublishTopicProperty().set("");
        getRecentPublishTopics().clear();
        getConnectionProfile().setLastPublishTopic("");
        getConnectionProfile().getRecentPublishTopics().clear();
    }

    public void clearConnectionProfile() {
        // Clears publish history first and then subscription history; each step needs a connection
        // profile.
        clearProfilePublishTopicsHistory();
        clearProfileSubscriptionTopicsHistory();
    }

    public void addPreDefinedMessage(Message message) {
        // Deduplicates by name; a message whose name is already present is ignored and is not
        // added to either list.
        for (Message m : getPreDefinedMessages()) {
            if (m.getName().equals(message.getName())) {
                return;
            }
        }
        getPreDefinedMessages().add(message);
        getConnectionProfile().getPreDefinedMessages().add(message);
    }

    public void addPreDefinedMessage(int index, Message message) {
        // Does not check for duplicate names, and it assumes the model and profile lists have the
        // same length and order, so that index means the same slot in both.
        getPreDefinedMessages().add(index, message);
        getConnectionProfile().getPreDefinedMessages().add(index, message);
    }

    public void removePreDefinedMessage(Message message) {
        getPreDefinedMessages().remove(message);
        getConnectionProfile().getPreDefinedMessages().remove(message);
    }

    public ObjectProperty<ConnectionProfile> connectionProfileProperty() {
        if (connectionProfileProperty == null) {
            connectionProfileProperty = new SimpleObjectProperty<>();
        }
        return connectionProfileProperty;
    }

    /**
     * Returns the current profile. In the cloud edition, when the current profile has a different
     * type, it returns the first HIVEMQ_CLOUD profile from the app model; that lookup throws if no
     * such profile exists. When no profile is set, it returns null in both editions.
     */
    public ConnectionProfile getConnectionProfile() {
        /*
         * In cloud edition always a HiveMQ Cloud connection profile is used
         */
        if (AppInfo.isHiveMQCloudEdition()) {
            if (connectionProfileProperty().get() != null) {
                if (connectionProfileProperty().get().getProfileType().equals(ProfileType.HIVEMQ_CLOUD)) {
                    return connectionProfileProperty().get();
                } else {
                    // otherwise fall back to the first HiveMQ Cloud profile
                    return appModel.getConnectionProfiles().stream().filter(cp -> cp.getProfileType().equals(ProfileType.HIVEMQ_CLOUD)).toList().get(0);
                }
            }
        }
        return connectionProfileProperty().get();
    }

    public void setConnectionProfile(ConnectionProfile connectionProfile) {
        // In the cloud edition the comparison is against the resolved profile, which may differ
        // from the stored property value.
        if (connectionProfile != null && connectionProfile != this.getConnectionProfile()) {
            // The property is stored first, so that the setters below write their values back into
            // this new profile and not into the previous one.
            connectionProfileProperty().setValue(connectionProfile);
            setLastPublishTopic(connectionProfile.getLastPublishTopic());
            setLastSubscriptionTopic(connectionProfile.getLastSubscriptionTopic());
            setRecentSubscriptionTopics(connectionProfile.getRecentSubscriptionTopics());
            setRecentPublishTopics(connectionProfile.getRecentPublishTopics());
            setNotificationsEnabled(connectionProfile.isNotificatonsEnabled());
            setFilterShowLatestMessage(connectionProfile.isShowLastestMessagesOnly());
            setPreDefinedMessages(connectionProfile.getPreDefinedMessages());
            // The registry result goes straight to setLastSelectedPayloadDecoder, which reads its
            // id, so the registry must return a decoder for the stored id.
            setLastSelectedPayloadDecoder(addOnRegistry.getPayloadDecoderById(connectionProfile.getLastSelectedPayloadDecoderId()));
        }
    }

    public ObservableMap<String, Topic> getRecentSubscribedTopicsMap() {
        if (recentSubscribedTopicsMap == null) {
            recentSubscribedTopicsMap = FXCollections.observableHashMap();
            recentSubscribedTopicsMap.addListener((MapChangeListener<String, Topic>) change -> {
                        // Every change to this map copies the whole recent-subscription list into
                        // the profile, so callers that change the list after the map must update
                        // the profile themselves.
                        getConnectionProfile().setRecentSubscriptionTopics(new ArrayList<>(getRecentSubscribedTopics()));
                    }
            );
        }
        return recentSubscribedTopicsMap;
    }

    private void setRecentSubscriptionTopics(List<Topic> subscriptionTopics) {
        // Null entries stay in the list but are skipped when filling the map, which is keyed by
        // topic name.
        getRecentSubscribedTopics().setAll(subscriptionTopics);
        List<Topic> tempList = new ArrayList<>(subscriptionTopics);
        getRecentSubscribedTopicsMap().clear();
        tempList.forEach(topic -> {
            if (topic == null) {
                LOGGER.error("Topic is NULL!");
                return;
            }
            getRecentSubscribedTopicsMap().put(topic.getName(), topic);
        });
    }

    public void addRecentSubscriptionTopic(Topic topic) {
        if (topic != null) {
            if (!getRecentSubscribedTopicsMap().containsKey(topic.getName())) {
                if (topic.getName().startsWith(this.getGoogleCloudIotOptions().topicPrefix())) {
                    // replaceAll treats the prefix as a regular expression and removes every
                    // match, not only the leading one; for a prefix p/, the name p/a becomes a.
                    // The map below still uses the full name as key.
                    getRecentSubscribedTopics().add(new Topic(topic.getName().replaceAll(this.getGoogleCloudIotOptions().topicPrefix(), "")));
                } else {
                    getRecentSubscribedTopics().add(topic);
                }
            }
            // The put runs even for known names, replacing the stored Topic and firing the map
            // listener each time.
            getRecentSubscribedTopicsMap().put(topic.getName(), topic);
        }
    }

    public void addRecentPublishTopic(String topic) {
        // Guava's Preconditions throws IllegalArgumentException for an empty topic, and a null
        // topic fails on isEmpty.
        Preconditions.checkArgument(!topic.isEmpty(), "Given topic must not be empty String: " + topic);
        if (topic.startsWith(this.getGoogleCloudIotOptions().topicPrefix())) {
            topic = topic.replaceAll(this.getGoogleCloudIotOptions().topicPrefix(), "");
        }
        if (!getRecentPublishTopics().contains(topic)) {
            getRecentPublishTopics().add(topic);
            // Only new topics are appended, to both the model's list and the profile's list.
            getConnectionProfile().getRecentPublishTopics().add(topic);
        }
    }

    public void removePublishTopic(String topic) {
        // Removes the topic from the model's list only; the profile's recent publish topics keep
        // it.
        getRecentPublishTopics().remove(topic);
    }

    public ConnectionOptions getConnectionOptions() {
        return getConnectionProfile().getConnectionOptions();
    }

    public void setConnectionOptions(ConnectionOptions connectionOptions) {
        this.getConnectionProfile().setConnectionOptions(connectionOptions);
    }

    public GoogleCloudIotOptions getGoogleCloudIotOptions() {
        return this.getConnectionProfile().getGoogleCloudIotOptions();
    }

    public StringProperty lastPublishTopicProperty() {
        if (lastPublishTopicProperty == null) {
            lastPublishTopicProperty = new SimpleStringProperty();
        }
        return lastPublishTopicProperty;
    }

    public String getLastPublishTopic() {
        return lastPublishTopicProperty().getValue();
    }

    public void setLastPublishTopic(String lastPublishTopic) {
        this.lastPublishTopicProperty().setValue(lastPublishTopic);
        this.getConnectionProfile().setLastPublishTopic(lastPublishTopic);
    }

    public ObjectProperty<Topic> lastSubscriptionTopicProperty() {
        if (lastSubscriptionTopicProperty == null) {
            lastSubscriptionTopicProperty = new SimpleObjectProperty<>();
        }
        return lastSubscriptionTopicProperty;
    }

    public Topic getLastSubscriptionTopic() {
        return lastSubscriptionTopicProperty().getValue();
    }

    public void setLastSubscriptionTopic(Topic topic) {
        // Strips the configured topic prefix the same way addRecentSubscriptionTopic does,
        // creating a new Topic, so the caller's object is left unchanged. A null topic is stored
        // as is.
        if (topic != null && topic.getName().startsWith(this.getGoogleCloudIotOptions().topicPrefix())) {
            topic = new Topic(topic.getName().replaceAll(this.getGoogleCloudIotOptions().topicPrefix(), ""));
        }
        this.lastSubscriptionTopicProperty().setValue(topic);
        this.getConnectionProfile().setLastSubscriptionTopic(topic);
    }

    /**
     * Called on disconnect. When the app setting asks for it, it drops all buffered messages and
     * subscriptions, including the per-topic maps, so the latest-only mode does not bring old rows
     * back. It always resets the MQTT version and the connection flags.
     */
    public void reset() {
        lock.lock();
        try {
            if (appModel.isClearMessageBufferOnDisconnectEnabled()) {
                // Per-topic lists are cleared before the map, since an empty map no longer gives
                // access to them. Clearing the map also schedules a debounced rebuild, which finds
                // nothing to show.
                this.getSubscribedTopicsMap().forEach((s, t) -> t.getMessages().clear());
                this.getCollectedTopics().clear();
                this.getSubscribedTopicsMap().clear();
                this.getReceivedMessages().clear();
                latestByTopic.clear();
                indexByTopic.clear();
                this.getSubscribedTopics().clear();
                this.setRefreshBufferCounter(0);
            }
            this.setMqttVersion(MqttVersion.MQTT_3_1_1);
            this.setBrokerDisconnected();
        } finally {
            lock.unlock();
        }
    }

    public void setBrokerDisconnected() {
        // A BooleanProperty notifies only when its value changes, so briefly setting true
        // guarantees that listeners see a change to false, even when the flag was already false.
        this.setBrokerConnected(Boolean.TRUE);
        this.setBrokerConnected(Boolean.FALSE);
        this.setBrokerConnectionLost(Boolean.FALSE);
    }

}
