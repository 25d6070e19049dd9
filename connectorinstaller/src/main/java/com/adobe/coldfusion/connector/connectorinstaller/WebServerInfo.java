/*
 * A mutable holder of one web server's connector settings that the installer fills, reads and
 * passes around. PropertyFileEditor builds one per registry entry, and WebServerInstaller takes
 * one in setWebServerInfo. The constructor derives the instance name and the cf_scripts folder
 * from where the installer jar lives, so building one needs CIUtil.getJarDir() to sit two levels
 * inside an instance folder. Most fields start with fixed defaults; only the nginx and Apache
 * binary paths are checked when they are set.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The settings of one web server and of its connector.
 */
public class WebServerInfo {
    /**
     * These strings start empty rather than null, so getWebServerDisplay and length checks work
     * before anything is set.
     */
    private String webServer = "";
    private String webServerDir = "";
    private String nginxBinPath = "";
    private String apacheBinPath = "";
    private String apacheScriptPath = "";
    private String bitnessValue;
    private boolean refresh = false;
    private String clustername = "";
    /**
     * setClusterMap replaces this map outright by assignment, so the caller and this object share
     * one map.
     */
    private Map clusterMap = new HashMap();
    /**
     * Stays localhost: nothing in this class assigns it.
     */
    private String hostName = "localhost";
    private String instancename;
    private String cfscriptsPath;
    private String resourcePath = "/connectors/";
    private File appServerWebServerDir;
    private boolean verbose = false;
    private boolean enableBuffer = true;
    private boolean skipCustomErrors = false;
    /**
     * Pool defaults: the plain setting has a reuse count of 10 and a timeout of 60. The high,
     * medium and low tiers pair pool size with reuse count as 200/500, 100/250 and 50/100, each
     * with a timeout of 60.
     */
    private int reuseCount = 10;
    private int connectionTimeout = 60;
    private int connectionPoolSize = 50;
    private int highConnectionPoolSize = 200;
    private int highReuseConnections = 500;
    private int highConnectionTimeout = 60;
    private int mediumConnectionPoolSize = 100;
    private int mediumReuseConnections = 250;
    private int mediumConnectionTimeout = 60;
    private int lowConnectionPoolSize = 50;
    private int lowReuseConnections = 100;
    private int lowConnectionTimeout = 60;
    /**
     * The app server's page types, as nginx location regexes.
     */
    private Vector<String> defaultCFMappings = new Vector<String>(java.util.List.of("\\.cfm$", "\\.cfml$", "\\.cfc$"));
    /**
     * The app server's administrator, closed to the web.
     */
    private Vector<String> defaultBlockedURLs = new Vector<String>(java.util.List.of("^/CFIDE/administrator"));

    public WebServerInfo() {
        // The jar lives in <instance>/runtime/lib.
        File instanceDir = new File(CIUtil.getJarDir()).getParentFile().getParentFile();
        // For example, a jar folder /srv/inst1/runtime/lib gives instanceDir /srv/inst1, so
        // instancename is inst1 and cfscriptsPath is /srv/inst1/wwwroot/cf_scripts, using the
        // platform separator.
        instancename = instanceDir.getName();
        cfscriptsPath = new File(instanceDir, "wwwroot" + File.separator + "cf_scripts").getPath();
    }

    public String getWebServer() {
        return webServer;
    }

    public void setWebServer(String webServer) {
        this.webServer = webServer;
    }

    /**
     * The web server's conf folder.
     */
    public String getWebServerDir() {
        return webServerDir;
    }

    public void setWebServerDir(String webServerDir) {
        this.webServerDir = webServerDir;
    }

    /**
     * For example, web server Apache with /etc/httpd/conf gives "Apache (/etc/httpd/conf)".
     * createReadmeFile writes this text into README.txt.
     */
    public String getWebServerDisplay() {
        return webServer + " (" + webServerDir + ")";
    }

    public String getNginxBinPath() {
        return nginxBinPath;
    }

    /**
     * "" (look it up) or an existing file.
     */
    public void setNginxBinPath(String path) throws ConnectorInstallerException {
        // An empty path passes unchecked. A non-empty path must name an existing regular file, so
        // a folder is rejected. On failure, the old value is kept.
        if (path.length() > 0 && !new File(path).isFile()) {
            throw new ConnectorInstallerException(RB.getString(this, "CI.BadNginxBinPath"));
        }
        nginxBinPath = path;
    }

    public String getApacheBinPath() {
        return apacheBinPath;
    }

    /**
     * "" (look it up) or an existing file.
     */
    public void setApacheBinPath(String path) throws ConnectorInstallerException {
        // Follows the same rule as setNginxBinPath, but the message also shows the rejected path.
        if (path.length() > 0 && !new File(path).isFile()) {
            throw new ConnectorInstallerException(RB.getString(this, "CI.BadApacheBinPath", path));
        }
        apacheBinPath = path;
    }

