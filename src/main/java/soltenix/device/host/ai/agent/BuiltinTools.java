/*
 * The program's own tools for a builtin engine run. Every tool works in the run's output folder:
 * commands run there with the host's environment, and a path that leaves the folder is refused.
 * Failures the model caused (bad arguments, unknown tools, missing files) are failed results with
 * a message it can act on, never exceptions, so one bad call does not end the task.
 */
package soltenix.device.host.ai.agent;

import soltenix.core.logging.Log;
import soltenix.device.host.ai.codex.AgentEngine;
import soltenix.device.host.ai.codex.CodexConfig;
import soltenix.device.host.ai.codex.CodexJobFolder;
import soltenix.interfaces.util.FailureDiagnostics;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Runs shell commands, recorder-tools, file reads, image views, plan updates and patches. */
final class BuiltinTools implements AgentToolExecutor {
    /**
     * Stored absolute and normalized so that inside() can compare a normalized candidate against
     * it element by element; for example, with output /w/out the name ../x resolves to /w/x, which
     * does not start with /w/out and is refused.
     */
    private final Path output;
    private final boolean imagesAllowed;
    /**
     * The whole environment of every child process: run() clears the inherited variables and
     * copies in only these, and locate() searches this map's PATH.
     */
    private final Map<String, String> environment;

    /** The job folder is not consulted: every tool path is relative to the output folder. */
    BuiltinTools(Path output, CodexJobFolder folder, boolean imagesAllowed, Map<String, String> environment) {
        this.output = output.toAbsolutePath().normalize();
        this.imagesAllowed = imagesAllowed;
        this.environment = environment;
    }

    /**
     * Five tools are always offered and view_image is added as a sixth only when images are
     * allowed; each tool declares exactly one required parameter.
     */
    @Override public JSONArray definitions() {
        JSONArray tools = new JSONArray()
                .put(function("shell_command", "Runs a shell command in the output folder.",
                        new JSONObject().put("command", string("The command line.")), "command"))
                .put(function("recorder_tools", "Runs recorder-tools with the given arguments, for example"
                        + " [\"finish\", \"{...result JSON...}\"].", new JSONObject().put("args", new JSONObject()
                        .put("type", "array").put("items", string("One argument."))), "args"))
                .put(function("read_file", "Returns the text of a file under the output folder.",
                        new JSONObject().put("path", string("Path relative to the output folder.")), "path"))
                .put(function("update_plan", "Records the plan and the status of each step.", new JSONObject()
                        .put("explanation", string("Why the plan changed."))
                        .put("plan", new JSONObject().put("type", "array").put("items", new JSONObject()
                                .put("type", "object").put("properties", new JSONObject()
                                        .put("step", string("The step."))
                                        .put("status", string("pending, in_progress or completed."))))), "plan"))
                .put(function("apply_patch", "Adds, deletes or updates files with a patch from *** Begin Patch"
                        + " to *** End Patch.", new JSONObject().put("input", string("The whole patch.")), "input"));
        // A model that takes no images is not offered the tool at all.
        if (imagesAllowed) tools.put(function("view_image", "Shows an image file under the output folder.",
                new JSONObject().put("path", string("Path relative to the output folder.")), "path"));
        return tools;
    }

    /**
     * Builds one function tool entry with strict set to false; the required list holds only the
     * one given parameter name, so other properties, such as update_plan's explanation, stay
     * optional.
     */
    private static JSONObject function(String name, String description, JSONObject properties, String required) {
        return new JSONObject().put("type", "function").put("name", name).put("description", description)
                .put("strict", false).put("parameters", new JSONObject().put("type", "object")
                        .put("properties", properties).put("required", new JSONArray().put(required)));
    }

    private static JSONObject string(String description) {
        return new JSONObject().put("type", "string").put("description", description);
    }

    /**
     * A null or blank argument text counts as an empty object, and a missing key falls back to an
     * empty string or array; for example, read_file with no path reaches inside("") and comes back
     * as a failed result saying the path is outside the output folder.
     */
    @Override public Result call(String name, String argumentsJson) {
        JSONObject args;
        try {
            args = new JSONObject(argumentsJson == null || argumentsJson.isBlank() ? "{}" : argumentsJson);
        } catch (JSONException invalid) {
            return failed("The argument text of " + name + " is not valid JSON: " + invalid.getMessage());
        }
        try {
            return switch (name) {
                case "shell_command" -> shell(args.optString("command", ""));
                case "recorder_tools" -> recorderTools(args.optJSONArray("args", new JSONArray()));
                case "read_file" -> readFile(args.optString("path", ""));
                case "view_image" -> viewImage(args.optString("path", ""));
                case "update_plan" -> updatePlan(args);
                case "apply_patch" -> applyPatch(args.optString("input", ""));
                default -> failed("unsupported call: " + name);
            };
        } catch (IOException | RuntimeException failure) {
            Log.warn("BuiltinTools", "Failure: %s", FailureDiagnostics.describe(failure));
            Result result = failed(name + " failed: " + failure.getMessage());
            result.failure = failure;
            return result;
        } catch (InterruptedException stop) {
            // The engine interrupts the worker to stop it; the flag stays set for its loop.
            Thread.currentThread().interrupt();
            return failed(name + " was stopped.");
        }
    }

