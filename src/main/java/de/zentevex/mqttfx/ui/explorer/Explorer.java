/*
 * An empty FXMLView subclass whose behaviour is entirely inherited.
 */
package de.zentevex.mqttfx.ui.explorer;

import de.zentevex.mqttfx.cdi.FXMLView;

public class Explorer extends FXMLView {
}
