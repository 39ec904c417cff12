/*
 * One test checks the registry's lookups and both decoders it holds. Lookup by ID falls back to
 * plain text for null or unknown IDs, and lookup by MIME type matches "TEXT/PLAIN" to plain text
 * and gives null for an unknown type. It then checks UTF-8 decoding, including a broken sequence,
 * the text rendering of a built Sparkplug B payload, and the fixed message for bytes that are not
 * one.
 */
package de.zentevex.mqttfx.addon.payload.decoders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.jensd.addon.decoder.PayloadDecoder;

import java.nio.charset.StandardCharsets;

import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.protobuf.SparkplugBProto;
import org.junit.jupiter.api.Test;

class PayloadDecodersRegistryTest {

    private final PayloadDecodersRegistry registry = new PayloadDecodersRegistry();

    @Test
    void decodersReadTheirPayloadsAndTheRegistryFallsBackToPlainText() {
        PayloadDecoder plainText = registry.getPayloadDecoderById(PlainTextPayloadDecoder.ID);
        PayloadDecoder sparkplug = registry.getPayloadDecoderById(SparkplugPayloadDecoder.ID);
        // The list of decoders is compared in order: plain text first, then Sparkplug.
        assertEquals(java.util.List.of(plainText, sparkplug), registry.getPayloadConverters());
        assertSame(plainText, registry.getPayloadDecoderById(null));
        assertSame(plainText, registry.getPayloadDecoderById("unknown"));
        assertSame(sparkplug, registry.getPayloadDecoderByMimeType("application/x-sparkplug-b"));
        assertSame(plainText, registry.getPayloadDecoderByMimeType("TEXT/PLAIN"));
        assertNull(registry.getPayloadDecoderByMimeType("application/json"));

        assertEquals("grüße", plainText.decode("grüße".getBytes(StandardCharsets.UTF_8)));
        // 0xC3 opens a two-byte UTF-8 sequence that has no continuation byte here, so it must come
        // out as the replacement character U+FFFD rather than fail.
        assertEquals("a\uFFFD", plainText.decode(new byte[]{'a', (byte) 0xC3}));

        // Builds a payload with timestamp 0, sequence 3 and one Double metric named temperature
        // with value 21.5.
        byte[] sparkplugPayload = SparkplugBProto.Payload.newBuilder().setTimestamp(0).setSeq(3)
                .addMetrics(SparkplugBProto.Payload.Metric.newBuilder().setName("temperature")
                        .setDatatype(MetricDataType.Double.toIntValue()).setDoubleValue(21.5))
                .build().toByteArray();
        // Timestamp 0 is expected both as the ISO instant at the epoch and as the raw number. The
        // alias shows "-" because none was set.
        assertEquals("Timestamp: 1970-01-01T00:00:00Z (0)\nSeq: 3\nMetrics: 1\n"
                + "  temperature | alias: - | type: Double | value: 21.5\n", sparkplug.decode(sparkplugPayload));
        // Both plain ASCII text and a single 0xFF byte are expected to give the fixed rejection
        // text.
        assertEquals("Not a Sparkplug B payload.", sparkplug.decode("hello".getBytes()));
        assertEquals("Not a Sparkplug B payload.", sparkplug.decode(new byte[]{(byte) 0xFF}));
    }
}
