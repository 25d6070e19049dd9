/*
 * Runs LogService against copies of logging.xml and log4j.properties, taken from the working
 * directory's config folder and placed in a temporary folder. Each test writes through the CFLogs
 * loggers and reads the files back. CFLogs and the log4j loggers are static, so a disabled logger
 * or a visible console outlives a test unless the test resets it.
 */
package coldfusion.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogServiceTest {
    @TempDir
    Path dir;

    /**
     * Copies the settings only once per test, because a second call in the same test stands for a
     * restart that must see the stored settings. The service is loaded but not started.
     */
    private LogService service() throws Exception {
        Path config = dir.resolve("config");
        if (!Files.exists(config)) {
            Files.createDirectories(config);
            for (String name : new String[] {"logging.xml", "log4j.properties"}) {
                Files.copy(Paths.get("config", name), config.resolve(name));
            }
        }
        LogService service = new LogService(config.resolve("logging.xml").toFile(), dir.resolve("logs").toString());
        service.load();
        return service;
    }

    private LogService started() throws Exception {
        LogService service = service();
        service.start();
        return service;
    }

    private String read(String file) throws Exception {
        return new String(Files.readAllBytes(dir.resolve("logs").resolve(file)));
    }

    @Test
    void startWritesSystemLogsAndThrowablesToExceptionLog() throws Exception {
        started();
        CFLogs.MAIL_LOG.error("mail sent");
        CFLogs.SCHEDULER_LOG.error(new IllegalStateException("task failed"));

        // The file starts with the CFPatternLayout header. The event line holds the quoted
        // severity, thread, two-digit date and time, an empty application field and the message.
        String mail = read("mail.log");
        assertTrue(mail.startsWith("\"Severity\",\"ThreadID\",\"Date\",\"Time\",\"Application\",\"Message\""));
        assertTrue(mail.matches("(?s).*\n\"ERROR\",\"[^\"]+\",\"\\d\\d/\\d\\d/\\d\\d\",\"\\d\\d:\\d\\d:\\d\\d\",,\"mail sent\"\\R"), mail);
        // The scheduler's throwable also reaches exception.log with stack frames, while a plain
        // message does not. scheduler.log itself gets no frames.
        String exceptions = read("exception.log");
        assertTrue(exceptions.contains("task failed\"") && exceptions.contains("\tat "), exceptions);
        assertFalse(exceptions.contains("mail sent"));
        assertFalse(read("scheduler.log").contains("\tat "));
        assertTrue(Files.readString(dir.resolve("config/log4j.properties"))
                .contains("log4j.appender.AXIS2CONSOLE.File=" + dir.resolve("logs") + File.separator + "axis2.log"));
    }

    @Test
    void consoleShowsEventsWhileVisibleAndOsLoggingAddsSyslog() throws Exception {
        LogService service = service();
        service.setConsoleVisible(true);
        service.setOsLoggingEnabled(true);
        // System.out is swapped before start so the started service's console output lands in the
        // buffer. It is restored in finally even when a step fails.
        PrintStream stdout = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            service.start();
            CFLogs.FTP_LOG.error("shown");
            service.setConsoleVisible(false);
            CFLogs.FTP_LOG.error("hidden");
            // The pause lets the hidden event be handled while the console is still hidden. The
            // loop below waits at most 100 times 20 ms, about two seconds, for the last event.
            Thread.sleep(500);
            service.setConsoleVisible(true);
            CFLogs.FTP_LOG.error("shown again");
            for (int i = 0; i < 100 && !console.toString().contains("shown again"); i++) {
                Thread.sleep(20);
            }
        } finally {
            System.setOut(stdout);
        }
        assertTrue(console.toString().matches("(?s).* ERROR \\[main\\] - shown\\R.* - shown again\\R"), console.toString());
        assertFalse(console.toString().contains("hidden"));
        assertTrue(Collections.list(coldfusion.org.apache.log4j.Logger.getRootLogger().getAllAppenders()).stream()
                .anyMatch(a -> a instanceof coldfusion.org.apache.log4j.net.SyslogAppender));
        service.setOsLoggingEnabled(false);
        service.setConsoleVisible(false);
    }

    @Test
    void withoutLog4jPropertiesAxisLogsToTheConsole() throws Exception {
        LogService service = service();
        // Deleted after load but before start, so start finds no properties file.
        Files.delete(dir.resolve("config/log4j.properties"));
        service.start();
        // The logger named org.apache.axis in the plain log4j package should get a console
        // appender and stop passing events to its parents.
        org.apache.log4j.Logger axis = org.apache.log4j.Logger.getLogger("org.apache.axis");
        assertFalse(axis.getAdditivity());
        assertTrue(axis.getAllAppenders().nextElement() instanceof org.apache.log4j.ConsoleAppender);
    }

    @Test
    void settingsAreStoredAndReadBack() throws Exception {
        LogService service = started();
        // No store is called here: each setter is expected to write logging.xml itself, which the
        // reload below reads.
        service.setMaxFileSize(500);
        service.setMaxFileBackup(3);
        service.setPriority("warning");
        service.setConsoleVisible(true);
        service.setConsoleVisible(false);
        service.setSettings(Collections.singletonMap("pattern", "%m%n"));
        assertThrows(LogService.UnknownPriorityException.class, () -> service.setPriority("warn"));

        LogService reloaded = new LogService(dir.resolve("config/logging.xml").toFile(), dir.resolve("logs").toString());
        reloaded.load();
        assertEquals(500, reloaded.getMaxFileSize());
        assertEquals(3, reloaded.getMaxFileBackup());
        assertEquals("warning", reloaded.getPriority());
        assertEquals("%m%n", reloaded.getPattern());
        // Never set, so the pattern ConsoleAppender is built with is expected.
        assertEquals("%d{MMM d, yyyy HH:mm:ss} %p [%t] - %m%n", reloaded.getConsolePattern());
        assertFalse(reloaded.isConsoleVisible());
    }

    @Test
    void logDirectoryTokenResolvesAgainstParentOfDefaultDirectory() throws Exception {
        LogService service = started();
        // The default directory is dir/logs, so #home# stands for its parent dir. The result is
        // dir/other, which must also be created.
        service.setLogDirectory("#home#/other");
        assertEquals(dir.resolve("other").toString(), service.getLogDirectory());
        assertTrue(Files.isDirectory(dir.resolve("other")));
    }

    @Test
    void userAndArchiveLogs() throws Exception {
        LogService service = started();
        service.getUserLog("orders").error("order placed");
        assertTrue(read("orders.log").contains("\"order placed\""));

        // getArchiveLog is expected to start a new file on each call. The stale history.log
        // content is gone after the first call, and the second call moves "first" to
        // history.log.1.
        Files.write(dir.resolve("logs/history.log"), "old\n".getBytes());
        service.getArchiveLog("history").error("first");
        assertFalse(read("history.log").contains("old"));
        service.getArchiveLog("history").error("second");
        assertTrue(read("history.log.1").contains("first"));
        assertFalse(read("history.log").contains("first"));
        assertTrue(read("history.log").contains("second"));
    }

    @Test
    void rollAndDeleteLogs() throws Exception {
        LogService service = started();
        CFLogs.AUDIT_LOG.error("before roll");
        service.rollLogs();
        assertTrue(read("audit.log.1").contains("before roll"));

        Path stray = dir.resolve("logs/stray.log");
        Files.write(stray, "stray\n".getBytes());
        // A file with no logger of its own can be rolled if it lies in the log directory. A path
        // outside it must fail with IllegalStateException.
        service.rollLog(stray.toString());
        assertTrue(read("stray.log.1").contains("stray"));
        assertThrows(IllegalStateException.class, () -> service.rollLog(dir.resolve("outside.log").toString()));

        CFLogs.AUDIT_LOG.error("to delete");
        service.deleteLog(dir.resolve("logs/audit.log").toString());
        assertFalse(Files.exists(dir.resolve("logs/audit.log")));
        CFLogs.AUDIT_LOG.error("after delete");
        assertTrue(read("audit.log").contains("after delete"));

        // logs-old starts with the same text as logs but is not inside it, so its file must
        // survive the delete.
        Path sibling = Files.createDirectories(dir.resolve("logs-old")).resolve("keep.log");
        Files.write(sibling, "keep\n".getBytes());
        service.deleteLog(sibling.toString());
        assertTrue(Files.exists(sibling));

        // A non-empty folder named like a log cannot be deleted, and that must surface as
        // FileDeleteFailedException.
        Files.createDirectories(dir.resolve("logs/busy.log/inside"));
        assertThrows(LogService.FileDeleteFailedException.class,
                () -> service.deleteLog(dir.resolve("logs/busy.log").toString()));
    }

    @Test
    void disabledLogsStayDisabledAfterRestart() throws Exception {
        LogService service = started();
        // A user log must exist before it can be disabled. "Mail.log" shows that names are matched
        // without regard to case.
        service.getUserLog("quiet");
        service.disableLogging("Mail.log");
        service.disableLogging("quiet.log");
        assertFalse(service.isLoggingEnable("mail.log"));
        // Unknown names fail both ways, yet isLoggingEnable reports true for them.
        assertThrows(LogService.InvalidLogFileException.class, () -> service.disableLogging("nothing.log"));
        assertThrows(LogService.InvalidLogFileException.class, () -> service.enableLogging("nothing.log"));
        assertTrue(service.isLoggingEnable("nothing.log"));
        // MAIL_LOG is static, so it is enabled by hand here. The restarted service must disable it
        // again from the stored list.
        CFLogs.MAIL_LOG.setLoggingEnabled(true);

        LogService restarted = started();
        assertEquals(List.of("mail.log", "quiet.log"), restarted.getDisabledForLogging());
        CFLogs.MAIL_LOG.error("not written");
        assertFalse(Files.exists(dir.resolve("logs/mail.log")));
        restarted.enableLogging("mail.log");
        CFLogs.MAIL_LOG.error("written");
        assertTrue(read("mail.log").contains("written"));
        assertEquals(List.of("quiet.log"), restarted.getDisabledForLogging());
    }

    @Test
    void systemLogNamesNeedTheExtension() {
        // The extension is required and its case is ignored, and mail.log is not a system log.
        assertTrue(LogService.isSystemLog("Server.LOG"));
        assertFalse(LogService.isSystemLog("server"));
        assertFalse(LogService.isSystemLog("mail.log"));
    }
}
