package de.zentevex.mqttfx.configuration;

/**
 * All information about the application is held in this class.
 */
public class AppInfo {

    // ATTENTION: CHANGE THIS FOR EACH EDITION
    public static final Edition MQTTFX_EDITION = Edition.STANDARD;

    /**
     * The version of the configuration format.
     */
    public static final String MQTTFX_CONFIG_VERSION = "5.3.0";

    /**
     * The application information.
     */
    public static final String APPLICATION_NAME = "MQTT.fx";
    public static final String APPLICATION_WORKING_DIR_NAME = "MQTT-FX";
    public static final String APPLICATION_CLI_NAME = "mqttfx";
    public static final String APPLICATION_ADDONS_DIR_NAME = "addons";
    /**
     * The edition is appended to the version text, so changing MQTTFX_EDITION also changes the
     * version shown, e.g. "5.13.0 - " followed by the edition.
     */
    public static final String APPLICATION_VERSION = "5.13.0" + " - " + MQTTFX_EDITION;
    public static final String APPLICATION_UPDATE_URL = "http://www.vendor.example/apps/mqttfx/appcast.xml";
    public static final String APPLICATION_COPYRIGHT = "(c) copyright 2014-2026 Example GmbH";
    public static final String APPLICATION_ICON = "/images/MQTT.fx-icon.png";
    public static final String APPLICATION_RELEASE_NOTES_FILE = "/RELEASE_NOTES.html";
    public static final String APPLICATION_LICENSE_FILE = "/licenses/zentevex_terms_and_conditions.html";
    public static final String THIRD_PARTY_LICENSE_FILE = "/licenses/THIRD-PARTY-NOTICES.txt";

    public static final String AD_HOC_PROFILE_NAME = "Ad-Hoc Profile";

    public static final String DONATION_PAYPAL_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";
    public static final String FREE_TRIAL_URL = "https://www.vendor.example/freetrial/";
    public static final String LICENSE_PURCHASE_URL = "https://www.vendor.example";

    /**
     * Hide default constructor.
     */
    private AppInfo() {
    }

    /**
     * Returns true when the edition is standard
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

}
