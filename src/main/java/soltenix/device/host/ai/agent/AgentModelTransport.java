/*
 * The HTTP exchange under ResponsesStream. A caller may hand in another transport; http() is the
 * program's own, used when none is given.
 */
package soltenix.device.host.ai.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts one model request and hands back the streamed answer. */
public interface AgentModelTransport {
    /** Sends body as JSON to url with capability as the bearer credential. */
    Response post(String url, String capability, String body) throws IOException;

    /** The status, the body to read (the error body for a failed status), and how to end it early. */
    record Response(int status, InputStream body, Runnable abort) {
    }

    /** No model stream activity for the idle time. */
    final class Stalled extends IOException {
        public Stalled(String message) {
            super(message);
        }
    }

    /** The default transport over HttpURLConnection. */
    static AgentModelTransport http() {
        return (url, capability, body) -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "text/event-stream");
            if (!capability.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + capability);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(status, stream == null ? InputStream.nullInputStream() : stream,
                    connection::disconnect);
        };
    }
}
