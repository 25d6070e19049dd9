/*
 * Loads wsconfig.properties into an OrderedProperties once, when the editor is built, and keeps
 * every edit in memory until writePropertyFile overwrites the file. Each connector folder is
 * stored as three keys that share the folder name as a prefix: <folder>.server, <folder>.dir and
 * <folder>.appserver. A folder counts as registered when its .server key exists. nextEntry walks
 * the folders in turn, findEntry matches on web server and conf folder, and updateEntry and
 * removeEntry change the keys.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The registry of configured web servers: wsconfig.properties in CIUtil.getJRunDir(), with the
 * web server, its conf folder and the app server of each connector folder.
 */
public class PropertyFileEditor {
    private final File file = new File(CIUtil.getJRunDir(), "wsconfig.properties");
    private final OrderedProperties props = new OrderedProperties();
    /**
     * Made on the first nextEntry call from a copied list of names, so later updateEntry or
     * removeEntry calls don't change the walk; it is never reset, so one editor walks the entries
     * once.
     */
    private Iterator<String> entries;

    public PropertyFileEditor() throws IOException {
        // A missing file leaves the registry empty instead of failing.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
    }

    /**
     * Folder names in key order: for example, key 1.server gives 1. A .dir or .appserver key with
     * no .server key is ignored.
     */
    private List<String> folderNames() {
        List<String> names = new ArrayList<String>();
        for (Object key : props.keySet()) {
            String name = key.toString();
            if (name.endsWith(".server")) {
                names.add(name.substring(0, name.length() - ".server".length()));
            }
        }
        return names;
    }

    /**
     * Each entry in turn, null after the last.
     */
    public WebServerInfo nextEntry() {
        if (entries == null) {
            entries = folderNames().iterator();
        }
        if (!entries.hasNext()) {
            return null;
        }
        return entry(entries.next());
    }

    private WebServerInfo entry(String folderName) {
        WebServerInfo info = new WebServerInfo();
        info.setWebServer(props.getProperty(folderName + ".server"));
        info.setWebServerDir(props.getProperty(folderName + ".dir"));
        // The connector folder comes from the folder name, not from a stored key.
        info.setAppServerWebServerDir(new File(CIUtil.getJRunDir(), folderName));
        return info;
    }

    /**
     * The stored entry of the same web server and conf folder, or null.
     */
    public WebServerInfo findEntry(WebServerInfo wsInfo) {
        for (String folderName : folderNames()) {
            // The stored .dir is absolute, since updateEntry writes it that way, so wsInfo's
            // folder is made absolute before File.equals. This compares path names, not folders on
            // disk, so a link or another spelling of the same folder doesn't match.
            if (wsInfo.getWebServer().equals(props.getProperty(folderName + ".server"))
                    && new File(wsInfo.getWebServerDir()).getAbsoluteFile().equals(new File(props.getProperty(folderName + ".dir")))) {
                return entry(folderName);
            }
        }
        return null;
    }

    public void updateEntry(String folderName, WebServerInfo wsInfo, String jrunInfo) {
        props.setProperty(folderName + ".server", wsInfo.getWebServer());
        // Stored absolute so that findEntry can compare it.
        props.setProperty(folderName + ".dir", new File(wsInfo.getWebServerDir()).getAbsolutePath());
        props.setProperty(folderName + ".appserver", jrunInfo);
    }

    /**
     * Removes only the keys; the folder on disk is left as it is.
     */
    public void removeEntry(String folderName) {
        props.remove(folderName + ".server");
        props.remove(folderName + ".dir");
        props.remove(folderName + ".appserver");
    }

    public void writePropertyFile() throws IOException {
        // Creates the folder if it is missing. With a null comment, only the timestamp line heads
        // the file.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }
}
