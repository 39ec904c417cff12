/*
 * Adds nothing to FXMLView; this class gives the publish view its own type.
 */
package de.zentevex.mqttfx.ui.publish;

import de.zentevex.mqttfx.cdi.FXMLView;

public class Publish extends FXMLView {
}
