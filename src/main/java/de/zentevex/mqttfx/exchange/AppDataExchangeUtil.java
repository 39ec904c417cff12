/*
 * Moves user data between the app and files. Connection profiles go through
 * `JAXBConfigurationHandler` in the configuration XML format. The current client's recent
 * subscription and publish topics go through a Jackson JSON tree. Imports merge into the shared
 * `MqttFXAppModel` and `MqttFXClientModel` and then save the whole configuration, so they persist
 * at once. Topic export and import require a connection profile in the client model and otherwise
 * throw an `IOException` with a localized message. `writeTopics` is the single JSON writer for
 * both the export and the template, so a template has the shape `importTopics` accepts.
 */
package de.zentevex.mqttfx.exchange;

import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.configuration.Configuration;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.JAXBConfigurationHandler;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Exports and imports connection profiles (in the configuration's own XML format) and the current
 * profile's recent topics (JSON: { "subscriptionTopics": [ { "name": ..., "qos": ... } ],
 * "publishTopics": [ ... ] }).
 */
@Singleton
public class AppDataExchangeUtil {

    private static final Logger LOGGER = LogManager.getLogger(AppDataExchangeUtil.class);

    /**
     * Top-level keys of the topics JSON. Both the writer and the reader use them, so renaming one
     * changes the format in both directions.
     */
    private static final String SUBSCRIPTION_TOPICS = "subscriptionTopics";

    private static final String PUBLISH_TOPICS = "publishTopics";

    @Inject
    private MqttFXAppModel appModel;

    @Inject
    private MqttFXClientModel clientModel;

