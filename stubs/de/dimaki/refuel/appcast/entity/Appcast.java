// Stand-in for refuel's Appcast entity: the newest release read from an appcast (version,
// release notes, download link). Filled by the Updater stand-in, shown by ShichimiFX's UpdatePane stand-in.
package de.dimaki.refuel.appcast.entity;

public class Appcast {

    private final String version;
    private final String description;
    private final String downloadLink;

    public Appcast(String version, String description, String downloadLink) {
        this.version = version;
        this.description = description;
        this.downloadLink = downloadLink;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadLink() {
        return downloadLink;
    }
}
