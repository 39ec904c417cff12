package de.zentevex.mqttfx.addon.payload.decoders;

import de.jensd.addon.decoder.PayloadDecoder;

import jakarta.inject.Singleton;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The available payload decoders: plain text (the default) and Sparkplug B.
 */
@Singleton
public class PayloadDecodersRegistry {

    private final PayloadDecoder defaultDecoder = new PlainTextPayloadDecoder();

    private final ObservableList<PayloadDecoder> payloadConverters =
            FXCollections.observableArrayList(defaultDecoder, new SparkplugPayloadDecoder());

    public ObservableList<PayloadDecoder> getPayloadConverters() {
        return payloadConverters;
    }

    /**
     * An unknown or null id gives the default (plain text) decoder, never null.
     */
    public PayloadDecoder getPayloadDecoderById(String id) {
        return payloadConverters.stream()
                .filter(decoder -> decoder.getId().equals(id))
                .findFirst()
                .orElse(defaultDecoder);
    }

    /**
     * The decoder for the given MIME type, null if there is none.
     */
    public PayloadDecoder getPayloadDecoderByMimeType(String mimeType) {
        return payloadConverters.stream()
                .filter(decoder -> decoder.getContentType().equalsIgnoreCase(mimeType))
                .findFirst()
                .orElse(null);
    }
}
