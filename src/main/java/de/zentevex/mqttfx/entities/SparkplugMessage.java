package de.zentevex.mqttfx.entities;

import com.google.protobuf.InvalidProtocolBufferException;

import java.time.LocalDateTime;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlType;

import org.eclipse.tahu.protobuf.SparkplugBProto;

/**
 * Fixes the XML element order of these five values. The topic and payload are not listed.
 */
@XmlType(propOrder = {"namespace", "groupId", "messageType", "edgeNodeId", "deviceId"})
public class SparkplugMessage {

    private StringProperty topic;

    private StringProperty namespace;

    private StringProperty groupId;

    private StringProperty messageType;

    private StringProperty edgeNodeId;

    private StringProperty deviceId;

    private ObjectProperty<byte[]> payload;

    private ObjectProperty<LocalDateTime> receivedAt;

    private ObjectProperty<Long> seq;

    private BooleanProperty hasHistoricalMetrics;

    private ObjectProperty<Long> missedMessagesBefore;

    /**
     * Creates a new instance.
     */
    private SparkplugMessage() {

    }

    /**
     * Create a new Message without device id
     *
     * @param topic
     * @param namespace
     * @param groupId
     * @param messageType
     * @param edgeNodeId
     * @param payload
     */
    public SparkplugMessage(String topic, String namespace, String groupId, String messageType, String edgeNodeId, byte[] payload) {
        // Device id defaults to the empty string, not null, so edge-node messages return "" from
        // getDeviceId.
        this(topic, namespace, groupId, messageType, edgeNodeId, "", payload);
    }

    /**
     * Create a new Message
     *
     * @param topic
     * @param namespace
     * @param groupId
     * @param messageType
     * @param edgeNodeId
     * @param deviceId
     * @param payload
     */
    public SparkplugMessage(String topic, String namespace, String groupId, String messageType, String edgeNodeId, String deviceId, byte[] payload) {
        // Goes through the accessors because each backing property is created lazily on first
        // access.
        topicProperty().setValue(topic);
        namespaceProperty().setValue(namespace);
        groupIdProperty().setValue(groupId);
        messageTypeProperty().setValue(messageType);
        edgeNodeIdProperty().setValue(edgeNodeId);
        deviceIdProperty().setValue(deviceId);
        payloadProperty().setValue(payload);
    }


    /**
     * Builder for the message
     *
     * @param topic
     * @param namespace
     * @param groupId
     * @param messageType
     * @param edgeNodeId
     * @param payload
     * @return the message
     */
    public static SparkplugMessage from(String topic, String namespace, String groupId, String messageType, String edgeNodeId, byte[] payload) {
        return new SparkplugMessage(topic, namespace, groupId, messageType, edgeNodeId, payload);
    }

    /**
     * Build the message from the generic mqtt message. It parses the topic to extract namespace, groupId, messageType,
     * edgeNodeId and, if present, deviceId
     *
     * @param message
     * @return the message
     */
    public static SparkplugMessage from(Message message) {
        // Expects namespace/groupId/messageType/edgeNodeId[/deviceId]. For example
        // "spBv1.0/G1/DDATA/E1/D1" gives namespace "spBv1.0", group "G1", type "DDATA", edge node
        // "E1" and device "D1". A topic with fewer than four segments throws
        // ArrayIndexOutOfBoundsException.
        String[] topicSplit = message.getTopic().getName().split("/");
        String namespace = topicSplit[0];
        String groupId = topicSplit[1];
        String messageType = topicSplit[2];
        String edgeNodeId = topicSplit[3];
        String deviceId = "";
        // Only exactly five segments set a device id. With six or more segments the device id
        // stays "" and the extra segments are ignored.
        if(topicSplit.length == 5) {
            deviceId = topicSplit[4];
        }
        SparkplugMessage sparkplugMessage = new SparkplugMessage(message.getTopic().getName(), namespace, groupId, messageType, edgeNodeId, deviceId, message.getPayload());
        sparkplugMessage.receivedAtProperty().set(message.getReceivedTime());
        // seq and the historical flag come from the protobuf payload itself. A payload that is not
        // Sparkplug B protobuf leaves seq null and the flag false.
        try {
            SparkplugBProto.Payload payload = SparkplugBProto.Payload.parseFrom(message.getPayload());
            if (payload.hasSeq()) {
                sparkplugMessage.seqProperty().set(payload.getSeq());
            }
            sparkplugMessage.hasHistoricalMetricsProperty().set(payload.getMetricsList().stream().anyMatch(SparkplugBProto.Payload.Metric::getIsHistorical));
        } catch (InvalidProtocolBufferException e) {
            // not a Sparkplug B payload
        }
        return sparkplugMessage;
    }

    /**
     * Builder for the message
     *
     * @param topic
     * @param namespace
     * @param groupId
     * @param messageType
     * @param edgeNodeId
     * @param deviceId
     * @param payload
     * @return the message
     */
    public static SparkplugMessage from(String topic, String namespace, String groupId, String messageType, String edgeNodeId, String deviceId, byte[] payload) {
        return new SparkplugMessage(topic, namespace, groupId, messageType, edgeNodeId, deviceId, payload);
    }

