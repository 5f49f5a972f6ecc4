/*
 * Tests ResponsesStream, which sends a request through an AgentModelTransport and parses the
 * server-sent event body into a Turn, and ContextBudget, which shrinks conversation input to fit a
 * size. Fixed transports answer with a given status and body. A piped body that never writes lets
 * the tests check the stall timeout and cancellation. The shared listener collects every completed
 * item, so streamed items can be compared with the turn's output.
 */
package soltenix.device.host.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ResponsesStreamTest {
    /**
     * The list fills up across every send in one test method; JUnit creates a fresh instance for
     * each test, so it starts empty each time.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private final ResponsesStream.Listener listener = new ResponsesStream.Listener() {
        @Override public void item(JSONObject item) {
            items.add(item);
        }

        @Override public void activity() {
        }
    };

    private static AgentModelTransport answering(int status, String body) {
        return (url, capability, request) -> new AgentModelTransport.Response(status,
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), () -> { });
    }

    private ResponsesStream.Turn send(AgentModelTransport transport) throws Exception {
        return new ResponsesStream("http://model/v1/", "key", Duration.ofSeconds(5), transport)
                .send(new JSONObject().put("input", new JSONArray()), listener);
    }

    @Test
    void parsesItemsUsageIncompleteAndFailures() throws Exception {
        // The first event also carries an event: line. Both output_item.done events reach the
        // output and the listener, usage comes from response.completed, and the trailing [DONE] is
        // accepted; a successful turn reports status 0 and an empty failure.
        ResponsesStream.Turn turn = send(answering(200,
                "event: response.output_item.done\ndata: {\"type\":\"response.output_item.done\",\"item\":{\"type\":\"reasoning\"}}\n\n"
                        + "data: {\"type\":\"response.output_item.done\",\"item\":{\"type\":\"function_call\",\"name\":\"x\"}}\n\n"
                        + "data: {\"type\":\"response.completed\",\"response\":{\"usage\":{\"input_tokens\":7}}}\n\ndata: [DONE]\n\n"));
        assertEquals(2, turn.output.size());
        assertEquals(2, items.size());
        assertEquals(7, turn.usage.getInt("input_tokens"));
        assertEquals(0, turn.httpStatus);
        assertEquals("", turn.failure);

        // An incomplete response sets the flag and takes its reason from incomplete_details.
        turn = send(answering(200, "data: {\"type\":\"response.incomplete\",\"response\":"
                + "{\"incomplete_details\":{\"reason\":\"max_output_tokens\"}}}\n\n"));
        assertTrue(turn.incomplete);
        assertEquals("max_output_tokens", turn.incompleteReason);

        turn = send(answering(200, "data: {\"type\":\"response.failed\",\"response\":{\"error\":{\"message\":\"boom\"}}}\n\n"));
        assertEquals("boom", turn.failure);

        // A stream that ends without a terminal event becomes a failure message on the turn rather
        // than an exception.
        turn = send(answering(200, "data: {\"type\":\"response.created\"}\n\n"));
        assertTrue(turn.failure.contains("ended before the response completed"));

        // On a non-200 status the body is read as a JSON error, and the failure has the form "HTTP
        // <status>: <message>".
        turn = send(answering(500, "{\"error\":{\"message\":\"overloaded\"}}"));
        assertEquals(500, turn.httpStatus);
        assertEquals("HTTP 500: overloaded", turn.failure);
    }

    /** A body that never sends anything until it is aborted. */
    private static AgentModelTransport silent() {
        return (url, capability, request) -> {
            // The pipe yields no data until its writer is closed, so reads block; the abort action
            // closes the writer, which ends any pending read.
            java.io.PipedOutputStream writer = new java.io.PipedOutputStream();
            InputStream body = new java.io.PipedInputStream(writer);
            return new AgentModelTransport.Response(200, body, () -> {
                try {
                    writer.close();
                } catch (java.io.IOException ignored) {
                }
            });
        };
    }

    @Test
    void aSilentStreamStallsAndCancelEndsAPendingRead() throws Exception {
        // With a 200 ms stall window and no bytes ever arriving, send must throw Stalled.
        ResponsesStream stalling = new ResponsesStream("http://model/v1", "", Duration.ofMillis(200), silent());
        assertThrows(AgentModelTransport.Stalled.class, () -> stalling.send(new JSONObject(), listener));

        // The 30 second window is long enough that only cancel can end the read; cancel from
        // another thread after 200 ms must make send throw InterruptedException well within 10
        // seconds.
        ResponsesStream waiting = new ResponsesStream("http://model/v1", "", Duration.ofSeconds(30), silent());
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            waiting.cancel();
        }).start();
        long started = System.nanoTime();
        assertThrows(InterruptedException.class, () -> waiting.send(new JSONObject(), listener));
        assertTrue(System.nanoTime() - started < Duration.ofSeconds(10).toNanos());
    }

    @Test
    void fitElidesTheOldestImagesOnlyWhenOverBudget() {
        JSONArray input = new JSONArray();
        // Three tool outputs, c0 to c2, each holding one input_image part.
        for (int index = 0; index < 3; index++) {
            input.put(new JSONObject().put("type", "function_call_output").put("call_id", "c" + index)
                    .put("output", new JSONArray().put(new JSONObject().put("type", "input_image").put("image_url", "data:x"))));
        }
        ContextBudget budget = new ContextBudget();
        // A budget of 10,000 holds all three, so nothing is elided.
        budget.fit(input, 10_000);
        assertEquals(0, budget.elisions());

        // At 2,500 a single elision is enough: the oldest output, at index 0, becomes the ELIDED
        // marker, while the newest keeps its array.
        budget.fit(input, 2_500);
        assertEquals(1, budget.elisions());
        assertEquals(ContextBudget.ELIDED, input.getJSONObject(0).get("output"));
        assertTrue(input.getJSONObject(2).get("output") instanceof JSONArray);
    }
}
