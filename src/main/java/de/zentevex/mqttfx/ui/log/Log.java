/*
 * Empty subclass; its behaviour all lives in FXMLView.
 */
package de.zentevex.mqttfx.ui.log;

import de.zentevex.mqttfx.cdi.FXMLView;

public class Log extends FXMLView {
}
