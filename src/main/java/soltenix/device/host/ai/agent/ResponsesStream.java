/*
 * One client of the Responses API for a run. send posts a request and reads the server-sent
 * events into a Turn. The HTTP read runs on a daemon reader thread that queues what it reads, so
 * the caller can give up after the idle time (Stalled) or when cancel() is called from another
 * thread, without waiting on a blocked socket.
 */
package soltenix.device.host.ai.agent;

import soltenix.core.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends model requests and parses their streamed answers. */
public final class ResponsesStream {
    /** Queue markers from the reader thread and from cancel(). */
    private static final Object END = new Object();
    private static final Object CANCELLED = new Object();

    private final String endpoint;
    private final String capability;
    private final Duration idle;
    private final AgentModelTransport transport;
    /** The exchange of the send in progress, so cancel() can end its wait and its response. */
    private final AtomicReference<Exchange> current = new AtomicReference<>();
    /** Once cancelled, the client takes no further requests. */
    private volatile boolean cancelled;

    public ResponsesStream(String baseUrl, String capability, Duration idle, AgentModelTransport transport) {
        String base = baseUrl == null ? "" : baseUrl.strip();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        this.endpoint = base + "/responses";
        this.capability = capability == null ? "" : capability;
        this.idle = idle;
        this.transport = transport == null ? AgentModelTransport.http() : transport;
    }

    /** Called on the sending thread while the answer streams in. */
    public interface Listener {
        /** A finished output item. */
        void item(JSONObject item);

        /** Any event arrived. */
        void activity();
    }

    /** What one request returned; failure is "" when there was none. */
    public static final class Turn {
        public final List<JSONObject> output = new ArrayList<>();
        public JSONObject usage;
        public int httpStatus;
        public String failure = "";
        public boolean incomplete;
        public String incompleteReason = "";
        /** Whether a terminal event arrived. */
        boolean ended;
    }

    /** One request's queue and the way to abort its response. */
    private static final class Exchange {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        volatile Runnable abort;

        void abort() {
            Runnable action = abort;
            if (action != null) action.run();
        }
    }

    /**
     * Throws Stalled after the idle time without a line from the server, and InterruptedException
     * once cancel() was called.
     */
    public Turn send(JSONObject request, Listener listener) throws IOException, InterruptedException {
        Exchange exchange = new Exchange();
        current.set(exchange);
        if (cancelled) throw new InterruptedException("The model stream was cancelled.");
        Thread reader = new Thread(() -> read(request.toString(), exchange), "soltenix-ai-model-stream");
        reader.setDaemon(true);
        reader.start();
        try {
            return receive(exchange, listener);
        } finally {
            // Ends a response that is still open after a stall or a cancel.
            exchange.abort();
            current.compareAndSet(exchange, null);
        }
    }

    /** Ends a pending send and every later one. */
    public void cancel() {
        cancelled = true;
        Exchange exchange = current.get();
        if (exchange == null) return;
        exchange.queue.add(CANCELLED);
        exchange.abort();
    }

    private void read(String body, Exchange exchange) {
        try {
            AgentModelTransport.Response response = transport.post(endpoint, capability, body);
            exchange.abort = response.abort();
            exchange.queue.add(response.status());
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(response.body(),
                    StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null;) exchange.queue.add(line);
            }
            exchange.queue.add(END);
        } catch (IOException | RuntimeException failure) {
            // After a cancel or a stall the abort makes the read fail; nobody waits for it then.
            exchange.queue.add(failure instanceof IOException io ? io : new IOException(failure));
        }
    }

    private Turn receive(Exchange exchange, Listener listener) throws IOException, InterruptedException {
        Turn turn = new Turn();
        StringBuilder data = new StringBuilder();
        StringBuilder errorBody = new StringBuilder();
        while (true) {
            Object next = exchange.queue.poll(idle.toMillis(), TimeUnit.MILLISECONDS);
            if (next == null) throw new AgentModelTransport.Stalled("No model stream activity for " + idle + ".");
            if (next == CANCELLED) throw new InterruptedException("The model stream was cancelled.");
            if (next instanceof IOException failure) throw failure;
            if (next instanceof Integer status) {
                if (status < 200 || status >= 300) turn.httpStatus = status;
            } else if (next == END) {
                dispatch(data, turn, listener);
                return finish(turn, errorBody.toString().strip());
            } else if (turn.httpStatus > 0) {
                errorBody.append(next).append('\n');
            } else if (((String) next).isEmpty()) {
                dispatch(data, turn, listener);
            } else if (((String) next).startsWith("data:")) {
                if (data.length() > 0) data.append('\n');
                data.append(((String) next).substring(5).strip());
            }
        }
    }

    /** Handles one complete event's data. */
    private static void dispatch(StringBuilder data, Turn turn, Listener listener) {
        String text = data.toString();
        data.setLength(0);
        if (text.isEmpty() || "[DONE]".equals(text)) return;
        JSONObject event;
        try {
            event = new JSONObject(text);
        } catch (JSONException unreadable) {
            Log.warn("ResponsesStream", "Skipped an unreadable model event: %s", unreadable.getMessage());
            return;
        }
        listener.activity();
        JSONObject response = event.optJSONObject("response", new JSONObject());
        switch (event.optString("type")) {
            case "response.output_item.done" -> {
                JSONObject item = event.getJSONObject("item");
                turn.output.add(item);
                listener.item(item);
            }
            case "response.completed" -> {
                turn.usage = response.optJSONObject("usage");
                turn.ended = true;
            }
            case "response.incomplete" -> {
                turn.usage = response.optJSONObject("usage");
                turn.incomplete = true;
                JSONObject details = response.optJSONObject("incomplete_details");
                turn.incompleteReason = details == null ? "" : details.optString("reason", "");
                turn.ended = true;
            }
            case "response.failed" -> {
                JSONObject error = response.optJSONObject("error");
                turn.failure = error == null ? "The model response failed." : error.optString("message",
                        "The model response failed.");
                turn.ended = true;
            }
            case "error" -> {
                turn.failure = event.optString("message", event.optJSONObject("error", new JSONObject())
                        .optString("message", "The model stream reported an error."));
                turn.ended = true;
            }
            default -> {}
        }
    }

    private static Turn finish(Turn turn, String errorBody) {
        if (turn.httpStatus > 0) {
            // The error body's message when it is JSON, else the body itself; an empty body leaves
            // the status alone to tell.
            if (!errorBody.isEmpty()) turn.failure = "HTTP " + turn.httpStatus + ": " + errorMessage(errorBody);
        } else if (!turn.ended && turn.failure.isEmpty()) {
            turn.failure = "The model stream ended before the response completed.";
        }
        return turn;
    }

    private static String errorMessage(String body) {
        try {
            JSONObject error = new JSONObject(body).optJSONObject("error");
            return error == null ? body : error.optString("message", body);
        } catch (JSONException plainText) {
            return body;
        }
    }
}
