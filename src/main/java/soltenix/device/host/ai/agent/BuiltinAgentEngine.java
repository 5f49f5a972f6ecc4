/*
 * Runs an AI agent task inside the host process. execute starts a daemon worker thread running
 * Loop, then polls every 500 ms for a stop, the total task time limit or idleness, and cancels the
 * worker if any of these fires. Loop builds a conversation of developer and user messages and
 * sends it whole to the model through ResponsesStream on every request. It runs each returned
 * function call through an AgentToolExecutor and appends the results, until a turn ends without
 * calls, a tool reports a terminal success, or a host limit ends the task. Progress goes out as
 * JSON events through run.events(), each model turn is appended to transcript.jsonl with images
 * and private calls redacted, and counters are written into the outcome record; stop() reaches the
 * running worker through the shared stream and worker references.
 */
package soltenix.device.host.ai.agent;

import soltenix.core.logging.Log;
import soltenix.device.host.ai.codex.AgentEngine;
import soltenix.device.host.ai.codex.CodexConfig;
import soltenix.device.host.ai.codex.CodexEngineLocator;
import soltenix.device.host.ai.codex.CodexJobFolder;
import soltenix.device.host.ai.codex.CodexRecorderApplicationAgent;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.recorder.agent.RecorderAgentFailureException;
import soltenix.recorder.tools.GateReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AgentEngine under the name "builtin". stop() reaches only the worker most recently
 * registered by execute and the stream that worker published.
 */
public final class BuiltinAgentEngine implements AgentEngine {

    /** Built-in engine prompt resources bundled with the application. */
    static final String RESOURCES = "/soltenix/device/host/ai/agent/";

    /** Maximum idle time with no model stream activity. */
    static final Duration STREAM_IDLE = Duration.ofSeconds(300);

    /** Retries after a stalled model stream. */
    static final int MAX_STALL_RETRIES = 2;

    /** Base pause between model retries. */
    static final Duration STALL_BACKOFF = Duration.ofSeconds(2);

    /** Model request counts that trigger a wrap-up reminder. */
    static final int[] BUDGET_NOTES = {20, 35, 50};

    /** True only for results that show the model called a tool wrong. */
    static boolean malformedCall(Object output) {
        // Non-string outputs such as image arrays are never counted as malformed.
        if (!(output instanceof String text)) return false;
        // A case-sensitive substring test where any one marker is enough; for example an output
        // "Unknown command: foo" matches.
        for (String marker : MALFORMED_CALL) if (text.contains(marker)) return true;
        return false;
    }

    /**
     * Searched only by malformedCall, whose result counts toolCallFailures and does not change
     * control flow.
     */
    private static final String[] MALFORMED_CALL = {
            "failed to parse function arguments", "unsupported call:", "TOOL_NOT_ALLOWED",
            "Unknown command:", "Unknown option:", "Unknown finish key", "Unknown apply key",
            "Unknown application key", "has an unknown key", "is not a JSON object",
            "is not valid JSON", "text after the JSON value"};

    /** Sent when the model stops calling tools while the result file is still missing. */
    static final String UNFINISHED = "[SolteNix] resultFile is not written yet, so this operation has not finished and the user has received nothing. Continue with tool calls now: make the change with apply and finish, or finish with status needs_input and questions when a decision is missing. Reply in text only after finish succeeded.";

    /** Unfinished-reminders per task. */
    static final int MAX_UNFINISHED_REMINDERS = 2;

    /** Returned when a screenshot the conversation already shows is asked for again. */
    static final String REPEATED_IMAGE = "[SolteNix] This screenshot is already in this conversation, unchanged and not elided: use that copy instead of opening it again. If you are looking for something the screenshots do not show, stop searching: decide from the evidence you have, or ask the user with needs_input.";

    /**
     * Fallback budgets in tokens, used by fitContext when the route states no window: 128,000 for
     * the "byok" backend and 120,000 for any other.
     */
    static final int HOSTED_CONTEXT_TOKENS = 120_000;
    static final int BYOK_CONTEXT_TOKENS = 128_000;

    /**
     * The locator supplies the verified skill in prepare; parentEnvironment is handed to
     * BuiltinTools when no tool factory is set.
     */
    private final CodexEngineLocator locator;
    private final Map<String, String> parentEnvironment;
    /**
     * idleTimeout is compared in execute against the time since run.lastActivity(); taskTimeout
     * caps the wall time since execute began.
     */
    private final Duration idleTimeout;
    private final Duration taskTimeout;

    /** The wrap-up note due after this request, or null. Fires once per threshold. */
    static String budgetNote(int requests) {
        // Example: requests 35 returns the note and 36 returns null. The leading blank lines let
        // it be appended to a text tool output; the developer-message path trims them.
        for (int threshold : BUDGET_NOTES) if (requests == threshold) return "\n\n"
                + "[SolteNix] This task has used " + requests + " model requests. Wrap up now: make the remaining change"
                + " in one apply call with finish, or, if it cannot be done, write a failed or needs_input result"
                + " that names the exact problem. Do not retry variations of a failing call.";
        return null;
    }

    /** Whether the most recent output for a call is still a full image. */
    static boolean stillShown(JSONArray input, String callId) {
        // Scans from the end so only the latest output for the call counts; an image output
        // followed later by a string output for the same call yields false.
        for (int i = input.length() - 1; i >= 0; i--) {
            JSONObject item = input.optJSONObject(i);
            if (item == null || !"function_call_output".equals(item.optString("type"))
                    || !callId.equals(item.optString("call_id"))) continue;
            // An array output is taken as still carrying the image; any other value means it has
            // been replaced. A call id with no output at all falls through to false.
            return item.opt("output") instanceof JSONArray;
        }
        return false;
    }

    /** Whether this moment gets the unfinished-reminder instead of being allowed to end. */
    static boolean remindUnfinished(int sent, Path resultFile) {
        // Example: with sent 1 and no regular file at the path the result is true; with sent 2 it
        // is false whatever the file, so the loop ends the turn. A directory at that path does not
        // count as written.
        return sent < MAX_UNFINISHED_REMINDERS && !Files.isRegularFile(resultFile);
    }

