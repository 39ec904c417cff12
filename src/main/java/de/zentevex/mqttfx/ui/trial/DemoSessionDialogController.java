/*
 * Handles the three buttons of the demo session dialog. Two of them open fixed AppInfo addresses
 * in the desktop browser through one helper, and the third hides the dialog. The window is found
 * through messageLabel's scene, so onClose only works once the label has been injected and is
 * showing.
 */
package de.zentevex.mqttfx.ui.trial;

import de.zentevex.mqttfx.configuration.AppInfo;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tells that this is a demo session and offers the free trial and the license purchase.
 */
public class DemoSessionDialogController {

    private static final Logger LOGGER = LogManager.getLogger(DemoSessionDialogController.class);

    @FXML private Label messageLabel;

    @FXML
    public void onFreeTrial() {
        browse(AppInfo.FREE_TRIAL_URL);
    }

    @FXML
    public void onPurchase() {
        browse(AppInfo.LICENSE_PURCHASE_URL);
    }

    @FXML
    public void onClose() {
        messageLabel.getScene().getWindow().hide();
    }

    private void browse(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException | IOException | UnsupportedOperationException ex) {
            LOGGER.error("Could not open " + url, ex);
        }
    }
}
