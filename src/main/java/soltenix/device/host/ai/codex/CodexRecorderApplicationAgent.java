/*
 * Starts one AI task from the command line. The task file names the prompt, the task keys, the
 * folders, the model route and endpoint; every engine event is printed as one JSON line as it
 * comes and the outcome is printed last. Ctrl-C stops the task through the engine's stop(), and
 * the outcome of the stopped task is still printed.
 */
package soltenix.device.host.ai.codex;

import soltenix.device.host.ai.agent.BuiltinAgentEngine;
import soltenix.recorder.agent.RecorderAgentFailureException;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** The task runner's start. */
public final class CodexRecorderApplicationAgent {
    /** What an engine takes from the host. */
    public record Context(CodexEngineLocator locator, Map<String, String> parentEnvironment, Duration idleTimeout) {
    }

    private CodexRecorderApplicationAgent() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: CodexRecorderApplicationAgent TASK_FILE.json");
            System.exit(2);
        }
        System.exit(run(Path.of(args[0]), System.out));
    }

    /** Runs the task the file describes and returns the exit code. */
    static int run(Path taskFile, PrintStream out) throws IOException, InterruptedException {
        JSONObject spec = new JSONObject(Files.readString(taskFile));
        Context context = new Context(new CodexEngineLocator(Path.of(spec.optString("skill", "skills/recorder/SKILL.md"))),
                System.getenv(), Duration.ofSeconds(spec.optLong("idleTimeoutSeconds", 480)));
        AgentEngine engine = new BuiltinAgentEngine(context);
        try {
            AgentEngine.Prepared prepared = engine.prepare();
            out.println(new JSONObject().put("type", "prepared").put("engine", engine.name())
                    .put("skill", prepared.skill().toString()).put("version", prepared.version()));
        } catch (RecorderAgentFailureException failure) {
            out.println(new JSONObject().put("type", "prepare.failed").put("code", failure.code())
                    .put("message", failure.getMessage()));
            return 2;
        }
        return execute(engine, spec, out);
    }

    private static int execute(AgentEngine engine, JSONObject spec, PrintStream out) throws IOException,
            InterruptedException {
        AtomicBoolean stopping = new AtomicBoolean();
        CountDownLatch printed = new CountDownLatch(1);
        // The hook waits for the outcome line, so a stopped task still reports what it did.
        Thread hook = new Thread(() -> {
            stopping.set(true);
            engine.stop();
            try {
                printed.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        });
        Runtime.getRuntime().addShutdownHook(hook);
        try {
            AgentEngine.EngineOutcome outcome = engine.execute(run(spec, new AgentEngine.Events(out::println), stopping));
            out.println(outcome(outcome));
            return outcome.exitCode;
        } catch (Exception failure) {
            String code = failure instanceof RecorderAgentFailureException known ? known.code() : "AI_ENGINE_FAILED";
            out.println(new JSONObject().put("type", "outcome").put("exitCode", 1).put("errorCode", code)
                    .put("message", String.valueOf(failure.getMessage())));
            return 1;
        } finally {
            printed.countDown();
            removeHook(hook);
        }
    }

    private static void removeHook(Thread hook) {
        try {
            Runtime.getRuntime().removeShutdownHook(hook);
        } catch (IllegalStateException shuttingDown) {
            // The JVM is already stopping and runs the hook itself.
        }
    }

    private static AgentEngine.Run run(JSONObject spec, AgentEngine.Events events, AtomicBoolean stopping)
            throws IOException {
        Path work = folder(spec, "work");
        JSONObject route = spec.getJSONObject("route");
        JSONObject egress = spec.getJSONObject("egress");
        return new AgentEngine.Run(spec.getJSONObject("task"), spec.getString("prompt"), folder(spec, "output"),
                new CodexJobFolder(work), folder(spec, "record"), events,
                new AgentEngine.Route(route.getString("model"), route.optBoolean("imagesAllowed"),
                        route.optInt("contextWindowTokens"), route.optString("backend", "hosted")),
                new AgentEngine.Egress(egress.getString("baseUrl"), egress.optString("capability", "")), stopping::get);
    }

    /** A folder the task file names, created when it is missing. */
    private static Path folder(JSONObject spec, String key) throws IOException {
        return Files.createDirectories(Path.of(spec.getString(key)).toAbsolutePath().normalize());
    }

    private static JSONObject outcome(AgentEngine.EngineOutcome outcome) {
        return new JSONObject().put("type", "outcome").put("exitCode", outcome.exitCode)
                .put("stopped", outcome.stopped).put("idle", outcome.idle).put("hostEnded", outcome.hostEnded)
                .put("outputTruncated", outcome.outputTruncated).put("durationMs", outcome.durationMs)
                .putOpt("diagnostics", outcome.diagnostics).putOpt("gateProblems", outcome.gateProblems)
                .put("record", outcome.record);
    }
}