    /**
     * Where this task's result must appear: a relative name is relative to the
     * work folder, and no name means result.json in the output folder.
     */
    static Path resultFile(Run run) {
        // A null task, a missing key and a blank value all fall back to result.json in the output
        // folder.
        String named = run.task() == null ? "" : run.task().optString("resultFile", "");
        if (named.isBlank()) return run.output().resolve("result.json");
        Path path = Path.of(named);
        // Example: "out/r.json" with work folder /w becomes /w/out/r.json; an absolute name is
        // returned unchanged.
        return path.isAbsolute() ? path : run.folder().work().resolve(path).normalize();
    }

    /**
     * Atomic and volatile because stop() reads these from another thread while execute and the
     * worker set them.
     */
    private final AtomicReference<ResponsesStream> stream = new AtomicReference<>();
    private final AtomicReference<Thread> worker = new AtomicReference<>();
    private volatile boolean stopped;
    /**
     * Both stay null when the engine is built without tools and transport; Loop then creates
     * BuiltinTools, and ResponsesStream receives a null transport.
     */
    private AgentToolExecutor.Factory toolFactory;
    private AgentModelTransport modelTransport;
    /**
     * Multiplied by the attempt number in send, so the default gives pauses of 2 s and then 4 s.
     */
    private Duration stallBackoff = STALL_BACKOFF;

    /** Backoff between model retries. */
    BuiltinAgentEngine stallBackoff(Duration backoff) {
        // Package-private setter returning this for chaining; a null backoff throws
        // NullPointerException.
        stallBackoff = Objects.requireNonNull(backoff);
        return this;
    }

    public BuiltinAgentEngine(CodexRecorderApplicationAgent.Context context, AgentToolExecutor.Factory tools,
            AgentModelTransport transport) {
        // Takes locator, environment and idle timeout from the context and uses
        // GateReport.MAX_TASK_DURATION as the task limit.
        this(context.locator(), context.parentEnvironment(), context.idleTimeout(), tools, transport);
    }

    public BuiltinAgentEngine(CodexEngineLocator locator, Map<String, String> parentEnvironment,
            Duration idleTimeout, AgentToolExecutor.Factory tools, AgentModelTransport transport) {
        this(locator, parentEnvironment, idleTimeout, tools, transport, GateReport.MAX_TASK_DURATION);
    }

    /**
     * Only this constructor chain sets toolFactory and modelTransport, and it requires both to be
     * non-null.
     */
    BuiltinAgentEngine(CodexEngineLocator locator, Map<String, String> parentEnvironment,
            Duration idleTimeout, AgentToolExecutor.Factory tools, AgentModelTransport transport, Duration taskTimeout) {
        this(locator, parentEnvironment, idleTimeout, taskTimeout);
        toolFactory = Objects.requireNonNull(tools);
        modelTransport = Objects.requireNonNull(transport);
    }

    public BuiltinAgentEngine(CodexRecorderApplicationAgent.Context context) {
        // No tools or transport are given, so toolFactory and modelTransport stay null.
        this(context.locator(), context.parentEnvironment(), context.idleTimeout());
    }

    BuiltinAgentEngine(CodexEngineLocator locator, Map<String, String> parentEnvironment, Duration idleTimeout) {
        this(locator, parentEnvironment, idleTimeout, GateReport.MAX_TASK_DURATION);
    }

    private BuiltinAgentEngine(CodexEngineLocator locator, Map<String, String> parentEnvironment,
                               Duration idleTimeout, Duration taskTimeout) {
        // Only locator and taskTimeout are required; a null environment becomes System.getenv()
        // and a null idle timeout becomes 8 minutes.
        this.locator = Objects.requireNonNull(locator, "locator");
        this.parentEnvironment = parentEnvironment == null ? System.getenv() : parentEnvironment;
        this.idleTimeout = idleTimeout == null ? Duration.ofMinutes(8) : idleTimeout;
        this.taskTimeout = Objects.requireNonNull(taskTimeout);
    }

    @Override public String name() {
        return "builtin";
    }

    @Override public Prepared prepare() throws RecorderAgentFailureException {
        // The manifest implementation version is absent when the classes are not run from a
        // packaged jar with that entry, and "development" is reported instead.
        String version = BuiltinAgentEngine.class.getPackage().getImplementationVersion();
        return new Prepared(locator.verifiedSkill(), version == null ? "development" : version);
    }

    @Override public String toolsCommand(CodexJobFolder folder) {
        // The folder is not consulted; the command name is always the same.
        return "recorder-tools";
    }

