package de.zentevex.mqttfx.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * File system helpers for the file dialogs.
 */
public class IOUtil {

    private IOUtil() {
    }

    /**
     * The given directory if it exists, else the user's home directory.
     */
    public static Path validatePath(String directory) {
        if (directory != null && !directory.isBlank() && Files.isDirectory(Paths.get(directory))) {
            return Paths.get(directory);
        }
        return Paths.get(System.getProperty("user.home"));
    }

    /**
     * Shows a save dialog starting in initialDirectory; empty when the user cancels.
     */
    public static Optional<File> selectSaveLocation(String title, Window owner, Path initialDirectory) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.setInitialDirectory(initialDirectory.toFile());
        return Optional.ofNullable(chooser.showSaveDialog(owner));
    }
}
