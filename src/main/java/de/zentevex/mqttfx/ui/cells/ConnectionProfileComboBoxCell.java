/*
 * Renders each connection profile cell as the profile's name alone.
 */
package de.zentevex.mqttfx.ui.cells;

import de.zentevex.mqttfx.configuration.ConnectionProfile;

import javafx.scene.control.ListCell;

/**
 * Shows a connection profile by its name.
 */
public class ConnectionProfileComboBoxCell extends ListCell<ConnectionProfile> {

    @Override
    protected void updateItem(ConnectionProfile item, boolean empty) {
        super.updateItem(item, empty);
        // Empty or null cells get no text, so a reused cell drops a stale name.
        setText(empty || item == null ? null : item.getProfileName());
    }
}