    /**
     * The calling thread only supervises while all model and tool work happens on the worker. It
     * returns the filled outcome, and throws AI_CANCELLED before starting when a stop has already
     * been requested.
     */
    @Override public EngineOutcome execute(Run run) throws Exception {
        EngineOutcome outcome = new EngineOutcome();
        long started = System.nanoTime();
        boolean timedOut = false;
        boolean supervisorInterrupted = false;
        Loop loop = new Loop(run, outcome);
        // Daemon, so a worker that outlives its cancel cannot keep the JVM running.
        Thread thread = new Thread(loop, "soltenix-ai-builtin-engine");
        thread.setDaemon(true);
        // Registered before the stop check and the start, so a concurrent stop() can already find
        // the thread.
        worker.set(thread);
        // Stall detection measures from the moment prompting starts.
        run.events().touch();
        // stopped is never reset in this class, so after stop() every later execute on this
        // instance throws here.
        if (stopped || run.stopped()) throw new RecorderAgentFailureException("AI_CANCELLED", "AI task stopped.",
                null);
        thread.start();
        try {
            while (thread.isAlive()) {
                // The 500 ms join bounds how late a stop, timeout or idle end is noticed.
                thread.join(500L);
                if (stopped || run.stopped()) {
                    outcome.stopped = true;
                    break;
                }
                // The checks run in order, so when several hold in the same pass a stop wins over
                // a timeout and a timeout over idleness.
                if (System.nanoTime() - started >= taskTimeout.toNanos()) {
                    timedOut = true;
                    outcome.hostEnded = "AI_TASK_TIMEOUT";
                    break;
                }
                // run.lastActivity() is read on the System.nanoTime() scale; an idle end leaves
                // diagnostics unset further down.
                if (System.nanoTime() - run.lastActivity() > idleTimeout.toNanos()) {
                    outcome.idle = true;
                    break;
                }
            }
        } catch (InterruptedException interrupted) {
            Log.warn("BuiltinAgentEngine", "Failure: %s", FailureDiagnostics.describe(interrupted));
            // Interrupting the supervisor counts as a stop; the interrupt flag is restored for the
            // caller after the grace join below, which a set flag would end at once.
            outcome.stopped = true;
            supervisorInterrupted = true;
        }
        if (thread.isAlive()) {
            // cancel closes the model stream and interrupts the worker, ending a pending read or a
            // stall backoff sleep.
            cancel(thread);
            // A worker still alive after the grace period is recorded as leaked.
            thread.join(5_000L);
            // Only the count 1 is recorded; the worker keeps running in the background.
            if (thread.isAlive()) outcome.record.put("leakedThreads", 1);
        }
        // compareAndSet leaves a worker registered by a newer execute in place.
        worker.compareAndSet(thread, null);
        if (supervisorInterrupted) Thread.currentThread().interrupt();
        // Runs after the worker was cancelled, so the timeout's error events come from this
        // thread; clearing stopped keeps a timeout reported as a host end rather than a user stop.
        if (timedOut) {
            outcome.stopped = false;
            outcome.diagnostics = "The AI task exceeded its time limit and was stopped before finishing.";
            loop.endByHost("AI_TASK_TIMEOUT", outcome.diagnostics);
            outcome.record.put("hostEnded", "AI_TASK_TIMEOUT");
        } else if (loop.failure != null && !outcome.stopped && !outcome.idle) {
            // Only a fault that is not a stop or idle end gets diagnostics.
            outcome.diagnostics = diagnostics(loop.failure);
        }
        // Covers the whole execute, including the grace wait for a cancelled worker.
        outcome.durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
        return outcome;
    }

    /** The fault in full: what kind it is, then our own stack frames and where the call came from. */
    static String diagnostics(Throwable failure) {
        // Example: with frames [lib, lib, soltenix.A, lib, soltenix.B], the first three are shown
        // whatever their class, the fourth is skipped and the fifth is shown. At most 8 soltenix
        // frames are printed, plus any others among the first three.
        StringBuilder text = new StringBuilder(FailureDiagnostics.describe(failure));
        int shown = 0;
        StackTraceElement[] frames = failure.getStackTrace();
        for (int index = 0; index < frames.length && shown < 8; index++) {
            boolean ours = frames[index].getClassName().startsWith("soltenix.");
            if (!ours && index >= 3) continue;
            text.append("\n    at ").append(frames[index]);
            if (ours) shown++;
        }
        return text.toString();
    }

    /** Cancel owns only the stream; worker interruption covers sleeps. */
    private void cancel(Thread thread) {
        // The stream is cancelled before the interrupt so that a pending model read returns; the
        // interrupt then ends Thread.sleep in the stall backoff.
        ResponsesStream current = stream.get();
        if (current != null) current.cancel();
        thread.interrupt();
    }

    @Override public void stop() {
        // The flag is set before cancelling, so code that checks stopped after an interrupted call
        // sees it, and a stop before execute starts makes execute throw AI_CANCELLED.
        stopped = true;
        Thread thread = worker.get();
        if (thread != null) cancel(thread);
    }

    /**
     * Per-run state for one execute. It holds the conversation that is resent whole on each
     * request, plus counters that run() copies into the outcome record on every exit; execute
     * reads failure from the supervising thread.
     */
    private final class Loop implements Runnable {
        final Run run;
        final EngineOutcome outcome;
        /**
         * The whole conversation, sent in full with each request and shortened in place by
         * fitContext; transcriptIndex marks how much of it the transcript already holds.
         */
        final JSONArray input = new JSONArray();
        final AgentToolExecutor tools;
        final FailureHints hints = new FailureHints();
        final JSONObject usage = new JSONObject().put("input_tokens", 0L).put("cached_input_tokens", 0L)
                .put("cache_write_input_tokens", 0L)
                .put("output_tokens", 0L).put("reasoning_output_tokens", 0L);
        /**
         * Count per tool name, including the private initial call and calls answered by the
         * repeated-image shortcut.
         */
        final JSONObject toolCalls = new JSONObject();
        final ContextBudget budgetTracker = new ContextBudget();
        /** image path to the call that put it in the conversation. */
        final Map<String, String> imageCalls = new HashMap<>();
        /** Calls redacted in the transcript and on the task page. */
        final Set<String> privateCalls = new HashSet<>();
        /**
         * One counter for every emitted "item_N" id, shared by tool calls and streamed messages,
         * so ids stay unique within the run.
         */
        int items;
        /**
         * Incremented once per request before sending, so stall retries of that request do not
         * count again.
         */
        int requests;
        /** Unfinished-reminders sent so far. */
        int unfinishedReminders;
        /** Finish calls made so far. */
        int finishAttempts;
        /**
         * Rejected finishes over the run; reaching 3 ends the task once the current batch of calls
         * has run.
         */
        int finishRejections;
        /** Tool calls rejected as malformed. */
        int toolCallFailures;
        /** Whether the first finish call of the run passed; written into the record. */
        boolean firstFinishPassed;
        /** True when the last tool call succeeded and ends the turn. */
        boolean terminalTool;
        /** Rejection counts by problem code over the whole run. */
        final JSONObject rejectionCodes = new JSONObject();
        /** Problems from the most recent rejected finish. */
        JSONArray lastProblems = new JSONArray();
        /**
         * Summed wall time inside tools.call; repeated-image shortcuts add nothing.
         */
        long toolNanos;
        /**
         * Volatile because execute reads it from the supervising thread after the worker ends.
         */
        volatile Throwable failure;
        /** First input message not yet written to the transcript. */
        private int transcriptIndex;

