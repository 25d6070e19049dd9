/*
 * Parses the arguments into a map of options, fills a WebServerInfo from them, then has
 * NginxInstaller remove, refresh or install the connector. main turns any failure into a message
 * on standard error and exit status 1. run throws instead, so it can be called without ending the
 * JVM.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.connectorinstaller.gui.AdvDialog;
import com.adobe.coldfusion.connector.util.RB;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

/**
 * The start of the connector installer: configures, refreshes or removes the connector of a web
 * server from the command line.
 */
public class ConnectorInstaller {
    private static final List<String> VALUE_OPTIONS = Arrays.asList("-ws", "-dir", "-bin", "-cluster", "-instance");
    /**
     * Flags are stored with an empty value; only their presence is checked.
     */
    private static final List<String> FLAGS = Arrays.asList("-v", "-norestart", "-advanced", "-refresh", "-remove");
    /**
     * The -ws value must match one of these exactly, so "nginx" is rejected.
     */
    private static final List<String> WEB_SERVERS = Arrays.asList("Nginx", "IIS", "Apache");

    public static void main(String[] args) {
        try {
            run(args);
        } catch (ConnectorInstallerException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
    }

    static void run(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            // A value option given last has no value and falls to the error below, e.g. "-ws Nginx
            // -dir" fails on -dir. A repeated option keeps its last value.
            if (VALUE_OPTIONS.contains(args[i]) && i + 1 < args.length) {
                options.put(args[i], args[++i]);
            } else if (FLAGS.contains(args[i])) {
                options.put(args[i], "");
            } else {
                throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.BadOption", args[i])
                        + "\n" + RB.getString(ConnectorInstaller.class, "ConnectorInstaller.Usage"));
            }
        }
        // A missing -ws gives null, which the list does not contain, so only the usage is shown.
        if (!WEB_SERVERS.contains(options.get("-ws")) || !options.containsKey("-dir")) {
            throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.Usage"));
        }

        WebServerInfo wsInfo = new WebServerInfo();
        wsInfo.setWebServer(options.get("-ws"));
        wsInfo.setWebServerDir(options.get("-dir"));
        wsInfo.setVerboseLogging(options.containsKey("-v"));
        if (options.containsKey("-bin")) {
            wsInfo.setNginxBinPath(options.get("-bin"));
        }
        if (options.containsKey("-instance")) {
            wsInfo.setInstancename(options.get("-instance"));
        }
        if (options.containsKey("-cluster")) {
            wsInfo.setClustername(options.get("-cluster"));
            // getJRunDir's parent is the jar folder, so instances.xml is read from beside the jar.
            String instancesXml = new File(CIUtil.getJRunDir()).getParent() + File.separator + "instances.xml";
            wsInfo.setClusterMap(new ConfigParser(instancesXml).doClusterList());
        }
        if (options.containsKey("-advanced")) {
            // Shown before the check below, so a web server without an installer still gets the
            // dialog before it is refused.
            new AdvDialog(null, wsInfo, new JFileChooser()).setVisible(true);
        }
        // IIS and Apache pass validation but stop here with NoInstaller.
        if (!wsInfo.getWebServer().equals("Nginx")) {
            throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.NoInstaller", wsInfo.getWebServer()));
        }

        NginxInstaller installer = new NginxInstaller();
        installer.setWebServerInfo(wsInfo);
        boolean restart = !options.containsKey("-norestart");
        // -remove is checked first and wins over -refresh. Restart is on unless -norestart is
        // given.
        if (options.containsKey("-remove")) {
            installer.removeConnector(restart);
            return;
        }
        if (options.containsKey("-refresh")) {
            // The refresh keeps the AppServerWebServerDir of the matching stored entry when there
            // is one. Otherwise wsInfo keeps what the options gave.
            WebServerInfo stored = new PropertyFileEditor().findEntry(wsInfo);
            if (stored != null) {
                wsInfo.setAppServerWebServerDir(stored.getAppServerWebServerDir());
            }
            wsInfo.setRefresh(true);
        }
        installer.installConnector(restart);
    }
}
