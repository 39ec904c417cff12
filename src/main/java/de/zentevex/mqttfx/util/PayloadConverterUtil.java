package de.zentevex.mqttfx.util;

import de.zentevex.mqttfx.entities.Message;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Converts payloads to text: UTF-8, pretty-printed JSON, Base64 or hex.
 */
public class PayloadConverterUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final int HEX_BYTES_PER_LINE = 16;

    private PayloadConverterUtil() {
    }

    /**
     * Reads the remaining bytes as UTF-8 without moving the buffer's position.
     */
    public static String byteBufferToString(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String getPayloadAsString(byte[] payload) {
        return new String(payload, StandardCharsets.UTF_8);
    }

    public static String getPayloadAsString(Message message) {
        return getPayloadAsString(message.getPayload());
    }

    /**
     * Pretty-prints a JSON payload; a payload that is not one JSON value is returned as plain text.
     */
    public static String getPayloadAsJSONFormatted(byte[] payload) {
        String text = getPayloadAsString(payload);
        try (JsonParser parser = MAPPER.getJsonFactory().createJsonParser(text)) {
            JsonNode node = MAPPER.readTree(parser);
            if (node == null || parser.nextToken() != null) {
                return text;
            }
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node);
        } catch (IOException e) {
            return text;
        }
    }

    public static String getPayloadAsJSONFormatted(Message message) {
        return getPayloadAsJSONFormatted(message.getPayload());
    }

    public static String getPayloadAsBase64(byte[] payload) {
        return Base64.getEncoder().encodeToString(payload);
    }

    /**
     * Hex bytes separated by spaces, 16 bytes per line, e.g. "48 65 6C 6C 6F".
     */
    public static String getPayloadAsHexFormatted(byte[] payload) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < payload.length; i++) {
            if (i > 0) {
                hex.append(i % HEX_BYTES_PER_LINE == 0 ? System.lineSeparator() : " ");
            }
            hex.append(String.format("%02X", payload[i]));
        }
        return hex.toString();
    }
}
