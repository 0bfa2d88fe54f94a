/*
 * Compile-time twin of Java 8's sun.misc.Unsafe, with only what the anonymous-class stand-in
 * calls, so that javac (with --patch-module) writes the references old code holds. Never run.
 */
package sun.misc;

public final class Unsafe {
    private static final Unsafe theUnsafe = null;

    public Class<?> defineAnonymousClass(Class<?> hostClass, byte[] data, Object[] cpPatches) {
        throw new UnsupportedOperationException();
    }
}
