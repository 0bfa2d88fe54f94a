/*
 * Stand-in for an old launcher that unpacks a downloaded .pack file with java.util.jar.Pack200
 * (removed in Java 14) into the jar named second.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.jar.Pack200;

public class Pack200User {
    public static void main(String[] args) throws IOException {
        Pack200.Unpacker unpacker = Pack200.newUnpacker();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1]))) {
            unpacker.unpack(new File(args[0]), out);
        }
        System.out.println("unpacked " + args[1]);
    }
}
