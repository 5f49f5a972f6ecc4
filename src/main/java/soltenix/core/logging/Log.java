/*
 * Diagnostics for the host's own code, one line each on standard error so that standard output
 * stays free for the JSON the programs print. Debug lines appear only when the system property
 * soltenix.debug is true.
 */
package soltenix.core.logging;

import java.time.Instant;

/** Writes tagged, formatted log lines to standard error. */
public final class Log {
    private Log() {
    }

    public static void info(String tag, String format, Object... args) {
        write("INFO", tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        write("WARN", tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        if (Boolean.getBoolean("soltenix.debug")) write("DEBUG", tag, format, args);
    }

    private static void write(String level, String tag, String format, Object... args) {
        System.err.println(Instant.now() + " " + level + " [" + tag + "] " + String.format(format, args));
    }
}
