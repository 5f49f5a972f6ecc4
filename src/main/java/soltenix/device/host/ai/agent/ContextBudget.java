/*
 * Keeps a run's conversation inside the model's context window. The model's own token count for
 * the input it last saw is trusted; later items are estimated from their size. When the estimate
 * is over the budget, the oldest screenshots are replaced by a short text, since they are the
 * largest items and the model can view them again.
 */
package soltenix.device.host.ai.agent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Estimates the conversation's tokens and elides old images when it is too large. */
final class ContextBudget {
    /** Rough tokens of one image and characters per token of text. */
    static final int IMAGE_TOKENS = 1_000;
    static final int CHARS_PER_TOKEN = 4;
    static final String ELIDED = "[SolteNix] Older screenshot elided to fit the context window; view it again if it is"
            + " still needed.";

    private long reportedTokens;
    private int reportedLength;
    private int elisions;

    /** The model counted tokens for the first inputLength items. */
    void reported(long tokens, int inputLength) {
        reportedTokens = tokens;
        reportedLength = inputLength;
    }

    int elisions() {
        return elisions;
    }

    /** Shortens input in place, oldest images first, until the estimate fits the budget. */
    void fit(JSONArray input, int budget) {
        long estimate = reportedTokens;
        for (int index = Math.min(reportedLength, input.length()); index < input.length(); index++) {
            estimate += tokens(input.get(index));
        }
        for (int index = 0; index < input.length() && estimate > budget; index++) {
            JSONObject item = input.optJSONObject(index);
            if (item == null || !"function_call_output".equals(item.optString("type"))) continue;
            Object output = item.opt("output");
            if (!(output instanceof JSONArray) || !output.toString().contains("\"input_image\"")) continue;
            long saved = tokens(output) - tokens(ELIDED);
            item.put("output", ELIDED);
            elisions++;
            estimate -= saved;
            // An elided item the model had counted also lowers the count it reported.
            if (index < reportedLength) reportedTokens = Math.max(0, reportedTokens - saved);
        }
    }

    /** An image counts as a fixed amount whatever its encoded size; text by its length. */
    private static long tokens(Object value) {
        if (value instanceof JSONArray array) {
            long sum = 0;
            for (Object part : array) sum += tokens(part);
            return sum;
        }
        if (value instanceof JSONObject object) {
            if ("input_image".equals(object.optString("type"))) return IMAGE_TOKENS;
            long sum = 0;
            for (String key : object.keySet()) sum += tokens(object.get(key));
            return sum;
        }
        return value.toString().length() / CHARS_PER_TOKEN + 1;
    }
}
