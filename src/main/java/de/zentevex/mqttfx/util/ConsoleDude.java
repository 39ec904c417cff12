/*
 * Redirects console output into a JavaFX text control and records in an observable boolean
 * property that this has been done. A single shared instance comes from get(). hookStdStreams
 * swaps the process-wide System.out and System.err for auto-flushing PrintStreams built on
 * shichimifx ConsoleStream wrappers. hookLoggingStreams builds such a stream over a log4j logger
 * instead. createConsoleStreamHandler gives java.util.logging a handler that writes to a control.
 */
package de.zentevex.mqttfx.util;

import de.jensd.shichimifx.utils.ConsoleStreamHandler;

import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.SimpleFormatter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.TextInputControl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.io.IoBuilder;

public class ConsoleDude {

    /**
     * The single shared instance, created by the first call to get().
     */
    private static ConsoleDude  me;

    private BooleanProperty     stdStreamsHooked    = new SimpleBooleanProperty();

    private PrintStream         psOut;
    private PrintStream         psErr;

    private ConsoleDude() {
    }

    public static final ConsoleDude get() {
        if (me == null) {
            me = new ConsoleDude();
        }
        return me;
    }

    public void hookStdStreams(TextInputControl outputArea) {
        // The wrapper is built before System.setOut, so the System.out it receives is still the
        // previous stream. Passing true turns on auto-flush, so each println flushes through to
        // the control.
        psOut = new PrintStream(new de.jensd.shichimifx.utils.ConsoleStream(outputArea, System.out), true);
        System.setOut(psOut);
        // Likewise, System.err is read here before it is replaced on the next line.
        psErr = new PrintStream(new de.jensd.shichimifx.utils.ConsoleStream(outputArea, System.err), true);
        System.setErr(psErr);
        stdStreamsHookedProperty().set(true);
    }

    public void hookLoggingStreams(TextInputControl outputArea) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Logger consoleLogger = ctx.getLogger("ConsoleAppender");
        // The log4j IoBuilder returns a PrintStream that turns text written to it into events on
        // the logger named "ConsoleAppender".
        PrintStream out = IoBuilder.forLogger(consoleLogger).buildPrintStream();
        new de.jensd.shichimifx.utils.ConsoleStream(outputArea, out);
        psOut = new PrintStream(new de.jensd.shichimifx.utils.ConsoleStream(outputArea, out), true);
        stdStreamsHookedProperty().set(true);
    }

    public BooleanProperty stdStreamsHookedProperty() {
        if (stdStreamsHooked == null) {
            stdStreamsHooked = new SimpleBooleanProperty();
        }
        return stdStreamsHooked;
    }

    public boolean isHooked() {
        return stdStreamsHookedProperty().get();
    }

    public ConsoleStreamHandler createConsoleStreamHandler(TextInputControl outputArea) {
        return createConsoleStreamHandler(outputArea, new SimpleFormatter());
    }

    /**
     * The one-argument overload calls this with a SimpleFormatter.
     */
    public ConsoleStreamHandler createConsoleStreamHandler(TextInputControl outputArea, Formatter formatter) {
        return new ConsoleStreamHandler(new de.jensd.shichimifx.utils.ConsoleStream(outputArea), formatter);
    }

}
