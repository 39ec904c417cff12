/*
 * A member-less FXMLView subclass, so all its behaviour is inherited.
 */
package de.zentevex.mqttfx.ui.profileeditor;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ConnectionProfilesEditor extends FXMLView {
}