    /** The command_execution item shown to the user for one command. */
    static JSONObject command(String display, String output, int exitCode) {
        // The status is completed only for exit code 0; an exit code of 2, for example, gives
        // status failed while the output is still shown.
        return new JSONObject().put("type", "command_execution").put("command", display)
                .put("aggregated_output", output).put("exit_code", exitCode)
                .put("status", exitCode == 0 ? "completed" : "failed");
    }

    /**
     * In a native job the recorder's own calls stay private: the recorder_tools tool and shell
     * commands that start recorder-tools. The events are not needed to decide this.
     */
    static boolean redactNativeCall(String name, String arguments, boolean nativeJob, AgentEngine.Events events) {
        // The shell arguments are parsed a second time here; a command such as "  recorder-tools
        // finish" is redacted after stripping, while arguments that are not valid JSON are not
        // redacted.
        if (!nativeJob) return false;
        if ("recorder_tools".equals(name)) return true;
        if (!"shell_command".equals(name)) return false;
        try {
            return new JSONObject(arguments).optString("command", "").strip().startsWith("recorder-tools");
        } catch (JSONException invalid) {
            return false;
        }
    }

    private Result shell(String command) throws IOException, InterruptedException {
        // A shell command starting with apply_patch goes to the patch applier with its whole text,
        // since applyPatch looks for the Begin and End markers anywhere in that text.
        if (command.strip().startsWith("apply_patch")) return applyPatch(command);
        // The whole command is passed as one argument so that the shell does the parsing:
        // PowerShell when CodexConfig reports Windows, sh -c otherwise.
        List<String> line = CodexConfig.windows() ? List.of("powershell", "-NoProfile", "-Command", command)
                : List.of("sh", "-c", command);
        return run(line, command);
    }

    /** Runs recorder-tools; a finish also hands back what the command printed as its verdict. */
    private Result recorderTools(JSONArray words) throws IOException, InterruptedException {
        // The executable is resolved against the tool environment's PATH, the same variables the
        // child process gets, rather than the host process's own PATH.
        List<String> line = new ArrayList<>(List.of(locate("recorder-tools")));
        // The display keeps the bare name even when the command line holds the full resolved path.
        StringBuilder display = new StringBuilder("recorder-tools");
        for (Object word : words) {
            line.add(String.valueOf(word));
            display.append(' ').append(word);
        }
        Result result = run(line, display.toString());
        // Only a first word of finish yields a verdict, read from the merged standard output and
        // error; a verdict without a passed key leaves terminal false.
        if (!words.isEmpty() && "finish".equals(words.get(0))) {
            result.finish = verdict(result.item.getString("aggregated_output"));
            result.terminal = result.finish.optBoolean("passed");
        }
        return result;
    }

    /** The last line that is a JSON object; output without one counts as a rejected finish. */
    private static JSONObject verdict(String printed) {
        // Scans from the last line backwards; with the output log, {"passed":true}, done, the line
        // done is skipped and the middle line is returned. A line that starts with a brace but
        // does not parse falls through to earlier lines.
        String[] lines = printed.strip().split("\n");
        for (int index = lines.length - 1; index >= 0; index--) {
            if (!lines[index].strip().startsWith("{")) continue;
            try {
                return new JSONObject(lines[index]);
            } catch (JSONException notJson) {
                // An earlier line may still be the verdict.
            }
        }
        return new JSONObject().put("passed", false).put("problems", new JSONArray()
                .put(new JSONObject().put("code", "NO_VERDICT").put("message", "finish printed no verdict.")));
    }

    /** The executable on the host environment's PATH, or the bare name for the system to find. */
    private String locate(String command) {
        // Empty PATH entries are skipped because Path.of("", command) would name a path relative
        // to the host's working directory rather than a PATH folder; the first executable match in
        // PATH order wins.
        String path = environment.getOrDefault("PATH", "");
        for (String directory : path.split(File.pathSeparator)) {
            if (directory.isEmpty()) continue;
            Path candidate = Path.of(directory, command);
            if (Files.isExecutable(candidate)) return candidate.toString();
        }
        return command;
    }