        Loop(Run run, EngineOutcome outcome) {
            this.run = run;
            this.outcome = outcome;
            // Without a factory, BuiltinTools works in the run's output folder and follows whether
            // the route allows images.
            tools = toolFactory == null ? new BuiltinTools(run.output(), run.folder(), run.route().imagesAllowed(),
                    parentEnvironment) : toolFactory.create(run);
        }

        @Override public void run() {
            // Created or truncated once per run and closed on every exit; record() swallows its
            // own write errors, so only opening the file can fail the run here.
            try (Writer transcript = Files.newBufferedWriter(run.record().resolve("transcript.jsonl"),
                    StandardCharsets.UTF_8)) {
                loop(transcript);
            } catch (InterruptedException stop) {
                Log.warn("BuiltinAgentEngine", "Failure: %s", FailureDiagnostics.describe(stop));
                // A host timeout is not a user stop.
                if (!"AI_TASK_TIMEOUT".equals(outcome.hostEnded)) outcome.stopped = true;
            } catch (Throwable unexpected) {
                Log.warn("BuiltinAgentEngine", "Failure: %s",
                        FailureDiagnostics.describe(unexpected));
                // Kept so execute can build diagnostics. A failed required initial observation
                // also lands here, as an IOException with hostEnded already set.
                failure = unexpected;
                fail("The built-in AI engine failed: " + unexpected);
                outcome.exitCode = 1;
            } finally {
                // Recorded on every exit.
                outcome.record.put("modelTurns", requests).put("toolCalls", toolCalls)
                        .put("toolWallMs", toolNanos / 1000000L).put("contextElisions", budgetTracker.elisions())
                        .put("finishAttempts", finishAttempts).put("finishRejections", finishRejections)
                        .put("finishRejectionCodes", rejectionCodes)
                        .put("toolCallFailures", toolCallFailures);
                // Written only after at least one finish, so an absent key means no finish was
                // attempted.
                if (finishAttempts > 0) outcome.record.put("firstFinishPassed", firstFinishPassed);
                if (!outcome.hostEnded.isEmpty()) outcome.record.put("hostEnded", outcome.hostEnded);
            }
        }

        /**
         * The input starts with developer instructions and permissions, then the environment
         * context, then the user prompt, then the optional initial call and its output. It returns
         * normally once a turn has ended and throws InterruptedException when the stop flags end
         * the while loop.
         */
        private void loop(Writer transcript) throws Exception {
            long promptStart = System.nanoTime();
            String threadId = UUID.randomUUID().toString();
            // Sent once per run before any request. Each ended turn then emits either
            // turn.completed or, through fail, error and turn.failed; a stop emits neither.
            emit(new JSONObject().put("type", "thread.started").put("thread_id", threadId));
            emit(new JSONObject().put("type", "turn.started"));
            input.put(message("developer", text(resource("builtin-developer-instructions.md")),
                    text(platformText(resource("codex-permissions.txt")))));
            input.put(message("user", text(environmentContext(run.output()))));
            input.put(message("user", text(run.prompt())));
            // Tool definitions and instructions are built once and reused unchanged in every
            // request.
            JSONArray definitions = tools.definitions();
            // One instruction string for the whole turn.
            String instructions = platformText(resource("codex-base-instructions.md"));
            // A tool may supply a first call whose exchange is kept private.
            JSONObject initial = tools.initialToolCall();
            if (initial != null) {
                // The supplied call gets a fresh call id and is marked private before it enters
                // input, so its display and transcript are redacted; passing true makes a failure
                // of this call end the run.
                initial.put("type", "function_call").put("call_id", "call_" + UUID.randomUUID());
                privateCalls.add(initial.getString("call_id"));
                input.put(initial);
                input.put(runCall(initial, true));
                Log.info("BuiltinAgentEngine", "describe_timing phase=first_prompt jobId=%s elapsedMs=%d",
                        run.task().getString("flowId"), (System.nanoTime() - promptStart) / 1_000_000L);
            }
            // One client per run, published in stream so that cancel() from another thread can
            // close it.
            ResponsesStream client = new ResponsesStream(run.egress().baseUrl(), run.egress().capability(),
                    STREAM_IDLE, modelTransport);
            stream.set(client);
            while (!stopped && !run.stopped()) {
                // A runaway loop is ended in code, with its reason written down.
                if (requests >= 80) {
                    endByHost("AI_REQUEST_LIMIT",
                            "The task reached the limit of 80 model requests without a finished result.");
                    return;
                }
                // A context that would overflow the model is reduced before the request leaves.
                fitContext();
                // With store false, the encrypted reasoning content requested through include
                // comes back in the output items, which are appended to input and so resent on
                // later requests; the same threadId is sent as prompt_cache_key on every request.
                JSONObject request = new JSONObject()
                        .put("model", run.route().model())
                        .put("instructions", instructions)
                        .put("input", input)
                        .put("tools", definitions)
                        .put("tool_choice", "auto")
                        .put("parallel_tool_calls", true)
                        .put("reasoning", new JSONObject().put("effort", "medium").put("summary", "auto"))
                        .put("store", false)
                        .put("stream", true)
                        .put("include", new JSONArray().put("reasoning.encrypted_content"))
                        .put("prompt_cache_key", threadId);
                requests++;
                ResponsesStream.Turn turn = send(client, request);
                // Null means send gave up after repeated stalls and has already ended the task as
                // the host.
                if (turn == null) return;
                // Recorded before the failure checks so that failed and incomplete turns still
                // reach the transcript.
                record(transcript, turn);
                if (turn.usage != null) addUsage(turn.usage);
                // Output items, reasoning and messages included, are appended before any call
                // runs, so every tool output follows its call in input.
                for (JSONObject item : turn.output) input.put(item);
                // Reported usage updates the context estimate.
                if (turn.usage != null) budgetTracker.reported(
                        turn.usage.optLong("input_tokens", 0L) + turn.usage.optLong("output_tokens", 0L),
                        input.length());
                // A non-zero HTTP status or any failure text ends the run without a retry; send
                // retries only stalls.
                if (turn.httpStatus > 0 || !turn.failure.isEmpty()) {
                    fail(turn.failure.isEmpty() ? "HTTP " + turn.httpStatus : turn.failure);
                    outcome.exitCode = 1;
                    return;
                }
                // An empty incomplete reason is reported as max_output_tokens.
                if (turn.incomplete) {
                    outcome.outputTruncated = true;
                    fail("Incomplete response returned, reason: " + (turn.incompleteReason.isEmpty()
                            ? "max_output_tokens" : turn.incompleteReason));
                    outcome.exitCode = 1;
                    return;
                }
                List<JSONObject> calls = new ArrayList<>();
                for (JSONObject item : turn.output) if ("function_call".equals(item.optString("type"))) calls.add(item);
                // Example: the first two replies without calls and without a result file each get
                // the UNFINISHED note and another request; a third such reply ends the turn with
                // exit code 0 even without the file.
                if (calls.isEmpty()) {
                    if (remindUnfinished(unfinishedReminders, resultFile(run))) {
                        unfinishedReminders++;
                        outcome.record.put("unfinishedReminders", unfinishedReminders);
                        input.put(message("developer", text(UNFINISHED)));
                        continue;
                    }
                    emit(new JSONObject().put("type", "turn.completed").put("usage", usage));
                    outcome.exitCode = 0;
                    return;
                }
                // A call whose arguments were cut off is truncation, not a
                // malformed call the model can be asked to retry.
                for (JSONObject call : calls) {
                    // All calls are checked before any of them runs, so a batch with one cut-off
                    // call runs none.
                    if (cutOff(call.optString("arguments", ""))) {
                        outcome.outputTruncated = true;
                        fail("failed to parse function arguments: EOF while parsing a string");
                        outcome.exitCode = 1;
                        return;
                    }
                }
                JSONObject last = null;
                // Calls run one at a time in the model's order, although the request allows
                // parallel calls; a stop between calls throws, and the remaining calls get no
                // output.
                for (JSONObject call : calls) {
                    if (stopped || run.stopped()) throw new InterruptedException("stopped");
                    last = runCall(call, false);
                    input.put(last);
                    // A terminal success ends the turn at once; later calls in the same batch are
                    // not run and get no output.
                    if (terminalTool) {
                        emit(new JSONObject().put("type", "turn.completed").put("usage", usage));
                        outcome.exitCode = 0;
                        return;
                    }
                }
                // Repeated rejected finishes end the task.
                if (finishRejections >= 3) {
                    outcome.gateProblems = lastProblems;
                    endByHost("AI_CHECKS_NOT_PASSED",
                            "The automation did not pass the checks after " + finishRejections + " finish attempts.");
                    return;
                }
                // The wrap-up note rides on the last tool output when it is text,
                // otherwise it goes as a developer message.
                String note = budgetNote(requests);
                // last is non-null whenever calls ran; changing it edits the object already
                // appended to input.
                if (note != null && last != null) {
                    if (last.opt("output") instanceof String) {
                        last.put("output", last.getString("output") + note);
                    } else {
                        input.put(message("developer", text(note.trim())));
                    }
                    // Counts notes delivered by either route.
                    outcome.record.put("budgetNotes", outcome.record.optInt("budgetNotes") + 1);
                }
            }
            // Reached only when a stop flag ends the while loop; run() treats the exception as a
            // stop.
            throw new InterruptedException("stopped");
        }

