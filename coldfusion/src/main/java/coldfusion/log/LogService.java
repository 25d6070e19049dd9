package coldfusion.log;

import coldfusion.log.console.ConsoleAppender;
import coldfusion.org.apache.log4j.Appender;
import coldfusion.org.apache.log4j.AsyncAppender;
import coldfusion.org.apache.log4j.BasicConfigurator;
import coldfusion.org.apache.log4j.Level;
import coldfusion.org.apache.log4j.RollingFileAppender;
import coldfusion.org.apache.log4j.net.SyslogAppender;
import coldfusion.runtime.NeoException;
import coldfusion.server.ConfigMap;
import coldfusion.server.LoggingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.SystemInfo;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * The <code>LogService</code> acts as the server-wide central repository of all of 
 * the system-wide user log files. It is also responsible for starting and stopping
 * the logging <code>Appender</code> objects.
 *
 */
public class LogService extends ServiceBase implements LoggingService {
    /**
     * The maximum bytes of a log file.
     */
    public static final long DEFAULT_MAX_FILE_SIZE = 10L * 1000L * 1000L;

    /**
     * The maximum number of backups a log file can have.
     */
    public static final int DEFAULT_MAX_FILE_BACKUP = 10;

	/**
	 * Both patterns are identical. Each event is written as a comma-separated line with quoted
	 * fields.
	 */
	public static final String CF5_PATTERN = "\"%p\",\"%t\",%d{\"MM/dd/yy\",\"HH:mm:ss\"},%a,\"%m%x\"%n";
	public static final String DEFAULT_PATTERN = "\"%p\",\"%t\",%d{\"MM/dd/yy\",\"HH:mm:ss\"},%a,\"%m%x\"%n";

    public static final String PRIORITY_FATAL = "Fatal";
    public static final String PRIORITY_ERROR = "Error";
    public static final String PRIORITY_WARN = "Warning";
    public static final String PRIORITY_INFO = "Information";
    public static final String PRIORITY_DEBUG = "Debug";

    /**
     * Keys are lower-cased so that toLog4JLevel matches priorities regardless of case.
     */
    private static Map<String, Level> levelTable;
    static {
        levelTable = new HashMap<String, Level>();
        levelTable.put(PRIORITY_FATAL.toLowerCase(), Level.FATAL);
        levelTable.put(PRIORITY_ERROR.toLowerCase(), Level.ERROR);
        levelTable.put(PRIORITY_WARN.toLowerCase(), Level.WARN);
        levelTable.put(PRIORITY_INFO.toLowerCase(), Level.INFO);
        levelTable.put(PRIORITY_DEBUG.toLowerCase(), Level.DEBUG);
    }

    ////////////
    // members

    /**
     * The log directory.
     */
    private String _logDirectoryPath;

    /**
     * The console appender, shown while the console is visible.
     */
    private ConsoleAppender _console;

    /**
     * Indicates if the service has started.
     */
    private boolean _hasStarted = false;

    private URL _logConfig;

    /**
     * The map of all generated user-defined log Logger. The map maps a file name
     * to Logger.
     */
    private Map<String, Logger> _userLogs = new HashMap<String, Logger>();
    private Map<String, Logger> _archiveLogs = new HashMap<String, Logger>();

    /**
     * The configuration data object.
     */
    private File _configFile;
    
    	private boolean isCommandLine = false;

	/**
	 * this holds absolute file name <path>VS<correcpondingappender>
	 */
	private HashMap<String, CFFileAppender> _fileAppenders = new HashMap<String, CFFileAppender>();
	/**
	 * Keyed by lower-case file name with extension, for example "mail.log". Only the loggers from
	 * loadLoggers are here.
	 */
	private HashMap<String, Logger> _fileNameVsLogger = new HashMap<String, Logger>();
    /**
     * The settings configuration object.
     */
    private ConfigMap _settings;

    public LogService() {
    }

    public LogService( final File f, final String logDir , boolean isCommandLine) {
        _configFile = f;
        _logDirectoryPath = logDir;
	this.isCommandLine = isCommandLine;
        setWatchFile(_configFile);
    }
    
    public LogService( final File f, final String logDir ) {
        _configFile = f;
        _logDirectoryPath = logDir;
        setWatchFile(_configFile);
    }
    
