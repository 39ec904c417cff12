/*
 * Writes MQTT message payloads to files as text, formatted JSON, Base64, hex or raw bytes. It also
 * dumps lists of messages as one pretty-printed JSON document. Every text format ends in
 * saveAsPlainText, which turns an I/O failure into a RuntimeException. The dialog helpers open
 * choosers at the directory last remembered in the app model and store the new choice back there.
 * createDumpMessagesFile builds a per-message file name from the receive time.
 */
package de.zentevex.mqttfx.util;

import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Dumps messages to JSON: { "info": "MQTT.fx dump of received messages", "version": ..., "topic": ..., "date":
 * "yyyy/MM/dd HH:mm:ss", "messages": [ { "id": ..., "topic": ..., "received": ..., "qos": ..., "retained": ...,
 * "duplicate": ..., "payload": ... } ] }
 *
 */
public class MessagesDumpUtil {
    private static final Logger                  LOGGER                                         = LogManager.getLogger(MessagesDumpUtil.class);

    /**
     * Here A is milli-of-day. A message received at 14:05:09.250 gets the time part
     * "14_05_09.50709250". Two messages received in the same millisecond of the same day map to
     * the same name.
     */
    private static final String                  PATTERN_FOR_FILENAMES                          = "dd-MM-yyyy_HH_mm_ss.A";

    private static final DateTimeFormatter       RECEIVED_MESSAGES_DATETIME_FORMAT_FOR_FILENAMES = DateTimeFormatter.ofPattern(PATTERN_FOR_FILENAMES);

    /**
     * This format fills the "date" field of both JSON dumps. It uses uuuu, the proleptic year,
     * rather than yyyy.
     */
    private static final DateTimeFormatter       DATE_TIME_FORMATTER                            = DateTimeFormatter.ofPattern("uuuu/MM/dd HH:mm:ss");

    /**
     * The single shared instance, created by the first call to get().
     */
    private static MessagesDumpUtil              me;

    private MessagesDumpUtil() {
    }

    public static final MessagesDumpUtil get() {
        if (me == null) {
            me = new MessagesDumpUtil();
        }
        return me;
    }

    /**
     * The Message overloads pass only the payload to the byte[] overloads, except saveAsJSON,
     * which hands the whole Message to the converter.
     */
    public void saveAsText(Message message, File saveToFile) {
        saveAsText(message.getPayload(), saveToFile);
    }

    public void saveAsText(byte[] payload, File saveToFile) {
        saveAsPlainText(PayloadConverterUtil.getPayloadAsString(payload), saveToFile);
    }

    public void saveAsJSON(Message message, File saveToFile) {
        saveAsPlainText(PayloadConverterUtil.getPayloadAsJSONFormatted(message), saveToFile);
    }

    public void saveAsJSON(byte[] payload, File saveToFile) {
        saveAsPlainText(PayloadConverterUtil.getPayloadAsJSONFormatted(payload), saveToFile);
    }

    public void saveAsBase64(Message message, File saveToFile) {
        saveAsBase64(message.getPayload(), saveToFile);
    }

    public void saveAsBase64(byte[] payload, File saveToFile) {
        saveAsPlainText(PayloadConverterUtil.getPayloadAsBase64(payload), saveToFile);
    }

    public void saveAsHex(Message message, File saveToFile) {
        saveAsHex(message.getPayload(), saveToFile);
    }

    public void saveAsHex(byte[] payload, File saveToFile) {
        saveAsPlainText(PayloadConverterUtil.getPayloadAsHexFormatted(payload), saveToFile);
    }

    public void saveAsRaw(Message message, File saveToFile) {
        saveAsRaw(message.getPayload(), saveToFile);
    }

