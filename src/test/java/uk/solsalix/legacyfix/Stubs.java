/*
 * Test helper: compiles a stand-in under stubs/ with the running JDK's javac, against the twins of
 * removed JDK classes, and starts it as a launcher starts the game, with or without the agent jar.
 */
package uk.solsalix.legacyfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

final class Stubs {
    private Stubs() {}

    /** Compiles stubs/name into target/stubs/name, whose path it returns. */
    static String compile(String name, String... options) throws Exception {
        Path out = Paths.get("target", "stubs", name);
        List<String> args = new ArrayList<>(List.of("-nowarn", "-Xlint:-removal", "-implicit:none", "-d", out.toString(),
                "--patch-module", "java.base=stubs/twins/java.base",
                "--patch-module", "jdk.unsupported=stubs/twins/jdk.unsupported"));
        args.addAll(List.of(options));
        try (Stream<Path> files = Files.walk(Paths.get("stubs", name))) {
            files.filter(file -> file.toString().endsWith(".java")).forEach(file -> args.add(file.toString()));
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return out.toString();
    }

    /** @return the jar or folder that the class was loaded from */
    static String pathOf(Class<?> type) throws Exception {
        return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    static String classPath(String... entries) {
        return String.join(File.pathSeparator, entries);
    }

    /** Runs java [-javaagent:target/legacyfix.jar] -cp classPath command and returns all it printed. */
    static String run(boolean agent, String classPath, String... command) throws Exception {
        List<String> line = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        if (agent) {
            line.add("-javaagent:target/legacyfix.jar");
        }
        line.addAll(List.of("-cp", classPath));
        line.addAll(List.of(command));
        Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    /** Asserts that the command prints the failure without the agent and the result with it. */
    static void assertFixed(String classPath, String failure, String result, String... command) throws Exception {
        String unpatched = run(false, classPath, command);
        assertTrue(unpatched.contains(failure), unpatched);
        String patched = run(true, classPath, command);
        assertTrue(patched.contains(result), patched);
    }
}
