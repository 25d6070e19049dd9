/*
 * Writes two Nginx entries to wsconfig.properties under getJRunDir, then rereads the file through
 * new editors. It checks lookup by web-server dir, iteration over the entries, and removal.
 * removeRegistry deletes the file after each test, so every test starts without one.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PropertyFileEditorTest {
    @AfterEach
    void removeRegistry() throws Exception {
        Files.deleteIfExists(Paths.get(CIUtil.getJRunDir(), "wsconfig.properties"));
    }

    private static WebServerInfo nginx(String dir) {
        WebServerInfo info = new WebServerInfo();
        info.setWebServer("Nginx");
        info.setWebServerDir(dir);
        return info;
    }

    @Test
    void entriesSurviveAWriteAndAreRemoved() throws Exception {
        PropertyFileEditor editor = new PropertyFileEditor();
        // Entries are keyed by slot id. The found entry's connector dir is that slot under
        // getJRunDir, for example getJRunDir/2 for "2".
        editor.updateEntry("1", nginx("/etc/nginx/conf"), "cfusion");
        editor.updateEntry("2", nginx("/opt/nginx/conf"), "cluster1");
        editor.writePropertyFile();

        PropertyFileEditor reread = new PropertyFileEditor();
        WebServerInfo found = reread.findEntry(nginx("/opt/nginx/conf"));
        assertEquals(new File(CIUtil.getJRunDir(), "2"), found.getAppServerWebServerDir());
        // A dir with no entry gives null.
        assertNull(reread.findEntry(nginx("/usr/nginx/conf")));
        // nextEntry returns slot 1, then slot 2, then null.
        assertEquals("/etc/nginx/conf", reread.nextEntry().getWebServerDir());
        assertEquals("/opt/nginx/conf", reread.nextEntry().getWebServerDir());
        assertNull(reread.nextEntry());

        // Removal takes effect on disk only after writePropertyFile.
        reread.removeEntry("1");
        reread.writePropertyFile();
        PropertyFileEditor after = new PropertyFileEditor();
        assertNull(after.findEntry(nginx("/etc/nginx/conf")));
        assertEquals("2", after.nextEntry().getAppServerWebServerDir().getName());
        assertNull(after.nextEntry());
    }
}
