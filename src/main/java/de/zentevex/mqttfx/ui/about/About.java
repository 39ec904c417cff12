/*
 * Adds nothing to FXMLView; all its behaviour comes from that base class.
 */
package de.zentevex.mqttfx.ui.about;

import de.zentevex.mqttfx.cdi.FXMLView;

public class About extends FXMLView {
}
