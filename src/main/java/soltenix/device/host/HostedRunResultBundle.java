/*
 * Packs one task's run results into a zip for upload: the files of the task's folder under the
 * result root as results/..., those under the trace root as traces/..., and manifest.json that
 * says what the bundle is. The task's status is the one its result.json states. The zip's SHA-256
 * is computed while it is written, so the upload can carry it without reading the file again.
 */
package soltenix.device.host;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds a task's result bundle. */
public final class HostedRunResultBundle {
    /** Values from the host's settings that head every manifest. */
    public record Header(JSONObject values) {
    }

    /** A written bundle: the zip's digest, the task's status and what the bundle holds. */
    public record Built(String sha256, String status, JSONObject summary) {
    }

    /** The task has no results, or they cannot be read. */
    public static final class BundleException extends Exception {
        private final String code;

        public BundleException(String code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    private HostedRunResultBundle() {
    }

    public static Built build(String runtimeHost, String taskId, Path runtimeBundleRoot, Path traceRoot, Header header,
            Path zip) throws BundleException {
        Path results = taskFolder(runtimeBundleRoot, taskId);
        if (results == null || !Files.isDirectory(results)) {
            throw new BundleException("RESULT_NOT_FOUND", "No run results for task '" + taskId + "'.", null);
        }
        Path traces = taskFolder(traceRoot, taskId);
        try {
            String status = status(results.resolve("result.json"));
            JSONArray files = new JSONArray();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (OutputStream file = Files.newOutputStream(zip);
                 ZipOutputStream out = new ZipOutputStream(new DigestOutputStream(file, digest))) {
                long bytes = add(out, results, "results/", files);
                int resultFiles = files.length();
                if (traces != null && Files.isDirectory(traces)) bytes += add(out, traces, "traces/", files);
                JSONObject manifest = new JSONObject().put("header", header.values()).put("taskId", taskId)
                        .put("runtimeHost", runtimeHost).put("status", status).put("files", files);
                out.putNextEntry(new ZipEntry("manifest.json"));
                out.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
                JSONObject summary = new JSONObject().put("resultFiles", resultFiles)
                        .put("traceFiles", files.length() - resultFiles).put("bytes", bytes);
                out.finish();
                return new Built(HexFormat.of().formatHex(digest.digest()), status, summary);
            }
        } catch (IOException | JSONException | NoSuchAlgorithmException unreadable) {
            throw new BundleException("RESULT_UNREADABLE", "The results of task '" + taskId + "' cannot be read: "
                    + unreadable.getMessage(), unreadable);
        }
    }

    /** The task's folder directly under root; null when the id would name anything else. */
    private static Path taskFolder(Path root, String taskId) {
        if (root == null || taskId.isBlank()) return null;
        Path folder = root.resolve(taskId).normalize();
        return root.normalize().equals(folder.getParent()) ? folder : null;
    }

    /** The status result.json states; a run that wrote none has not finished. */
    private static String status(Path result) throws IOException {
        if (!Files.isRegularFile(result)) return "unfinished";
        return new JSONObject(Files.readString(result)).optString("status", "unknown");
    }

    /** Writes every file under folder into the zip under prefix and lists it; returns their bytes. */
    private static long add(ZipOutputStream out, Path folder, String prefix, JSONArray files) throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) {
            paths = walk.filter(Files::isRegularFile).sorted().toList();
        }
        long bytes = 0;
        for (Path path : paths) {
            String name = prefix + folder.relativize(path).toString().replace('\\', '/');
            out.putNextEntry(new ZipEntry(name));
            long size = Files.copy(path, out);
            out.closeEntry();
            files.put(new JSONObject().put("path", name).put("bytes", size));
            bytes += size;
        }
        return bytes;
    }
}
