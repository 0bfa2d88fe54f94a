/*
 * The jobs whose patches redirect old code to the agent's replacements of removed JDK classes.
 */
package uk.solsalix.legacyfix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.compress.harmony.pack200.Archive;
import org.apache.commons.compress.harmony.pack200.PackingOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tests compile the user classes against the twins of the removed JDK classes and then run
 * them twice, without and with the agent.
 */
class JdkReplacementsIT {

    @Test
    void anonymousClass() throws Exception {
        Stubs.assertFixed(Stubs.compile("anonymous-class"), "NoSuchMethodError", "anonymous true: hello", "AnonymousClassUser");
    }

    @Test
    void urlClassLoader() throws Exception {
        // The plugin's output path is passed to AddURLUser as an argument, not put on the class
        // path, followed by the name of the class to load from it.
        String mod = Stubs.compile("url-classloader-plugin");
        Stubs.assertFixed(Stubs.compile("url-classloader"), "no URLClassLoader", "mod loaded", "AddURLUser", mod, "Mod");
    }

    @Test
    void pack200(@TempDir Path dir) throws Exception {
        // A LinkedHashMap keeps insertion order, so the jar is written the same way on every run.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("META-INF/notes.txt", "notes".getBytes());
        // The 3000 zero bytes and the 40 copies of a 14-byte line, 560 bytes in all, give the
        // unpacker contents that compress well, next to a short text.
        files.put("assets/sound.ogg", new byte[3000]);
        files.put("assets/lang/en_US.lang", "gui.done=Done\n".repeat(40).getBytes());
        Path jar = dir.resolve("original.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // putNextEntry closes the entry before it, and closing the stream closes the last
                // one, so no closeEntry call is needed.
                out.putNextEntry(new JarEntry(file.getKey()));
                out.write(file.getValue());
            }
        }
        Path pack = dir.resolve("original.pack");
        PackingOptions options = new PackingOptions();
        // With gzip off, the pack file holds the archive itself rather than a gzip stream of it.
        options.setGzip(false);
        try (JarFile in = new JarFile(jar.toFile()); OutputStream out = Files.newOutputStream(pack)) {
            // The commons-compress packer writes the archive of the jar to out, which the try
            // closes before the runs read the file.
            new Archive(in, out, options).pack();
        }

        Path unpacked = dir.resolve("unpacked.jar");
        // Pack200User gets the pack path and the path of the jar it is to write.
        Stubs.assertFixed(Stubs.compile("pack200"), "NoClassDefFoundError", "unpacked", "Pack200User", pack.toString(), unpacked.toString());
        try (JarFile result = new JarFile(unpacked.toFile())) {
            // The count must equal the three entries put in, so the unpacked jar has no manifest
            // or other extra entry.
            assertEquals(files.size(), result.size());
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // Every entry must come back byte for byte; its name is the failure message.
                assertArrayEquals(file.getValue(), result.getInputStream(result.getEntry(file.getKey())).readAllBytes(), file.getKey());
            }
        }
    }
}
