/*
 * Installs, refreshes and removes an AJP connector module for nginx. Install checks the nginx
 * build through its -V output and extracts ngx_http_ajp_module.so into a per-server connector
 * directory. It then writes small nginx include files there (upstream, locations, load_module,
 * index), hands nginx.conf to NginxConfEditor and records the instance in the connector properties
 * file. Removal drops the properties entry, has the editor rewrite nginx.conf and removes the
 * directory. The nginx binary and its nginx.sh wrapper are looked up lazily and cached in fields,
 * so later start, stop and version calls reuse them. On Unix the server is stopped and started
 * through nginx.sh; on Windows those calls do nothing.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class NginxInstaller extends WebServerInstaller {

	private String nginxConfPath = null;
	/**
	 * Cached path of the nginx binary; null until getNginxBinPath first resolves it, after which
	 * the lookup is not repeated for this installer.
	 */
	private String nginxBinPath = null;
	/**
	 * Cached path of nginx.sh beside the binary; the start, stop and -V commands all run this
	 * script rather than the binary itself.
	 */
	private String nginxScriptPath = null;
	/**
	 * Cached parent of the web server directory, which is the nginx prefix when the conf directory
	 * sits directly under it.
	 */
	private File nginxRoot = null;
	private String resourceName = null;

	private static final String LD_LIBRARY_PATH = "LD_LIBRARY_PATH";
	private static final String CONF_FILE = "/nginx.conf";

	/**
	 * Entries not starting with the separator are resolved against getServerRoot; e.g. web server
	 * dir /usr/local/nginx/conf gives /usr/local/nginx/sbin/nginx.
	 */
	private static final String[] unixBinPaths = { "sbin/nginx" }; // nginx

	/**
	 * These begin with a space because they are appended to the script path to form one command
	 * string, e.g. "<sbin>/nginx.sh -s quit".
	 */
	private static final String SIGNAL_ARG = " -s";
	private static final String STOP_ARG = " quit";
	private static final String RELOAD_ARG = " reload";

	private static final String NGINX_CONNECTOR = "ngx_http_ajp_module.so";

	/**
	 * Markers matched against nginx -V output; a configure arguments line counts only when it
	 * holds all three, meaning the AJP module was built as a dynamic module.
	 */
	private static final String NGINX_CONFIGURE_STR = "configure arguments:";
	private static final String NGINX_MODULE = "ngx_ajp_module";
	private static final String NGINX_DYNAMIC_MODULE_STR = "--add-dynamic-module";

	/**
	 * The minimum accepted version is 1.9.11, compared part by part in parseVersionStr.
	 */
	private static final int NGINX_MIN_MAJOR_VERSION = 1;
	private static final int NGINX_MIN_MINOR_VERSION = 9;
	private static final int NGINX_MIN_BUILD_VERSION = 11;

	public NginxInstaller() {
		// supportedVersionStr appears in the message thrown when the version check fails;
		// wsVersionStr stays unknown until a version line is parsed.
		supportedVersionStr = "1.9.11. or higher and built with ngx_http_ajp_module as dynamic module.";
		wsVersionStr = CIConstants.UNKNOWN_VALUE;
	}

	@Override
	public void installConnector() throws Exception {
		// The server is restarted only when getStateWS reports it as started.
		installConnector(getStateWS().isStarted());
	}

	@Override
	public void installConnector(boolean bRestart) throws Exception {
		PropertyFileEditor propEditor = new PropertyFileEditor();
		// A non-null entry means this web server instance is already registered in the connector
		// properties file.
		WebServerInfo oldWsInfo = propEditor.findEntry(wsInfo);

		// If we're already entered into properties, bail... (or refresh)
		if (oldWsInfo != null) {
			if (wsInfo.isRefresh()) {
				// Refresh path: the upstream file is deleted and regenerated from the current
				// cluster or instance settings; location files and nginx.conf are left as they are
				// because refresh=true skips writeLocationConf.
				String upstreamConf = wsInfo.getAppServerWebServerDir()
						+ File.separator + "ajp_upstream.conf";
				File workerfile = new File(upstreamConf);
				if (workerfile.exists()) {
					workerfile.delete();
				}
				writeUpstreamAndLocationFile(
						wsInfo.getAppServerWebServerDir(), true);
				if (bRestart)
					restartWS();
				return;
			} else
				throw new ConnectorInstallerException(RB.getString(this,
						"CI.WebServerAlreadyConfigured"));
		}
		// Check if Nginx bin path exists within wsInfo, if not, then lookup
		// path
		if (wsInfo.getNginxBinPath().length() == 0) {
			// An empty bin path in wsInfo is filled from the lookup, which throws if no candidate
			// binary is found under the server root.
			wsInfo.setNginxBinPath(getNginxBinPath());
		}

		// Set bitness for nginx
		if (wsInfo.getPlatform() != null
				&& wsInfo.getPlatform().equals("intel-win64")
				&& !wsInfo.isWS32())
			wsInfo.setBitnessValue("bitness64");
		else if ("intel-win".equals(wsInfo.getPlatform()) || wsInfo.isWS32())
			wsInfo.setBitnessValue("bitness32");

		// Get version of server to validate it
		if (isValidVersion() == false)
			throw new WSVersionNotSupportedException(RB.getString(this,
					"CI.NginxMinVersion", wsVersionStr));

		// Step 3: Make sure the nginx conf file exists
		File confFile = new File(wsInfo.getWebServerDir() + CONF_FILE);
		// nginx.conf must sit directly in the web server directory; if it is absent, the install
		// stops before any files are copied or written.
		if (!confFile.isFile()) {
			throw new ConnectorInstallerException(RB.getString(this,
					"ConnectorInstaller.InvalidConfigDir", confFile.getParent(),
					wsInfo.getWebServerDisplay()));
		}
		// Refuse to configure if the conf file is already configured
		NginxConfEditor confEditor = new NginxConfEditor(confFile);
		// readNginxFile returns true when the editor finds the file already configured, so a
		// second install into the same nginx.conf is refused.
		boolean isConfigured = confEditor.readNginxFile();
		if (isConfigured) {
			throw new ConnectorInstallerException(RB.getString(this,
					"CI.WebServerUnconfigurable"));
		}

		// Step 4: Copy connector .so into install directory
		File jrunWsDir = createAppServerWsDir();
		try {
			// Extraction honours wsInfo's forced-extract flag; any IOException is reported as an
			// unsupported web server.
			copyFiles(jrunWsDir, wsInfo.isForcedExtract());
		} catch (IOException ioe) {
			throw new ConnectorInstallerException(RB.getString(this,
					"CI.WebServerNotSupported"));
		}
		// Step 5: Back up conf file
		CIUtil.backupFile(confFile.getCanonicalPath());

		// Step 6: Update conf file contents
		writeUpstreamAndLocationFile(jrunWsDir, false);
		// The load_module line uses the full path of the extracted module, e.g. "load_module
		// <jrunWsDir>/ngx_http_ajp_module.so;".
		String connectorPath =  jrunWsDir + File.separator + getConnectorName();
		File loadModuleFile = new File(jrunWsDir + File.separator + "ajp_load_module.conf");
		try {
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(loadModuleFile)));
			pw.println("load_module "+connectorPath+";");
			pw.close();
			// PrintWriter swallows write errors, so checkError after close is the only sign of a
			// failed write; it is turned into an IOException and reported as a write error.
			if (pw.checkError()) throw new IOException();
			CIUtil.logDebug( RB.getString(this, "ConnectorInstaller.CreateFile", loadModuleFile ));
		} catch (Exception e) {
			throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.WriteFileErr", loadModuleFile));
		}

		File indexFile = new File(jrunWsDir + File.separator + "ajp_index.conf");
		try {
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(indexFile)));
			// A single directive adding index.cfm as an index file name.
			pw.println("index index.cfm;");
			pw.close();
			if (pw.checkError()) throw new IOException();
			CIUtil.logDebug( RB.getString(this, "ConnectorInstaller.CreateFile", indexFile ));
		} catch (Exception e) {
			throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.WriteFileErr", indexFile));
		}

		// nginx.conf is changed only after all four include files exist, so a failed write above
		// leaves it untouched.
		confEditor.writeNginxFile(jrunWsDir);

		createReadmeFile(); // Create README.txt for this web server instance
							// under the web server directory

		// Step 7: Update registry (properties file)
		propEditor.updateEntry(jrunWsDir.getName(),
				wsInfo, jrunInfo);
		// The registry entry is saved after every file step, so any earlier failure leaves no
		// properties entry for this instance.
		propEditor.writePropertyFile(); // Write out new connector properties
										// back

		// Step 8: Restart web server
		if (bRestart) {
			// Restart runs stop then start through nginx.sh; a failing stop is only logged.
			restartWS();
		}
	} // installConnector(bRestart)

	@Override
	public void removeConnector() throws Exception {
		removeConnector(getStateWS().isStarted());
	}

	@Override
	public void removeConnector(boolean bRestart) throws Exception {
		removeConnector(bRestart, true); // true: backupConfig
	}

	@Override
	public void removeConnector(boolean bRestart, boolean backup)
			throws Exception {

		PropertyFileEditor propEditor = new PropertyFileEditor();

		// Step 1: Find connector's properties from registry (properties file)
		File jrunWsDir = wsInfo.getAppServerWebServerDir();
		// When wsInfo has no connector directory, the registered entry is looked up and replaces
		// wsInfo entirely; no entry means this web server was never configured.
		if (jrunWsDir == null) {
			wsInfo = propEditor.findEntry(wsInfo);
			if (wsInfo == null)
				throw new ConnectorInstallerException(RB.getString(this,
						"CI.WebServerNotConfigured"));
			jrunWsDir = wsInfo.getAppServerWebServerDir();
		}

		if (Trace.ci) {
			Trace.trace("removeConnector(" + bRestart + "): jrunWsDir is "
					+ jrunWsDir);
			Trace.trace("removeConnector(): dir is "
					+ wsInfo.getWebServerDir());
		}

		// Step 2: Remove worker from registry (properties file)
		propEditor.removeEntry(jrunWsDir.getName());
		// The properties entry is removed and saved before nginx.conf is touched, so a later
		// failure leaves the entry already gone.
		propEditor.writePropertyFile(); // Write out new connector properties
										// back

		// Step 3: Update conf file and remove directory, including contents
		File conffile = new File(wsInfo.getWebServerDir() + CONF_FILE);
		NginxConfEditor confEditor = new NginxConfEditor(conffile);
		confEditor.readNginxFile();
		// Unlike install, the editor is called with no directory, and readNginxFile's result is
		// not checked here.
		confEditor.writeNginxFile();
		// The backup flag is passed on; the two-argument-free overloads above always ask for a
		// backup.
		removeAppServerWsDir(backup);

		// Step 4: Restart web server
		if (bRestart) {
			restartWS();
		}

	} // removeConnector(bRestart, backup)

	@Override
	public void modifyConnector() throws Exception {
		modifyConnector(getStateWS().isStarted());
	}

	@Override
	public void modifyConnector(boolean bRestart) throws Exception {
		throw new ConnectorInstallerException("modifyConnector TBD");
	}

	@Override
	public void getConnectorConfig() throws Exception {
		throw new ConnectorInstallerException("getConnectorConfig TBD");
	}

	@Override
	public void restartWS() throws WebServerException {
			
			// A failed stop is logged and start is still attempted, so restarting an nginx that
			// was not running still reaches startWS.
			try {
				stopWS();
			} catch (WebServerException e) {
				CIUtil.logInfo(e.getLocalizedMessage());
			}
			startWS();

	} // restartWS(ws)

	@Override
	public void startWS() throws WebServerException {

		// Nothing to do on Windows
		if (File.separatorChar == '\\') {
			return;
		}

		// Unix: start through the nginx script
		String cmd = null;
		int exitCode = 0;
		boolean caughtException = false;

		try {
			// Running nginx.sh with no arguments starts the server; the script lookup can throw,
			// which is caught like an exec failure.
			cmd = getNginxScriptPath();
			exitCode = CIUtil.exec(cmd);

		} catch (Exception e) {
			caughtException = true;
		} finally {
			// The outcome is decided in finally: a nonzero exit code or any caught exception
			// becomes a WebServerException, otherwise success is logged.
			if (exitCode != 0 || caughtException) {
				throw new WebServerException(wsInfo.getWebServer(),
						RB.getString(this, "ConnectorInstaller.StartServiceErr",
								wsInfo.getWebServerDisplay()));
			} else {
				CIUtil.logInfo(RB.getString(this,
						"ConnectorInstaller.StartService",
						wsInfo.getWebServerDisplay()));
			}
		}
	} // startWS(ws)

	@Override
	public void stopWS() throws WebServerException {

		// Nothing to do on Windows
		if (File.separatorChar == '\\') {
			return;
		}

		// Unix: stop through the nginx script
		String cmd = null;
		int exitCode = 0;
		boolean caughtException = false;

		try {
			// Builds "<sbin>/nginx.sh -s quit", which asks nginx to shut down gracefully.
			cmd = getNginxScriptPath() + SIGNAL_ARG + STOP_ARG;
			exitCode = CIUtil.exec(cmd);
			try {
				Thread.sleep(500); // HACK: Let stop finish before ready for
									// start
			} catch (InterruptedException ie) {
				ie.printStackTrace(); // Try to eat exception
			}

		} catch (Exception e) {
			caughtException = true;
		} finally {
			if (exitCode != 0 || caughtException) {
				throw new WebServerException(wsInfo.getWebServer(),
						RB.getString(this, "ConnectorInstaller.StopServiceErr",
								wsInfo.getWebServerDisplay()));
			} else {
				CIUtil.logInfo(RB.getString(this,
						"ConnectorInstaller.StopService",
						wsInfo.getWebServerDisplay()));
			}
		}
	} // stopWS(ws)

	@Override
	public WebServerState getStateWS() throws Exception {
		// Returns a fresh WebServerState each call; the restart decisions in the no-argument
		// overloads use what it reports by default.
		return new WebServerState();
	} // getStateWS()

	@Override
	public boolean isValidVersion() throws ConnectorInstallerException {

		boolean valid = false;
		boolean moduleFound = false;
		BufferedReader in = null;
		String cmd = "";

		try {
			// An argument array rather than one string, so a script path containing spaces stays a
			// single argument.
			String command[] = new String[2];
			command[0] = getNginxScriptPath();
			command[1] = "-V";
			Runtime r = Runtime.getRuntime();
			Process p = r.exec(command);

			final String VERSION_STRING = "nginx version:";
			final String NGINX_STRING = "nginx";
			final String SLASH_STRING = "/";
			int beginIndex = -1;

			in = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			String line;
			// nginx -V prints its version and configure arguments to stderr, so stderr is read
			// first. A version that fails ends this loop; after one that passes, the configure
			// arguments must name the AJP dynamic module.
			while ((line = in.readLine()) != null) {
				// We look for something like:
				//
				// nginx version: nginx/1.9.11
				//
				if ((beginIndex = line.indexOf(VERSION_STRING)) >= 0
						&& ((beginIndex = line.indexOf(NGINX_STRING, beginIndex)) >= 0)
						&& ((beginIndex = line.indexOf(SLASH_STRING,
								beginIndex)) >= 0)) {
					beginIndex += SLASH_STRING.length();
					// Everything after the slash is the version, e.g. "1.9.11" from "nginx
					// version: nginx/1.9.11".
					wsVersionStr = line.substring(beginIndex);
					// parseVersionStr also stores the parsed major, minor and build numbers in
					// inherited fields.
					if (parseVersionStr(wsVersionStr)) {
						CIUtil.logInfo(line);
						if (valid == false)
							valid = true;
					}
					if (valid == false)
						break;
				} else if (line.contains(NGINX_CONFIGURE_STR)
						&& line.contains(NGINX_DYNAMIC_MODULE_STR)
						&& line.contains(NGINX_MODULE)) {
					// The module line may come before or after the version line; the loop stops
					// early only once both are known.
					moduleFound = true;
					if (valid) {
						break;
					}
				}
			} // while()

			// stderr is drained completely before stdout is read.
			in.close();
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// stdout is checked only when stderr gave no valid version; once valid is true, the
			// rest of stdout is read and ignored.
			while ((line = in.readLine()) != null) {
				if (valid) {
					continue;
				}

				// We look for something like:
				//
				// nginx version: nginx/1.9.11
				//
				if ((beginIndex = line.indexOf(VERSION_STRING)) >= 0
						&& ((beginIndex = line.indexOf(NGINX_STRING, beginIndex)) >= 0)
						&& ((beginIndex = line.indexOf(SLASH_STRING,
								beginIndex)) >= 0)) {
					beginIndex += SLASH_STRING.length();
					wsVersionStr = line.substring(beginIndex);
					if (parseVersionStr(wsVersionStr)) {
						CIUtil.logInfo(line);
						if (valid == false)
							valid = true;
					}
					if (valid == false)
						break; // done
				} else if (line.contains(NGINX_CONFIGURE_STR)
						&& line.contains(NGINX_DYNAMIC_MODULE_STR)
						&& line.contains(NGINX_MODULE)) {
					moduleFound = true;
					if (valid) {
						break;
					}
				}
			} // while()
			// Waits for nginx -V to exit after both streams have been read.
			p.waitFor();
		} catch (Exception e) {
			// Any failure here, including a non-numeric version part from parseVersionStr, is
			// reported as a bad nginx version together with the script path.
			throw new ConnectorInstallerException(RB.getString(this,
					"CI.BadNginxVersion", cmd, new File(getNginxScriptPath())));
		} finally {
			try {
				in.close();
			} catch (Exception ignore) {
			}
		}

		// Both conditions are required: an older nginx, or one built without the dynamic AJP
		// module, is rejected with the version found and supportedVersionStr, so the method only
		// ever returns true.
		if (valid == false || moduleFound == false) {
			String msg = RB.getString(this,
					"ConnectorInstaller.WSVersionNotSupported", wsVersionStr,
					supportedVersionStr);
			CIUtil.logInfo(msg);
			throw new WSVersionNotSupportedException(msg);
		}
		return valid;
	} // isValidVersion()

	@Override
	String getConnectorName() throws ConnectorInstallerException {
		return NGINX_CONNECTOR;
	} // getConnectorName

	@Override
	boolean copyFiles(File jrunWsDir, boolean force) throws Exception {
		// The module is extracted from wsInfo's resource path into the connector directory under
		// the same file name that the load_module line points to.
		String resource = wsInfo.getResourcePath() + getConnectorName();
		String connectorPath = jrunWsDir + File.separator + getConnectorName();
		return CIUtil.extractConnector(resource, connectorPath, force);
	}

	private File getServerRoot() {
		if (nginxRoot == null) {
			// Computed once from wsInfo's web server directory, the directory holding nginx.conf.
			nginxRoot = new File(wsInfo.getWebServerDir()).getParentFile();
		}
		return nginxRoot;
	}

	private String getNginxBinPath() throws ConnectorInstallerException {

		if (nginxBinPath == null) {

			// get from wsInfo if we have it..
			if (wsInfo.getNginxBinPath().length() > 0) {
				nginxBinPath = wsInfo.getNginxBinPath();
				CIUtil.logDebug(RB.getString(this, "CI.NginxBinPath",
						nginxBinPath));
				return nginxBinPath;
			}

			// Otherwise look for the binary relative to the server root
			String[] pathList = unixBinPaths;
			File f = null;
			// Find valid nginx binary
			for (int i = 0; i < pathList.length; i++) {
				// Absolute candidates are taken as they are; relative ones are resolved against
				// the server root.
				if (pathList[i].charAt(0) == File.separatorChar) {
					// Absolute path
					f = new File(pathList[i]);
				} else {
					f = new File(getServerRoot(), pathList[i]);
				}

				if (f.isFile()) {
					nginxBinPath = f.getPath();
					CIUtil.logInfo(RB.getString(this, "CI.NginxBinPath",
							nginxBinPath));
					return nginxBinPath;
				} else {
					CIUtil.logDebug(RB.getString(this,
							"ConnectorInstaller.FileNotFound", f.getPath()));
				}
			}
			// Reached when no candidate is a regular file.
			throw new ConnectorInstallerException(
					RB.getString(this, "CI.BadNginxBinPath"));
		}

		return nginxBinPath;
	}

	private String getNginxScriptPath() throws ConnectorInstallerException {
		if (nginxScriptPath == null) {
			// nginx.sh must sit in the same directory as the binary; e.g.
			// /usr/local/nginx/sbin/nginx gives /usr/local/nginx/sbin/nginx.sh.
			File f = new File(new File(getNginxBinPath()).getParent()
					+ File.separator + "nginx.sh");

			if (f.isFile()) {
				nginxScriptPath = f.getPath();
				return nginxScriptPath;
			} else {
				CIUtil.logDebug(RB.getString(this,
						"ConnectorInstaller.FileNotFound", f.getPath()));
				// An absent script is reported with the same bad-bin-path message as an absent
				// binary.
				throw new ConnectorInstallerException(
						RB.getString(this, "CI.BadNginxBinPath"));
			}
		}

		return nginxScriptPath;
	}

	private boolean parseVersionStr(String verStr) {
		if (verStr == null)
			return false;

		// At least three dot-separated parts are needed, so "1.9" is rejected. The comparison is
		// numeric per part: "1.9.11" and "1.10.0" pass, "1.9.10" fails. Of the third part only
		// the leading digits count, so "1.18.0 (Ubuntu)" gives build 0.
		StringTokenizer tok = new StringTokenizer(verStr, ".");
		if (tok.countTokens() >= 3) {
			// Integer.parseInt throws NumberFormatException for a non-numeric part; nothing in
			// this method catches it, so it reaches the caller.
			wsMajorVer = Integer.parseInt(tok.nextToken());
			wsMinorVer = Integer.parseInt(tok.nextToken());
			// A build part that starts with a non-digit splits to an empty first element, which
			// also throws NumberFormatException.
			wsBuildNum = Integer.parseInt(tok.nextToken().split("\\D")[0]);
			if (Trace.ci)
				Trace.trace("version " + wsMajorVer + "." + wsMinorVer + "."
						+ wsBuildNum);

			// Major decides first, then minor, then build; e.g. 2.0.0 passes at the first test,
			// and 1.8.20 fails at the minor test.
			if (wsMajorVer > NGINX_MIN_MAJOR_VERSION) {
				return true;
			} else if (wsMajorVer < NGINX_MIN_MAJOR_VERSION) {
				return false;
			} else if (wsMinorVer > NGINX_MIN_MINOR_VERSION) {
				return true;
			} else if (wsMinorVer < NGINX_MIN_MINOR_VERSION) {
				return false;
			} else if (wsBuildNum >= NGINX_MIN_BUILD_VERSION) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	void writeUpstreamAndLocationFile(File jrunWsDir, boolean refresh)
			throws ConnectorInstallerException {
		OrderedProperties props = new OrderedProperties();
		String name = "";
		ArrayList<String> serverList = new ArrayList<String>();
		// A non-empty cluster name selects cluster mode; otherwise a single instance is used.
		if (!wsInfo.getClustername().equals("")) {
			Map cMap = wsInfo.getClusterMap();
			// An empty cluster map leaves both the upstream name and the server list empty.
			if (!cMap.isEmpty()) {
				name = wsInfo.getClustername();
				Map<String, Object> map = (Map) cMap.get(name);
				ArrayList<String> servers = (ArrayList) map.get("serverlist");

				// instances.xml is read from the parent of CIUtil.getJRunDir and maps each server
				// name to its host, port, remote flag, directory and lbfactor.
				String jrundir = CIUtil.getJRunDir();
				String configdir = new File(jrundir).getParent();
				String serverXml = configdir + File.separator
						+ "instances.xml";
				ConfigParser cp = new ConfigParser(serverXml);
				Map serverMap = cp.doServerList();

				for (int i = 0; i < servers.size(); i++) {
					String server = servers.get(i);
					Map<String, Object> innermap = (Map) serverMap.get(server);
					String lb = (String) innermap.get("lbfactor");
					// lbfactor defaults to "1" when instances.xml gives none.
					if (lb != null)
						lbfactor = lb;
					else
						lbfactor = "1";

					String remote = (String) innermap.get("remote");
					String hostname = "";
					// A remote server, meaning remote parses as true ignoring case, takes host and
					// port from instances.xml and uses its own name as the worker name.
					if (Boolean.parseBoolean(remote)) {
						// if server is remote then no need to read port from
						// server.xml file. just read port from instances.xml
						// file..
						port = (String) innermap.get("port");
						workername = server;
						hostname = (String) innermap.get("host");
					} else {
						String serverPath = (String) innermap.get("directory");
						// Local servers take port and jvmRoute from
						// <directory>/runtime/conf/server.xml and the host from wsInfo; when
						// server.xml lacks a value, the field keeps what it held before, possibly
						// from the previous server.
						String serverfile = serverPath + File.separator
								+ "runtime" + File.separator + "conf"
								+ File.separator + "server.xml";
						ConfigParser cp1 = new ConfigParser(serverfile);
						String connectorport = cp1.getConnectorPort();
						if (connectorport != null)
							port = connectorport;
						String jvmroute = cp1.getjvmRoute();
						if (jvmroute != null)
							workername = jvmroute;
						hostname = wsInfo.getHostName();
					}

					// Each server contributes one "host:port" entry, in the order of the cluster's
					// server list.
					serverList.add(hostname + ":" + port);
				}
			}
		} else {
			// Single instance: server.xml is found three levels above the jar directory, under the
			// instance name; e.g. jar dir A/B/C/D gives A/<instancename>/runtime/conf/server.xml.
			String serverfile = new File(CIUtil.getJarDir()).getParentFile()
					.getParentFile().getParent()
					+ File.separator
					+ wsInfo.getInstancename()
					+ File.separator
					+ "runtime"
					+ File.separator
					+ "conf"
					+ File.separator + "server.xml";
			ConfigParser cp1 = new ConfigParser(serverfile);
			if (cp1.getConnectorPort() != null)
				port = cp1.getConnectorPort();
			if (cp1.getjvmRoute() != null)
				workername = cp1.getjvmRoute();
			String hostname = wsInfo.getHostName();
			// Without a cluster, the upstream takes the worker name, which is the jvmRoute when
			// server.xml has one.
			name = workername;
			serverList.add(hostname + ":" + port);
		}
		props.put("name", name);
		props.put("servers", serverList);
		writeUpstreamConf(jrunWsDir, props);
		// On refresh only the upstream file is rewritten; the location files from the first
		// install are kept.
		if(!refresh)
			writeLocationConf(jrunWsDir,name);
}

	void writeUpstreamConf(File jrunWsDir, OrderedProperties props)
			throws ConnectorInstallerException {
		String filePath = jrunWsDir + File.separator + "ajp_upstream.conf";
		PrintWriter writer = null;

		try {
			writer = new PrintWriter(new BufferedWriter(
					new FileWriter(filePath)));

			// E.g. two servers give "upstream c1 {", "\tajp_lb;", "\tserver h1:8012;", "\tserver
			// h2:8013;", "\tkeepalive N;" and "}".
			writer.println("upstream " + props.getProperty("name") + " {");
			ArrayList<String> servers = (ArrayList<String>) props.get("servers");
			int noOfServers = servers.size();
			// ajp_lb turns on load balancing and is written only when there is more than one
			// server.
			if (noOfServers > 1) {
				writer.println("\t" + "ajp_lb;");
			}
			for (int i = 0; i < noOfServers; i++) {
				writer.println("\t" + "server " + servers.get(i) + ";");
			}
			// keepalive takes wsInfo's reuse count, the number of idle upstream connections nginx
			// keeps open per worker process.
			writer.println("\t" + "keepalive " + wsInfo.getReuseCount() + ";");
			writer.println("}");

			writer.flush();
			if (writer.checkError()) throw new IOException();
			CIUtil.logDebug(RB.getString(this,
					"ConnectorInstaller.WriteFile", filePath));
		} catch (IOException io) {
			throw new ConnectorInstallerException(RB.getString(this,
					"ConnectorInstaller.CommitFileErr", filePath));
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
				// don't bother...
			}
		}
	}

	void writeLocationConf(File jrunWsDir, String upstreamName)
			throws ConnectorInstallerException {
		// Shared directives that every default CF mapping location below includes, so they are
		// defined only once.
		String propertiesPath = jrunWsDir + File.separator + "ajp_location_properties.conf";
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter( new FileWriter(propertiesPath)));
			// ajp_pass names the upstream written by writeUpstreamConf, so both files must use the
			// same name.
			writer.println("ajp_pass " +upstreamName+ ";");
			writer.println("ajp_keep_conn on;");
			String loglevel = "info";
			if(wsInfo.isVerboseEnable())
				loglevel = "debug";
			// The connector log goes to ngx_http_ajp.log in wsInfo's connector directory, at debug
			// level when verbose is enabled and at info otherwise.
			writer.println("error_log " +wsInfo.getAppServerWebServerDir()+ File.separator + "ngx_http_ajp.log"+" " +loglevel+";");
			writer.flush();
			if (writer.checkError()) throw new IOException();
			CIUtil.logDebug(RB.getString(this,"ConnectorInstaller.WriteFile", propertiesPath));
		} catch (IOException io) {
			throw new ConnectorInstallerException(RB.getString(this,"ConnectorInstaller.CommitFileErr", propertiesPath));
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
				// don't bother...
			}
		}

		String filePath = jrunWsDir + File.separator + "ajp_location.conf";
		writer=null;
		try {
			writer = new PrintWriter(new BufferedWriter( new FileWriter(filePath)));
			// /cf_scripts is served straight from disk through alias rather than passed over AJP.
			writer.println("location /cf_scripts {");
			writer.println("\talias "+wsInfo.getCfscriptsPath()+";");
			writer.println("}");

			// Blocked-URL regex locations are written before the mappings; nginx uses the first
			// matching regex location in file order, so a blocked pattern wins over a mapping that
			// also matches.
			Vector mappings = wsInfo.getDefaultBlockedURLs();
			for (int i = 0; i < mappings.size(); i++) {
				writer.println("location ~ " + mappings.elementAt(i)+" {");
				writer.println("\tdeny all;");
				writer.println("}");
			}
			mappings = wsInfo.getDefaultCFMappings();
			for (int i = 0; i < mappings.size(); i++) {
				writer.println("location ~ " + mappings.elementAt(i)+" {");
				// Each mapping includes the properties file by its full path, which sends matching
				// requests to the upstream.
				writer.println("\tinclude "+propertiesPath+";");
				writer.println("}");
			}
			writer.flush();
			if (writer.checkError()) throw new IOException();
			CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile", filePath));
		} catch (IOException io) {
			throw new ConnectorInstallerException(RB.getString(this,"ConnectorInstaller.CommitFileErr", filePath));
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
				// don't bother...
			}
		}
}
}
