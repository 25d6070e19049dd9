/*
 * Edits nginx.conf in two steps on one instance. readNginxFile loads it into memory without the
 * connector's include lines, then a writeNginxFile overwrites the file, either with fresh includes
 * or with none. Stripping on read keeps a second install from duplicating the includes.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds the connector's include lines to nginx.conf, and takes them out.
 */
public class NginxConfEditor {
    private static final String[] CONNECTOR_FILES = {"ajp_load_module.conf", "ajp_upstream.conf", "ajp_location.conf", "ajp_index.conf"};

    private final File confFile;
    private final List<String> lines = new ArrayList<String>();

    public NginxConfEditor(File confFile) {
        this.confFile = confFile;
    }

    /**
     * Reads nginx.conf, keeping every line but the connector's includes. True when there were
     * any.
     */
    public boolean readNginxFile() throws IOException {
        boolean configured = false;
        lines.clear();
        for (String line : Files.readAllLines(confFile.toPath())) {
            if (isConnectorInclude(line)) {
                configured = true;
            } else {
                lines.add(line);
            }
        }
        return configured;
    }

    private static boolean isConnectorInclude(String line) {
        String trimmed = line.trim();
        for (String name : CONNECTOR_FILES) {
            // An include counts whatever folder it points to, e.g. "  include
            // /opt/x/ajp_upstream.conf;". A comment after the semicolon makes the line not count.
            if (trimmed.startsWith("include ") && trimmed.endsWith(name + ";")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the kept lines with the includes of the connector folder: the module in the main
     * context, the upstream in http, the locations and index in the first server.
     */
    public void writeNginxFile(File connectorDir) throws IOException {
        List<String> out = new ArrayList<String>();
        boolean module = false, upstream = false, server = false;
        for (String line : lines) {
            String trimmed = line.trim();
            // Placed, without indent, just before the first line starting with events or http.
            if (!module && (trimmed.startsWith("events") || trimmed.startsWith("http"))) {
                out.add(include(connectorDir, "ajp_load_module.conf", ""));
                module = true;
            }
            out.add(line);
            // The opening line's own indent plus four spaces, so the includes nest one level under
            // it. A blank line has indexOf 0 and gives just four spaces.
            String indent = line.substring(0, line.indexOf(trimmed)) + "    ";
            if (!upstream && trimmed.matches("http\\s*\\{.*")) {
                out.add(include(connectorDir, "ajp_upstream.conf", indent));
                upstream = true;
            } else if (upstream && !server && trimmed.matches("server\\s*\\{.*")) {
                out.add(include(connectorDir, "ajp_location.conf", indent));
                out.add(include(connectorDir, "ajp_index.conf", indent));
                server = true;
            }
        }
        // Overwrites the file. An include whose anchor line is missing is not written at all.
        Files.write(confFile.toPath(), out);
    }

    /**
     * Writes the kept lines alone.
     */
    public void writeNginxFile() throws IOException {
        Files.write(confFile.toPath(), lines);
    }

    private static String include(File dir, String name, String indent) {
        return indent + "include " + new File(dir, name).getPath() + ";";
    }
}
