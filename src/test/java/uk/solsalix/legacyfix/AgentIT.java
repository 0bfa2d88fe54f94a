/*
 * The start: the built agent jar in front of the Classic stand-in, as a launcher starts the game.
 */
package uk.solsalix.legacyfix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Each test starts a second JVM with the built agent jar and judges it only by the text it prints.
 * Stubs.run merges standard error into that text, so the agent's own log lines can be matched too.
 */
class AgentIT {

    @Test
    void classicConnectsToThePortGivenOnlyForItsVersion() throws Exception {
        String classes = Stubs.compile("classic");
        // With lf.version set to c0.0.15a, the port argument 25565 must reach the connect message
        // whole.
        String patched = Stubs.run(true, classes, "-Dlf.version=c0.0.15a", "com.mojang.minecraft.Minecraft", "localhost", "25565");
        assertTrue(patched.contains("Connecting to localhost:25565"), patched);
        String unpatched = Stubs.run(true, classes, "com.mojang.minecraft.Minecraft", "localhost", "25565");
        // The same agent without that setting must leave the game as it was, so the port shows as
        // 5565: the patch depends on the version setting.
        assertTrue(unpatched.contains("Connecting to localhost:5565"), unpatched);
    }

    @Test
    void aPatchThatFailsToApplyIsLeftOutAlone() throws Exception {
        // Agent.premain logs a patch whose apply throws and goes on with the rest. So the output
        // must hold both that patch's error text and the line of a patch that still worked.
        String output = Stubs.run(true, Stubs.compile("modloader-package"), "-Dlf.version=c0.0.15a", "ModLoader");
        assertTrue(output.contains("No Minecraft class name found"), output);
        assertTrue(output.contains("loaded mod_Example"), output);
    }
}
