package de.zentevex.mqttfx.exchange;

import java.io.IOException;
import java.nio.file.Path;

import javafx.stage.Window;

public class AppDataExchangeUtil {

    public void createExchangeTemplate(String title, Window parentWindow, Path initialDirectory) throws IOException {
        throw new IOException("not yet");
    }
}
