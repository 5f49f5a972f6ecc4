/*
 * A failure of an AI task that the host reports to the user by its code, such as AI_CANCELLED.
 */
package soltenix.recorder.agent;

/** Checked failure that carries a stable code beside its message. */
public class RecorderAgentFailureException extends Exception {
    private final String code;

    public RecorderAgentFailureException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
