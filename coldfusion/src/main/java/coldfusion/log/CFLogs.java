/*
 * Declares the system loggers as static constants from the Logger registry, so every class and the
 * log service share one wrapper per name. Disabling one therefore disables it everywhere. File
 * names follow the string, not the field name.
 */
package coldfusion.log;

/**
 * The system logs; each writes to the file named after the last part of its logger name.
 */
public class CFLogs {
    /**
     * These run in this order when CFLogs is first used, and only then are the names registered,
     * so Logger.isLogger reports them only after that. Each call also creates the log4j logger of
     * the same name.
     */
    public static final Logger APPLICATION_LOG = Logger.getLogger("coldfusion.application");
    public static final Logger CAR_LOG = Logger.getLogger("coldfusion.car");
    public static final Logger CUSTOMTAG_LOG = Logger.getLogger("coldfusion.customtag");
    public static final Logger MAIL_LOG = Logger.getLogger("coldfusion.mail");
    public static final Logger MAILSENT_LOG = Logger.getLogger("coldfusion.mailsent");
    public static final Logger RDS_LOG = Logger.getLogger("coldfusion.rds");
    public static final Logger REMOTE_LOG = Logger.getLogger("coldfusion.remote");
    public static final Logger SCHEDULER_LOG = Logger.getLogger("coldfusion.scheduler");
    /**
     * Writes server.log, which LogService.isSystemLog accepts in any case, unlike mail.log.
     */
    public static final Logger SERVER_LOG = Logger.getLogger("coldfusion.server");
    public static final Logger WEBSERVER_LOG = Logger.getLogger("coldfusion.webserver");
    public static final Logger FLASH_LOG = Logger.getLogger("coldfusion.flash");
    /**
     * Writes eventgateway.log, since the string's last part decides, not event.log.
     */
    public static final Logger EVENT_LOG = Logger.getLogger("coldfusion.eventgateway");
    public static final Logger MONITOR_LOG = Logger.getLogger("coldfusion.monitor");
    public static final Logger PRINT_LOG = Logger.getLogger("coldfusion.print");
    public static final Logger DOTNET_LOG = Logger.getLogger("coldfusion.dotnet");
    /**
     * Writes reporting.log.
     */
    public static final Logger REPORT_LOG = Logger.getLogger("coldfusion.reporting");
    /**
     * Writes cfportlet.log.
     */
    public static final Logger PORTLET_LOG = Logger.getLogger("coldfusion.cfportlet");
    public static final Logger DERBY_LOG = Logger.getLogger("coldfusion.derby");
    public static final Logger HTTP_LOG = Logger.getLogger("coldfusion.http");
    public static final Logger WEBSERVICE_LOG = Logger.getLogger("coldfusion.webservice");
    public static final Logger FTP_LOG = Logger.getLogger("coldfusion.ftp");
    public static final Logger FEED_LOG = Logger.getLogger("coldfusion.feed");
    public static final Logger ESAPI_LOG = Logger.getLogger("coldfusion.esapi");
    public static final Logger RESTSERVICE_LOG = Logger.getLogger("coldfusion.restservice");
    public static final Logger AUDIT_LOG = Logger.getLogger("coldfusion.audit");
    public static final Logger WEBSOCKET_LOG = Logger.getLogger("coldfusion.websocket");
    public static final Logger WEBSOCKETPROXY_LOG = Logger.getLogger("coldfusion.websocketproxy");
    public static final Logger SECURITY_LOG = Logger.getLogger("coldfusion.security");
    public static final Logger METRICS_LOG = Logger.getLogger("coldfusion.metrics");
    /**
     * Writes pdfarchive.log.
     */
    public static final Logger PDFA2_ARCHIVE_LOG = Logger.getLogger("coldfusion.pdfarchive");
    public static final Logger USAGEDATA_LOG = Logger.getLogger("coldfusion.usagedata");
    /**
     * Writes license.log.
     */
    public static final Logger LICENSINGDATA_LOG = Logger.getLogger("coldfusion.license");
}
