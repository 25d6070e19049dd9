/*
 * Detects Windows by the backslash file separator of the running platform.
 */
package coldfusion.server;

import java.io.File;

public class SystemInfo {
    public static boolean isWindows() {
        return File.separatorChar == '\\';
    }
}
