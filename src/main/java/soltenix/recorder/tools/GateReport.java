/*
 * Limits that the recorder's checks apply to an AI task.
 */
package soltenix.recorder.tools;

import java.time.Duration;

/** Holds the recorder's task limits. */
public final class GateReport {
    /** The total wall time one AI task may take. */
    public static final Duration MAX_TASK_DURATION = Duration.ofMinutes(30);

    private GateReport() {
    }
}
