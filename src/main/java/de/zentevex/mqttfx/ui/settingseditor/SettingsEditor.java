/*
 * Adds nothing to FXMLView; this class gives the settings editor view its own type.
 */
package de.zentevex.mqttfx.ui.settingseditor;

import de.zentevex.mqttfx.cdi.FXMLView;

public class SettingsEditor extends FXMLView {
}
