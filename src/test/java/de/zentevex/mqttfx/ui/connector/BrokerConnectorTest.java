/*
 * Tests the broker connector bar inside the main pane. Each test fills in a connection profile,
 * selects it in the combo box, presses connect or disconnect, and waits on the FX thread until the
 * client model and the bar's labels, lamp and cancel button have settled. The brokers are
 * mosquitto processes started per test, some with a password file or TLS, plus a silent socket
 * that never answers and a forwarder that can cut the line. mosquitto_passwd, openssl and keytool
 * run as child processes inside target/connector. The models are fetched once, and leaveAsFound
 * disconnects, removes the test's profile, saves and closes leftover dialogs after each test.
 */
package de.zentevex.mqttfx.ui.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientConfig;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import de.zentevex.mqttfx.Mosquitto;
import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.GoogleCloudIotOptions;
import de.zentevex.mqttfx.configuration.ProfileType;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.trial.TrialSession;
import de.zentevex.mqttfx.ui.Stages;

import io.jsonwebtoken.Jwts;

import jakarta.enterprise.inject.spi.Unmanaged;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The connector bar as the main pane holds it, against mosquitto brokers of the tests' own.
 */
class BrokerConnectorTest {

    /**
     * The path is made absolute so that paths passed to the child processes and to the broker
     * configs do not depend on their working directory.
     */
    private static final Path DIR = Paths.get("target", "connector").toAbsolutePath();

    private static MqttFXAppModel appModel;
    private static MqttFXClientModel clientModel;
    /**
     * Set by each test that adds a profile, so that leaveAsFound can remove it again.
     */
    private ConnectionProfile profile;

    @BeforeAll
    static void showMainPane() throws IOException {
        TestApp.mainPane();
        appModel = TestApp.get(MqttFXAppModel.class);
        clientModel = TestApp.get(MqttFXClientModel.class);
        Files.createDirectories(DIR);
    }

    @AfterEach
    void leaveAsFound() {
        TestApp.disconnect();
        TestApp.fx(() -> {
            ((ToggleButton) node("#adHocConnectionToggle")).setSelected(false);
            // The ad-hoc toggle is switched off and the ad-hoc profile dropped, so the next test
            // starts out with saved profiles.
            appModel.setAdHocConnectionProfile(null);
            appModel.getConnectionProfiles().remove(profile);
            appModel.saveConfiguration();
            // the demo-session warning and the dialog of a refused connection
            Stage warning = TestApp.get(Stages.class).getDemoSessionWarningDialogStage();
            // The window list is copied first, because hiding a window removes it from
            // Window.getWindows while that list is being streamed.
            List.copyOf(Window.getWindows()).stream()
                    .filter(w -> w == warning || w instanceof Stage s && "Broker connection is disconnected".equals(s.getTitle()))
                    .forEach(Window::hide);
        });
    }

    @Test
    void theConfigurationsLastProfileIsSelectedInABarLoadedAfterIt() {
        ConnectionProfile saved = TestApp.profile(1883, MqttVersion.MQTT_3_1_1);
        ComboBox<?> comboBox = TestApp.fx(() -> {
            appModel.getConnectionProfiles().add(saved);
            appModel.setLastConnectionProfile(saved);
            appModel.saveConfiguration();
            // Loading right after saving rebuilds the profile list, so the asserts show that the
            // bar follows the loaded last profile and not the object added above.
            appModel.loadConfiguration();
            // The loaded instance is kept in profile so that leaveAsFound removes it.
            profile = appModel.getLastConnectionProfile();
            return (ComboBox<?>) TestApp.get(BrokerConnector.class).getView().lookup("#connectionProfileComboBox");
        });
        assertEquals(saved.getProfileName(), profile.getProfileName());
        // assertSame checks that the combo box holds the very instance the model reports.
        assertSame(profile, comboBox.getValue());
    }

