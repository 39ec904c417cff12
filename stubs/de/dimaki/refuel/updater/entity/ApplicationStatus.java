// Stand-in for refuel's ApplicationStatus: the result of an update check. The constant returned by
// the last check carries that check's Appcast (null when the appcast could not be read).
package de.dimaki.refuel.updater.entity;

import de.dimaki.refuel.appcast.entity.Appcast;

public enum ApplicationStatus {

    OK, UPDATE_AVAILABLE, FAILURE;

    private volatile Appcast appcast;

    public Appcast getAppcast() {
        return appcast;
    }

    public void setAppcast(Appcast appcast) {
        this.appcast = appcast;
    }
}
