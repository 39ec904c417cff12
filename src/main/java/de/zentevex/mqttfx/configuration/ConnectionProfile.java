/*
 * Describes one broker connection together with what was last used with it, stored by JAXB field
 * by field. It holds address and port as text, the profile type, and nested option objects for
 * plain MQTT, Google Cloud IoT and the namespace explorer. It also holds lists of recent topics
 * and predefined messages. A new profile starts with default option objects and empty lists.
 * duplicate() builds a copy whose option objects and lists are separate objects from this
 * profile's.
 */
package de.zentevex.mqttfx.configuration;

import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A broker to connect to, with its connection options and what was last used with it: recent
 * topics, predefined messages and the chosen payload decoder. Stored in the configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectionProfile implements Cloneable {

    /**
     * Empty by default. toString returns it, and ConnectionProfileNameComparator sorts on it with
     * compareToIgnoreCase, which throws when the name is null.
     */
    private String profileName = "";
    private ProfileType profileType = ProfileType.MQTT_BROKER;
    private String brokerAddress = "localhost";
    /**
     * Kept as text like the address; the default "1883" is not parsed or checked here.
     */
    private String brokerPort = "1883";
    private ConnectionOptions connectionOptions = new ConnectionOptions();
    private GoogleCloudIotOptions googleCloudIotOptions = new GoogleCloudIotOptions();
    /**
     * There is no setter, so this object is changed only through the instance the getter returns,
     * or by JAXB writing the field.
     */
    private NamespaceExplorerOptions namespaceExplorerOptions = new NamespaceExplorerOptions();
    private List<Topic> recentSubscriptionTopics = new ArrayList<>();
    /**
     * recentPublishTopics and preDefinedMessages have getters only. Callers change these lists in
     * place, and this profile sees every such change.
     */
    private List<String> recentPublishTopics = new ArrayList<>();
    private List<Message> preDefinedMessages = new ArrayList<>();
    private String lastPublishTopic = "";
    private Topic lastSubscriptionTopic = new Topic();
    private String lastSelectedPayloadDecoderId = "";
    /**
     * Boxed Boolean, FALSE by default. The setters accept null as well, and the getters return
     * exactly what was set.
     */
    private Boolean notificatonsEnabled = Boolean.FALSE;
    private Boolean showLastestMessagesOnly = Boolean.FALSE;

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public ProfileType getProfileType() {
        return profileType;
    }

    public void setProfileType(ProfileType profileType) {
        this.profileType = profileType;
    }

    public String getBrokerAddress() {
        return brokerAddress;
    }

    public void setBrokerAddress(String brokerAddress) {
        this.brokerAddress = brokerAddress;
    }

    public String getBrokerPort() {
        return brokerPort;
    }

    public void setBrokerPort(String brokerPort) {
        this.brokerPort = brokerPort;
    }

    public ConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }

    public void setConnectionOptions(ConnectionOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
    }

    public GoogleCloudIotOptions getGoogleCloudIotOptions() {
        return googleCloudIotOptions;
    }

    public void setGoogleCloudIotOptions(GoogleCloudIotOptions googleCloudIotOptions) {
        this.googleCloudIotOptions = googleCloudIotOptions;
    }

    public NamespaceExplorerOptions getNamespaceExplorerOptions() {
        return namespaceExplorerOptions;
    }

    public List<Topic> getRecentSubscriptionTopics() {
        return recentSubscriptionTopics;
    }

    public void setRecentSubscriptionTopics(List<Topic> recentSubscriptionTopics) {
        this.recentSubscriptionTopics = recentSubscriptionTopics;
    }

    public List<String> getRecentPublishTopics() {
        return recentPublishTopics;
    }

    public List<Message> getPreDefinedMessages() {
        return preDefinedMessages;
    }

    public String getLastPublishTopic() {
        return lastPublishTopic;
    }

    public void setLastPublishTopic(String lastPublishTopic) {
        this.lastPublishTopic = lastPublishTopic;
    }

    public Topic getLastSubscriptionTopic() {
        return lastSubscriptionTopic;
    }

    public void setLastSubscriptionTopic(Topic lastSubscriptionTopic) {
        this.lastSubscriptionTopic = lastSubscriptionTopic;
    }

    public String getLastSelectedPayloadDecoderId() {
        return lastSelectedPayloadDecoderId;
    }

    public void setLastSelectedPayloadDecoderId(String lastSelectedPayloadDecoderId) {
        this.lastSelectedPayloadDecoderId = lastSelectedPayloadDecoderId;
    }

    public Boolean isNotificatonsEnabled() {
        return notificatonsEnabled;
    }

    public void setNotificatonsEnabled(Boolean notificatonsEnabled) {
        this.notificatonsEnabled = notificatonsEnabled;
    }

    public Boolean isShowLastestMessagesOnly() {
        return showLastestMessagesOnly;
    }

    public void setShowLastestMessagesOnly(Boolean showLastestMessagesOnly) {
        this.showLastestMessagesOnly = showLastestMessagesOnly;
    }

    /**
     * A copy with its own options and lists, so changing the copy leaves this profile as it is.
     */
    public ConnectionProfile duplicate() {
        try {
            // clone() copies each field reference. Without the reassignments below, the copy would
            // share its option objects and lists with this profile.
            ConnectionProfile copy = (ConnectionProfile) clone();
            copy.connectionOptions = connectionOptions.duplicate();
            copy.googleCloudIotOptions = googleCloudIotOptions.duplicate();
            // NamespaceExplorerOptions is not Cloneable, so the copy gets a new instance and its
            // one field is carried over by hand. A field added to that class needs a matching line
            // here.
            copy.namespaceExplorerOptions = new NamespaceExplorerOptions();
            copy.namespaceExplorerOptions.setLastCustomTopicFilter(namespaceExplorerOptions.getLastCustomTopicFilter());
            // The new ArrayLists hold the same Topic and Message objects. Adding or removing
            // entries in the copy leaves this profile's lists unchanged, but changing an entry
            // shows in both profiles. lastSubscriptionTopic is likewise shared by the clone.
            copy.recentSubscriptionTopics = new ArrayList<>(recentSubscriptionTopics);
            copy.recentPublishTopics = new ArrayList<>(recentPublishTopics);
            copy.preDefinedMessages = new ArrayList<>(preDefinedMessages);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns the name as is, so any code that turns a profile into text gets its name; for a new
     * profile that is an empty string.
     */
    @Override
    public String toString() {
        return profileName;
    }
}
