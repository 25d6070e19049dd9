/*
 * append filters each event, opens the file when needed and lets RollingFileAppender roll and
 * write it. delete closes the file, so the next accepted event starts a new one.
 */
package coldfusion.log;

import coldfusion.org.apache.log4j.Logger;
import coldfusion.org.apache.log4j.RollingFileAppender;
import coldfusion.org.apache.log4j.spi.LoggingEvent;

import java.io.File;
import java.io.IOException;

/**
 * A rolling log file that opens on the first event it writes, so that the layout's header heads
 * each new file. It writes only its primary logger's events, or, when it logs throwables only,
 * every event that carries a throwable.
 */
public class CFFileAppender extends RollingFileAppender {
    private Logger primaryLogger;
    private boolean throwablesOnly = false;

    public CFFileAppender(String fileName, boolean append) {
        this.fileName = fileName;
        this.fileAppend = append;
    }

    public void setPrimaryLogger(Logger logger) {
        primaryLogger = logger;
    }

    public void logThrowablesOnly(boolean b) {
        throwablesOnly = b;
    }

    @Override
    public void append(LoggingEvent event) {
        // With throwablesOnly, an event from any logger passes if it carries a throwable.
        // Otherwise an event passes only when its logger name equals the primary logger's, and
        // with no primary logger every event passes.
        if (throwablesOnly ? event.getThrowableInformation() == null
                : primaryLogger != null && !primaryLogger.getName().equals(event.getLoggerName())) {
            return;
        }
        if (qw == null) {
            try {
                setFile(fileName, fileAppend, bufferedIO, bufferSize);
            } catch (IOException e) {
                errorHandler.error("could not open " + fileName, e, 0);
                return;
            }
        }
        super.append(event);
    }

    /**
     * Closes and deletes the file; true when no file is left. The next event opens a new one.
     */
    public synchronized boolean delete() {
        closeFile();
        qw = null;
        File f = new File(fileName);
        // A file that is already gone makes f.delete() false but still counts as success. A path
        // that remains, such as a non-empty folder of that name, gives false.
        return f.delete() || !f.exists();
    }
}
