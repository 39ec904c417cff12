// Stand-in for ShichimiFX's UpdatePane: shows the running version, the newest version of an
// appcast, its release notes and its download link.
package de.jensd.shichimifx.refuel;

import de.dimaki.refuel.appcast.entity.Appcast;
import java.awt.Desktop;
import java.net.URI;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdatePane extends VBox {

    private static final Logger LOGGER = LogManager.getLogger(UpdatePane.class);

    public UpdatePane(String currentVersion, Appcast appcast) {
        super(10);
        getStyleClass().add("update-pane");
        setPadding(new Insets(20));
        final TextArea notes = new TextArea(appcast.getDescription());
        notes.setEditable(false);
        notes.setWrapText(true);
        final Hyperlink downloadLink = new Hyperlink(appcast.getDownloadLink());
        downloadLink.setOnAction(e -> browse(appcast.getDownloadLink()));
        getChildren().addAll(new Label("Current version: " + currentVersion),
                new Label("New version: " + appcast.getVersion()), notes, downloadLink);
    }

    private static void browse(String link) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            LOGGER.warn("No browser available to open " + link);
            return;
        }
        // AWT is kept off the FX thread.
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(URI.create(link));
            } catch (Exception ex) {
                LOGGER.error("Could not open " + link + ": " + ex);
            }
        }, "UpdatePane-browse").start();
    }
}
