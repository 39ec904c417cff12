package de.zentevex.mqttfx.trial;

import de.zentevex.mqttfx.license.MqttFXLicense;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.Stages;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.security.cert.CertificateException;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Records the usage of the application. While no valid license is loaded, the session is a demo
 * session, and the first usage shows the demo-session warning.
 */
@Singleton
public class TrialSession {

    private static final Logger LOGGER = LogManager.getLogger(TrialSession.class);

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private Stages stages;

    private boolean warningShown;

    public void onUsage() {
        if (warningShown || isLicensed()) {
            return;
        }
        warningShown = true;
        LOGGER.info("Demo session: no valid license loaded.");
        Platform.runLater(() -> stages.getDemoSessionWarningDialogStage().show());
    }

    private boolean isLicensed() {
        try {
            return MqttFXLicense.of(mqttFXAppModel.getLicense()).isValid();
        } catch (CertificateException ex) {
            return false;
        }
    }
}
