/*
 * An FXMLView subclass that declares no members.
 */
package de.zentevex.mqttfx.ui.importtopics;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ImportAssistant extends FXMLView {
}