    private Result run(List<String> line, String display) throws IOException, InterruptedException {
        // Standard error is merged into standard output so that a single stream read captures
        // everything the command printed, in the order it was written.
        ProcessBuilder builder = new ProcessBuilder(line).directory(output.toFile()).redirectErrorStream(true);
        builder.environment().clear();
        builder.environment().putAll(environment);
        Process process = builder.start();
        // Closing standard input gives a command that reads input an immediate end of input
        // instead of leaving it waiting.
        process.getOutputStream().close();
        String text;
        int exitCode;
        try {
            // The output is read to its end before waitFor so that a full pipe cannot stall the
            // child; the finally block still kills the process if reading or waiting throws, for
            // example on an interrupt.
            text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            exitCode = process.waitFor();
        } finally {
            process.destroyForcibly();
        }
        Result result = new Result();
        // The model's text carries the exit code in front, while the item shown to the user keeps
        // only the raw output.
        result.output = "Exit code: " + exitCode + "\nOutput:\n" + text;
        result.item = command(display, text, exitCode);
        result.failed = exitCode != 0;
        return result;
    }

    private Result readFile(String name) throws IOException {
        // Files that are missing or outside the folder become failed results; bytes that are not
        // valid UTF-8 make readString throw, and call() turns that into a failed result.
        Path file = inside(name);
        if (file == null) return failed("read_file: " + name + " is outside the output folder.");
        if (!Files.isRegularFile(file)) return failed("read_file: no such file: " + name);
        Result result = new Result();
        result.output = Files.readString(file, StandardCharsets.UTF_8);
        result.item = command("read", "", 0);
        return result;
    }

    private Result viewImage(String name) throws IOException {
        // This check is repeated because call() dispatches view_image by name whether or not it
        // was offered in definitions().
        if (!imagesAllowed) return failed("TOOL_NOT_ALLOWED: this model takes no images, so view_image is not offered.");
        Path file = inside(name);
        if (file == null) return failed("view_image: " + name + " is outside the output folder.");
        if (!Files.isRegularFile(file)) return failed("view_image: no such file: " + name);
        // The whole file is inlined as a base64 data URL whose media type comes from the file name
        // alone, not from the file's bytes.
        String url = "data:" + mediaType(name) + ";base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(file));
        Result result = new Result();
        result.output = new JSONArray().put(new JSONObject().put("type", "input_image").put("image_url", url));
        result.item = command("view " + name, "", 0);
        return result;
    }

