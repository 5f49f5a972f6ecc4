/*
 * The contract between the host and an AI engine: the host prepares the engine, hands it one Run
 * per task and reads back an EngineOutcome; stop() may come from any thread at any time.
 */
package soltenix.device.host.ai.codex;

import soltenix.recorder.agent.RecorderAgentFailureException;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** An engine that runs AI tasks. */
public interface AgentEngine {
    String name();

    /** Checks what the engine needs before any task runs. */
    Prepared prepare() throws RecorderAgentFailureException;

    /** The command name the model uses for the recorder's own tools. */
    String toolsCommand(CodexJobFolder folder);

    EngineOutcome execute(Run run) throws Exception;

    void stop();

    /** The verified recorder skill and the engine version. */
    record Prepared(Path skill, String version) {
    }

    /** The model the task talks to and what it allows. */
    record Route(String model, boolean imagesAllowed, int contextWindowTokens, String backend) {
    }

    /** Where model requests go and the credential sent with them. */
    record Egress(String baseUrl, String capability) {
    }

    /**
     * One task: its JSON, prompt and folders, where progress goes, and the host's own stop
     * request.
     */
    record Run(JSONObject task, String prompt, Path output, CodexJobFolder folder, Path record, Events events,
            Route route, Egress egress, BooleanSupplier stopRequested) {
        /** The last activity on the System.nanoTime() scale. */
        public long lastActivity() {
            return events.lastActivity();
        }

        public boolean stopped() {
            return stopRequested.getAsBoolean();
        }
    }

    /** Takes each progress event as one JSON text and remembers when the task was last active. */
    final class Events {
        private final Consumer<String> sink;
        private volatile long lastActivity = System.nanoTime();

        public Events(Consumer<String> sink) {
            this.sink = sink;
        }

        public void accept(String event) {
            sink.accept(event);
        }

        public void touch() {
            lastActivity = System.nanoTime();
        }

        long lastActivity() {
            return lastActivity;
        }
    }

    /** What execute found; the engine fills only the fields that apply. */
    final class EngineOutcome {
        public boolean stopped;
        /** The code of a limit that made the host end the task, or "". */
        public String hostEnded = "";
        public boolean idle;
        public String diagnostics;
        public long durationMs;
        public int exitCode;
        public boolean outputTruncated;
        public JSONArray gateProblems;
        public final JSONObject record = new JSONObject();
    }
}
