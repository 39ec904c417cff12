package de.jensd.addon.decoder;

/**
 * A payload decoder add-on: turns a message payload into readable text. Combo boxes show a decoder
 * by its toString(), which implementations return as their name.
 */
public interface PayloadDecoder {

    String decode(byte[] payload);

    /**
     * The MIME type of the payloads this decoder reads, e.g. "text/plain".
     */
    String getContentType();

    /**
     * The id stored in the connection profile for the last selected decoder.
     */
    String getId();

    String getName();
}
