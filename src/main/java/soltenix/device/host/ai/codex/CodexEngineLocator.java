/*
 * Finds what an engine needs on this host before a task runs: the recorder skill that tells the
 * model how recorder-tools is used.
 */
package soltenix.device.host.ai.codex;

import soltenix.recorder.agent.RecorderAgentFailureException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/** Locates and checks the recorder skill file. */
public final class CodexEngineLocator {
    private final Path skill;

    public CodexEngineLocator(Path skill) {
        this.skill = Objects.requireNonNull(skill, "skill");
    }

    /** The skill file, once it is known to be a readable file. */
    public Path verifiedSkill() throws RecorderAgentFailureException {
        if (!Files.isRegularFile(skill) || !Files.isReadable(skill)) {
            throw new RecorderAgentFailureException("AI_SKILL_MISSING",
                    "The recorder skill is missing or unreadable: " + skill, null);
        }
        return skill;
    }
}
