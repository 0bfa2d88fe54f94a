/*
 * Compile-time twin of Java 8's java.util.jar.Pack200, with only what the pack200 stand-in calls,
 * so that javac (with --patch-module) writes the references old code holds. Never run.
 */
package java.util.jar;

import java.io.File;
import java.io.IOException;

public abstract class Pack200 {
    public static Unpacker newUnpacker() {
        throw new UnsupportedOperationException();
    }

    public interface Unpacker {
        void unpack(File in, JarOutputStream out) throws IOException;
    }
}
