/*
 * Only extends FXMLView; nothing is added or overridden.
 */
package de.zentevex.mqttfx.ui.main;

import de.zentevex.mqttfx.cdi.FXMLView;

public class MainPane extends FXMLView {
}