    @Test
    void profileConnectsWithMqtt3And5AndDisconnects() throws Exception {
        try (Mosquitto broker = Mosquitto.start()) {
            profile = TestApp.profile(broker.port, MqttVersion.MQTT_3_1_1);
            profile.getConnectionOptions().setKeepAliveInterval(30);
            connectWithBar();
            assertEquals("MQTT 3", text("#mqttVersionLabel"));
            MqttClient client = clientModel.getMqttClient();
            assertEquals(com.hivemq.client.mqtt.MqttVersion.MQTT_3_1_1, client.getConfig().getMqttVersion());
            assertEquals(profile.getConnectionOptions().getClientId(), client.getConfig().getClientIdentifier().get().toString());
            assertEquals(30, client.getConfig().getConnectionConfig().get().getKeepAlive());
            List<Paint> lampWhileDisconnecting = new CopyOnWriteArrayList<>();
            // Records the lamp colour each time the disconnect service enters RUNNING, so the list
            // ends up with one entry per disconnect, two in this test.
            TestApp.fx(() -> TestApp.get(MqttFXClient.class).getBrokerDisconnectService().stateProperty().addListener((observable, oldValue, state) -> {
                if (state == Worker.State.RUNNING) lampWhileDisconnecting.add(lamp());
            }));
            disconnectWithBar();

            // The same profile is switched to MQTT 5, with a session expiry that only the version
            // 5 client config carries.
            profile.getConnectionOptions().setMqttVersion(MqttVersion.MQTT_5_0);
            profile.getConnectionOptions().setSessionExpiryInterval(120);
            connectWithBar();
            assertEquals("MQTT 5", text("#mqttVersionLabel"));
            assertEquals(120, ((com.hivemq.client.mqtt.mqtt5.Mqtt5Client) clientModel.getMqttClient()).getConfig()
                    .getConnectionConfig().get().getSessionExpiryInterval());
            disconnectWithBar();
            assertFalse(clientModel.getMqttClient().getState().isConnected());
            // Both disconnects found the lamp still green while the service was running.
            assertEquals(List.of(Color.LIMEGREEN, Color.LIMEGREEN), lampWhileDisconnecting);
        }
    }

    @Test
    void adHocConnectsToTheTypedAddressAndPort() throws Exception {
        try (Mosquitto broker = Mosquitto.start()) {
            TestApp.fx(() -> {
                ((ToggleButton) node("#adHocConnectionToggle")).setSelected(true);
                ((TextField) node("#adHocBrokerAddressField")).setText("127.0.0.1");
                ((TextField) node("#adHocBrokerPortField")).setText(String.valueOf(broker.port));
                // The ad-hoc fields only show once the toggle is on.
                assertTrue(node("#adHocConnectionBox").isVisible());
                ((Button) node("#adHocConnectButton")).fire();
            });
            waitOnFx(clientModel::isBrokerConnected);
            // The ad-hoc connect builds its own profile under this name instead of using a saved
            // one.
            assertEquals("Ad-Hoc Profile", clientModel.getConnectionProfile().getProfileName());
            // The client's server port shows that the typed port was used.
            assertEquals(broker.port, clientModel.getMqttClient().getConfig().getServerPort());
            // Enter in a field starts no second connect while connected
            TestApp.fx(() -> {
                node("#adHocBrokerPortField").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
                // No cancel button means that no second connect attempt started.
                assertFalse(node("#brokerConnectCancelButton").isVisible());
            });
            disconnectWithBar();
        }
    }

