/*
 * Keeps one wrapper per name in a registry: getLogger creates it on first request and returns the
 * same one afterwards, so a switch made through any reference holds for all. fatal and error both
 * go through log. log drops events while disabled, and passes a Throwable message on as the
 * event's throwable, with its toString as the text.
 */
package coldfusion.log;

import coldfusion.org.apache.log4j.Level;

import java.util.HashMap;
import java.util.Map;

/**
 * A named logger of the server: it wraps the relocated log4j logger of the same name and can be
 * switched off, as a disabled log file is.
 */
public class Logger {
    /**
     * Read and written only under the class lock of getLogger and isLogger.
     */
    private static final Map<String, Logger> loggers = new HashMap<String, Logger>();

    private final coldfusion.org.apache.log4j.Logger wrapped;
    /**
     * volatile, so a change made by one thread is seen at once by threads that log.
     */
    private volatile boolean loggingEnabled = true;

    private Logger(String name) {
        wrapped = coldfusion.org.apache.log4j.Logger.getLogger(name);
    }

    public static synchronized Logger getLogger(String name) {
        Logger l = loggers.get(name);
        if (l == null) {
            l = new Logger(name);
            loggers.put(name, l);
        }
        return l;
    }

    public static synchronized boolean isLogger(String name) {
        return loggers.containsKey(name);
    }

    public coldfusion.org.apache.log4j.Logger getWrappedLogger() {
        return wrapped;
    }

    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void fatal(Object message) {
        log(Level.FATAL, message);
    }

    public void error(Object message) {
        log(Level.ERROR, message);
    }

    private void log(Level level, Object message) {
        if (!loggingEnabled) {
            return;
        }
        if (message instanceof Throwable) {
            wrapped.log(level, message.toString(), (Throwable) message);
        } else {
            wrapped.log(level, message);
        }
    }
}
