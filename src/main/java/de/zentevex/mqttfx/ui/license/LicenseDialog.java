/*
 * Inherits everything from FXMLView; the class body is empty.
 */
package de.zentevex.mqttfx.ui.license;

import de.zentevex.mqttfx.cdi.FXMLView;

public class LicenseDialog extends FXMLView {
}
