/*
 * Declares no members; everything it does is inherited from FXMLView.
 */
package de.zentevex.mqttfx.ui.connector;

import de.zentevex.mqttfx.cdi.FXMLView;

public class BrokerConnector extends FXMLView {
}
