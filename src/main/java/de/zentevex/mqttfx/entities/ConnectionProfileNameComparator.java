/*
 * Sorts connection profiles by name ignoring case, so "alpha" and "Alpha" compare equal; a null
 * profile name makes compare throw.
 */
package de.zentevex.mqttfx.entities;

import de.zentevex.mqttfx.configuration.ConnectionProfile;

import java.util.Comparator;

/**
 * Orders connection profiles by name, ignoring case.
 */
public class ConnectionProfileNameComparator implements Comparator<ConnectionProfile> {

    @Override
    public int compare(ConnectionProfile profile1, ConnectionProfile profile2) {
        return profile1.getProfileName().compareToIgnoreCase(profile2.getProfileName());
    }
}