    /**
     * Gets topic property.
     */
    public StringProperty topicProperty() {
        // Lazy creation means the property accessors never return null, even for an instance built
        // by the private constructor.
        if (topic == null) {
            topic = new SimpleStringProperty();
        }
        return topic;
    }

    /**
     * Gets topic.
     */
    public String getTopic() {
        return topicProperty().get();
    }


    /**
     * Gets namespace property.
     */
    public StringProperty namespaceProperty() {
        if (namespace == null) {
            namespace = new SimpleStringProperty();
        }
        return namespace;
    }

    /**
     * Gets namespace.
     */
    public String getNamespace() {
        return namespaceProperty().get();
    }


    /**
     * Gets groupId property.
     */
    public StringProperty groupIdProperty() {
        if (groupId == null) {
            groupId = new SimpleStringProperty();
        }
        return groupId;
    }

    /**
     * Gets groupId.
     */
    public String getGroupId() {
        return groupIdProperty().get();
    }


    /**
     * Gets messageType property.
     */
    public StringProperty messageTypeProperty() {
        if (messageType == null) {
            messageType = new SimpleStringProperty();
        }
        return messageType;
    }

    /**
     * Gets messageType.
     */
    public String getMessageType() {
        return messageTypeProperty().get();
    }


    /**
     * Gets edgeNodeId property.
     */
    public StringProperty edgeNodeIdProperty() {
        if (edgeNodeId == null) {
            edgeNodeId = new SimpleStringProperty();
        }
        return edgeNodeId;
    }

    /**
     * Gets edgeNodeId.
     */
    public String getEdgeNodeId() {
        return edgeNodeIdProperty().get();
    }

    /**
     * Gets deviceId property.
     */
    public StringProperty deviceIdProperty() {
        if (deviceId == null) {
            deviceId = new SimpleStringProperty();
        }
        return deviceId;
    }

    /**
     * Gets deviceId.
     */
    public String getDeviceId() {
        return deviceIdProperty().get();
    }


    /**
     * Gets payload property.
     */
    public ObjectProperty<byte[]> payloadProperty() {
        if (payload == null) {
            payload = new SimpleObjectProperty<>();
        }
        return payload;
    }

    /**
     * Gets payload.
     */
    public byte[] getPayload() {
        return payloadProperty().get();
    }

    /**
     * Sets the payload
     *
     * @param payload
     */
    public void setPayload(byte[] payload) {
        // Writes to the field directly, so it relies on payloadProperty() having already created
        // it, as both public constructors do.
        this.payload.set(payload);
    }

    /**
     * Gets receivedAt property: when the underlying MQTT message was received.
     */
    public ObjectProperty<LocalDateTime> receivedAtProperty() {
        if (receivedAt == null) {
            receivedAt = new SimpleObjectProperty<>();
        }
        return receivedAt;
    }

    /**
     * Gets seq property: the payload's seq, null if it has none.
     */
    public ObjectProperty<Long> seqProperty() {
        if (seq == null) {
            seq = new SimpleObjectProperty<>();
        }
        return seq;
    }

    /**
     * Gets seq.
     */
    public Long getSeq() {
        return seqProperty().get();
    }

    /**
     * Gets hasHistoricalMetrics property: true if any metric of the payload is historical.
     */
    public BooleanProperty hasHistoricalMetricsProperty() {
        if (hasHistoricalMetrics == null) {
            hasHistoricalMetrics = new SimpleBooleanProperty();
        }
        return hasHistoricalMetrics;
    }

    /**
     * @return true if any metric of the payload is historical
     */
    public boolean hasHistoricalMetrics() {
        return hasHistoricalMetricsProperty().get();
    }

    /**
     * Gets missedMessagesBefore property: the number of messages missed in the edge node's seq
     * chain before this one, null if none.
     */
    public ObjectProperty<Long> missedMessagesBeforeProperty() {
        if (missedMessagesBefore == null) {
            missedMessagesBefore = new SimpleObjectProperty<>();
        }
        return missedMessagesBefore;
    }

    /**
     * Gets missedMessagesBefore.
     */
    public Long getMissedMessagesBefore() {
        return missedMessagesBeforeProperty().get();
    }

    /**
     * @return true if the topic is a device message topic
     */
    public boolean isDeviceMessage() {
        // Matches the type name anywhere in the topic, not only in the message-type segment. The
        // same applies to isEdgeNodeMessage.
        return getTopic().contains("DDATA") || getTopic().contains("DBIRTH") || getTopic().contains("DDEATH");
    }

    /**
     * @return true if the topic is an edge node message topic
     */
    public boolean isEdgeNodeMessage() {
        return getTopic().contains("NDATA") || getTopic().contains("NBIRTH") || getTopic().contains("NDEATH");
    }


    // For observable lists of metrics: a change to any listed property fires an update event for
    // the list element that holds it.
    public static Callback<SparkplugMetric, Observable[]> extractor() {
        return (SparkplugMetric m) -> new Observable[]{
                m.aliasProperty(),
                m.timestampProperty(),
                m.valueProperty(),
                m.dataTypeProperty(),
                m.aliasProperty(),
                m.isNullProperty(),
                m.isHistoricalProperty(),
                m.isTransientProperty(),
                m.metaDataProperty(),
                m.propertiesProperty()
        };
    }
}