    /**
     * Stays "": nothing in this class assigns it.
     */
    public String getApacheScriptPath() {
        return apacheScriptPath;
    }

    /**
     * Off Windows (where the separator isn't '\'), it returns os.name as it is. On Windows, the
     * JVM data model picks intel-win64 for "64" and intel-win for anything else, including a
     * missing property, so a 32-bit JVM gives intel-win even on 64-bit Windows.
     */
    public String getPlatform() {
        if (File.separatorChar != '\\') {
            return System.getProperty("os.name");
        }
        return "64".equals(System.getProperty("sun.arch.data.model")) ? "intel-win64" : "intel-win";
    }

    public boolean isWS32() {
        return false;
    }

    public void setBitnessValue(String bitnessValue) {
        this.bitnessValue = bitnessValue;
    }

    public boolean isForcedExtract() {
        return false;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public String getClustername() {
        return clustername;
    }

    /**
     * When this is non-empty, WebServerInstaller.setWebServerInfo uses it as jrunInfo instead of
     * the instance name.
     */
    public void setClustername(String clustername) {
        this.clustername = clustername;
    }

    /**
     * The clusters of the app server, as ConfigParser.doClusterList() gives them.
     */
    public Map getClusterMap() {
        return clusterMap;
    }

    /**
     * Kept by reference, so later changes to the caller's map show up here.
     */
    public void setClusterMap(Map clusterMap) {
        this.clusterMap = clusterMap;
    }

    public String getHostName() {
        return hostName;
    }

    public String getInstancename() {
        return instancename;
    }

    /**
     * setWebServerInfo reads this only once, so set it, and the cluster name, before that call.
     */
    public void setInstancename(String instancename) {
        this.instancename = instancename;
    }

    public String getCfscriptsPath() {
        return cfscriptsPath;
    }

    /**
     * The classpath folder of the connector binaries.
     */
    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * The connector folder of this web server; null until one is made or read from the registry.
     */
    public File getAppServerWebServerDir() {
        return appServerWebServerDir;
    }

    /**
     * Set by createAppServerWsDir and by PropertyFileEditor's entries; removeAppServerWsDir and
     * createReadmeFile need it to be non-null.
     */
    public void setAppServerWebServerDir(File dir) {
        appServerWebServerDir = dir;
    }

    /**
     * Returns the live Vector, so a caller that adds or removes mappings changes this object's
     * list; getDefaultBlockedURLs works the same way.
     */
    public Vector getDefaultCFMappings() {
        return defaultCFMappings;
    }

    public Vector getDefaultBlockedURLs() {
        return defaultBlockedURLs;
    }

    public boolean isVerboseEnable() {
        return verbose;
    }

    public void setVerboseLogging(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isBufferEnable() {
        return enableBuffer;
    }

    public void setEnableBuffer(boolean enableBuffer) {
        this.enableBuffer = enableBuffer;
    }

    public boolean isSkipCustomErrors() {
        return skipCustomErrors;
    }

    public void setSkipCustomErrors(boolean skipCustomErrors) {
        this.skipCustomErrors = skipCustomErrors;
    }

    public int getReuseCount() {
        return reuseCount;
    }

    public void setReuseCount(int reuseCount) {
        this.reuseCount = reuseCount;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setConnectionPoolSize(int connectionPoolSize) {
        this.connectionPoolSize = connectionPoolSize;
    }

    public int getHighConnectionPoolSize() {
        return highConnectionPoolSize;
    }

    public void setHighConnectionPoolSize(int value) {
        highConnectionPoolSize = value;
    }

    public int getHighReuseConnections() {
        return highReuseConnections;
    }

    public void setHighReuseConnections(int value) {
        highReuseConnections = value;
    }

    public int getHighConnectionTimeout() {
        return highConnectionTimeout;
    }

    public void setHighConnectionTimeout(int value) {
        highConnectionTimeout = value;
    }

    public int getMediumConnectionPoolSize() {
        return mediumConnectionPoolSize;
    }

    public void setMediumConnectionPoolSize(int value) {
        mediumConnectionPoolSize = value;
    }

    public int getMediumReuseConnections() {
        return mediumReuseConnections;
    }

    public void setMediumReuseConnections(int value) {
        mediumReuseConnections = value;
    }

    public int getMediumConnectionTimeout() {
        return mediumConnectionTimeout;
    }

    public void setMediumConnectionTimeout(int value) {
        mediumConnectionTimeout = value;
    }

    public int getLowConnectionPoolSize() {
        return lowConnectionPoolSize;
    }

    public void setLowConnectionPoolSize(int value) {
        lowConnectionPoolSize = value;
    }

    public int getLowReuseConnections() {
        return lowReuseConnections;
    }

    public void setLowReuseConnections(int value) {
        lowReuseConnections = value;
    }

    public int getLowConnectionTimeout() {
        return lowConnectionTimeout;
    }

    public void setLowConnectionTimeout(int value) {
        lowConnectionTimeout = value;
    }
}