        /** Normalized screenshot path; null when it cannot be read. */
        private String imageKey(String arguments) {
            // Example: {"path":"Shots/A.png"} with output folder /o becomes "/o/shots/a.png", so
            // spellings of the same path that differ by case or dot segments share one key.
            // Unparseable arguments and invalid paths yield null.
            try {
                String path = new JSONObject(arguments).optString("path", "").trim();
                if (path.isEmpty()) return null;
                return run.output().resolve(path).normalize().toString().toLowerCase(Locale.ROOT);
            } catch (RuntimeException unreadable) {
                Log.warn("BuiltinAgentEngine", "Failure: %s", FailureDiagnostics.describe(unreadable));
                return null;
            }
        }

        /**
         * Whether the latest thing in the conversation for this call is still the
         * image itself. Elision replaces it with a short string, after which the
         * request is answered fresh instead of being told to reread.
         */
        private boolean stillShown(String callId) {
            return BuiltinAgentEngine.stillShown(input, callId);
        }

        private JSONObject runCall(JSONObject call, boolean required) throws IOException {
            String name = call.optString("name");
            String arguments = call.optString("arguments", "");
            // The id is taken before any early return, so every call, a repeated image included,
            // uses one.
            String id = "item_" + items++;
            toolCalls.put(name, toolCalls.optInt(name, 0) + 1);
            // Privacy is decided by call id, which is marked either for the initial call or in
            // record() before the batch runs.
            boolean redacted = privateCalls.contains(call.optString("call_id"));
            String display = redacted ? "[native recorder-tools call redacted]"
                    : startedDisplay(name, arguments);
            // Plan updates and patches get no started item.
            JSONObject started = new JSONObject().put("type", "command_execution")
                    .put("command", BuiltinTools.command(display, "", 0).getString("command"))
                    .put("aggregated_output", "")
                    .put("exit_code", JSONObject.NULL)
                    .put("status", "in_progress");
            // The started item is built for every call but emitted only for calls that are not
            // plans or patches; the completed item later reuses the same id.
            if (!"update_plan".equals(name) && !"apply_patch".equals(name) && !isShellPatch(name, arguments)) {
                emit(new JSONObject().put("type", "item.started").put("item", started.put("id", id)));
            }
            // A screenshot still shown in the conversation is not sent again.
            String image = "view_image".equals(name) ? imageKey(arguments) : null;
            String shownBy = image == null ? null : imageCalls.get(image);
            // Example: call A viewed /o/a.png and its latest output is still an image array, so a
            // later view of that path returns REPEATED_IMAGE without running the tool. Once A's
            // output is no longer an array, the image is loaded again.
            if (shownBy != null && stillShown(shownBy)) {
                outcome.record.put("repeatedImages", outcome.record.optInt("repeatedImages") + 1);
                emit(new JSONObject().put("type", "item.completed")
                        .put("item", BuiltinTools.command(startedDisplay(name, arguments), REPEATED_IMAGE, 0)
                                .put("id", id)));
                return new JSONObject().put("type", "function_call_output").put("call_id", call.optString("call_id"))
                        .put("output", REPEATED_IMAGE);
            }
            long begin = System.nanoTime();
            var result = tools.call(name, arguments);
            // Only the initial call is required; its failure throws with hostEnded set, and run()
            // reports it as an unexpected failure carrying that code.
            if (required && result.failed) {
                // The initial observation is required.
                outcome.hostEnded = AgentToolExecutor.INITIAL_OBSERVATION_UNAVAILABLE;
                throw new IOException(outcome.hostEnded, result.failure);
            }
            // Overwritten by every executed call, so only the call just run decides whether the
            // turn ends.
            terminalTool = !result.failed && result.terminal;
            toolNanos += System.nanoTime() - begin;
            // Activity is refreshed once the tool returns.
            run.events().touch();
            // Only an image array output registers the call, so later views of that path are
            // compared against this call.
            if (image != null && result.output instanceof JSONArray) imageCalls.put(image, call.optString("call_id"));
            if (result.failed && malformedCall(result.output)) toolCallFailures++;
            // noteFinish runs before the rejection suffix below, so the count it quotes includes
            // this rejection; the first rejected finish reads "rejected 1 of 3 times".
            if (result.finish != null) noteFinish(result.finish);
            if (result.item != null) {
                // The model still receives the real result; only the emitted item is redacted.
                JSONObject item = new JSONObject(result.item.toString()).put("id", id);
                if (redacted) item.put("command", display).put("aggregated_output", display);
                emit(new JSONObject().put("type", "item.completed").put("item", item));
            }
            Object output = result.output;
            // Known failures get a hint appended.
            if (result.failed && output instanceof String text) {
                // Hints are looked up only for string failures; image outputs are left as they
                // are.
                String hint = hints.failed(name, text);
                if (hint != null) {
                    output = output + hint;
                    outcome.record.put("failureHints", outcome.record.optInt("failureHints") + 1);
                }
            }
            // A rejected finish states how many rejections the task has left.
            if (result.finish != null && !result.finish.optBoolean("passed") && output instanceof String
                    && finishRejections < 3) {
                // After the third rejection this suffix is skipped and the loop ends the task
                // after the batch.
                output = output + "\n\n[SolteNix] finish was rejected " + finishRejections + " of 3 times."
                        + " After 3 rejections this task ends without a result. Fix every problem listed above"
                        + " before the next finish.";
            }
            return new JSONObject().put("type", "function_call_output")
                    .put("call_id", call.optString("call_id")).put("output", output);
        }

