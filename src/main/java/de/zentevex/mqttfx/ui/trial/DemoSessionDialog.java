/*
 * Declares the demo session dialog as an FXMLView subclass with no members.
 */
package de.zentevex.mqttfx.ui.trial;

import de.zentevex.mqttfx.cdi.FXMLView;

public class DemoSessionDialog extends FXMLView {
}
