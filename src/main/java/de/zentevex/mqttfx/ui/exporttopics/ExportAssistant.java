/*
 * No members of its own; it only extends FXMLView.
 */
package de.zentevex.mqttfx.ui.exporttopics;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ExportAssistant extends FXMLView {
}
