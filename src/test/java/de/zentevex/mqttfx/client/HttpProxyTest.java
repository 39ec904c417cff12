/*
 * Starts a local broker and a hand-written single-connection HTTP proxy, points a profile's proxy
 * options at the proxy, and connects the application's client through TestApp. It then checks the
 * CONNECT request line the proxy received. tunnel runs on a CompletableFuture thread. After
 * answering CONNECT it starts two daemon pipe threads that copy bytes each way, so the MQTT
 * session goes through the proxy until the sockets close.
 */
package de.zentevex.mqttfx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.zentevex.mqttfx.Mosquitto;
import de.zentevex.mqttfx.TestApp;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HttpProxyTest {

    @Test
    void profileWithAProxyConnectsThroughIt() throws Exception {
        // Both resources close in reverse order when the block ends: first the proxy socket, then
        // the broker.
        try (Mosquitto broker = Mosquitto.start();
             ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The proxy starts accepting before connect is called. The future carries either the
            // request line or the exception thrown by tunnel.
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> tunnel(proxy));
            ConnectionProfile profile = TestApp.profile(broker.port, MqttVersion.MQTT_3_1_1);
            ConnectionOptions options = profile.getConnectionOptions();
            options.setUseProxy(true);
            options.setHttpProxyHost("127.0.0.1");
            options.setHttpProxyPort(String.valueOf(proxy.getLocalPort()));

            TestApp.connect(profile);

            // The request must name the broker's own host and port, which shows the client asked
            // the proxy for a tunnel to the broker.
            assertEquals("CONNECT 127.0.0.1:" + broker.port + " HTTP/1.1", request.get(10, TimeUnit.SECONDS));
            // Disconnecting before the block ends stops the client before the proxy and the broker
            // go away.
            TestApp.disconnect();
        }
    }

    /**
     * A one-connection HTTP proxy: answers the CONNECT request and then passes bytes both ways.
     */
    private static String tunnel(ServerSocket proxy) {
        try {
            Socket client = proxy.accept();
            InputStream in = client.getInputStream();
            // ISO-8859-1 maps each byte to one character, so the request line and headers are read
            // byte for byte.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            String target = requestLine.split(" ")[1];
            // Header lines are read and ignored up to the blank line that ends the request.
            while (!reader.readLine().isEmpty()) {
                // headers
            }
            Socket broker = new Socket(target.substring(0, target.lastIndexOf(':')), Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)));
            // The 200 status line and the blank line after it tell the client the tunnel is open.
            // The bytes that follow are MQTT.
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            pipe(in, broker.getOutputStream());
            pipe(broker.getInputStream(), client.getOutputStream());
            // Returns once both pipes are running. The tunnel keeps working on their threads after
            // this method ends.
            return requestLine;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void pipe(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            // The resource list closes both streams when the copy ends, whether normally or
            // through an exception.
            try (in; out) {
                in.transferTo(out);
            } catch (Exception ignored) {
                // the connection ended
            }
        });
        // Daemon threads don't keep the JVM alive if a connection never ends.
        thread.setDaemon(true);
        thread.start();
    }
}
