/*
 * Pulls a lowercase MD5 out of a package URL.
 */
package util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File helpers of the plugin loader.
 */
public final class FileUtils {
    /**
     * The lookarounds reject longer runs of hex, so exactly 32 digits must stand alone.
     */
    private static final Pattern MD5 = Pattern.compile("(?<![0-9a-fA-F])[0-9a-fA-F]{32}(?![0-9a-fA-F])");

    /**
     * The MD5 a package URL carries (32 hex digits in its file name or query), or "" when none.
     */
    public static String getMd5FromUrl(String url) {
        // Only text after the last slash is searched, e.g.
        // .../0123456789abcdef0123456789ABCDEF.zip gives 0123456789abcdef0123456789abcdef.
        String tail = url.substring(url.lastIndexOf('/') + 1);
        Matcher matcher = MD5.matcher(tail);
        return matcher.find() ? matcher.group().toLowerCase(Locale.ROOT) : "";
    }

    private FileUtils() {
    }
}
