/*
 * The commands a device answers for the devicehub. Each command is registered once by name; the
 * agent runs it with the device's identity and hands its reply back to the hub.
 */
package soltenix.runtime.agent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/** The device's identity and its registered devicehub commands. */
public final class DeviceHubAgentOptions {
    /** Who this device is to the hub. */
    public record DeviceIdentity(String deviceId) {
    }

    /** Answers one command; an exception it throws goes to the caller of run. */
    public interface CommandHandler {
        JSONObject handle(JSONObject payload, DeviceIdentity identity) throws Exception;
    }

    private final DeviceIdentity identity;
    private final Map<String, CommandHandler> commands = new LinkedHashMap<>();

    public DeviceHubAgentOptions(DeviceIdentity identity) {
        this.identity = Objects.requireNonNull(identity, "identity");
    }

    /** Registers the handler under name, replacing an earlier one. */
    public DeviceHubAgentOptions command(String name, CommandHandler handler) {
        commands.put(name, Objects.requireNonNull(handler, "handler"));
        return this;
    }

    /** Runs the named command; a name nobody registered gets a reply with success false. */
    public JSONObject run(String name, JSONObject payload) throws Exception {
        CommandHandler handler = commands.get(name);
        if (handler == null) return new JSONObject().put("success", false).put("errorCode", "UNKNOWN_COMMAND")
                .put("errorMessage", "Unknown command: " + name);
        return handler.handle(payload, identity);
    }
}
