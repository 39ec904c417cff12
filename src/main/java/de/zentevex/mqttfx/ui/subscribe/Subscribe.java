/*
 * Declares the Subscribe view as an FXMLView subclass with no members of its own.
 */
package de.zentevex.mqttfx.ui.subscribe;

import de.zentevex.mqttfx.cdi.FXMLView;

public class Subscribe extends FXMLView {
}
