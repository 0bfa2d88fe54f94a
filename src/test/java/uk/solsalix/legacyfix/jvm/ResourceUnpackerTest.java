/*
 * ResourceUnpacker's rules, through the Pack200 unpacker, on archives written byte by byte: every
 * value below 192 is one byte in the default codings.
 */
package uk.solsalix.legacyfix.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

class ResourceUnpackerTest {

    /** @return an archive of version 150 with the options, then the values as bytes */
    private static byte[] archive(int options, int... values) {
        byte[] archive = new byte[7 + values.length];
        byte[] header = { (byte) 0xCA, (byte) 0xFE, (byte) 0xD0, 0x0D, 7, (byte) 150, (byte) options };
        System.arraycopy(header, 0, archive, 0, header.length);
        for (int i = 0; i < values.length; i++) {
            archive[header.length + i] = (byte) values[i];
        }
        return archive;
    }

    private static Map<String, String> unpack(byte[] archive) throws IOException {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        Pack200.newUnpacker().unpack(new ByteArrayInputStream(archive), new JarOutputStream(jar));
        Map<String, String> files = new HashMap<>();
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar.toByteArray()))) {
            for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry()) {
                files.put(entry.getName(), new String(in.readAllBytes()));
            }
        }
        return files;
    }

    @Test
    void aBandMayNameAnotherCodingFromTheBandHeaders() throws IOException {
        byte[] archive = archive(16 | 1,
                0, 0, 0, 0, 1, // archive size, next count, modification time, file count
                2, 0, // band header size, attribute definitions
                2, 0, 0, 0, 0, 0, 0, 0, // Utf8 count, the other constant pools
                0, 0, 0, 0, // inner classes, class version, classes
                0, 255, // band headers: specifier 116 with b 1, h 256, s 0, d 0
                1, 'a', // Utf8 suffix length and characters: "a"
                1, // file name
                244, 1, 3, // file size: the escape 308 = 192 + 116, then 3 in that coding
                'x', 'y', 'z');
        assertEquals(Map.of("a", "xyz"), unpack(archive));
    }

    @Test
    void refusesWhatIsNoResourceArchive() {
        IOException jar = assertThrows(IOException.class, () -> unpack(new byte[] { 'P', 'K', 3, 4, 0, 0 }));
        assertTrue(jar.getMessage().startsWith("Not a Pack200 archive"), jar.getMessage());
        byte[] classStub = archive(16 | 128,
                0, 0, 0, 0, 1,
                2, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0,
                1, 'a',
                1, // file name
                3, // file size
                2, // file options: a class stub
                'x', 'y', 'z');
        IOException classFile = assertThrows(IOException.class, () -> unpack(classStub));
        assertTrue(classFile.getMessage().contains("class files"), classFile.getMessage());
    }
}