    /**
     * Asks for the file, starting in the given directory, and remembers the directory of the
     * chosen one.
     */
    public void createExchangeTemplate(String title, Window parentWindow, Path initialDirectory) throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        // A path that is not an existing directory is not set, and the dialog then opens at its
        // default location.
        if (initialDirectory.toFile().isDirectory()) {
            fileChooser.setInitialDirectory(initialDirectory.toFile());
        }
        // `showSaveDialog` returns null when the user cancels. Nothing is then remembered or
        // written.
        File file = fileChooser.showSaveDialog(parentWindow);
        if (file != null) {
            appModel.setLastChoosenDirectory(file.getParent());
            writeExchangeTemplate(file);
        }
    }

    /**
     * A topics file with one example of each kind, in the format importTopics reads.
     */
    public void writeExchangeTemplate(File file) throws IOException {
        // A new `Topic`'s qos starts at 0, so the file reads
        // `{"subscriptionTopics":[{"name":"example/subscription/topic/#","qos":0}],"publishTopics":["example/publish/topic"]}`,
        // pretty-printed.
        writeTopics(file, List.of(Topic.from("example/subscription/topic/#")), List.of("example/publish/topic"));
    }

    public void exportConnectionProfiles(List<ConnectionProfile> profiles, File file) {
        Configuration export = new Configuration();
        // The profiles go in as a new `ArrayList`, so the export holds a list separate from the
        // caller's. The other settings of this new `Configuration` are whatever its constructor
        // sets.
        export.setConnectionProfiles(new ArrayList<>(profiles));
        new JAXBConfigurationHandler().save(export, file);
        LOGGER.info("Exported " + profiles.size() + " connection profiles to " + file);
    }

    /**
     * Adds the file's profiles whose names are not in use yet and saves the configuration.
     *
     * @return the number of profiles added; the others were skipped.
     */
    public int importConnectionProfiles(File file) throws IOException {
        // An empty result from `load` becomes an `IOException` whose localized message names the
        // file, so nothing is merged or saved.
        Configuration imported = new JAXBConfigurationHandler().load(file).orElseThrow(() -> new IOException(
                MessageFormat.format(AppResources.RESOURCE_BUNDLE.getString("importprofiles.message.NoExport"), file)));
        // Matching is by exact, case-sensitive profile name against the profiles present before
        // `addAll`. For example, with "local" existing and a file holding "local" and "Local",
        // only "Local" is added. Two profiles with the same new name in the file are both added.
        List<ConnectionProfile> added = imported.getConnectionProfiles().stream()
                .filter(profile -> appModel.getConnectionProfiles().stream()
                        .noneMatch(existing -> existing.getProfileName().equals(profile.getProfileName())))
                .toList();
        appModel.getConnectionProfiles().addAll(added);
        // Runs even when no profile was added, so the configuration is saved either way.
        appModel.saveConfiguration();
        return added.size();
    }

    /**
     * @return the number of topics written.
     */
    public int exportTopics(File file) throws IOException {
        // Fails before the file is touched, so no topics file is created without a profile.
        checkConnectionProfile();
        writeTopics(file, clientModel.getRecentSubscribedTopics(), clientModel.getRecentPublishTopics());
        // The two lists are counted after writing, so 3 subscription topics and 2 publish topics
        // return 5.
        return clientModel.getRecentSubscribedTopics().size() + clientModel.getRecentPublishTopics().size();
    }

    /**
     * Adds the file's topics to the current profile's recent topics and saves the configuration.
     *
     * @return the number of topics read.
     */
    public int importTopics(File file) throws IOException {
        checkConnectionProfile();
        JsonNode root;
        // A parse error is turned into null, so an unreadable file and a wrongly shaped one both
        // end in the same "not a topics file" `IOException` below.
        try {
            root = new ObjectMapper().readTree(file);
        } catch (IOException ex) {
            root = null;
        }
        // `path()` returns a missing node instead of null, so a file lacking either key fails
        // here. Both values must be arrays, though either may be empty.
        if (root == null || !root.path(SUBSCRIPTION_TOPICS).isArray() || !root.path(PUBLISH_TOPICS).isArray()) {
            throw new IOException(MessageFormat.format(AppResources.RESOURCE_BUNDLE.getString("importtopics.message.NoTopicsFile"), file));
        }
        for (JsonNode node : root.path(SUBSCRIPTION_TOPICS)) {
            // A missing or non-text name gives null from `getTextValue`, and a missing or
            // non-numeric qos gives 0 from `getIntValue`.
            Topic topic = Topic.from(node.path("name").getTextValue());
            topic.setQos(node.path("qos").getIntValue());
            clientModel.addRecentSubscriptionTopic(topic);
        }
        for (JsonNode node : root.path(PUBLISH_TOPICS)) {
            // Each publish entry is expected to be a bare string. An object entry yields null from
            // `getTextValue`.
            clientModel.addRecentPublishTopic(node.getTextValue());
        }
        appModel.saveConfiguration();
        // Counts the entries in the file, not what the client model kept. A file with 2
        // subscription and 1 publish entries returns 3 whatever the adds did.
        return root.path(SUBSCRIPTION_TOPICS).size() + root.path(PUBLISH_TOPICS).size();
    }

    private void checkConnectionProfile() throws IOException {
        if (clientModel.getConnectionProfile() == null) {
            throw new IOException(AppResources.RESOURCE_BUNDLE.getString("exchange.message.NoConnectionProfile"));
        }
    }

    /**
     * Subscription topics are written with name and QoS only, so color and enabled state are not
     * exported. Publish topics are written as plain strings.
     */
    private void writeTopics(File file, List<Topic> subscriptionTopics, List<String> publishTopics) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode rootNode = mapper.createObjectNode();
        ArrayNode subscriptionTopicsNode = rootNode.putArray(SUBSCRIPTION_TOPICS);
        subscriptionTopics.forEach(topic -> {
            ObjectNode topicNode = subscriptionTopicsNode.addObject();
            topicNode.put("name", topic.getName());
            topicNode.put("qos", topic.getQos());
        });
        ArrayNode publishTopicsNode = rootNode.putArray(PUBLISH_TOPICS);
        publishTopics.forEach(publishTopicsNode::add);
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, rootNode);
        LOGGER.info("Wrote topics to " + file);
    }
}
