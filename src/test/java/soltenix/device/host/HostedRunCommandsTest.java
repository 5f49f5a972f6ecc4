/*
 * Exercises the devicehub command "hosted.run.result.upload" end to end against a local HTTP
 * server that records each request body and answers in place of the hosted service. Each test
 * builds the options over a temp folder holding one result file and one trace file for task t1,
 * runs the command through DeviceHubAgentOptions.run and checks the JSON reply, the uploaded zip
 * and its manifest. Both tests also count result-*.zip files in the system temp folder before and
 * after, expecting the command to leave none behind, whether it succeeds or fails.
 */
package soltenix.device.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import soltenix.runtime.agent.DeviceHubAgentOptions;
import soltenix.runtime.agent.HostedTransferClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostedRunCommandsTest {
    @TempDir Path dir;
    private HttpServer server;
    /**
     * Raw request bodies in arrival order; an empty list proves no request reached the server.
     */
    private final List<byte[]> uploads = new ArrayList<>();
    private DeviceHubAgentOptions options;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port; upload reads the real one back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            uploads.add(body);
            boolean refuse = exchange.getRequestURI().getPath().equals("/refuse");
            // For accepted uploads, the server echoes the X-Content-SHA256 and X-Device-Id headers
            // so the tests can check what the client sent.
            byte[] answer = (refuse ? "full" : new JSONObject().put("sha256", exchange.getRequestHeaders()
                    .getFirst("X-Content-SHA256")).put("device", exchange.getRequestHeaders().getFirst("X-Device-Id"))
                    .toString()).getBytes(StandardCharsets.UTF_8);
            // A 507 is outside 2xx, so HostedTransferClient turns it into UPLOAD_REFUSED and
            // carries 507 into the reply as httpStatus.
            exchange.sendResponseHeaders(refuse ? 507 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        Files.createDirectories(dir.resolve("results/t1"));
        Files.writeString(dir.resolve("results/t1/result.json"), "{\"status\":\"done\"}");
        Files.createDirectories(dir.resolve("traces/t1"));
        Files.writeString(dir.resolve("traces/t1/transcript.jsonl"), "{}\n");
        // Identity d1 is expected back as the device header, while host-1 and product p are
        // expected in the zip's manifest.
        options = HostedRunCommands.withResultUpload(new DeviceHubAgentOptions(new DeviceHubAgentOptions.DeviceIdentity("d1")),
                new DeviceHostSession(new DeviceHostSession.RuntimeNode("host-1"), dir.resolve("results"), dir.resolve("traces")),
                new HostedTransferClient(), new HostedRunResultBundle.Header(new JSONObject().put("product", "p")));
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private JSONObject upload(String taskId, String path) throws Exception {
        return options.run("hosted.run.result.upload", new JSONObject().put("taskId", taskId)
                .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + path));
    }

    /**
     * Counts files in java.io.tmpdir by name alone, so other files matching result-*.zip count
     * too; only equal before and after counts matter.
     */
    private static long tempZips() throws IOException {
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(file -> file.getFileName().toString().matches("result-.*\\.zip")).count();
        }
    }

    @Test
    void uploadsTheTasksBundleWithItsManifestAndDigest() throws Exception {
        long before = tempZips();
        JSONObject reply = upload("t1", "/upload");
        assertTrue(reply.getBoolean("success"));
        assertEquals("done", reply.getString("status"));
        assertEquals(1, reply.getJSONObject("bundle").getInt("resultFiles"));
        assertEquals(1, reply.getJSONObject("bundle").getInt("traceFiles"));
        assertEquals("d1", reply.getJSONObject("upload").getString("device"));
        // The zip is the first body the server saw; hashing those exact bytes must give the digest
        // the client sent.
        byte[] zip = uploads.get(0);
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip)),
                reply.getJSONObject("upload").getString("sha256"));
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null;) {
                // Only the manifest entry is checked; the result file is expected under a results/
                // prefix inside the zip.
                if (!entry.getName().equals("manifest.json")) continue;
                JSONObject manifest = new JSONObject(new String(entries.readAllBytes(), StandardCharsets.UTF_8));
                assertEquals("t1", manifest.getString("taskId"));
                assertEquals("host-1", manifest.getString("runtimeHost"));
                assertEquals("p", manifest.getJSONObject("header").getString("product"));
                assertEquals("results/result.json", manifest.getJSONArray("files").getJSONObject(0).getString("path"));
            }
        }
        assertEquals(before, tempZips());
    }

    @Test
    void failuresReplyWithCodesAndLeaveNoZip() throws Exception {
        long before = tempZips();
        JSONObject missing = upload("t2", "/upload");
        assertEquals("RESULT_NOT_FOUND", missing.getString("errorCode"));
        // A task id that climbs out of the results folder is expected to be reported as not found.
        assertEquals("RESULT_NOT_FOUND", upload("../results", "/upload").getString("errorCode"));
        assertTrue(uploads.isEmpty());

        JSONObject refused = upload("t1", "/refuse");
        assertFalse(refused.getBoolean("success"));
        assertEquals("UPLOAD_REFUSED", refused.getString("errorCode"));
        assertEquals(507, refused.getInt("httpStatus"));
        // Even a refused upload reports the bundle it built, here one result file.
        assertEquals(1, refused.getJSONObject("bundle").getInt("resultFiles"));
        assertEquals("UPLOAD_URL_MISSING", options.run("hosted.run.result.upload",
                new JSONObject().put("taskId", "t1")).getString("errorCode"));
        // An unregistered name gets a failure reply from DeviceHubAgentOptions.run rather than an
        // exception.
        assertEquals("UNKNOWN_COMMAND", options.run("hosted.run.other", new JSONObject()).getString("errorCode"));
        assertEquals(before, tempZips());
    }
}
