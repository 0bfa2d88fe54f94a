/*
 * Lets reflective code treat Thread as if it still had a Runnable field named target. field()
 * returns this class's own private target Field, withTarget appends that Field to an array that
 * has no field named target, and isTargetField recognises it by its declaring class. read fetches
 * the real Runnable through Thread.holder and its task, using method handles from TrustedLookup
 * that are looked up on first use and cached in static fields.
 */
package uk.solsalix.legacyfix.jvm;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

/**
 * Stands in for the Runnable target field of {@link Thread},
 * reading the Runnable from the thread's field holder.
 */
public class ThreadTargetStub {
    private ThreadTargetStub() {}

    public static java.lang.reflect.Field field() {
        try {
            return ThreadTargetStub.class.getDeclaredField("target");
        } catch (final NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * Returns the given array itself when a field named target is already present, and otherwise a
     * copy one entry longer with field() at the end; the argument must be a Field array.
     */
    public static java.lang.reflect.Field[] withTarget(final Object fields) {
        final java.lang.reflect.Field[] fields0 = (java.lang.reflect.Field[]) fields;
        for (final java.lang.reflect.Field field : fields0)
            if ("target".equals(field.getName())) return fields0;
        final java.lang.reflect.Field[] result = new java.lang.reflect.Field[fields0.length + 1];
        System.arraycopy(fields0, 0, result, 0, fields0.length);
        result[fields0.length] = field();
        return result;
    }
    public static boolean isTargetField(final java.lang.reflect.Field field) {
        return field != null && field.getDeclaringClass() == ThreadTargetStub.class;
    }

    /**
     * Never read or written; it exists only so field() has a Runnable field named target to
     * return.
     */
    private Runnable target;

    private static volatile MethodHandle holderGetter;
    private static MethodHandle taskGetter;

    public static Object read(final Object thread) {
        if (!(thread instanceof Thread))
            throw new IllegalArgumentException("Can't get " + Runnable.class.getName() + " field "
                    + Thread.class.getName() + ".target on " + (thread == null ? "null" : thread.getClass().getName()));
        try {
            // holderGetter is assigned last, and is volatile, so a thread that sees it non-null
            // also sees taskGetter: both lookups succeeded.
            if (holderGetter == null) {
                final MethodHandles.Lookup lookup = TrustedLookup.get();
                final Class<?> holderClass = Class.forName("java.lang.Thread$FieldHolder");
                taskGetter = lookup.findGetter(holderClass, "task", Runnable.class);
                holderGetter = lookup.findGetter(Thread.class, "holder", holderClass);
            }
            final Object holder = holderGetter.invokeWithArguments(thread);
            return taskGetter.invokeWithArguments(holder);
        } catch (final Throwable t) {
            throw new IllegalStateException("Couldn't read the target of " + thread, t);
        }
    }
}
