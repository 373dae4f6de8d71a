/*
 * Pulls the message text out of single tool-output lines that start with "Error: " or "Warning: ".
 * Any other line gives null.
 */
package app.exiftool;

import kotlin.jvm.internal.Intrinsics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExifOutputParser {
    public static final ExifOutputParser INSTANCE = new ExifOutputParser();
    /**
     * An optional "[Minor] " or "[minor] " tag after "Warning: " lands in group 1 and is dropped.
     * For example, "Warning: [minor] Bad tag" yields "Bad tag".
     */
    private static final Pattern WARNING_PATTERN = Pattern.compile("^Warning: (\\[[M|m]inor] )?(.*)$");
    private static final Pattern ERROR_PATTERN = Pattern.compile("^Error: (.*)$");

    private ExifOutputParser() {
    }

    public final String parseError(String line) {
        Intrinsics.checkNotNullParameter(line, "line");
        Matcher matcher = ERROR_PATTERN.matcher(line);
        // matches() needs the whole line to fit the pattern, so text before "Error:" makes the
        // result null.
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    public final String parseWarning(String line) {
        Intrinsics.checkNotNullParameter(line, "line");
        Matcher matcher = WARNING_PATTERN.matcher(line);
        if (matcher.matches()) {
            return matcher.group(2);
        }
        return null;
    }
}
