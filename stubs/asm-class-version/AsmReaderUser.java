/*
 * Stand-in for an old mod loader that reads class files with ASM 5.0.3's ClassReader, which rejects
 * versions newer than Java 8; it reads the running JDK's java.lang.Object.
 */
import java.io.InputStream;

import org.objectweb.asm.ClassReader;

public class AsmReaderUser {
    public static void main(String[] args) throws Exception {
        byte[] bytes;
        try (InputStream in = Object.class.getResourceAsStream("Object.class")) {
            bytes = in.readAllBytes();
        }
        System.out.println("read " + new ClassReader(bytes).getClassName());
    }
}
