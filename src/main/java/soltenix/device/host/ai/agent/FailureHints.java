/*
 * Hints appended to tool failures of a known kind, so the model corrects the call instead of
 * repeating it. One instance lives for one run, and each hint is given only once per run: after
 * that the model has seen it, and repeating it would only lengthen the conversation.
 */
package soltenix.device.host.ai.agent;

import java.util.HashSet;
import java.util.Set;

/** Looks up the hint for a failed tool output. */
final class FailureHints {
    /** Marker found in a failure's output, and the hint that goes with it. */
    private static final String[][] HINTS = {
            {"Unknown finish key", "finish takes only status, summary and, for needs_input, questions."},
            {"is not valid JSON", "Pass the arguments as one JSON object that matches the tool's schema."},
            {"context not found", "Read the file again and copy the lines to change exactly into the patch."},
            {"outside the output folder", "Use paths relative to the output folder."},
            {"Unknown command:", "Run recorder-tools with one of the subcommands the skill describes."}};

    private final Set<String> given = new HashSet<>();

    /** The hint to append to this failure, with its leading blank line, or null. */
    String failed(String tool, String output) {
        for (String[] hint : HINTS) {
            if (output.contains(hint[0]) && given.add(hint[0])) return "\n\n[SolteNix] Hint for " + tool + ": " + hint[1];
        }
        return null;
    }
}
