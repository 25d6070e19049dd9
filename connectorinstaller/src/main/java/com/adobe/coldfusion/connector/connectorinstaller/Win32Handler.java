/*
 * Runs the reg query tool for one value under HKLM, parses its console output, and also holds a
 * shared static path setting for whoever runs appcmd.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Access to the Windows side: the registry, read with the system's "reg query" tool, and the
 * helper that runs appcmd.
 */
public class Win32Handler {
    /**
     * The appcmd helper; null: ExecuteAppCmd.exe is found on the PATH.
     */
    public static String appCmdExePath = null;

    /**
     * The data of value under HKEY_LOCAL_MACHINE\key.
     */
    public String getRegString(String key, String value) throws IOException {
        // Merging stderr into stdout lets one reader drain both, so the process can't stall on a
        // full error pipe; error lines don't match the value pattern.
        Process p = new ProcessBuilder("reg", "query", "HKLM\\" + key, "/v", value).redirectErrorStream(true).start();
        String data = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                // A value line reads: <name> <REG_type> <data>
                String[] parts = line.trim().split("\\s+", 3);
                // The name is compared without case, and splitting into at most three parts keeps
                // spaces inside the data: "Path REG_SZ C:\Apps\My Dir" gives "C:\Apps\My Dir". If
                // several lines match, the last one wins. A value with empty data splits into only
                // two parts and so counts as not found.
                if (parts.length == 3 && parts[0].equalsIgnoreCase(value) && parts[1].startsWith("REG_")) {
                    data = parts[2];
                }
            }
            // A non-zero exit and a missing value both end in IOException, so this method never
            // returns null.
            if (p.waitFor() != 0 || data == null) {
                throw new IOException("registry value not found: HKLM\\" + key + " " + value);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return data;
    }
}
