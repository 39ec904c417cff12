package de.zentevex.mqttfx;

import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.services.BrokerDisconnectService;
import de.zentevex.mqttfx.ui.main.MainPane;
import de.zentevex.mqttfx.ui.main.MainPaneController;
import de.zentevex.mqttfx.ui.theme.ThemeManager;

import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.scene.Scene;
import javafx.stage.Stage;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The application as the tests run it: behind the license check. One Weld container and primary
 * stage for the whole test run, the working directory under target/.
 */
public final class TestApp {

    static {
        System.setProperty("user.home", Paths.get("target", "test-home").toAbsolutePath().toString());
    }

    private static WeldContainer container;

    private static MainPane mainPane;

    private TestApp() {
    }

    /**
     * Starts JavaFX and Weld once, loads the configuration and sets the primary stage, as StartApp
     * does before the license check.
     */
    public static synchronized WeldContainer container() {
        if (container == null) {
            try {
                Stage stage = FxToolkit.registerPrimaryStage();
                container = new Weld().initialize();
                MqttFXAppModel appModel = container.select(MqttFXAppModel.class).get();
                fx(appModel::loadConfiguration);
                appModel.setPrimaryStage(stage);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        return container;
    }

    /**
     * The main pane, loaded once and shown in the primary stage with the theme styles, as StartApp
     * shows it after the license check.
     */
    public static synchronized MainPane mainPane() {
        if (mainPane == null) {
            MqttFXAppModel appModel = get(MqttFXAppModel.class);
            MainPane pane = get(MainPane.class);
            fx(() -> {
                ThemeManager.get().setStyle(appModel.getStyle());
                Scene scene = new Scene(pane.getView());
                scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
                ((MainPaneController) pane.getController()).getTabPaneDetacher().stylesheets(ThemeManager.get().getApplicationStyles());
                appModel.getPrimaryStage().setScene(scene);
                // xvfb-run's default screen is 640x480: the window stays on it, so a robot reaches
                // every control.
                appModel.getPrimaryStage().setX(0);
                appModel.getPrimaryStage().setY(0);
                appModel.getPrimaryStage().setWidth(640);
                appModel.getPrimaryStage().setHeight(480);
                appModel.getPrimaryStage().show();
            });
            mainPane = pane;
        }
        return mainPane;
    }

    public static <T> T get(Class<T> type) {
        return container().select(type).get();
    }

    /**
     * Runs on the FX thread and waits for the result.
     */
    public static <T> T fx(Callable<T> callable) {
        try {
            return WaitForAsyncUtils.asyncFx(callable).get(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void fx(Runnable runnable) {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    public static void waitFor(BooleanSupplier condition) {
        try {
            WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, condition::getAsBoolean);
        } catch (Exception ex) {
            throw new AssertionError("condition not met in time", ex);
        }
    }

    /**
     * A profile for the broker on 127.0.0.1 at the given port.
     */
    public static ConnectionProfile profile(int port, MqttVersion mqttVersion) {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setProfileName("test-" + port + "-" + mqttVersion);
        profile.setBrokerAddress("127.0.0.1");
        profile.setBrokerPort(String.valueOf(port));
        profile.getConnectionOptions().setMqttVersion(mqttVersion);
        profile.getConnectionOptions().setClientId(UUID.randomUUID().toString().replace("-", ""));
        return profile;
    }

    /**
     * Connects the application's client with the profile, through its connect service.
     */
    public static void connect(ConnectionProfile profile) {
        MqttFXClientModel clientModel = get(MqttFXClientModel.class);
        MqttFXClient client = get(MqttFXClient.class);
        fx(() -> {
            clientModel.setConnectionProfile(profile);
            client.getBrokerConnectService().restart();
        });
        waitFor(clientModel::isBrokerConnected);
    }

    /**
     * Disconnects the application's client, through its disconnect service.
     */
    public static void disconnect() {
        MqttFXClientModel clientModel = get(MqttFXClientModel.class);
        if (clientModel.isBrokerConnected()) {
            BrokerDisconnectService service = get(MqttFXClient.class).getBrokerDisconnectService();
            fx(service::restart);
            // done when the service's own handlers have run too
            waitFor(() -> fx(() -> clientModel.isBrokerDisconnected() && !service.isRunning()));
        }
    }
}
