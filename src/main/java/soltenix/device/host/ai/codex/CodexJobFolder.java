/*
 * The folder that one AI task works in.
 */
package soltenix.device.host.ai.codex;

import java.nio.file.Path;

/** A task's work folder; relative result file names are resolved against it. */
public record CodexJobFolder(Path work) {
}
