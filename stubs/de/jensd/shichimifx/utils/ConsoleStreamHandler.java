// Stand-in for ShichimiFX's ConsoleStreamHandler: a java.util.logging handler that writes each
// formatted record into a ConsoleStream, flushing after every record so it shows at once.
package de.jensd.shichimifx.utils;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class ConsoleStreamHandler extends StreamHandler {

    public ConsoleStreamHandler(ConsoleStream consoleStream, Formatter formatter) {
        super(consoleStream, formatter);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }
}
