/*
 * Accepts the agreement, loads and starts the log service from a settings folder, and sends one
 * event each to two system logs, a user log and an archive log. It then prints the log directory's
 * file names in sorted order. args[0] is the folder holding logging.xml and args[1] the log
 * folder.
 */
import coldfusion.log.CFLogs;
import coldfusion.log.LogService;
import com.adobe.coldfusion.lambda.EULA;

import java.io.File;
import java.util.Arrays;

/**
 * Starts the log service as the server does and writes a few events.
 * Usage: java -DCFUSION_HOME=... -cp ... LogExample.java <settings folder> <log folder>
 */
public class LogExample {
    public static void main(String[] args) throws Exception {
        EULA.acceptEula();
        LogService logService = new LogService(new File(args[0], "logging.xml"), args[1]);
        logService.load();
        logService.start();
        CFLogs.APPLICATION_LOG.error("Application started");
        CFLogs.SERVER_LOG.error(new IllegalStateException("Example failure"));
        logService.getUserLog("orders").error("Order 42 placed");
        logService.getArchiveLog("archive").error("First archived entry");
        String[] files = new File(logService.getLogDirectory()).list();
        Arrays.sort(files);
        System.out.println("Log files in " + logService.getLogDirectory() + ": " + String.join(" ", files));
    }
}
