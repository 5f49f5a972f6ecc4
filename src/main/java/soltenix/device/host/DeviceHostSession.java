/*
 * What a running device host knows about itself: the runtime node it is, and where its runs leave
 * their results and traces, one folder per task under each root.
 */
package soltenix.device.host;

import java.nio.file.Path;

/** The device host's runtime node and result folders. */
public record DeviceHostSession(RuntimeNode runtimeNode, Path runtimeBundleRoot, Path traceRoot) {
    /** The runtime this host is, by the name the hub knows it under. */
    public record RuntimeNode(String runtimeHost) {
    }
}
