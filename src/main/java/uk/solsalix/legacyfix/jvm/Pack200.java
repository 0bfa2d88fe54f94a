/*
 * Stands in for java.util.jar.Pack200, removed in Java 14, which Pack200Patch redirects here. Only
 * the unpacker old launchers call is provided: it reads an archive's segments one after another
 * with ResourceUnpacker until the input ends, then closes the jar it wrote and leaves the input
 * open, as the JDK's did.
 */
package uk.solsalix.legacyfix.jvm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.JarOutputStream;

public abstract class Pack200 {
    private Pack200() {}

    public static Unpacker newUnpacker() {
        return new Unpacker() {
            private final SortedMap<String, String> properties = new TreeMap<String, String>();

            @Override
            public SortedMap<String, String> properties() {
                return properties;
            }

            @Override
            public void unpack(final InputStream in, final JarOutputStream out) throws IOException {
                final String hint = properties.get(DEFLATE_HINT);
                final Boolean deflateOverride = TRUE.equals(hint) ? Boolean.TRUE : FALSE.equals(hint) ? Boolean.FALSE : null;
                final PushbackInputStream input = new PushbackInputStream(in);
                for (int next = input.read(); next != -1; next = input.read()) {
                    input.unread(next);
                    ResourceUnpacker.unpackSegment(input, out, deflateOverride);
                }
                out.close();
            }

            @Override
            public void unpack(final File in, final JarOutputStream out) throws IOException {
                final InputStream input = new BufferedInputStream(new FileInputStream(in));
                try {
                    unpack(input, out);
                } finally {
                    input.close();
                }
            }
        };
    }

    public interface Unpacker {
        String DEFLATE_HINT = "unpack.deflate.hint";
        String TRUE = "true";
        String FALSE = "false";
        String KEEP = "keep";

        SortedMap<String, String> properties();

        void unpack(InputStream in, JarOutputStream out) throws IOException;

        void unpack(File in, JarOutputStream out) throws IOException;
    }
}
