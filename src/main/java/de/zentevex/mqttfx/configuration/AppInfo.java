package de.zentevex.mqttfx.configuration;

/**
 * All information about the application is held in this class.
 */
public class AppInfo {

    // ATTENTION: CHANGE THIS FOR EACH EDITION
    /**
     * The single edition for this build; it decides which of the edition checks below returns true
     * and is appended to the application version text.
     */
    public static final Edition MQTTFX_EDITION = Edition.STANDARD;

    /**
     * The version of the configuration format.
     * Kept apart from the application version ("5.13.1"), so the two can differ and neither should
     * be read from the other.
     */
    public static final String MQTTFX_CONFIG_VERSION = "5.3.0";

    /**
     * The application information.
     */
    /** The application name */
    public final static String APPLICATION_NAME = "MQTT.fx";

    /** The working directory of application */
    public final static String APPLICATION_WORKING_DIR_NAME = "MQTT-FX";

    /** The name of application in the command line */
    public final static String APPLICATION_CLI_NAME = "mqttfx";

    /** The addon directory of the application */
    public final static String APPLICATION_ADDONS_DIR_NAME = "addons";

    /**
     * The edition is appended to the version text, so changing MQTTFX_EDITION also changes the
     * version shown, e.g. "5.13.1 - " followed by the edition.
     */
    /** The application version, followed by the edition */
    public final static String APPLICATION_VERSION = "5.13.1" + " - " + MQTTFX_EDITION;

    /** The update url of the application */
    public final static String APPLICATION_UPDATE_URL = "https://www.vendor.example/apps/mqttfx/appcast.xml";

    /** The copyright information of application */
    public final static String APPLICATION_COPYRIGHT = "(c) copyright 2014-2026 Example Vendor";

    /** The icon of the application */
    public final static String APPLICATION_ICON = "/images/MQTT.fx-icon.png";

    /** The release notes of the application */
    public final static String APPLICATION_RELEASE_NOTES_FILE = "/RELEASE_NOTES.html";

    /** The terms and conditions of the application */
    public final static String APPLICATION_LICENSE_FILE = "/licenses/zentevex_terms_and_conditions.html";

    /** The third-party notices of the application */
    public final static String THIRD_PARTY_LICENSE_FILE = "/licenses/THIRD-PARTY-NOTICES.txt";

    /**
     * Default profile name for ad-hoc connections.
     */
    public final static String AD_HOC_PROFILE_NAME = "Ad-Hoc Profile";

    /** The donation paypal url */
    public final static String DONATION_PAYPAL_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";

    /** The url to start the free trial */
    public final static String FREE_TRIAL_URL = "https://www.vendor.example/freetrial/";

    /** The url to purchase license */
    public final static String LICENSE_PURCHASE_URL = "https://www.vendor.example";

    /**
     * Hide default constructor.
     * Only static constants and checks live here, so no instances are made.
     */
    private AppInfo() {
    }

    /**
     * Returns true when the edition is standard
     * Since the edition is one fixed value, at most one of these edition checks returns true in a
     * build.
     *
     * @return true when the application edition is standard
     */
    public static boolean isStandardEdition() {
        // MQTTFX_EDITION is a single constant, so these edition checks always give the same answer
        // for the whole run and need no synchronisation.
        return MQTTFX_EDITION.equals(Edition.STANDARD);
    }

    /**
     * Returns true when the edition is enterprise
     *
     * @return true when the application edition is enterprise
     */
    public static boolean isEnterpriseEdition() {
        return MQTTFX_EDITION.equals(Edition.ENTERPRISE);
    }

    /**
     * Returns true when the edition is community
     *
     * @return true when the application edition is community
     */
    public static boolean isCommunityEdition() {
        return MQTTFX_EDITION.equals(Edition.COMMUNITY);
    }

    /**
     * Returns true when the edition is HiveMQ Cloud
     *
     * @return true when the application edition is HiveMQ Cloud
     */
    public static boolean isHiveMQCloudEdition() {
        return MQTTFX_EDITION.equals(Edition.HIVEMQ_CLOUD);
    }
}
