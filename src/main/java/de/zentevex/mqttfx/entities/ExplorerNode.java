package de.zentevex.mqttfx.entities;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One topic level in the Namespace Explorer tree. A node holds the latest message of its topic
 * (if any) and counters: messages received on the node itself, nodes below it and messages below
 * it.
 */
public class ExplorerNode implements Comparable<ExplorerNode> {

    private StringProperty topicLevel;

    private ObjectProperty<Message> message;

    private int numberOfMessages;

    private int subtopicsCount;

    private int subtreeMessagesCount;

    public ExplorerNode(String topicLevel) {
        setTopicLevel(topicLevel);
    }

    public StringProperty topicLevelProperty() {
        if (topicLevel == null) {
            topicLevel = new SimpleStringProperty();
        }
        return topicLevel;
    }

    public String getTopicLevel() {
        return topicLevelProperty().get();
    }

    public void setTopicLevel(String topicLevel) {
        topicLevelProperty().set(topicLevel);
    }

    public ObjectProperty<Message> messageProperty() {
        if (message == null) {
            message = new SimpleObjectProperty<>();
        }
        return message;
    }

    public Message getMessage() {
        return messageProperty().get();
    }

    /**
     * Replaces the node's message and counts it.
     */
    public void setMessage(Message message) {
        messageProperty().set(message);
        numberOfMessages++;
    }

    public boolean hasMessage() {
        return getMessage() != null;
    }

    public int getNumberOfMessages() {
        return numberOfMessages;
    }

    public int getSubtopicsCount() {
        return subtopicsCount;
    }

    public void addSubtopicsCount(int delta) {
        subtopicsCount += delta;
    }

    public int getSubtreeMessagesCount() {
        return subtreeMessagesCount;
    }

    public void addSubtreeMessagesCount(int delta) {
        subtreeMessagesCount += delta;
    }

    @Override
    public int compareTo(ExplorerNode other) {
        return getTopicLevel().compareTo(other.getTopicLevel());
    }
}
