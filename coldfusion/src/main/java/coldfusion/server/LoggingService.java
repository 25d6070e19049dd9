/*
 * Lookup of loggers and archive logs, and reading or replacing the whole settings map, for other
 * services.
 */
package coldfusion.server;

import coldfusion.log.Logger;

import java.util.Map;

/**
 * The logging service as other services see it.
 */
public interface LoggingService {
    Logger getLogger(String name);

    Logger getArchiveLog(String fileName);

    void setSettings(Map settings);

    Map getSettings();
}
