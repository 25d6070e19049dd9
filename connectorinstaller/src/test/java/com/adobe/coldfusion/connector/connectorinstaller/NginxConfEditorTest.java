/*
 * Checks that NginxConfEditor puts four include lines into a copy of the sample nginx.conf, each
 * in its own context and indentation: top level, http, and the first server block. A second editor
 * that reads the edited file then finds the includes and removes them, restoring the original line
 * for line.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NginxConfEditorTest {
    @Test
    void includesAreAddedInTheirContextsAndTakenOut(@TempDir Path dir) throws Exception {
        Path conf = dir.resolve("nginx.conf");
        Files.copy(Paths.get("../stubs/nginx/conf/nginx.conf"), conf);
        List<String> original = Files.readAllLines(conf);
        // The connector dir need not exist, since only its path goes into the include lines.
        File connector = new File("/opt/wsconfig/1");

        NginxConfEditor editor = new NginxConfEditor(conf.toFile());
        // false means the file holds none of the connector includes yet.
        assertFalse(editor.readNginxFile());
        editor.writeNginxFile(connector);
        List<String> lines = Files.readAllLines(conf);
        // indexOf needs exact lines, so the leading spaces check the indentation of each context
        // too.
        int module = lines.indexOf("include /opt/wsconfig/1/ajp_load_module.conf;");
        int upstream = lines.indexOf("    include /opt/wsconfig/1/ajp_upstream.conf;");
        int location = lines.indexOf("        include /opt/wsconfig/1/ajp_location.conf;");
        int index = lines.indexOf("        include /opt/wsconfig/1/ajp_index.conf;");
        // load_module must sit at top level, before the events block.
        assertTrue(module >= 0 && module < lines.indexOf("events {"), lines.toString());
        assertEquals(lines.indexOf("http {") + 1, upstream);
        assertEquals(lines.indexOf("    server {") + 1, location);
        assertEquals(location + 1, index);
        // Exactly four lines are added and nothing else changes.
        assertEquals(original.size() + 4, lines.size());

        NginxConfEditor remover = new NginxConfEditor(conf.toFile());
        assertTrue(remover.readNginxFile());
        remover.writeNginxFile();
        assertEquals(original, Files.readAllLines(conf));
    }
}