    public void saveAsRaw(byte[] payload, File saveToFile) {
        LOGGER.info("saveAsRaw(): attempt to save payload as hex to : " + saveToFile.getAbsolutePath());
        // The bytes are written unchanged. FileOutputStream creates the file or truncates an
        // existing one. The IOException is rethrown unchecked, so callers need not declare it.
        try (FileOutputStream fos = new FileOutputStream(saveToFile)) {
            fos.write(payload);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        LOGGER.info("saveAsRaw(): saved to : " + saveToFile.getAbsolutePath());
    }

    public void saveAsPlainText(String text, File saveToFile) {
        LOGGER.info("saveAsPlainText(): attempt to save payload as text to : " + saveToFile.getAbsolutePath());
        // Only opening the file can throw here, since FileNotFoundException is an IOException.
        // println adds a line separator, so the file always ends with one line break more than the
        // text holds.
        try (PrintWriter out = new PrintWriter(saveToFile)) {
            out.println(text);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        LOGGER.info("saveAsPlainText(): saved to : " + saveToFile.getAbsolutePath());
    }

    public void saveAsPlainText(byte[] payload, File saveToFile) {
        saveAsPlainText(PayloadConverterUtil.getPayloadAsString(payload), saveToFile);
    }

    public File saveMessagesAsJSONfromTopic(Topic parentTopic,
                                            List<Message> messages,
                                            File saveToFile)
            throws IOException {
        // The dump works on a snapshot taken here, so later changes to the caller's list do not
        // affect what is written.
        List<Message> copyOfMessagesList = new ArrayList<>(messages);

        org.codehaus.jackson.map.ObjectMapper mapper = new ObjectMapper();
        ObjectNode rootNode = mapper.createObjectNode();
        // Keys appear in insertion order, so the output starts with info, version, topic and date.
        // Here "topic" is the parent topic, while each message entry also carries its own topic.
        rootNode.put("info", "MQTT.fx dump of received messages");
        rootNode.put("version", AppInfo.APPLICATION_VERSION);
        rootNode.put("topic", parentTopic.getName());
        rootNode.put("date", DATE_TIME_FORMATTER.format(LocalDateTime.now()));

        ArrayNode messagesNode = mapper.createArrayNode();
        // The array node is attached to the root before it is filled. The root holds this same
        // node, so the entries added in the loop below appear in the output.
        rootNode.put("messages", messagesNode);

        copyOfMessagesList.forEach(message -> {
            ObjectNode messageNode = mapper.createObjectNode();
            messageNode.put("id", message.getId());
            messageNode.put("topic", message.getTopic().getName());
            messageNode.put("received", message.getReceivedDateTimeFormatted());
            messageNode.put("qos", message.getQos());
            messageNode.put("retained", message.isRetained());
            messageNode.put("duplicate", message.isDuplicate());
            // The payload is stored as converted text, whereas saveMessagesAsJSON stores it as
            // Base64.
            messageNode.put("payload", PayloadConverterUtil.getPayloadAsString(message.getPayload()));

            messagesNode.add(messageNode);
        });

        // The JSON goes out through saveAsPlainText, so a failed write arrives as a
        // RuntimeException. A serialization error from writeValueAsString surfaces as the declared
        // IOException.
        String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
        get().saveAsPlainText(json, saveToFile);
        return saveToFile;
    }

    /**
     * This builds the same document shape as saveMessagesAsJSONfromTopic, but without the root
     * "topic" field.
     */
    public File saveMessagesAsJSON(List<Message> messages, File saveToFile)
            throws IOException {
        List<Message> copyOfMessagesList = new ArrayList<>(messages);

        org.codehaus.jackson.map.ObjectMapper mapper = new ObjectMapper();
        ObjectNode rootNode = mapper.createObjectNode();
        rootNode.put("info", "MQTT.fx dump of received messages");
        rootNode.put("version", AppInfo.APPLICATION_VERSION);
        rootNode.put("date", DATE_TIME_FORMATTER.format(LocalDateTime.now()));

        ArrayNode messagesNode = mapper.createArrayNode();
        rootNode.put("messages", messagesNode);

        copyOfMessagesList.forEach(message -> {
            ObjectNode messageNode = mapper.createObjectNode();
            messageNode.put("id", message.getId());
            messageNode.put("topic", message.getTopic().getName());
            messageNode.put("received", message.getReceivedDateTimeFormatted());
            messageNode.put("qos", message.getQos());
            messageNode.put("retained", message.isRetained());
            messageNode.put("duplicate", message.isDuplicate());
            // Base64 keeps binary payloads byte-exact in the JSON text.
            messageNode.put("payload", PayloadConverterUtil.getPayloadAsBase64(message.getPayload()));

            messagesNode.add(messageNode);
        });

        String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
        get().saveAsPlainText(json, saveToFile);
        return saveToFile;
    }

    public File showOpenFileDialog(MqttFXAppModel mqttFXAppModel, String chooserTitle, Window ownerWindow) {
        // The chooser starts in whatever path IOUtil.validatePath returns for the last remembered
        // directory.
        final Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());

        FileChooser chooser = new FileChooser();
        chooser.setTitle(chooserTitle);
        chooser.setInitialDirectory(initialPath.toFile());

        File selectedFile = chooser.showOpenDialog(ownerWindow);
        if (selectedFile != null) {
            String absolutePathStr = selectedFile.getAbsolutePath();
            // The parent is cut at the last separator. For example, "/home/u/msgs.json" stores
            // "/home/u", so the next dialog opens there.
            String parentDirectory = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
            mqttFXAppModel.setLastChoosenDirectory(parentDirectory);
        }
        return selectedFile;
    }

    public File showSaveFileDialog(MqttFXAppModel mqttFXAppModel, String chooserTitle, Window ownerWindow) {
        final Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());

        FileChooser chooser = new FileChooser();
        chooser.setTitle(chooserTitle);
        chooser.setInitialDirectory(initialPath.toFile());

        // This uses the same remember-the-parent logic as showOpenFileDialog, but with a save
        // dialog. The file is not created here.
        File selectedFile = chooser.showSaveDialog(ownerWindow);
        if (selectedFile != null) {
            String absolutePathStr = selectedFile.getAbsolutePath();
            String parentDirectory = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
            mqttFXAppModel.setLastChoosenDirectory(parentDirectory);
        }
        return selectedFile;
    }

    public File showDirectoryDialog(MqttFXAppModel mqttFXAppModel, String chooserTitle, Window ownerWindow) {

        final Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());

        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(chooserTitle);
        chooser.setInitialDirectory(initialPath.toFile());

        File selectedFile = chooser.showDialog(ownerWindow);
        if (selectedFile != null) {
            // For a directory choice the chosen directory itself is remembered, not its parent.
            mqttFXAppModel.setLastChoosenDirectory(selectedFile.getAbsolutePath());
        }
        return selectedFile;
    }

    public File createDumpMessagesFile(File dumpDirectory, Message message) {
        // The receive time must support both date and time-of-day fields, or format throws.
        String messageTime = RECEIVED_MESSAGES_DATETIME_FORMAT_FOR_FILENAMES.format(message.getReceivedTime());
        // Java's File accepts "/" on every platform. A dump directory "/tmp/dump" and the receive
        // time above give "/tmp/dump/<day>_14_05_09.50709250.bin", where <day> is the dd-MM-yyyy
        // date. No file is created until the caller writes to it.
        String fileName = String.format("%s/%s.bin", dumpDirectory.getAbsolutePath(), messageTime);
        return new File(fileName);
    }
}
