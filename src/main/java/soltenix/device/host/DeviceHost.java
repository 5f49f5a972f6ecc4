/*
 * Starts a device host from its settings file and serves devicehub commands. The devicehub is a
 * server that commands devices and is not part of this program: in its place this start reads one
 * command a line on standard input, {"command": NAME, "payload": {...}}, and prints each reply as
 * one JSON line.
 */
package soltenix.device.host;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.runtime.agent.DeviceHubAgentOptions;
import soltenix.runtime.agent.HostedTransferClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;

/** The device host's start. */
public final class DeviceHost {
    private DeviceHost() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: DeviceHost SETTINGS.json");
            System.exit(2);
        }
        DeviceHubAgentOptions options = options(new JSONObject(Files.readString(Path.of(args[0]))));
        serve(options, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /** The host's commands as its settings configure them. */
    static DeviceHubAgentOptions options(JSONObject settings) {
        DeviceHostSession session = new DeviceHostSession(
                new DeviceHostSession.RuntimeNode(settings.getString("runtimeHost")),
                Path.of(settings.getString("resultRoot")), Path.of(settings.getString("traceRoot")));
        DeviceHubAgentOptions options = new DeviceHubAgentOptions(
                new DeviceHubAgentOptions.DeviceIdentity(settings.getString("deviceId")));
        return HostedRunCommands.withResultUpload(options, session, new HostedTransferClient(),
                new HostedRunResultBundle.Header(settings.optJSONObject("header", new JSONObject())));
    }

    /** Answers each command line until the input ends; a failing command does not end the host. */
    static void serve(DeviceHubAgentOptions options, BufferedReader in, PrintStream out) throws IOException {
        for (String line; (line = in.readLine()) != null;) {
            if (line.isBlank()) continue;
            JSONObject command;
            String name;
            try {
                command = new JSONObject(line);
                name = command.getString("command");
            } catch (JSONException unreadable) {
                out.println(new JSONObject().put("success", false).put("errorCode", "BAD_COMMAND")
                        .put("errorMessage", unreadable.getMessage()));
                continue;
            }
            JSONObject reply;
            try {
                reply = options.run(name, command.optJSONObject("payload", new JSONObject()));
            } catch (Exception failure) {
                Log.warn("DeviceHost", "Failure: %s", FailureDiagnostics.describe(failure));
                reply = new JSONObject().put("success", false).put("errorCode", "COMMAND_FAILED")
                        .put("errorMessage", FailureDiagnostics.describe(failure));
            }
            out.println(reply);
        }
    }
}
