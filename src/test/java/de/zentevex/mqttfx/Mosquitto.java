/*
 * start picks a free local port, writes a mosquitto configuration for it under target/mosquitto,
 * launches the mosquitto executable and polls the port until it accepts a connection. The returned
 * instance exposes the port for clients and owns the process. close ends the process and waits for
 * it, so the broker belongs in a try-with-resources block.
 */
package de.zentevex.mqttfx;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A mosquitto broker of the test's own on a free port of 127.0.0.1. Fails when mosquitto is
 * missing.
 */
public final class Mosquitto implements AutoCloseable {

    public final int port;

    private final Process process;

    private Mosquitto(int port, Process process) {
        this.port = port;
        this.process = process;
    }

    /**
     * Starts a broker that allows anonymous clients; extra lines go into its configuration.
     */
    public static Mosquitto start(String... extraConfigLines) throws IOException, InterruptedException {
        int port;
        // Port 0 lets the OS choose a free port. The socket is closed again right away so
        // mosquitto can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path dir = Files.createDirectories(Paths.get("target", "mosquitto").toAbsolutePath());
        List<String> config = new ArrayList<>(List.of("listener " + port + " 127.0.0.1", "allow_anonymous true"));
        config.addAll(List.of(extraConfigLines));
        // The port is part of the config and log file names, so several brokers don't overwrite
        // each other's files.
        Path configFile = Files.write(dir.resolve("mosquitto-" + port + ".conf"), config);
        Process process = new ProcessBuilder("mosquitto", "-c", configFile.toString())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("mosquitto-" + port + ".log").toFile())
                .start();
        // Up to 100 attempts with 50 ms pauses give the broker about five seconds to start
        // listening.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return new Mosquitto(port, process);
            } catch (IOException notYet) {
                // If the process has already exited, fail at once instead of waiting out every
                // attempt. Its output is in the log file in dir.
                if (!process.isAlive()) {
                    throw new IOException("mosquitto ended, see " + dir);
                }
                Thread.sleep(50);
            }
        }
        // The process is stopped before throwing so it isn't left running after the failure.
        process.destroy();
        throw new IOException("mosquitto did not listen on " + port);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting for exit means the process is gone when close returns.
        process.waitFor();
    }
}