    private void updatePathsOfLogs() {
    	String log4jPath = _configFile.getParent() + File.separator + "log4j.properties";
    	java.nio.file.Path path = java.nio.file.Paths.get(log4jPath);
    	List<String> fileContent = null;
    	
		try {
			fileContent = new ArrayList<String>(java.nio.file.Files.readAllLines(path, java.nio.charset.StandardCharsets.UTF_8));			
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServiceRuntimeException(e);
		}
		String logsDirectory;
		if(!getLogDirectory().endsWith(File.separator))
		{
			logsDirectory = getLogDirectory() + File.separator;
		}
		else
		{
			logsDirectory = getLogDirectory();
		}
		
		String axis2OldValue = "log4j.appender.AXIS2CONSOLE.File";
		String esapiOldValue = "log4j.appender.ESAPILOGFILE.File";
		String esclientOldValue = "log4j.appender.ESCLIENTLOGFILE.File";
		String hibernateOldValue = "log4j.appender.HIBERNATECONSOLE.File";
		
		String axis2NewValue = axis2OldValue+"="+logsDirectory+"axis2.log";
		String esapiNewValue = esapiOldValue+"="+logsDirectory+"esapiconfig.log";
		String esclientNewValue = esclientOldValue+"="+logsDirectory+"esclient.log";
		String hibernateNewValue = hibernateOldValue+"="+logsDirectory+"hibernatesql.log";
		
		if(SystemUtils.IS_OS_WINDOWS) {
			// Properties files treat a backslash as an escape, so Windows paths are doubled before
			// writing. For example, C:\logs\axis2.log becomes C:\\logs\\axis2.log.
			axis2NewValue = axis2NewValue.replace("\\", "\\\\");
			esapiNewValue = esapiNewValue.replace("\\", "\\\\");
			esclientNewValue = esclientNewValue.replace("\\", "\\\\");
			hibernateNewValue = hibernateNewValue.replace("\\", "\\\\");
		}
		
		boolean axisDone = false;
		boolean esapiDone = false;
		boolean esclientDone = false;
		boolean hibernateDone = false;
		
		// A matching line is replaced whole by "key=path", so anything else on that line is
		// dropped. Because of the else-if chain, a line holding two keys only gets the first. The
		// scan ends once all four keys have been seen; if any key is missing, every line is
		// scanned.
		for (int i=0;i<fileContent.size()&&(!(axisDone&&esapiDone&&esclientDone&&hibernateDone));i++)
		{
			if(fileContent.get(i).contains(axis2OldValue))
			{
				fileContent.set(i, axis2NewValue);
				axisDone = true;
			}
			else if(fileContent.get(i).contains(esapiOldValue))
			{
				fileContent.set(i, esapiNewValue);
				esapiDone = true;
			}
			else if(fileContent.get(i).contains(esclientOldValue))
			{
				fileContent.set(i, esclientNewValue);
				esclientDone = true;
			}
			else if(fileContent.get(i).contains(hibernateOldValue))
			{
				fileContent.set(i, hibernateNewValue);
				hibernateDone = true;
			}
		}
		try {
			java.nio.file.Files.write(path, fileContent, java.nio.charset.StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ServiceRuntimeException(e);
		}
    }

    @Override
	public void start() throws ServiceException {
        super.start();

        try {
            // This clears the appenders and levels of the coldfusion.org.apache.log4j hierarchy,
            // so loadLoggers builds on an empty one.
            BasicConfigurator.resetConfiguration();

            if (_logConfig != null) {
            }
            if (isConsoleVisible()) {
                showConsole();
            }
            // Order matters. The directory must exist before appenders open their files.
            // stopDisabledLogs needs _fileNameVsLogger filled by loadLoggers. _hasStarted becomes
            // true only afterwards, so setConsoleVisible starts toggling the console only after
            // this point.
            createLogsDir();
            loadLoggers();
            stopDisabledLogs();
            _hasStarted = true;

            _settings.setConfigMapListener(this);
	    // These are the unshaded org.apache.log4j loggers, a separate hierarchy from the
	    // coldfusion.org.apache.log4j one reset and loaded above. log4j.properties and the
	    // Axis/WebSocket setup below only affect this hierarchy.
	    org.apache.log4j.Logger axisLogger = org.apache.log4j.Logger.getLogger("org.apache.axis");
            org.apache.log4j.Logger webSocketExceptionLogger =
                    org.apache.log4j.Logger.getLogger("coldfusion.tagext.net.websocket");
	    File log4jconfig = getLog4JConfig();
            if(log4jconfig!=null && log4jconfig.exists() && !ServerlessUtil.isLambdaEnv()) {
                // The file paths are rewritten before configureAndWatch, so the first read already
                // points at the current log directory. The watcher then rechecks the file every
                // 300000 ms (5 minutes).
                updatePathsOfLogs();
                // Watch the log4j.properties file so that we don't need a server restart to make a log4j change
                PropertyConfigurator.configureAndWatch(log4jconfig.getAbsolutePath(), 300000);
            } else {
                // Axis and WebSocket loggers do not inherit the root logger's appenders
                axisLogger.setAdditivity(false);
                axisLogger.setLevel(org.apache.log4j.Level.WARN);

            Layout layout = new PatternLayout("%d [%t] AXIS %-5p %c - %m%n");
            org.apache.log4j.ConsoleAppender ca =
                    new org.apache.log4j.ConsoleAppender(layout);
            axisLogger.addAppender(ca);

            webSocketExceptionLogger.setAdditivity(false);
            webSocketExceptionLogger.setLevel(org.apache.log4j.Level.ERROR);

            layout = new PatternLayout("%d [%t] WebSocket %-5p %c - %m%n");
            org.apache.log4j.ConsoleAppender ws_ca = new org.apache.log4j.ConsoleAppender(layout);
            webSocketExceptionLogger.addAppender(ws_ca);
            }

        }
        catch (Exception e) {
		// The server log is written to only when a logger named coldfusion.server exists.
		if(Logger.isLogger("coldfusion.server"))
            CFLogs.SERVER_LOG.fatal( e );
            throw new ServiceException(e);
        }
    }

    File getLog4JConfig()
    {
        return new File(_configFile.getParent(),
                        "log4j.properties");
    }

    @Override
    public void load() throws ServiceException {
        try {
	    	 // Element 0 is the disabled-logs list and element 1 is the settings. store writes
	    	 // them in the same order, and both must stay in step.
	    	 Vector v = (Vector) deserialize(_configFile);
            disabledForLogging = (List<String>) v.elementAt(0);
        	_settings = (ConfigMap) v.elementAt(1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new ServiceException(ex);
        }
    }

    @Override
    public void store() throws ServiceException {
	Vector v = new Vector();
	v.addElement(disabledForLogging);
	v.addElement(_settings);
	serialize(v,  _configFile);
    }

    @Override
    public void setSettings(final java.util.Map settings) {
	if ( _settings == null ){
	    _settings = new ConfigMap();
	}
        // Given keys are merged in; existing keys that are absent from the argument are kept.
        _settings.putAll(settings);
    }

    @Override
    public java.util.Map getSettings() {
        return _settings;
    }
    private List<String> disabledForLogging;

	List<String> getDisabledForLogging() {
		return disabledForLogging;
	}

    void setDisabledForLogging(List<String> disabledForLogging) {
        this.disabledForLogging = disabledForLogging;
    }	

    public String getLogDirectory() {
        String logDirectory = (String)_settings.get("logDirectory");
        // With no logDirectory setting, the constructor path is used. A value containing '#' is
        // resolved against the parent of that path.
        if ( logDirectory == null) {
            logDirectory = _logDirectoryPath;
        } else if (  logDirectory.contains("#") ) {
            logDirectory = Utils.getResolvedPath(logDirectory, new File(_logDirectoryPath).getParent());
        }
        return logDirectory;
    }


    public void setLogDirectory(final String path) {
    	String logDirectoryPath = Utils.getResolvedPath(path, new File(_logDirectoryPath).getParent());
	    _logDirectoryPath = logDirectoryPath;
        _settings.put("logDirectory", logDirectoryPath);
        // createLogsDir runs before store, so a path that is not a directory throws before
        // anything is written. Appenders that already exist keep writing to their old files.
        createLogsDir();
        try {
            store();
        }
        catch(ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }


    public synchronized void setConsoleVisible(final boolean consoleVisible) {
        // Stored first: showConsole reads the setting.
        _settings.put("consoleVisible", consoleVisible?Boolean.TRUE:Boolean.FALSE);
        // Before start the console is not touched; start reads the stored setting itself.
        if (_hasStarted) {
            if (consoleVisible) {
                showConsole();
            }
            else {
                hideConsole();
            }
        }
        try {
            store();
        }
        catch(ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }


    public boolean isConsoleVisible() {
        return(new Boolean(_settings.get("consoleVisible").toString()).booleanValue());
    }


    public void setXMLConfiguration(URL config) {
        _logConfig = config;
    }

    public boolean isOsLoggingEnabled() {
        return new Boolean(_settings.get("enableOSLogging").toString()).booleanValue();
    }

    public void setOsLoggingEnabled( boolean b) {
    	_settings.put("enableOSLogging", b? Boolean.TRUE : Boolean.FALSE);
        try{
            store();
        }
        catch(ServiceException ex){
                throw new ServiceRuntimeException(ex);
        }
    }
    public int getMaxFileSize() {
        // The setting is stored in bytes and returned in units of 1000 bytes. For example,
        // 10000000 gives 10000. Parsing through Double also accepts values like "1.0E7".
        return (int) new Double(_settings.get("maxFileSize").toString()).longValue()/1000;
    }

    public void setMaxFileSize( final int kbyteCount) {
        // For example, 5000 is stored as 5000000.
        int maxFileSize = kbyteCount * 1000;
        _settings.put("maxFileSize",  new Long(maxFileSize));
        try{
            store();
        }
        catch(ServiceException ex){
                throw new ServiceRuntimeException(ex);
        }
    }


    public int getMaxFileBackup() {
        // Parsing through Float accepts "10.0"; any fraction is dropped.
        return new Float(_settings.get("maxFileBackup").toString()).intValue();
    }

    public void setMaxFileBackup( final int count) {
        _settings.put("maxFileBackup", new Integer(count) );
        try{
            store();
        }
        catch(ServiceException ex){
                throw new ServiceRuntimeException(ex);
        }
    }

    public String getPriority() {
        return (String)_settings.get("priority");
    }

    public void setPriority( final String  priority ) {
        // This call only validates the value: an unknown priority throws UnknownPriorityException
        // before anything is stored. The root logger's level is not changed here.
        toLog4JLevel(priority);
        _settings.put("priority",  priority);
        try{
            store();
        }
        catch(ServiceException ex){
                throw new ServiceRuntimeException(ex);
        }
    }

    
    public String getPattern() {
	// In Lambda, file and syslog appenders use the console pattern.
	if (ServerlessUtil.isLambdaEnv()) {
		return getConsolePattern();
        }
        return (String)_settings.get("pattern");
    }
    
    public String getConsolePattern() {
    	String consolePattern = (String) _settings.get("consolePattern");
        if(consolePattern == null) {
        	// On first read, the default pattern is saved into the settings and persisted.
        	consolePattern = "%d{MMM d, yyyy HH:mm:ss} %p [%t] - %m%n";
    	    _settings.put("consolePattern",consolePattern);
            try{
                store();
            }
            catch(ServiceException ex){
                    throw new ServiceRuntimeException(ex);
            }
        }
    	return consolePattern;
    }

    public void setPattern( final String  p )  {
        _settings.put("pattern", p);
        try{
            store();
        }
        catch(ServiceException ex){
                throw new ServiceRuntimeException(ex);
        }
    }

    //////////////
    // commands
    public Logger getUserLog( final String fileName) {
        // Keys are lower-cased, but the logger and file names keep the caller's case. The first
        // caller's spelling decides the file name.
        Logger l = _userLogs.get(fileName.toLowerCase());
        if (l == null) {
            synchronized(this){
                l = _userLogs.get(fileName.toLowerCase());
                if ( l == null ) {
                    l = getLogger("coldfusion.user." + fileName);
                    try{
                        createFileAppender(l.getWrappedLogger(), fileName + ".log");
                        // _userLogs is never mutated after it is assigned; a changed copy replaces
                        // it. Lookups outside the lock therefore read either the old map or the
                        // new one, never one half-filled.
                        Map<String,Logger> logs = new HashMap<String,Logger>(_userLogs);
                        logs.put(fileName.toLowerCase(), l);
                        _userLogs = logs;
                    }catch (Throwable th){
                        CFLogs.SERVER_LOG.error( th );
                    }
                }
            }
        }
        return l;
    }
    
    @Override
    public Logger getArchiveLog( final String fileName) {
        Logger l = _archiveLogs.get(fileName.toLowerCase());
        if (l == null) {
            synchronized(this){
                l = _archiveLogs.get(fileName.toLowerCase());
                if ( l == null ) {
                    l = getLogger("coldfusion.car." + fileName);
                    try{
                        // Archive logs open with append=false and do not log throwables. The first
                        // request gets a fresh file, and every later request rolls the file over
                        // before returning.
                        createFileAppender(l.getWrappedLogger(), fileName + ".log",false, false);
                        Map<String,Logger> logs = new HashMap<String,Logger>(_archiveLogs);
                        logs.put(fileName.toLowerCase(), l);
                        _archiveLogs = logs;
                    }catch (Throwable th){
                        CFLogs.SERVER_LOG.error( th );
                    }
                } else {
                	rollOverForArchive(l);
                }
            }
        } else {
        	rollOverForArchive(l);
        }
        return l;
    }
    
    private void rollOverForArchive(Logger l) {
    	// Only the first RollingFileAppender found on the logger is rolled.
    	java.util.Enumeration appenders = l.getWrappedLogger().getAllAppenders();
        while(appenders.hasMoreElements()) {
        	Appender appender = (Appender)appenders.nextElement();
        	if(appender instanceof coldfusion.org.apache.log4j.RollingFileAppender) {
        		((coldfusion.org.apache.log4j.RollingFileAppender)appender).rollOver();
        		break;
        	}
        }
    }

    public void rollLogs(){
    	Iterator<String> it = _fileAppenders.keySet().iterator();
    	while(it.hasNext()) {
                String name = it.next();
            // This rolls every appender this service created, including user and archive logs.
            RollingFileAppender a = _fileAppenders.get(name);
            a.rollOver();
        }
    }
    
    public void deleteLog(final String logPath) throws java.io.IOException {
	File f = new File(logPath);
	String path = Utils.getCanonicalPath(f);
	// The lookup uses the canonical path because that is how createFileAppender keys
	// _fileAppenders.
	CFFileAppender a = _fileAppenders.get(path);
        if(a != null) {
            if(!a.delete()) {
	        throw new FileDeleteFailedException(logPath);
            }
        } else if(path.startsWith(Utils.getCanonicalPath(new File(getLogDirectory())) + File.separator)) {
            /**
             * Log file in the log directory that has no appender.
             */
            if(!f.delete()) {
                throw new FileDeleteFailedException(logPath);
            }
        }
    }


    public void enableLogging(String fileName) throws ServiceException{
        fileName=fileName.toLowerCase();
        Logger l = _fileNameVsLogger.get( fileName);
        if (l == null) {
            l = _getUserlogsLogger(fileName);
        }
        if ( l == null ) {
            throw new InvalidLogFileException(fileName);
        }
		
        l.setLoggingEnabled(true);
        // Every occurrence of the name is dropped, as disableLogging may have listed it twice.
        disabledForLogging.removeAll(java.util.Collections.singleton(fileName));
        store();
    }

    private Logger _getUserlogsLogger(String fileName) {
        // User logs are found by the part before the first dot, for example "mylog.log" becomes
        // "mylog".
        return _userLogs.get(fileName.toLowerCase().split("\\.")[0]);
    }

    public void disableLogging(String fileName) throws ServiceException{
            
        fileName=fileName.toLowerCase();
        Logger l = _fileNameVsLogger.get( fileName );
        if (l == null) {
            l = _getUserlogsLogger(fileName);
        }
        if (l == null) {
            throw new InvalidLogFileException(fileName);
        }
        l.setLoggingEnabled(false);
        // The name is appended even if it is already listed.
        disabledForLogging.add(fileName);
        store();
    }
    
    public boolean isLoggingEnable(String fileName) {
    	Logger l = _fileNameVsLogger.get(fileName.toLowerCase());
    	if(l==null) {
    		l = _getUserlogsLogger(fileName);
    	}
    	if(l==null) {
    		// An unknown file name is reported as enabled.
    		return true;
    	}
    	return l.isLoggingEnabled();
    }

    private static HashSet<String> systemLogs = new HashSet<String>();
    static {
        systemLogs.add("application.log");
        systemLogs.add("exception.log");
        systemLogs.add("server.log");
        systemLogs.add("audit.log");
        systemLogs.add("restservice.log");
        systemLogs.add("esapiconfig.log");
        systemLogs.add("axis2.log");
        systemLogs.add("hibernatesql.log");
        systemLogs.add("migration.log");
        systemLogs.add("coldfusion-out.log");
        systemLogs.add("coldfusion-error.log");
        systemLogs.add("usagedata.log");
    }

    public static boolean isSystemLog(String fileName) {
        // The match is case-insensitive and needs the extension, for example "Server.LOG".
        return systemLogs.contains(fileName.toLowerCase());
    }
    
	public void  rollLog(final String logPath)
	{
		// resolve path , get appender associated with it
		File f = new File(logPath);
		String path = Utils.getCanonicalPath(f);
		// If the path has no appender, the file name minus ".log" is opened as a user log. For
		// example, ".../logs/foo.log" leads to getUserLog("foo"). A path outside the log directory
		// still finds no appender and throws.
		CFFileAppender a = _fileAppenders.get(path);
		if(a == null )
		{
            String logName = f.getName();
            if(logName.endsWith(".log")) {
                logName = logName.substring(0, logName.length() - 4);
            }
            getUserLog(logName) ;
		    a = _fileAppenders.get(path);
		    if ( a == null ) {
			    throw new IllegalStateException( "unable to roll log: " + path );
		    }
        }
		a.rollOver();
	}

	///////////
    // helpers


    /**
     * Create the log directory. If the path is not a directory,
     * throw an exception.
     */
    private void createLogsDir() {
        String logsDir = getLogDirectory();
        File f = new File(logsDir);
        // The result of mkdirs is not checked. The isDirectory test rejects both a failed creation
        // and an existing regular file.
        if (!f.exists()) {
            f.mkdirs();
        }
        if (!f.isDirectory()) {
            throw new InvalidLogDirectoryException(logsDir);
        }
    }

    /**
     * Load the loggers. Each system log gets a file appender, the root
     * logger writes exceptions to exception.log.
     */
    private void loadLoggers() {
        coldfusion.org.apache.log4j.Logger rootLog4jLogger = coldfusion.org.apache.log4j.Logger.getRootLogger(); 
        // From the command line the root level is always ERROR, whatever priority is set.
        if(isCommandLine)
        	rootLog4jLogger.setLevel(toLog4JLevel(PRIORITY_ERROR));
        else
        	rootLog4jLogger.setLevel(toLog4JLevel(getPriority()));

        // user loggers
        createFileAppender(CFLogs.APPLICATION_LOG.getWrappedLogger(), "application.log");

	_fileNameVsLogger.put( "application.log", CFLogs.APPLICATION_LOG);

        createFileAppender(CFLogs.CAR_LOG.getWrappedLogger(), "car.log");
	_fileNameVsLogger.put( "car.log", CFLogs.CAR_LOG);

        createFileAppender(CFLogs.CUSTOMTAG_LOG.getWrappedLogger(), "customtag.log");
	_fileNameVsLogger.put( "customtag.log", CFLogs.CUSTOMTAG_LOG);

        createFileAppender(CFLogs.MAIL_LOG.getWrappedLogger(), "mail.log");
	_fileNameVsLogger.put( "mail.log", CFLogs.MAIL_LOG);

        createFileAppender(CFLogs.MAILSENT_LOG.getWrappedLogger(), "mailsent.log");
	_fileNameVsLogger.put( "mailsent.log", CFLogs.MAILSENT_LOG);

        createFileAppender(CFLogs.RDS_LOG.getWrappedLogger(), "rds.log");
	_fileNameVsLogger.put( "rds.log", CFLogs.RDS_LOG);

        createFileAppender(CFLogs.REMOTE_LOG.getWrappedLogger(), "remote.log");
	_fileNameVsLogger.put( "remote.log", CFLogs.REMOTE_LOG);

        createFileAppender(CFLogs.SCHEDULER_LOG.getWrappedLogger(), "scheduler.log");
	_fileNameVsLogger.put( "scheduler.log", CFLogs.SCHEDULER_LOG);

        createFileAppender(CFLogs.SERVER_LOG.getWrappedLogger(), "server.log");
	_fileNameVsLogger.put( "server.log", CFLogs.SERVER_LOG);

        createFileAppender(CFLogs.WEBSERVER_LOG.getWrappedLogger(), "webserver.log");
	_fileNameVsLogger.put( "webserver.log", CFLogs.WEBSERVER_LOG);

        createFileAppender(CFLogs.FLASH_LOG.getWrappedLogger(), "flash.log");
	_fileNameVsLogger.put( "flash.log", CFLogs.FLASH_LOG);

        createFileAppender(CFLogs.EVENT_LOG.getWrappedLogger(), "eventgateway.log");
	_fileNameVsLogger.put( "eventgateway.log", CFLogs.EVENT_LOG);

        createFileAppender(CFLogs.MONITOR_LOG.getWrappedLogger(), "monitor.log");
	_fileNameVsLogger.put( "monitor.log", CFLogs.MONITOR_LOG);

	createFileAppender(CFLogs.PRINT_LOG.getWrappedLogger(), "print.log");
	_fileNameVsLogger.put( "print.log", CFLogs.PRINT_LOG);

	createFileAppender(CFLogs.DOTNET_LOG.getWrappedLogger(), "dotnet.log");
	_fileNameVsLogger.put( "dotnet.log", CFLogs.DOTNET_LOG);

	createFileAppender(CFLogs.REPORT_LOG.getWrappedLogger(), "reporting.log");
        _fileNameVsLogger.put( "reporting.log", CFLogs.REPORT_LOG);

	createFileAppender(CFLogs.PORTLET_LOG.getWrappedLogger(), "cfportlet.log");
	_fileNameVsLogger.put( "cfportlet.log", CFLogs.PORTLET_LOG);

	createFileAppender(CFLogs.DERBY_LOG.getWrappedLogger(), "derby.log");
	_fileNameVsLogger.put( "derby.log", CFLogs.DERBY_LOG);

	createFileAppender(CFLogs.HTTP_LOG.getWrappedLogger(), "http.log" );
	_fileNameVsLogger.put( "http.log", CFLogs.HTTP_LOG);

	createFileAppender(CFLogs.WEBSERVICE_LOG.getWrappedLogger(), "webservice.log");
    _fileNameVsLogger.put( "webservice.log", CFLogs.WEBSERVICE_LOG);

    createFileAppender(CFLogs.FTP_LOG.getWrappedLogger(), "ftp.log");
    _fileNameVsLogger.put( "ftp.log", CFLogs.FTP_LOG );

    createFileAppender(CFLogs.FEED_LOG.getWrappedLogger(), "feed.log");
        _fileNameVsLogger.put( "feed.log", CFLogs.FEED_LOG );

        createFileAppender(CFLogs.ESAPI_LOG.getWrappedLogger(), "esapi.log");
        _fileNameVsLogger.put( "esapi.log", CFLogs.ESAPI_LOG );

        createFileAppender(CFLogs.RESTSERVICE_LOG.getWrappedLogger(), "restservice.log");
        _fileNameVsLogger.put( "restservice.log", CFLogs.RESTSERVICE_LOG );

        createFileAppender(CFLogs.AUDIT_LOG.getWrappedLogger(), "audit.log");
        _fileNameVsLogger.put( "audit.log", CFLogs.AUDIT_LOG );

        createFileAppender(CFLogs.WEBSOCKET_LOG.getWrappedLogger(), "websocket.log");
        _fileNameVsLogger.put( "websocket.log", CFLogs.WEBSOCKET_LOG );

        createFileAppender(CFLogs.WEBSOCKETPROXY_LOG.getWrappedLogger(), "websocketproxy.log");
        _fileNameVsLogger.put( "websocketproxy.log", CFLogs.WEBSOCKETPROXY_LOG );

        createFileAppender(CFLogs.SECURITY_LOG.getWrappedLogger(), "security.log");
        _fileNameVsLogger.put("security.log", CFLogs.SECURITY_LOG );

        createFileAppender(CFLogs.METRICS_LOG.getWrappedLogger(), "metrics.log");
        _fileNameVsLogger.put("metrics.log", CFLogs.METRICS_LOG );

	    createFileAppender(CFLogs.PDFA2_ARCHIVE_LOG.getWrappedLogger(), "pdfarchive.log");
        _fileNameVsLogger.put("pdfarchive.log", CFLogs.PDFA2_ARCHIVE_LOG);

        createFileAppender(CFLogs.USAGEDATA_LOG.getWrappedLogger(), "usagedata.log");
        _fileNameVsLogger.put("usagedata.log", CFLogs.USAGEDATA_LOG);
        createFileAppender(CFLogs.LICENSINGDATA_LOG.getWrappedLogger(), "license.log");
        _fileNameVsLogger.put("license.log", CFLogs.LICENSINGDATA_LOG);

        // system logger
        createFileAppender(rootLog4jLogger, "exception.log", true);

        // Apply the console pattern to the root logger's console appenders

        CFPatternLayout consoleLayout = new CFPatternLayout(getConsolePattern());
        // Only console appenders attached to the root at this point get the console layout. The
        // AsyncAppender added by showConsole does not match.
        java.util.Enumeration appendersEnum = rootLog4jLogger.getAllAppenders();
        while (appendersEnum.hasMoreElements()) {
        Appender apnd = (Appender)appendersEnum.nextElement();
        if(apnd instanceof coldfusion.org.apache.log4j.ConsoleAppender) {
            apnd.setLayout(consoleLayout);
        }
        }

        // OS loggers
        if ( isOsLoggingEnabled() ) {
            Appender a = createOsAppender();
            // createOsAppender returns null on Windows, so no OS appender is added there.
            if ( a != null ) {
                rootLog4jLogger.addAppender(a);
            }
        }
    }

    /**
     * Stop Disabled logs
     */
    private void stopDisabledLogs() {
        Logger l;
        for(String s: disabledForLogging) {
            // Entries without a logger registered in loadLoggers are skipped.
            l = _fileNameVsLogger.get(s.toLowerCase());
            if(l==null)
                continue;
            l.setLoggingEnabled(false);
        }
    }


    private CFFileAppender createFileAppender(
	coldfusion.org.apache.log4j.Logger logger, final String fileName
    )
	{
	return createFileAppender(logger, fileName, false);
	}

    /**
     * Create an appender to write to a file.
     */
    private CFFileAppender createFileAppender( coldfusion.org.apache.log4j.Logger logger, String fileName, boolean logExceptions)
    {
		return createFileAppender(logger, fileName, logExceptions, true);
	}

    private CFFileAppender createFileAppender( coldfusion.org.apache.log4j.Logger logger, String fileName, boolean logExceptions, boolean append)
    {
        // create the file
	File logDir = new File(getLogDirectory());
	File f = new File(logDir, fileName);
	String requestedName = fileName;
	// The canonical path is both the containment check and the key in _fileAppenders. For example,
	// "../x.log" resolves outside the log directory and is rejected. Creating an appender again
	// for the same file replaces the map entry, while the earlier appender stays on its logger.
	fileName = Utils.getCanonicalPath(f);
	String logDirPath = Utils.getCanonicalPath(new File(logDir, "."));
	// The trailing separator keeps a sibling such as /var/logs2 from passing a prefix check
	// against /var/logs.
	if (!logDirPath.endsWith(File.separator)) {
	    logDirPath = logDirPath + File.separator;
	}
	if (!fileName.startsWith(logDirPath)) {
	    throw new InvalidLogFileException(requestedName);
	}
	// create appender objects
	CFFileAppender appender = new CFFileAppender(fileName, append);
	appender.setPrimaryLogger(logger);
	CFPatternLayout layout = new CFPatternLayout(getPattern());

	if (logExceptions)
	{
            // don't show layout header for exception.log
            layout.enableThrowables(true);
            // An empty header keeps exception.log free of the layout header, and only throwables
            // are written to it.
            layout.setHeader("");

            // log the exceptions
            appender.logThrowablesOnly(true);
        }

        appender.setLayout(layout);

    // set width
        int kb = getMaxFileSize();
        // For example, 10000 becomes "10000KB".
        appender.setMaxFileSize(Integer.toString(kb) + "KB");
        appender.setMaxBackupIndex(getMaxFileBackup());

        // In Lambda the appender is built and registered for roll and delete, but it never
        // receives events.
        if (!ServerlessUtil.isLambdaEnv()) {
            logger.addAppender(appender);
        }
        _fileAppenders.put(fileName, appender);
    return appender;
    }

    /**
     * Create an appender to write to the syslog. Returns null on Windows.
     */

    private Appender createOsAppender()
    {
		Appender appender = null;

		// create appropriate appender
		if ( !SystemInfo.isWindows() ) {
		    try
			    {
			    SyslogAppender syslogAppender = new SyslogAppender();
			    // Messages go to the syslog service on the local host name.
			    String syslogHost = java.net.InetAddress.getLocalHost().getHostName();
			    syslogAppender.setSyslogHost(syslogHost);
				syslogAppender.setLayout(new CFPatternLayout(getPattern()));
			    appender = syslogAppender;
		    }
		    catch ( Throwable th )
		    {
			    throw new SyslogInitializationException(th);
		    }
		}

		return appender;
    }


    /**
     * Convert the Fusion priority into a log4j priority.
     */
    static Level toLog4JLevel( final String level )
    {
	String levelString = level.toLowerCase();
	// Lookup is case-insensitive. "WARNING" maps to Level.WARN, but "warn" is unknown and throws.
	Level l = levelTable.get( levelString );
	if(l == null) {
	throw new UnknownPriorityException(level);
        }
        return l;
    }

    private void showConsole() {
        if (isConsoleVisible()) {
            // A single console appender is created and wrapped in an AsyncAppender on the root.
            // Hiding only clears its visibility; it is never removed.
            if (_console == null) {
                _console = new ConsoleAppender();
                AsyncAppender async = new AsyncAppender();
                async.addAppender(_console);
                coldfusion.org.apache.log4j.Logger.getRootLogger().addAppender(async);
            }
            _console.setVisible(true);
        }
    }

    private void hideConsole() {
        if(_console != null) {
            _console.setVisible(false);
        }
    }

    public static class ConfigurationNotFoundException extends NeoException {
    }

    public static class InvalidLogDirectoryException extends NeoException {
        public String logDirectory;
        InvalidLogDirectoryException(final String path) {
            this.logDirectory = path;
        }
    }

    public static class InvalidLogFileException extends NeoException {
        public String logFile;
        InvalidLogFileException(final String path) {
            this.logFile = path;
        }
    }


    public static class InternalException extends NeoException {
        protected Throwable _rootCause;
        InternalException( Throwable th) {
            _rootCause = th;
        }
        public Throwable getRootCause() {
            return _rootCause;
        }
    }

    public static class WindowsEventLogInitializationException extends InternalException {
	WindowsEventLogInitializationException(Throwable th) {
	    super(th);
	}
    }

    public static class SyslogInitializationException extends NeoException {
	SyslogInitializationException(Throwable th) {
	    super(th);
	}
    }

    public static class UnknownPriorityException extends NeoException {
        public String priority;
        UnknownPriorityException(final String p) {
            this.priority = p;
        }
    }

    public static class FileDeleteFailedException extends NeoException {
        public String fileName;
        FileDeleteFailedException(final String file) {
            fileName = file;
        }
    }

    @Override public Logger getLogger(String name) {
        return Logger.getLogger(name);
	}
}
