/*
 * Parses a payload with Tahu's generated protobuf classes and renders the timestamp, seq, metric
 * count and one line per metric. A parse failure or any unknown field yields a fixed notice
 * instead. decode builds the header and metric lines, and the private valueOf helper turns each
 * metric's set value field into text.
 */
package de.zentevex.mqttfx.addon.payload.decoders;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;

import de.jensd.addon.decoder.PayloadDecoder;

import java.time.Instant;
import java.util.Base64;

import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.protobuf.SparkplugBProto;

/**
 * Shows a Sparkplug B (protobuf) payload as readable text: timestamp, seq and one line per metric
 * with name, alias, data type and value. The payload is read with Tahu's protobuf classes directly,
 * so metrics sent without a data type (as in most DATA messages) are shown too.
 */
public class SparkplugPayloadDecoder implements PayloadDecoder {

    /**
     * This is the value stored in connection profiles, and the registry's lookup by id compares it
     * exactly.
     */
    public static final String ID = "sparkplug_tahu_decoder_pretty_format";

    private static final String NOT_SPARKPLUG_B = "Not a Sparkplug B payload.";

    @Override
    public String decode(byte[] payload) {
        SparkplugBProto.Payload sparkplugPayload;
        try {
            sparkplugPayload = SparkplugBProto.Payload.parseFrom(payload);
        } catch (InvalidProtocolBufferException e) {
            return NOT_SPARKPLUG_B;
        }
        // Plain text often parses as protobuf too, but only into unknown fields.
        if (!sparkplugPayload.getUnknownFields().asMap().isEmpty()) {
            return NOT_SPARKPLUG_B;
        }
        StringBuilder text = new StringBuilder();
        // An absent field prints as "-"; a present timestamp prints as an ISO instant plus the raw
        // milliseconds, e.g. 0 gives "1970-01-01T00:00:00Z (0)".
        text.append("Timestamp: ").append(sparkplugPayload.hasTimestamp()
                ? Instant.ofEpochMilli(sparkplugPayload.getTimestamp()) + " (" + sparkplugPayload.getTimestamp() + ")"
                : "-").append('\n');
        text.append("Seq: ").append(sparkplugPayload.hasSeq() ? String.valueOf(sparkplugPayload.getSeq()) : "-").append('\n');
        text.append("Metrics: ").append(sparkplugPayload.getMetricsCount()).append('\n');
        for (SparkplugBProto.Payload.Metric metric : sparkplugPayload.getMetricsList()) {
            // An absent name, alias or datatype prints as "-", and the datatype integer is mapped
            // to Tahu's enum name.
            text.append("  ").append(metric.hasName() ? metric.getName() : "-")
                    .append(" | alias: ").append(metric.hasAlias() ? String.valueOf(metric.getAlias()) : "-")
                    .append(" | type: ").append(metric.hasDatatype() ? MetricDataType.fromInteger(metric.getDatatype()).toString() : "-")
                    .append(" | value: ").append(valueOf(metric))
                    .append('\n');
        }
        return text.toString();
    }

    private static String valueOf(SparkplugBProto.Payload.Metric metric) {
        // With no value field set, the is_null flag picks between "null" and "-".
        if (metric.getValueCase() == SparkplugBProto.Payload.Metric.ValueCase.VALUE_NOT_SET) {
            return metric.getIsNull() ? "null" : "-";
        }
        // The oneof case number equals the protobuf field number, so the descriptor finds the
        // populated field without a switch over every value type.
        Object value = metric.getField(metric.getDescriptorForType().findFieldByNumber(metric.getValueCase().getNumber()));
        if (value instanceof MessageOrBuilder) {
            // Nested message values print in compact single-line text format.
            return TextFormat.shortDebugString((MessageOrBuilder) value);
        }
        if (value instanceof ByteString) {
            // Raw bytes print as Base64 rather than being decoded as text.
            return Base64.getEncoder().encodeToString(((ByteString) value).toByteArray());
        }
        return String.valueOf(value);
    }

    @Override
    public String getContentType() {
        return "application/x-sparkplug-b";
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "Sparkplug B Decoder";
    }

    @Override
    public String toString() {
        return getName();
    }
}
