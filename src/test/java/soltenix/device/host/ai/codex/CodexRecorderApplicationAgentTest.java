/*
 * Runs CodexRecorderApplicationAgent.run on a task file end to end against a local HTTP server
 * acting as the Responses endpoint. It checks the JSON lines printed, the exit code and the files
 * written. The server answers with a shell_command call first and with a text message once the
 * input holds a function_call_output, which gives two model turns. A second test shows a missing
 * skill file failing at prepare with exit code 2 and an error code.
 */
package soltenix.device.host.ai.codex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodexRecorderApplicationAgentTest {
    /** A model over HTTP that asks for one shell command, then answers. */
    @Test
    void runsATaskFileAgainstAModelThatCallsOneTool(@TempDir Path dir) throws Exception {
        // Port 0 on loopback lets the system pick a free port, which is read back from getAddress
        // when the egress baseUrl is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/responses", exchange -> {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The server keeps no state of its own; it tells the turns apart only by whether the
            // request input already contains a tool result.
            boolean answered = request.getJSONArray("input").toString().contains("function_call_output");
            JSONObject item = answered
                    ? new JSONObject().put("type", "message").put("content", new JSONArray()
                            .put(new JSONObject().put("type", "output_text").put("text", "Done.")))
                    : new JSONObject().put("type", "function_call").put("call_id", "c1").put("name", "shell_command")
                            .put("arguments", new JSONObject().put("command", "echo '{}' > result.json; echo hi").toString());
            byte[] body = ("data: " + new JSONObject().put("type", "response.output_item.done").put("item", item) + "\n\n"
                    + "data: {\"type\":\"response.completed\",\"response\":{\"usage\":{\"input_tokens\":10,\"output_tokens\":2}}}\n\n")
                    .getBytes(StandardCharsets.UTF_8);
            // Sending a fixed length gives the client a complete body that ends after the two
            // events.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Files.writeString(dir.resolve("SKILL.md"), "skill");
            Path task = dir.resolve("task.json");
            // The task file supplies the skill path, a flowId, the prompt, the work, output and
            // record directories, the model name, and an egress base URL under which the server's
            // /v1/responses context sits.
            Files.writeString(task, new JSONObject().put("skill", dir.resolve("SKILL.md").toString())
                    .put("task", new JSONObject().put("flowId", "f1")).put("prompt", "Say hi.")
                    .put("work", dir.resolve("work").toString()).put("output", dir.resolve("out").toString())
                    .put("record", dir.resolve("record").toString())
                    .put("route", new JSONObject().put("model", "m"))
                    .put("egress", new JSONObject().put("baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1"))
                    .toString());
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            int exit = CodexRecorderApplicationAgent.run(task, new PrintStream(printed, true, StandardCharsets.UTF_8));

            List<String> lines = printed.toString(StandardCharsets.UTF_8).lines().toList();
            assertEquals(0, exit);
            // The printed order is fixed: prepared, then thread.started, then the item events,
            // with turn.completed second to last and the outcome object last.
            assertEquals("prepared", new JSONObject(lines.get(0)).getString("type"));
            assertEquals("thread.started", new JSONObject(lines.get(1)).getString("type"));
            assertTrue(lines.stream().anyMatch(line -> line.contains("item.completed") && line.contains("\"aggregated_output\":\"hi\\n\"")));
            assertTrue(lines.stream().anyMatch(line -> line.contains("\"text\":\"Done.\"")));
            assertEquals("turn.completed", new JSONObject(lines.get(lines.size() - 2)).getString("type"));
            JSONObject outcome = new JSONObject(lines.get(lines.size() - 1));
            assertEquals(0, outcome.getInt("exitCode"));
            assertEquals(2, outcome.getJSONObject("record").getInt("modelTurns"));
            // toolCalls counts calls per tool name, so the single shell call shows up as 1.
            assertEquals(1, outcome.getJSONObject("record").getJSONObject("toolCalls").getInt("shell_command"));
            assertTrue(Files.isRegularFile(dir.resolve("out/result.json")));
            // The transcript has two lines, as many as the model turns.
            assertEquals(2, Files.readAllLines(dir.resolve("record/transcript.jsonl")).size());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void aMissingSkillFailsPrepareWithItsCode(@TempDir Path dir) throws Exception {
        Path task = dir.resolve("task.json");
        // The task file holds only a skill path, and that path does not exist.
        Files.writeString(task, new JSONObject().put("skill", dir.resolve("none.md").toString()).toString());
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        assertEquals(2, CodexRecorderApplicationAgent.run(task, new PrintStream(printed, true, StandardCharsets.UTF_8)));
        // On this failure the output is a single JSON object carrying the error code.
        assertEquals("AI_SKILL_MISSING", new JSONObject(printed.toString(StandardCharsets.UTF_8).strip()).getString("code"));
    }
}
