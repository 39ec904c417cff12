/*
 * Extends FXMLView and adds nothing of its own.
 */
package de.zentevex.mqttfx.ui.importprofiles;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ImportProfilesAssistant extends FXMLView {
}