        /** Counts finish attempts and the problem codes of rejected ones. */
        private void noteFinish(JSONObject finish) {
            // finishAttempts counts passed and rejected finishes alike; only the first attempt
            // sets firstFinishPassed.
            boolean passed = finish.optBoolean("passed");
            if (finishAttempts++ == 0) firstFinishPassed = passed;
            if (passed) return;
            finishRejections++;
            JSONArray problems = finish.optJSONArray("problems");
            // Replaced on each rejection, so gateProblems reports only the last rejection's
            // problems; a missing list becomes empty.
            lastProblems = problems == null ? new JSONArray() : problems;
            for (int index = 0; index < lastProblems.length(); index++) {
                JSONObject problem = lastProblems.optJSONObject(index);
                String code = problem == null ? "" : problem.optString("code");
                // Entries that are not objects or carry no code are not counted.
                if (!code.isEmpty()) rejectionCodes.put(code, rejectionCodes.optInt(code) + 1);
            }
        }

        private ResponsesStream.Turn send(ResponsesStream client, JSONObject request) throws Exception {
            // stalls counts retries of this one request. With MAX_STALL_RETRIES 2, stalls 0 and 1
            // sleep 2 s and 4 s and retry; the third stall ends the task with AI_MODEL_STALLED and
            // returns null.
            for (int stalls = 0;; stalls++) {
                try {
                    // Items are forwarded to onItem while the stream runs, so messages and
                    // reasoning reach the events before the turn returns.
                    return client.send(request, new ResponsesStream.Listener() {
                        @Override public void item(JSONObject item) {
                            Loop.this.onItem(item);
                        }

                        @Override public void activity() {
                            Loop.this.run.events().touch();
                        }
                    });
                } catch (AgentModelTransport.Stalled stalled) {
                    // A stalled call is retried a few times before giving up.
                    run.events().touch();
                    outcome.record.put("modelStalls", outcome.record.optInt("modelStalls") + 1);
                    Log.warn("BuiltinAgentEngine", "Model call stalled (request %d, try %d of %d): %s",
                            requests, stalls + 1, MAX_STALL_RETRIES + 1, FailureDiagnostics.describe(stalled));
                    if (stalls >= MAX_STALL_RETRIES) {
                        endByHost("AI_MODEL_STALLED", "The AI model stopped responding "
                                + (stalls + 1) + " times in a row, so the task was stopped.");
                        return null;
                    }
                    // An interrupt from cancel ends the sleep with InterruptedException, which
                    // passes up through loop to run().
                    Thread.sleep(stallBackoff.toMillis() * (stalls + 1));
                    // Checked after the pause so that a stop made during the backoff prevents
                    // another request.
                    if (stopped || run.stopped()) throw new InterruptedException("stopped");
                    run.events().touch();
                }
            }
        }

        /** Ends the task in code; the reason goes into the record and to the user. */
        private void endByHost(String code, String message) {
            Log.warn("BuiltinAgentEngine", "Turn ended by the host: %s %s (requests=%d, finishRejections=%d)",
                    code, message, requests, finishRejections);
            // Set before fail so the record and run()'s interrupt handling both see the code.
            outcome.hostEnded = code;
            fail(message);
            outcome.exitCode = 1;
        }

