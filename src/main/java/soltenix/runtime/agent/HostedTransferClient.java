/*
 * Moves files between the device and the hosted service over HTTP. Uploads go with their SHA-256
 * digest, the task id and the device's identity, so the server can check what it received and
 * whose it is. Every way an upload can fail becomes a TransferException with a code.
 */
package soltenix.runtime.agent;

import soltenix.runtime.agent.DeviceHubAgentOptions.DeviceIdentity;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;

/** The device's HTTP transfers. */
public final class HostedTransferClient {
    /** A transfer that did not succeed; status is 0 when no HTTP answer came. */
    public static final class TransferException extends Exception {
        private final String code;
        private final int status;

        public TransferException(String code, String message, int status, Throwable cause) {
            super(message, cause);
            this.code = code;
            this.status = status;
        }

        /** The failure reply: success false, its code and message, and the HTTP status if any. */
        public JSONObject toJson() {
            JSONObject reply = new JSONObject().put("success", false).put("errorCode", code)
                    .put("errorMessage", getMessage());
            return status > 0 ? reply.put("httpStatus", status) : reply;
        }
    }

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    /** A new empty file that only this user can read, since results may hold private data. */
    public Path privateTempFile(String prefix, String suffix) throws IOException {
        if (!FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            return Files.createTempFile(prefix, suffix);
        }
        return Files.createTempFile(prefix, suffix,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
    }

    /** Posts the file and returns the server's JSON answer. */
    public JSONObject uploadResult(String url, Path file, String sha256, String taskId, DeviceIdentity identity)
            throws TransferException {
        if (url == null || url.isBlank()) throw new TransferException("UPLOAD_URL_MISSING", "No upload URL was given.", 0, null);
        HttpRequest request;
        try {
            URI target = URI.create(url);
            if (!"http".equals(target.getScheme()) && !"https".equals(target.getScheme())) {
                throw new IllegalArgumentException("not an http or https URL");
            }
            request = HttpRequest.newBuilder(target).timeout(Duration.ofMinutes(10))
                    .header("Content-Type", "application/zip").header("X-Content-SHA256", sha256)
                    .header("X-Task-Id", taskId).header("X-Device-Id", identity.deviceId())
                    .POST(HttpRequest.BodyPublishers.ofFile(file)).build();
        } catch (IllegalArgumentException | IOException invalid) {
            throw new TransferException("UPLOAD_URL_INVALID", "Bad upload URL " + url + ": " + invalid.getMessage(), 0, invalid);
        }
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException failure) {
            throw new TransferException("UPLOAD_FAILED", "The upload to " + url + " failed: " + failure, 0, failure);
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
            throw new TransferException("UPLOAD_FAILED", "The upload was interrupted.", 0, stop);
        }
        if (response.statusCode() / 100 != 2) {
            throw new TransferException("UPLOAD_REFUSED", "The server refused the upload: " + response.body().strip(),
                    response.statusCode(), null);
        }
        try {
            return new JSONObject(response.body());
        } catch (JSONException notJson) {
            throw new TransferException("UPLOAD_FAILED", "The server's answer is not JSON.", response.statusCode(), notJson);
        }
    }
}
