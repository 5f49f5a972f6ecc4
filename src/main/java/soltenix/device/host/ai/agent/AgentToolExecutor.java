/*
 * Defines how an agent run invokes tools: a Factory makes an executor for each AgentEngine.Run,
 * definitions lists the offered tools, and call runs one of them into a mutable Result.
 */
package soltenix.device.host.ai.agent;

import soltenix.device.host.ai.codex.AgentEngine;

import org.json.JSONArray;
import org.json.JSONObject;

/** Executes one model-requested tool call and returns its result. */
public interface AgentToolExecutor {
    /** Runs the named tool with the given JSON arguments. */
    Result call(String name, String argumentsJson);

    /** Optional initial tool call; {@code null} when there is none. */
    default JSONObject initialToolCall() {
        return null;
    }

    /** Result marker for an initial observation that could not be collected. */
    String INITIAL_OBSERVATION_UNAVAILABLE = "INITIAL_OBSERVATION_UNAVAILABLE";

    JSONArray definitions();

    interface Factory {
        AgentToolExecutor create(AgentEngine.Run run);
    }

    /**
     * Starts with empty output, null item, failure and finish, and both flags false; an executor
     * sets only the fields that apply.
     */
    final class Result {
        public Object output = "";
        public JSONObject item;
        public boolean failed;
        public Throwable failure;
        public boolean terminal;
        public JSONObject finish;
    }
}
