/*
 * A bare FXMLView subclass with no members of its own.
 */
package de.zentevex.mqttfx.ui.configuration;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ConfigurationSetup extends FXMLView {
}
