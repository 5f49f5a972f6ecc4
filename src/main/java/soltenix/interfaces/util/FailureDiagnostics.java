/*
 * Describes a failure for logs and user-facing diagnostics without a stack trace.
 */
package soltenix.interfaces.util;

/** One-line descriptions of failures. */
public final class FailureDiagnostics {
    private FailureDiagnostics() {
    }

    /** The failure's kind and message, then those of each cause, joined by " <- ". */
    public static String describe(Throwable failure) {
        StringBuilder text = new StringBuilder();
        // The length limit ends a cause chain that loops back on itself.
        for (Throwable current = failure; current != null && text.length() < 4000; current = current.getCause()) {
            if (text.length() > 0) text.append(" <- ");
            text.append(current.getClass().getSimpleName());
            if (current.getMessage() != null) text.append(": ").append(current.getMessage());
        }
        return text.toString();
    }
}