        /** Short command text shown for a tool call. */
        private String startedDisplay(String name, String arguments) {
            try {
                JSONObject args = new JSONObject(arguments);
                // Unknown tool names show as the name itself, and read_file shows only "read",
                // whatever the path.
                return switch (name) {
                    case "shell_command" -> args.optString("command", "");
                    case "recorder_tools" -> {
                        StringBuilder text = new StringBuilder("recorder-tools");
                        JSONArray words = args.optJSONArray("args");
                        // Example: {"args":["gate","--json"]} shows as "recorder-tools gate
                        // --json".
                        if (words != null) for (Object word : words) text.append(' ').append(word);
                        yield text.toString();
                    }
                    case "view_image" -> "view " + args.optString("path", "");
                    case "read_file" -> "read";
                    default -> name;
                };
            } catch (JSONException invalid) {
                Log.debug("BuiltinAgentEngine", "Failure: %s", FailureDiagnostics.describe(invalid));
                // Unparseable arguments show only the tool name.
                return name;
            }
        }

        private boolean isShellPatch(String name, String arguments) {
            if (!"shell_command".equals(name)) return false;
            try {
                // A shell command starting with apply_patch is treated like the apply_patch tool
                // and gets no started item; unparseable arguments count as no patch.
                return new JSONObject(arguments).optString("command", "").trim().startsWith("apply_patch");
            } catch (JSONException invalid) {
                Log.debug("BuiltinAgentEngine", "Failure: %s", FailureDiagnostics.describe(invalid));
                return false;
            }
        }

        private void onItem(JSONObject item) {
            // Called from inside client.send on the worker thread; only message and reasoning
            // items emit events here, while function calls are handled after the turn returns.
            switch (item.optString("type")) {
                case "message" -> {
                    StringBuilder text = new StringBuilder();
                    JSONArray content = item.optJSONArray("content");
                    // Only output_text parts are joined, with no separator; a message without such
                    // parts still emits an empty agent_message.
                    if (content != null) for (Object part : content) {
                        if (part instanceof JSONObject object && "output_text".equals(object.optString("type")))
                            text.append(object.optString("text", ""));
                    }
                    emit(new JSONObject().put("type", "item.completed")
                            .put("item", new JSONObject().put("id", "item_" + items++)
                                    .put("type", "agent_message").put("text", text.toString())));
                }
                case "reasoning" -> {
                    // Summary parts are joined into one item so the whole
                    // reasoning text is shown, not only its last part.
                    StringBuilder text = new StringBuilder();
                    JSONArray summary = item.optJSONArray("summary");
                    if (summary != null) for (Object part : summary) {
                        String value = part instanceof JSONObject object ? object.optString("text", "") : "";
                        if (value.isBlank()) continue;
                        if (text.length() > 0) text.append("\n\n");
                        text.append(value);
                    }
                    // A reasoning item with no non-blank summary part emits nothing and takes no
                    // item id.
                    if (text.length() == 0) return;
                    emit(new JSONObject().put("type", "item.completed")
                            .put("item", new JSONObject().put("id", "item_" + items++)
                                    .put("type", "reasoning").put("text", text.toString())));
                }
                default -> {}
            }
        }

        /**
         * Adds one turn's counts to the running totals, with missing fields counted as 0; cached
         * and reasoning counts come from the nested details objects.
         */
        private void addUsage(JSONObject reported) {
            long input = reported.optLong("input_tokens", 0L);
            JSONObject inputDetails = reported.optJSONObject("input_tokens_details");
            JSONObject outputDetails = reported.optJSONObject("output_tokens_details");
            usage.put("input_tokens", usage.getLong("input_tokens") + input)
                    .put("cached_input_tokens", usage.getLong("cached_input_tokens")
                            + (inputDetails == null ? 0L : inputDetails.optLong("cached_tokens", 0L)))
                    .put("output_tokens", usage.getLong("output_tokens") + reported.optLong("output_tokens", 0L))
                    .put("reasoning_output_tokens", usage.getLong("reasoning_output_tokens")
                            + (outputDetails == null ? 0L : outputDetails.optLong("reasoning_tokens", 0L)));
        }

        /** A route that does not state its context window falls back to the backend's default. */
        private void fitContext() {
            // Example: stated 0 with backend "byok" gives 128,000; a stated 200,000 wins whatever
            // the backend.
            int stated = run.route().contextWindowTokens();
            int budget = stated > 0 ? stated
                    : "byok".equals(run.route().backend()) ? BYOK_CONTEXT_TOKENS : HOSTED_CONTEXT_TOKENS;
            // fit may shorten items of input in place before the request is built from it.
            budgetTracker.fit(input, budget);
        }

        private void fail(String message) {
            // error and turn.failed always go out together with the same message.
            emit(new JSONObject().put("type", "error").put("message", message));
            emit(new JSONObject().put("type", "turn.failed").put("error", new JSONObject().put("message", message)));
        }

        private void emit(JSONObject event) {
            // Thread.interrupted clears the flag so event delivery is not cut short by a pending
            // interrupt; finally restores it so that a stop still ends the loop afterwards.
            boolean interrupted = Thread.interrupted();
            try {
                run.events().accept(event.toString());
            } finally {
                if (interrupted) Thread.currentThread().interrupt();
            }
        }

        private void record(Writer transcript, ResponsesStream.Turn turn) {
            // Native recorder-tools calls are marked private before the
            // transcript sees them; ordinary commands remain inspectable.
            boolean nativeJob = run.task().has("explorationCommand");
            // Calls that redactNativeCall marks join privateCalls before the delta below is built,
            // and runCall then redacts their display as well.
            for (JSONObject item : turn.output) if ("function_call".equals(item.optString("type"))
                    && BuiltinTools.redactNativeCall(item.optString("name"), item.optString("arguments"),
                    nativeJob, run.events())) privateCalls.add(item.optString("call_id"));
            try {
                JSONArray delta = new JSONArray();
                // Runs before this turn's output is appended to input; the delta holds items added
                // since the last entry, and on the first entry the whole prefix.
                for (int index = transcriptIndex; index < input.length(); index++) {
                    delta.put(transcriptItem(input.get(index)));
                }
                // Advanced past the output items that are about to be appended to input, because
                // they are written as output here and must not reappear in the next delta.
                transcriptIndex = input.length() + turn.output.size();
                JSONArray output = new JSONArray();
                for (JSONObject item : turn.output) output.put(transcriptItem(item));
                JSONObject entry = new JSONObject().put("request", requests)
                        .put("inputDelta", delta).put("output", output);
                if (turn.usage != null) entry.put("usage", turn.usage);
                if (!turn.failure.isEmpty()) entry.put("failure", turn.failure);
                if (turn.incomplete) entry.put("incomplete", turn.incompleteReason);
                transcript.write(entry.toString());
                transcript.write('\n');
                transcript.flush();
            } catch (IOException | RuntimeException ignored) {
                Log.debug("BuiltinAgentEngine", "Failure: %s", FailureDiagnostics.describe(ignored));
            }
        }

