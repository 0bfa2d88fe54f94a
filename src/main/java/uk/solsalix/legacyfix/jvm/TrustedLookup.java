/*
 * Reads the static IMPL_LOOKUP field of MethodHandles.Lookup through sun.misc.Unsafe, bypassing
 * reflection access checks, and caches it for callers such as ThreadTargetStub.
 */
package uk.solsalix.legacyfix.jvm;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Provides access to the "trusted lookup" object
 * required to get getters and setters of private fields for {@link java.lang.invoke.MethodHandle}.
 */
public class TrustedLookup {
    private static MethodHandles.Lookup implLookup = null;

    private TrustedLookup() {}

    /**
     * Get the {@link java.lang.invoke.MethodHandles.Lookup} object to use for reflection
     */
    public static MethodHandles.Lookup get() {
        if (implLookup == null) implLookup = readImplLookup();
        return implLookup;
    }

    private static MethodHandles.Lookup readImplLookup() {
        try {
            MethodHandles.lookup(); // need this to ensure the class is initialized

            final Unsafe unsafe = UnsafeReflection.getUnsafe();
            final Field implLookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
            // The static field is read as a raw object from its base and offset; any failure is
            // rethrown as ExceptionInInitializerError.
            final Object base = unsafe.staticFieldBase(implLookupField);
            return (MethodHandles.Lookup) unsafe.getObject(base, unsafe.staticFieldOffset(implLookupField));
        } catch (final Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
