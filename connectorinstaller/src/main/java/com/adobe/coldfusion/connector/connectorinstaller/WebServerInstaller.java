/*
 * An abstract base for installers of one kind of web server. Subclasses supply install, remove,
 * modify, start, stop and version checks, while this class holds the shared state and handles the
 * connector folder. setWebServerInfo must be called first, because it sets wsInfo and jrunInfo,
 * which every helper here reads. createAppServerWsDir picks a folder and records it on wsInfo,
 * createReadmeFile writes into that folder, and removeAppServerWsDir deletes it or keeps it as a
 * backup.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Configures the connector of one kind of web server. Each configured web server gets a numbered
 * connector folder under CIUtil.getJRunDir().
 */
public abstract class WebServerInstaller {
    protected WebServerInfo wsInfo;
    /**
     * The app server that the web server serves: the cluster name, or else the instance name.
     */
    protected String jrunInfo;
    protected String supportedVersionStr;
    protected String wsVersionStr;
    protected int wsMajorVer;
    protected int wsMinorVer;
    protected int wsBuildNum;
    protected String lbfactor;
    protected String port;
    protected String workername;

    public void setWebServerInfo(WebServerInfo wsInfo) {
        this.wsInfo = wsInfo;
        // Chosen once here, so changing the cluster or instance name on wsInfo later doesn't
        // update jrunInfo.
        jrunInfo = wsInfo.getClustername().length() > 0 ? wsInfo.getClustername() : wsInfo.getInstancename();
    }

    public abstract void installConnector() throws Exception;

    public abstract void installConnector(boolean bRestart) throws Exception;

    public abstract void removeConnector() throws Exception;

    public abstract void removeConnector(boolean bRestart) throws Exception;

    public abstract void removeConnector(boolean bRestart, boolean backup) throws Exception;

    public abstract void modifyConnector() throws Exception;

    public abstract void modifyConnector(boolean bRestart) throws Exception;

    public abstract void getConnectorConfig() throws Exception;

    public abstract void restartWS() throws WebServerException;

    public abstract void startWS() throws WebServerException;

    public abstract void stopWS() throws WebServerException;

    public abstract WebServerState getStateWS() throws Exception;

    public abstract boolean isValidVersion() throws ConnectorInstallerException;

    abstract String getConnectorName() throws ConnectorInstallerException;

    abstract boolean copyFiles(File jrunWsDir, boolean force) throws Exception;

    /**
     * Makes the next free numbered connector folder and sets it on wsInfo.
     */
    File createAppServerWsDir() throws ConnectorInstallerException {
        File dir;
        int i = 1;
        // Tries 1, 2, 3 and so on, taking the first name with no file or folder, so a gap left by
        // a removed folder is reused: with 1 and 3 present, it makes 2. A 1.bak backup doesn't
        // block 1.
        while ((dir = new File(CIUtil.getJRunDir(), Integer.toString(i))).exists()) {
            i++;
        }
        // mkdirs returns false if the folder appeared between the check and this call, so that
        // case also ends in the exception rather than two servers sharing one folder.
        if (!dir.mkdirs()) {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.CreateFileErr", dir));
        }
        wsInfo.setAppServerWebServerDir(dir);
        return dir;
    }

    /**
     * Removes the connector folder; with backup it is kept, renamed with a .bak suffix.
     */
    void removeAppServerWsDir(boolean backup) throws IOException {
        Path dir = wsInfo.getAppServerWebServerDir().toPath();
        // For example, folder 2 is backed up as its sibling 2.bak.
        Path bak = dir.resolveSibling(dir.getFileName() + ".bak");
        // With backup, any older backup is deleted first so that the move doesn't fail on an
        // existing target. Without backup, the folder itself is deleted. Files.move throws if the
        // folder is missing.
        deleteTree(backup ? bak : dir);
        if (backup) {
            Files.move(dir, bak);
        }
    }

    private static void deleteTree(Path top) throws IOException {
        if (Files.exists(top)) {
            // The walk stream holds open directory handles, so try-with-resources closes it.
            try (Stream<Path> files = Files.walk(top)) {
                // Reverse path order lists children before their parents, so each folder is
                // already empty when it is deleted; top is deleted last.
                for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }

    /**
     * Writes README.txt in the connector folder: which web server it serves and for which app
     * server.
     */
    void createReadmeFile() throws IOException {
        File readme = new File(wsInfo.getAppServerWebServerDir(), "README.txt");
        // Fills the Readme text's arguments with the display text, jrunInfo and the web server
        // name, in that order, and encodes it in the platform charset. Files.write replaces any
        // existing README.
        Files.write(readme.toPath(), RB.getString(this, "ConnectorInstaller.Readme", wsInfo.getWebServerDisplay(), jrunInfo,
                wsInfo.getWebServer()).getBytes());
        CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.CreateFile", readme));
    }
}
