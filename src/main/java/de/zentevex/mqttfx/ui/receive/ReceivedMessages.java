/*
 * Adds nothing to FXMLView; this class gives the received-messages view its own type.
 */
package de.zentevex.mqttfx.ui.receive;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ReceivedMessages extends FXMLView {
}
