/*
 * Static helpers for the installer. The folder paths all derive from where this class was loaded,
 * so they follow the jar if it moves.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.Trace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Helpers of the connector installer.
 */
public class CIUtil {
    public static void logInfo(String message) {
        System.out.println(message);
    }

    public static void logDebug(String message) {
        if (Trace.ci) {
            System.out.println(message);
        }
    }

    /**
     * Copies the file at path to path.bak.
     */
    public static void backupFile(String path) throws IOException {
        // REPLACE_EXISTING overwrites an older path.bak, so only the latest copy is kept.
        Files.copy(Paths.get(path), Paths.get(path + ".bak"), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Runs the command line, reads its output to the end and returns its exit code.
     */
    public static int exec(String cmd) throws IOException, InterruptedException {
        // The command is split on runs of whitespace with no quoting, e.g. " net  stop x " gives
        // net, stop and x. Error output joins standard output.
        Process p = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).start();
        try (InputStream out = p.getInputStream()) {
            // The output is read to the end and discarded so the process cannot stall on a full
            // pipe before waitFor.
            out.transferTo(OutputStream.nullOutputStream());
        }
        return p.waitFor();
    }

    /**
     * Copies the classpath resource to dest, unless dest exists and force is false. True when it
     * was copied.
     */
    public static boolean extractConnector(String resource, String dest, boolean force) throws IOException {
        if (new File(dest).exists() && !force) {
            return false;
        }
        try (InputStream in = CIUtil.class.getResourceAsStream(resource)) {
            // getResourceAsStream gives null for a missing resource, and that becomes IOException
            // before dest is written.
            if (in == null) {
                throw new IOException("resource not found: " + resource);
            }
            Files.copy(in, Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    /**
     * The folder that holds this program's jar (or classes folder): an instance's runtime/lib.
     */
    public static String getJarDir() {
        try {
            // getLocation names the jar, or the classes folder, and getParent gives its containing
            // folder. Going through toURI decodes escapes such as %20.
            return new File(CIUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The folder that holds one numbered folder for each configured web server, and the registry.
     */
    public static String getJRunDir() {
        return getJarDir() + File.separator + "wsconfig";
    }
}