        private Object transcriptItem(Object value) {
            // redactImages returns a copy, so the live input keeps its real images and arguments.
            JSONObject copy = (JSONObject) redactImages(value);
            // A call and its output share one call_id, so both halves are redacted.
            if (privateCalls.contains(copy.optString("call_id"))) {
                if ("function_call".equals(copy.optString("type"))) {
                    copy.put("arguments", "[native recorder-tools call redacted]");
                }
                if ("function_call_output".equals(copy.optString("type"))) {
                    copy.put("output", "[native recorder-tools call redacted]");
                }
            }
            return copy;
        }
    }

    /** Whether an argument string was cut off: it fails to parse at its end or inside a string. */
    static boolean cutOff(String arguments) {
        // Empty or null arguments are never cut off. Example: a parse error reporting position 9
        // in a 10-character text counts as cut off, since 9 >= 10 - 1; a position in the middle
        // does not, unless the message reports an unterminated string.
        String text = arguments == null ? "" : arguments.trim();
        if (text.isEmpty()) return false;
        try {
            new JSONObject(text);
            return false;
        } catch (JSONException invalid) {
            Log.debug("BuiltinAgentEngine", "Failure: %s", FailureDiagnostics.describe(invalid));
            String message = String.valueOf(invalid.getMessage());
            // Takes the first "at N" in the message; with none the position is -1 and only the
            // unterminated-string test applies.
            Matcher at = Pattern.compile("at (\\d+)").matcher(message);
            int position = at.find() ? Integer.parseInt(at.group(1)) : -1;
            return position >= text.length() - 1 || message.contains("Unterminated string");
        }
    }

    /** A copy with inline images replaced by their digest and encrypted content by its size. */
    static Object redactImages(Object value) {
        // Builds new containers recursively, so the source is never changed; values that are
        // neither arrays nor objects are returned as they are.
        if (value instanceof JSONArray source) {
            JSONArray copy = new JSONArray();
            for (Object item : source) copy.put(redactImages(item));
            return copy;
        }
        if (value instanceof JSONObject source) {
            JSONObject copy = new JSONObject();
            for (String key : source.keySet()) {
                Object item = source.get(key);
                // Only data: URLs are hashed; ordinary image URLs are copied through unchanged.
                if ("image_url".equals(key) && item instanceof String text && text.startsWith("data:")) {
                    copy.put(key, "sha256:" + digest(text));
                } else if ("encrypted_content".equals(key)) {
                    // Opaque content is known only by its size.
                    copy.put(key, "<" + String.valueOf(item).length() + " chars>");
                } else {
                    // All other keys are copied, recursing into nested arrays and objects.
                    copy.put(key, redactImages(item));
                }
            }
            return copy;
        }
        return value;
    }

    private static String digest(String dataUrl) {
        try {
            // Decodes everything after the first comma as base64; with no comma, indexOf gives -1
            // and the whole string is decoded. Any decode or digest error yields "unreadable".
            int comma = dataUrl.indexOf(',');
            byte[] bytes = Base64.getDecoder().decode(dataUrl.substring(comma + 1).trim());
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception invalid) {
            Log.warn("BuiltinAgentEngine", "Failure: %s", FailureDiagnostics.describe(invalid));
            return "unreadable";
        }
    }

    /**
     * Builds one input message of the given role whose content holds the parts in order.
     */
    private static JSONObject message(String role, JSONObject... parts) {
        JSONArray content = new JSONArray();
        for (JSONObject part : parts) content.put(part);
        return new JSONObject().put("type", "message").put("role", role).put("content", content);
    }

    /**
     * Wraps plain text as an input_text content part.
     */
    private static JSONObject text(String value) {
        return new JSONObject().put("type", "input_text").put("text", value);
    }

    /** Prompt text with the host platform's line endings. */
    static String platformText(String text) {
        // CRLF is first reduced to LF, so the Windows conversion never doubles CRs: "a\r\nb" stays
        // "a\r\nb" on Windows and becomes "a\nb" elsewhere.
        String normalized = text.replace("\r\n", "\n");
        return CodexConfig.windows() ? normalized.replace("\n", "\r\n") : normalized;
    }

    static String resource(String name) {
        // Looked up on the classpath under RESOURCES; a missing or unreadable resource raises
        // IllegalStateException, which ends the run through run()'s general catch.
        try (InputStream input = BuiltinAgentEngine.class.getResourceAsStream(RESOURCES + name)) {
            if (input == null) throw new IllegalStateException("Missing built-in engine resource " + name);
            // Resources are read with LF line endings whatever the checkout has.
            return new String(input.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        } catch (IOException unreadable) {
            throw new IllegalStateException("Unreadable built-in engine resource " + name, unreadable);
        }
    }

    /** The turn's facts about the host, in the shape a CLI environment_context
     * has. The instructions say how to act; this says what is true now. */
    static String environmentContext(Path cwd) {
        // The path is made absolute and normalized, and every occurrence of each placeholder is
        // replaced: {date} with the local ISO date and {zone} with the system zone id.
        String directory = cwd.toAbsolutePath().normalize().toString();
        String shell = CodexConfig.windows() ? "powershell" : "sh";
        return resource("environment-context.txt")
                .strip()
                .replace("{cwd}", directory)
                .replace("{shell}", shell)
                .replace("{date}", LocalDate.now().toString())
                .replace("{zone}", ZoneId.systemDefault().getId());
    }
}
