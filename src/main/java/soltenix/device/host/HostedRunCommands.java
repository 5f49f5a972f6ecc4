/*
 * Registers a devicehub command that packs the session's run results into a temporary zip, uploads
 * it to the URL given in the command payload and answers with a JSON outcome. A failure to build
 * the bundle and a failure to transfer it each become a reply with success false instead of an
 * exception, while any other exception still propagates to the caller. The zip file is deleted on
 * every path out of the handler.
 */
package soltenix.device.host;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.runtime.agent.DeviceHubAgentOptions;
import soltenix.runtime.agent.HostedTransferClient;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/** Wires the devicehub {@code hosted.run.result.upload} command onto the agent. */
public final class HostedRunCommands {
    private HostedRunCommands() {
    }

    /**
     * Registers the result upload command on {@code options}. The temporary result bundle is always
     * removed once the command has run.
     */
    public static DeviceHubAgentOptions withResultUpload(DeviceHubAgentOptions options, DeviceHostSession session,
            HostedTransferClient transfer, HostedRunResultBundle.Header header) {
        return options.command("hosted.run.result.upload",
                (payload, identity) -> uploadResult(session, transfer, header, payload, identity));
    }

    /**
     * A payload without taskId runs with an empty task id, which is echoed in every reply.
     */
    static JSONObject uploadResult(DeviceHostSession session, HostedTransferClient transfer,
            HostedRunResultBundle.Header header, JSONObject payload, DeviceHubAgentOptions.DeviceIdentity identity) throws Exception {
        String taskId = payload.optString("taskId", "");
        // The file is created before the try so the finally clause can delete it; if this call
        // itself throws, there is nothing to clean up.
        Path bundle = transfer.privateTempFile("result-", ".zip");
        try {
            HostedRunResultBundle.Built built;
            try {
                built = HostedRunResultBundle.build(session.runtimeNode().runtimeHost(), taskId, session.runtimeBundleRoot(),
                        session.traceRoot(), header, bundle);
            } catch (HostedRunResultBundle.BundleException failure) {
                Log.warn("HostedRunCommands", "Failure: %s", FailureDiagnostics.describe(failure));
                return new JSONObject().put("success", false).put("taskId", taskId)
                        .put("errorCode", failure.code()).put("errorMessage", failure.getMessage());
            }
            try {
                // A missing url is passed on as an empty string, and the digest computed while
                // building goes with the upload.
                JSONObject upload = transfer.uploadResult(payload.optString("url", ""), bundle, built.sha256(), taskId, identity);
                return new JSONObject().put("success", true).put("taskId", taskId).put("status", built.status())
                        .put("bundle", built.summary()).put("upload", upload);
            } catch (HostedTransferClient.TransferException failure) {
                Log.warn("HostedRunCommands", "Failure: %s", FailureDiagnostics.describe(failure));
                // The build succeeded here, so the failure reply still carries the bundle summary.
                return failure.toJson().put("taskId", taskId).put("bundle", built.summary());
            }
        } finally {
            // This runs after the reply is built, so an IOException from the delete replaces that
            // reply.
            Files.deleteIfExists(bundle);
        }
    }
}
