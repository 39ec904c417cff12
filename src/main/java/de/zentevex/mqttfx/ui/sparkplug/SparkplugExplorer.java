/*
 * Adds nothing to FXMLView; this class gives the Sparkplug explorer view its own type.
 */
package de.zentevex.mqttfx.ui.sparkplug;

import de.zentevex.mqttfx.cdi.FXMLView;

public class SparkplugExplorer extends FXMLView {
}
