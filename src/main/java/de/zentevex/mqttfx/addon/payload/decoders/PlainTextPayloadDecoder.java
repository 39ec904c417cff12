/*
 * Decodes a payload as UTF-8 text under a fixed id and the MIME type text/plain, and returns its
 * name from toString so combo boxes can list it.
 */
package de.zentevex.mqttfx.addon.payload.decoders;

import de.jensd.addon.decoder.PayloadDecoder;

import java.nio.charset.StandardCharsets;

/**
 * Shows the payload as UTF-8 text. The default decoder.
 */
public class PlainTextPayloadDecoder implements PayloadDecoder {

    public static final String ID = "plain_text_decoder";

    @Override
    public String decode(byte[] payload) {
        // Malformed UTF-8 bytes become replacement characters instead of raising an exception, so
        // decoding never fails on arbitrary binary input.
        return new String(payload, StandardCharsets.UTF_8);
    }

    @Override
    public String getContentType() {
        return "text/plain";
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "Plain Text Decoder";
    }

    @Override
    public String toString() {
        return getName();
    }
}
