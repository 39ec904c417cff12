/*
 * Empty FXMLView subclass that stands for the Sparkplug command dialog view.
 */
package de.zentevex.mqttfx.ui.sparkplug;

import de.zentevex.mqttfx.cdi.FXMLView;

public class SparkplugCommandDialog extends FXMLView {
}