    @Test
    void cancelStopsAConnectThatHangs() throws Exception {
        // accepts TCP but never answers the CONNECT
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); Mosquitto broker = Mosquitto.start()) {
            // The profile points at the silent socket, whose backlog of 50 lets the client's TCP
            // connect complete without accept ever being called.
            profile = TestApp.profile(silent.getLocalPort(), MqttVersion.MQTT_3_1_1);
            select(profile);
            TestApp.fx(() -> ((Button) node("#brokerConnectButton")).fire());
            // The cancel button shows while a connect attempt is running.
            waitOnFx(() -> node("#brokerConnectCancelButton").isVisible());
            assertEquals("Connecting...", text("#feedbackLabel"));
            // The lamp must not show failure while the attempt is still running.
            assertNotEquals(Color.RED, TestApp.fx(BrokerConnectorTest::lamp));
            TestApp.fx(() -> ((Button) node("#brokerConnectCancelButton")).fire());
            waitOnFx(() -> !node("#brokerConnectCancelButton").isVisible());
            assertFalse(clientModel.isBrokerConnected());
            // The connect button has to be enabled again after cancelling, so the user can retry.
            assertFalse(node("#brokerConnectButton").isDisabled());

            // the cancelled attempt's client ends while another profile is connected
            ConnectionProfile cancelled = profile;
            profile = TestApp.profile(broker.port, MqttVersion.MQTT_3_1_1);
            connectWithBar();
            // accept returns the connection the cancelled client left in the backlog, and closing
            // it makes that client fail right now.
            silent.accept().close();
            // The second of waiting lets the old client's failure reach the UI; the assertion then
            // shows it neither disconnected the model nor turned the lamp red.
            Thread.sleep(1000);
            assertEquals(List.of(true, Color.LIMEGREEN), TestApp.fx(() -> List.of(clientModel.isBrokerConnected(), lamp())));
            // The cancelled profile is no longer held in the profile field, so it is removed here
            // instead of by leaveAsFound.
            TestApp.fx(() -> appModel.getConnectionProfiles().remove(cancelled));
        }
    }

    @Test
    void credentialsConnectAndAWrongPasswordIsRefusedWithAMessage() throws Exception {
        Path passwords = DIR.resolve("passwords");
        // -c creates the password file and -b takes the password from the command line; run fails
        // the test on a non-zero exit code.
        run("mosquitto_passwd", "-c", "-b", passwords.toString(), "alice", "secret");
        try (Mosquitto broker = Mosquitto.start("password_file " + passwords, "user root")) {
            profile = TestApp.profile(broker.port, MqttVersion.MQTT_3_1_1);
            ConnectionOptions options = profile.getConnectionOptions();
            options.setUseSimpleAuth(true);
            options.setUserName("alice");
            options.setPassword("secret");
            connectWithBar();
            // The bar shows the simple-auth label while connected with credentials.
            assertTrue(node("#useSimpleAuthLabel").isVisible());
            disconnectWithBar();

            options.setPassword("wrong");
            TestApp.fx(() -> ((Button) node("#brokerConnectButton")).fire());
            // The broker's refusal reason, NOT_AUTHORIZED, shows up in the feedback label.
            waitOnFx(() -> text("#feedbackLabel").contains("NOT_AUTHORIZED"));
            assertFalse(clientModel.isBrokerConnected());
        }
    }

    @Test
    void willReachesAnotherSubscriberWhenTheConnectionIsCutAndTheBarShowsItLost() throws Exception {
        try (Mosquitto broker = Mosquitto.start(); Forwarder forwarder = new Forwarder(broker.port)) {
            // The app connects through the forwarder, so closing the forwarder cuts its TCP line
            // without an MQTT DISCONNECT, which makes the broker send the will.
            profile = TestApp.profile(forwarder.server.getLocalPort(), MqttVersion.MQTT_3_1_1);
            ConnectionOptions options = profile.getConnectionOptions();
            options.setUseLWT(true);
            options.setLastWillDestination("test/will");
            options.setLastWillMessage("gone");
            options.setLastWillQos(1);
            Mqtt3BlockingClient subscriber = MqttClient.builder().useMqttVersion3()
                    .serverHost("127.0.0.1").serverPort(broker.port).buildBlocking();
            subscriber.connect();
            // The publishes queue is opened before subscribing, so the will cannot arrive before
            // anything is listening for it.
            try (Mqtt3BlockingClient.Mqtt3Publishes publishes = subscriber.publishes(com.hivemq.client.mqtt.MqttGlobalPublishFilter.ALL)) {
                subscriber.subscribeWith().topicFilter("test/will").send();
                connectWithBar();
                assertTrue(node("#useLWTLabel").isVisible());

                forwarder.close();
                // Waits up to 10 seconds; orElseThrow fails the test if no will arrived.
                Mqtt3Publish will = publishes.receive(10, TimeUnit.SECONDS).orElseThrow();
                assertEquals("gone", new String(will.getPayloadAsBytes(), StandardCharsets.UTF_8));
                waitOnFx(() -> "Connection lost.".equals(text("#feedbackLabel")));
                assertFalse(clientModel.isBrokerConnected());
            } finally {
                subscriber.disconnect();
            }
        }
    }

    @Test
    void stoppedBrokerShowsReconnectingWithAutomaticReconnect() throws Exception {
        // The broker is closed halfway through the test, so it is not in a try-with-resources.
        Mosquitto broker = Mosquitto.start();
        profile = TestApp.profile(broker.port, MqttVersion.MQTT_5_0);
        profile.getConnectionOptions().setAutomaticReconnect(true);
        connectWithBar();
        broker.close();
        // With automatic reconnect on, losing the broker shows a retrying message instead of plain
        // loss.
        waitOnFx(() -> "Connection lost. Retrying...".equals(text("#feedbackLabel")));
        Thread.sleep(1500);
        // While the client keeps retrying, the model still counts as connected.
        assertTrue(clientModel.isBrokerConnected());
        disconnectWithBar();
        // the next failed attempt is the last
        waitOnFx(() -> !clientModel.getMqttClient().getState().isConnectedOrReconnect());
    }

    @Test
    void tlsConnectsWithATestCaInTheJvmTrustStore() throws Exception {
        Path tls = Files.createDirectories(DIR.resolve("tls"));
        // The SAN entry lets the server certificate match a connection to 127.0.0.1.
        Files.writeString(tls.resolve("san.ext"), "subjectAltName=IP:127.0.0.1\n");
        // Creates a self-signed CA valid for two days, with its key unencrypted (-nodes).
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=test-ca",
                "-keyout", tls + "/ca.key", "-out", tls + "/ca.crt");
        run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=127.0.0.1",
                "-keyout", tls + "/server.key", "-out", tls + "/server.csr");
        // The CA signs the server request and adds the SAN from san.ext.
        run("openssl", "x509", "-req", "-days", "2", "-in", tls + "/server.csr", "-CA", tls + "/ca.crt",
                "-CAkey", tls + "/ca.key", "-CAcreateserial", "-extfile", tls + "/san.ext", "-out", tls + "/server.crt");
        // keytool refuses to import an alias that already exists, so a trust store left by an
        // earlier run is deleted first.
        Files.deleteIfExists(tls.resolve("trust.p12"));
        run("keytool", "-importcert", "-noprompt", "-alias", "test-ca", "-file", tls + "/ca.crt",
                "-keystore", tls + "/trust.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        // The JVM's default trust store now holds only the test CA, so the TLS handshake can
        // succeed only through it.
        System.setProperty("javax.net.ssl.trustStore", tls + "/trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try (Mosquitto broker = Mosquitto.start("certfile " + tls + "/server.crt", "keyfile " + tls + "/server.key", "user root")) {
            profile = TestApp.profile(broker.port, MqttVersion.MQTT_3_1_1);
            profile.getConnectionOptions().setEnableSSLTLS(true);
            connectWithBar();
            assertTrue(clientModel.getMqttClient().getConfig().getSslConfig().isPresent());
            assertTrue(node("#secureStatusLabel").getStyleClass().contains("secure"));
        } finally {
            // Cleared in finally, so later tests use the default trust store again.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void googleCloudIotConnectsWithAJwtOfTheProfileKeyAsPassword() throws Exception {
        // A fresh RSA key is made on every run, and its PKCS#8 encoding is written as the
        // profile's private key file.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Path keyFile = Files.write(DIR.resolve("rsa_private_pkcs8"), keys.getPrivate().getEncoded());
        try (Mosquitto broker = Mosquitto.start()) {
            profile = TestApp.profile(broker.port, MqttVersion.MQTT_3_1_1);
            profile.setProfileType(ProfileType.GOOGLE_CLOUD_IOT);
            GoogleCloudIotOptions gcp = profile.getGoogleCloudIotOptions();
            gcp.setProjectId("test-project");
            gcp.setPrivateKeyFile(keyFile.toString());
            // The bridge host and port point at the local broker.
            gcp.setMqttBridgeHostname("127.0.0.1");
            gcp.setMqttBridgePort(broker.port);
            connectWithBar();
            Mqtt3ClientConfig config = ((Mqtt3Client) clientModel.getMqttClient()).getConfig();
            assertEquals(gcp.clientId(), config.getClientIdentifier().get().toString());
            // The password bytes hold a JWT; parsing it with the public key checks the signature,
            // and its audience must equal the project id.
            String jwt = StandardCharsets.UTF_8.decode(config.getSimpleAuth().get().getPassword().get()).toString();
            assertEquals("test-project", Jwts.parser().setSigningKey(keys.getPublic()).parseClaimsJws(jwt).getBody().getAudience());
        }
    }

    @Test
    void demoSessionWarningShowsOnceWhileNoLicenseIsLoaded() {
        Stage warning = TestApp.fx(() -> TestApp.get(Stages.class).getDemoSessionWarningDialogStage());
        // Hidden first, in case an earlier test left it showing.
        TestApp.fx(warning::hide);
        // An array, so the handler lambda can count into it.
        int[] shown = {0};
        warning.setOnShown(event -> shown[0]++);
        // Unmanaged builds a TrialSession with its injection done, separate from the application's
        // own contextual instance, so it starts with fresh state.
        Unmanaged.UnmanagedInstance<TrialSession> session = new Unmanaged<>(TrialSession.class).newInstance();
        TrialSession trialSession = session.produce().inject().get();
        // The first use shows the warning.
        trialSession.onUsage();
        waitOnFx(warning::isShowing);
        TestApp.fx(warning::hide);
        trialSession.onUsage();
        // The empty FX call flushes anything the second use queued with runLater before the count
        // is checked.
        TestApp.fx(() -> { });
        assertEquals(1, shown[0]);
        assertFalse(warning.isShowing());
        // The handler is removed so the shared stage does not keep counting in other tests.
        warning.setOnShown(null);
    }

    @SuppressWarnings("unchecked")
    private void select(ConnectionProfile connectionProfile) {
        TestApp.fx(() -> {
            appModel.getConnectionProfiles().add(connectionProfile);
            ((ComboBox<ConnectionProfile>) node("#connectionProfileComboBox")).getSelectionModel().select(connectionProfile);
        });
    }

    private void connectWithBar() {
        // Selects the profile only if it is not listed yet, so a reconnect after changing options
        // uses the same instance.
        if (!appModel.getConnectionProfiles().contains(profile)) {
            select(profile);
        }
        TestApp.fx(() -> ((Button) node("#brokerConnectButton")).fire());
        // Waits until the model reports connected and the cancel button is gone, that is, until
        // the whole connect has finished.
        waitOnFx(() -> clientModel.isBrokerConnected() && !node("#brokerConnectCancelButton").isVisible());
    }

    private void disconnectWithBar() {
        TestApp.fx(() -> ((Button) node("#brokerDisconnectButton")).fire());
        waitOnFx(() -> clientModel.isBrokerDisconnected() && !node("#brokerConnectCancelButton").isVisible());
        // After a normal disconnect the feedback label has to be empty.
        assertEquals("", text("#feedbackLabel"));
    }

    /**
     * Waits for a condition read on the FX thread, where the model's passing states never show.
     */
    private static void waitOnFx(java.util.function.BooleanSupplier condition) {
        // Each poll reads the condition in a single FX call, and TestApp.waitFor repeats the poll
        // until it returns true.
        TestApp.waitFor(() -> TestApp.fx(condition::getAsBoolean));
    }

    private static Node node(String selector) {
        // Looks the node up in the pane TestApp.mainPane returns, so every helper searches the
        // same view.
        return TestApp.mainPane().getView().lookup(selector);
    }

    private static Paint lamp() {
        // The lamp is the indicator region inside the status box, and its first background fill is
        // the colour the tests compare.
        return ((Region) node("#connectionStatusIndicatorBox .indicator")).getBackground().getFills().get(0).getFill();
    }

    private static String text(String selector) {
        // Reads the label on the FX thread, so this can be called from the test thread.
        return TestApp.fx(() -> ((Label) node(selector)).getText());
    }

    private static void run(String... command) throws IOException, InterruptedException {
        // The output of every tool goes to run.log, overwritten on each run, and a non-zero exit
        // fails the test with the command as its message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(DIR.resolve("run.log").toFile()).start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }

    /**
     * Forwards a port of its own to the broker: close() cuts every connection it carries.
     */
    private static final class Forwarder implements AutoCloseable {

        /**
         * Port 0 picks a free loopback port, which the profile connects to.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Both ends of the carried connection are kept here so close() can cut them.
         */
        final List<Socket> sockets = new CopyOnWriteArrayList<>();

        Forwarder(int brokerPort) throws IOException {
            // Serves a single connection: after the first accept this thread pumps data and never
            // accepts again.
            new Thread(() -> {
                try (Socket client = server.accept(); Socket broker = new Socket("127.0.0.1", brokerPort)) {
                    sockets.addAll(List.of(client, broker));
                    // One thread per direction: a new thread pumps broker to client while this one
                    // pumps client to broker.
                    new Thread(() -> pump(broker, client)).start();
                    pump(client, broker);
                } catch (IOException closed) {
                    // cut
                }
            }).start();
        }

        /**
         * Copies until end of stream or until a socket is closed, which ends with an IOException
         * that is ignored.
         */
        private static void pump(Socket from, Socket to) {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException closed) {
                // cut
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the server first ends a pending accept; closing both sockets then stops the
            // pumps and drops the client without a DISCONNECT.
            server.close();
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }
}
