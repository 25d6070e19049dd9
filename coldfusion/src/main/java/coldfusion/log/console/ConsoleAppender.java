/*
 * Shows events on standard output with a fixed date, level, thread and message pattern. It starts
 * hidden, and append drops every event until setVisible(true).
 */
package coldfusion.log.console;

import coldfusion.org.apache.log4j.PatternLayout;
import coldfusion.org.apache.log4j.spi.LoggingEvent;

/**
 * The server console: writes events to standard output while it is visible.
 */
public class ConsoleAppender extends coldfusion.org.apache.log4j.ConsoleAppender {
    private volatile boolean visible = false;

    public ConsoleAppender() {
        super(new PatternLayout("%d{MMM d, yyyy HH:mm:ss} %p [%t] - %m%n"));
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    @Override
    public void append(LoggingEvent event) {
        if (visible) {
            super.append(event);
        }
    }
}
