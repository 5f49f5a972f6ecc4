/*
 * Drives the builtin agent engine and its tool set without a real model, using lambda transports
 * that either replay a fixed server-sent event stream or block until interrupted. The execute
 * helper writes a skill file and builds a BuiltinAgentEngine whose tool factory creates one
 * BuiltinTools per run. It then runs a single prompt, so the tests can inspect the outcome record,
 * result.json and the emitted event lines. The remaining tests call BuiltinTools directly to check
 * shell exit codes, patch application, finish validation, and the path and capability checks on
 * file and image reads.
 */
package soltenix.device.host.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import soltenix.device.host.ai.codex.AgentEngine;
import soltenix.device.host.ai.codex.CodexEngineLocator;
import soltenix.device.host.ai.codex.CodexJobFolder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuiltinToolsTest {
    /** The host environment with the stand-in recorder-tools first on the PATH. */
    private static Map<String, String> environment() {
        Map<String, String> environment = new HashMap<>(System.getenv());
        // The absolute stubs directory goes ahead of the host PATH, so commands the tools launch
        // by name resolve there first; the directory is relative to the working directory of the
        // test run.
        environment.put("PATH", Path.of("stubs").toAbsolutePath() + java.io.File.pathSeparator + System.getenv("PATH"));
        return environment;
    }

    private static String finish(String result) {
        // Builds recorder_tools arguments of the form {"args":["finish","<result JSON>"]}, with
        // the result passed as a string rather than a nested object.
        return new JSONObject().put("args", new JSONArray().put("finish").put(result)).toString();
    }

    /** The engine as the task runner builds it, with the given model, and a run of prompt in dir. */
    private static AgentEngine.EngineOutcome execute(Path dir, AgentModelTransport model, String prompt,
            AgentEngine.Events events) throws Exception {
        Files.writeString(dir.resolve("SKILL.md"), "skill");
        // The locator points at the SKILL.md written just above, so the file must exist before
        // construction; the factory gives each run a BuiltinTools over that run's output and
        // folder, with image viewing off.
        BuiltinAgentEngine engine = new BuiltinAgentEngine(new CodexEngineLocator(dir.resolve("SKILL.md")), environment(),
                null, run -> new BuiltinTools(run.output(), run.folder(), false, environment()), model);
        // The Run uses dir as work, folder and output, routes to model "m" at an unreachable
        // egress URL, and its final lambda always answers false.
        return engine.execute(new AgentEngine.Run(new JSONObject().put("flowId", "f"), prompt, dir,
                new CodexJobFolder(dir), dir, events, new AgentEngine.Route("m", false, 0, "hosted"),
                new AgentEngine.Egress("http://model/v1", ""), () -> false));
    }

    @Test
    void theEngineEndsATaskWhenFinishPasses(@TempDir Path dir) throws Exception {
        // A single function_call item that asks recorder_tools to finish with status done and a
        // summary.
        String call = new JSONObject().put("type", "function_call").put("call_id", "c1").put("name", "recorder_tools")
                .put("arguments", finish("{\"status\":\"done\",\"summary\":\"ok\"}")).toString();
        // The transport ignores the URL and the request and replays two events, the tool call and
        // then response.completed, with a no-op close action; this makes exactly one model turn.
        AgentModelTransport model = (url, capability, body) -> new AgentModelTransport.Response(200,
                new ByteArrayInputStream(("data: {\"type\":\"response.output_item.done\",\"item\":" + call + "}\n\n"
                        + "data: {\"type\":\"response.completed\",\"response\":{}}\n\n").getBytes(StandardCharsets.UTF_8)),
                () -> { });
        List<String> events = new ArrayList<>();
        AgentEngine.EngineOutcome outcome = execute(dir, model, "Finish.", new AgentEngine.Events(events::add));

        // One turn is enough because a passing finish ends the task, and the finish result lands
        // in result.json under the output directory, which here is dir.
        assertEquals(0, outcome.exitCode);
        assertEquals(1, outcome.record.getInt("modelTurns"));
        assertTrue(outcome.record.getBoolean("firstFinishPassed"));
        assertEquals("done", new JSONObject(Files.readString(dir.resolve("result.json"))).getString("status"));
        assertTrue(events.get(events.size() - 1).contains("turn.completed"));
    }

    @Test
    void anInterruptedSupervisorReturnsAStoppedOutcome(@TempDir Path dir) throws Exception {
        // The call blocks for a minute; when interrupted it rethrows as InterruptedIOException, so
        // the engine sees the interruption as an I/O failure from the transport.
        AgentModelTransport hanging = (url, capability, body) -> {
            try {
                Thread.sleep(60_000L);
            } catch (InterruptedException cancelled) {
                throw new java.io.InterruptedIOException();
            }
            throw new java.io.IOException("not reached");
        };
        // The outcome comes back stopped and the caller still sees its interrupt flag.
        java.util.concurrent.atomic.AtomicReference<Object> result = new java.util.concurrent.atomic.AtomicReference<>();
        // The reference holds either a Boolean (stopped and still interrupted) or the exception
        // thrown, so a failure inside the thread reaches the final assertion instead of being
        // lost.
        Thread supervisor = new Thread(() -> {
            try {
                result.set(execute(dir, hanging, "Wait.", new AgentEngine.Events(line -> { })).stopped
                        && Thread.currentThread().isInterrupted());
            } catch (Exception failure) {
                result.set(failure);
            }
        });
        supervisor.start();
        // The 300 ms pause lets the supervisor reach the blocking model call before the interrupt,
        // which must then unwind through the engine within the 10 second join.
        Thread.sleep(300L);
        supervisor.interrupt();
        supervisor.join(10_000L);
        // Comparing with true fails on an exception, on false, and on null if the thread is still
        // running after the join.
        assertEquals(true, result.get());
    }

    @Test
    void shellFailuresPatchesAndRejectedFinishes(@TempDir Path dir) throws Exception {
        BuiltinTools tools = new BuiltinTools(dir, new CodexJobFolder(dir), false, environment());
        // The command prints "no" and exits with 3, so the result must be marked failed and carry
        // both the exit code and the combined output in its item.
        AgentToolExecutor.Result shell = tools.call("shell_command", "{\"command\":\"echo no; exit 3\"}");
        assertTrue(shell.failed);
        assertEquals(3, shell.item.getInt("exit_code"));
        assertEquals("no\n", shell.item.getString("aggregated_output"));

        Files.writeString(dir.resolve("a.txt"), "one\ntwo\nthree\n");
        // The hunk keeps the context line " one" and replaces "two" with "2", and a second section
        // adds b.txt with one line, so a.txt becomes "one\n2\nthree\n".
        String patch = "*** Begin Patch\n*** Update File: a.txt\n@@\n one\n-two\n+2\n*** Add File: b.txt\n+new\n*** End Patch";
        assertFalse(tools.call("apply_patch", new JSONObject().put("input", patch).toString()).failed);
        assertEquals("one\n2\nthree\n", Files.readString(dir.resolve("a.txt")));
        assertEquals("new\n", Files.readString(dir.resolve("b.txt")));
        // The same hunk, sent through the shell heredoc form, no longer matches because "two" is
        // gone; c.txt must not exist afterwards, so a failed patch adds no files, not even its Add
        // File section.
        AgentToolExecutor.Result stale = tools.call("shell_command", new JSONObject().put("command",
                "apply_patch <<'EOF'\n" + patch.replace("b.txt", "c.txt") + "\nEOF").toString());
        assertTrue(stale.failed);
        assertTrue(stale.output.toString().contains("context not found"));
        assertFalse(Files.exists(dir.resolve("c.txt")));

        // An extra key x makes the finish fail validation: the result is not terminal, passed is
        // false, the message names the key, and no result.json is written.
        AgentToolExecutor.Result rejected = tools.call("recorder_tools", finish("{\"status\":\"done\",\"summary\":\"s\",\"x\":1}"));
        assertFalse(rejected.terminal);
        assertFalse(rejected.finish.getBoolean("passed"));
        assertTrue(rejected.output.toString().contains("Unknown finish key: x"));
        assertFalse(Files.exists(dir.resolve("result.json")));
    }

    @Test
    void imagesArePathsInsideTheFolderAndOnlyWhereAllowed(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("shot.png"), new byte[] {1, 2, 3});
        BuiltinTools viewer = new BuiltinTools(dir, new CodexJobFolder(dir), true, environment());
        Object image = viewer.call("view_image", "{\"path\":\"shot.png\"}").output;
        // Image output is an array of content parts, and the first part holds a data URL with the
        // png media type.
        assertEquals("data:image/png;base64,AQID", ((JSONArray) image).getJSONObject(0).getString("image_url"));
        // A path that climbs out through .., or an absolute path outside the folder, fails;
        // malformed argument JSON and unknown tool names come back as messages in the output
        // rather than as thrown exceptions.
        assertTrue(viewer.call("view_image", "{\"path\":\"../shot.png\"}").failed);
        assertTrue(viewer.call("read_file", "{\"path\":\"/etc/hostname\"}").failed);
        assertTrue(viewer.call("read_file", "{\"path\":").output.toString().contains("is not valid JSON"));
        assertTrue(viewer.call("delete_all", "{}").output.toString().contains("unsupported call:"));

        // With image viewing off, view_image is missing from the definitions, and calling it
        // anyway fails.
        BuiltinTools blind = new BuiltinTools(dir, new CodexJobFolder(dir), false, environment());
        assertFalse(blind.definitions().toString().contains("view_image"));
        assertTrue(blind.call("view_image", "{\"path\":\"shot.png\"}").failed);
    }
}
