/*
 * Subclasses FXMLView without adding or overriding any member at all.
 */
package de.zentevex.mqttfx.ui.exportprofiles;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ExportProfilesAssistant extends FXMLView {
}
