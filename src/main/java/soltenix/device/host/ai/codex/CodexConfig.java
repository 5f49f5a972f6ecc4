/*
 * Host facts that the AI engines adapt to.
 */
package soltenix.device.host.ai.codex;

import java.util.Locale;

/** Reads the host platform. */
public final class CodexConfig {
    private CodexConfig() {
    }

    /** Whether the host runs Windows, so prompts use CRLF and the shell is PowerShell. */
    public static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
