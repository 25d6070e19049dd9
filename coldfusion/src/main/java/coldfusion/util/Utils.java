/*
 * Path helpers; both methods are static and keep no state.
 */
package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

public class Utils {
    /**
     * The canonical path of f, or its absolute path when it cannot be canonicalised.
     */
    public static String getCanonicalPath(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /**
     * A #...# token in path stands for base, e.g. "#root#/logs" with base "/srv/app" gives
     * "/srv/app/logs". Any other path is returned unchanged.
     */
    public static String getResolvedPath(String path, String base) {
        // Only the first token is replaced, so "#a#/#b#" with base "/x" gives "/x/#b#".
        // quoteReplacement keeps backslashes and dollar signs in base literal.
        return path.replaceFirst("#[^#]*#", Matcher.quoteReplacement(base));
    }
}