    /**
     * Matching ignores case, so Shot.JPG gives image/jpeg; any other extension, or none at all, is
     * labelled image/png.
     */
    private static String mediaType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        return "image/png";
    }

    /**
     * A step that is not an object becomes an entry with empty text, and only the status completed
     * marks an entry done, so pending and in_progress look the same; the explanation is not
     * recorded.
     */
    private Result updatePlan(JSONObject args) {
        JSONArray items = new JSONArray();
        for (Object step : args.optJSONArray("plan", new JSONArray())) {
            JSONObject entry = step instanceof JSONObject object ? object : new JSONObject();
            items.put(new JSONObject().put("text", entry.optString("step"))
                    .put("completed", "completed".equals(entry.optString("status"))));
        }
        Result result = new Result();
        result.output = "Plan updated.";
        result.item = new JSONObject().put("type", "todo_list").put("items", items);
        return result;
    }

    /**
     * Applies a patch of Add File, Delete File and Update File sections. Every section is checked
     * and computed before any file is written, so a patch that does not fit changes nothing.
     */
    private Result applyPatch(String text) throws IOException {
        // The text between the markers is split with a limit of -1 so that empty lines survive;
        // lines[0] is the Begin Patch line itself, and the End Patch line falls outside the
        // substring.
        int begin = text.indexOf("*** Begin Patch");
        int end = text.indexOf("*** End Patch");
        if (begin < 0 || end < begin) return failed("apply_patch: the patch must run from *** Begin Patch to *** End Patch.");
        String[] lines = text.substring(begin, end).split("\n", -1);
        List<Object[]> writes = new ArrayList<>();
        JSONArray changes = new JSONArray();
        // Each header takes every following line up to the next line starting with "*** " as its
        // body; blank header lines are skipped.
        for (int index = 1; index < lines.length;) {
            String header = lines[index++];
            if (header.isBlank()) continue;
            String[] parts = header.split(": ", 2);
            // A header such as "*** Add File: notes/a.txt" splits into the kind and notes/a.txt,
            // and that path must resolve inside the output folder.
            Path file = parts.length == 2 ? inside(parts[1].strip()) : null;
            if (file == null) return failed("apply_patch: " + header + " names no file in the output folder.");
            List<String> body = new ArrayList<>();
            while (index < lines.length && !lines[index].startsWith("*** ")) body.add(lines[index++]);
            String kind;
            String content;
            switch (parts[0]) {
                case "*** Add File" -> {
                    kind = "add";
                    StringBuilder added = new StringBuilder();
                    // Only lines starting with + are kept, each ending in a newline, so the body
                    // +a, +b gives the content "a\nb\n".
                    for (String line : body) if (line.startsWith("+")) added.append(line.substring(1)).append('\n');
                    content = added.toString();
                }
                case "*** Delete File" -> {
                    kind = "delete";
                    content = null;
                }
                case "*** Update File" -> {
                    kind = "update";
                    if (!Files.isRegularFile(file)) return failed("apply_patch: no such file: " + parts[1]);
                    content = update(Files.readString(file, StandardCharsets.UTF_8), body);
                    if (content == null) return failed("apply_patch: context not found in " + parts[1]);
                }
                default -> {
                    return failed("apply_patch: unknown section " + header);
                }
            }
            // Writes are only collected here; any failing section returns before the loop below
            // runs, so no file has been touched yet.
            writes.add(new Object[] {file, content});
            // Paths are reported relative to the output folder, the way the model named them.
            changes.put(new JSONObject().put("path", output.relativize(file).toString()).put("kind", kind));
        }
        for (Object[] write : writes) {
            Path file = (Path) write[0];
            if (write[1] == null) {
                // Deleting a file that does not exist is not an error.
                Files.deleteIfExists(file);
            } else {
                // Parent folders are created so that an added file can sit in a folder that does
                // not exist yet.
                Files.createDirectories(file.getParent());
                Files.writeString(file, (String) write[1], StandardCharsets.UTF_8);
            }
        }
        Result result = new Result();
        result.output = "Success. Updated the following files:\n" + changes;
        result.item = new JSONObject().put("type", "file_change").put("changes", changes).put("status", "completed");
        return result;
    }

    /** Applies the hunks of one Update File section in order; null when a hunk's lines are not found. */
    private static String update(String original, List<String> body) {
        // Splitting with -1 keeps a trailing empty element, so "a\nb\n" becomes a, b and an empty
        // string, and the join at the end gives back the final newline.
        List<String> lines = new ArrayList<>(List.of(original.split("\n", -1)));
        int from = 0;
        List<String> before = new ArrayList<>();
        List<String> after = new ArrayList<>();
        // The loop runs one step past the body with a synthetic @@ so that the last hunk is
        // applied too.
        for (int index = 0; index <= body.size(); index++) {
            String line = index < body.size() ? body.get(index) : "@@";
            if (line.startsWith("@@")) {
                // A hunk with no lines, such as a leading @@ header, is skipped.
                if (before.isEmpty() && after.isEmpty()) continue;
                // The search starts where the previous replacement ended, so hunks must appear in
                // file order; a hunk with only + lines matches at that position and inserts there,
                // at the start of the file for a first hunk.
                int at = find(lines, before, from);
                if (at < 0) return null;
                // Example: with lines x, y, z and the hunk " x", "-y", "+Y", before is x, y and
                // after is x, Y; the match is at 0, two lines are removed and x, Y are inserted,
                // giving x, Y, z with from set to 2.
                for (int count = 0; count < before.size(); count++) lines.remove(at);
                lines.addAll(at, after);
                from = at + after.size();
                before.clear();
                after.clear();
            } else if (line.startsWith("-")) {
                before.add(line.substring(1));
            } else if (line.startsWith("+")) {
                after.add(line.substring(1));
            } else {
                // A context line, with its leading blank; an empty line is empty context.
                String context = line.isEmpty() ? "" : line.substring(1);
                before.add(context);
                after.add(context);
            }
        }
        return String.join("\n", lines);
    }

    /**
     * Returns the first exact run of lines at or after from, or -1 when none fits before the end.
     */
    private static int find(List<String> lines, List<String> wanted, int from) {
        for (int at = from; at + wanted.size() <= lines.size(); at++) {
            if (lines.subList(at, at + wanted.size()).equals(wanted)) return at;
        }
        return -1;
    }

    /** The path under the output folder, or null when it leaves the folder. */
    private Path inside(String name) {
        // Path.startsWith compares whole name elements, so a sibling such as /w/outside does not
        // count as being under /w/out.
        if (name.isBlank()) return null;
        Path path = output.resolve(name).normalize();
        return path.startsWith(output) ? path : null;
    }

    /**
     * No item is set, so a failed result shows the user nothing beyond what Result starts with.
     */
    private static Result failed(String message) {
        Result result = new Result();
        result.output = message;
        result.failed = true;
        return result;
    }
}
