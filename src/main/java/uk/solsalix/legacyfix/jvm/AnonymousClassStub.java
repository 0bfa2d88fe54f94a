/*
 * Stands in for sun.misc.Unsafe.defineAnonymousClass, removed in Java 17, which AnonymousClassPatch
 * redirects to define. The bytes become a hidden class in the host's nest, defined through the
 * trusted lookup moved into the host class. defineHiddenClass is reached by reflection, since the
 * agent is built for Java 8. Constant pool patches have no counterpart there and are refused.
 */
package uk.solsalix.legacyfix.jvm;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;

public class AnonymousClassStub {
    private AnonymousClassStub() {}

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Class<?> define(final Object hostClass, final Object bytes, final Object cpPatches) throws Exception {
        if (cpPatches != null)
            for (final Object patch : (Object[]) cpPatches)
                if (patch != null) throw new UnsupportedOperationException("Constant pool patches aren't supported");
        final MethodHandles.Lookup lookup = TrustedLookup.get().in((Class<?>) hostClass);
        final Class optionClass = Class.forName("java.lang.invoke.MethodHandles$Lookup$ClassOption");
        final Object options = Array.newInstance(optionClass, 1);
        Array.set(options, 0, Enum.valueOf(optionClass, "NESTMATE"));
        final Object hidden = MethodHandles.Lookup.class
                .getMethod("defineHiddenClass", byte[].class, boolean.class, options.getClass())
                .invoke(lookup, bytes, false, options);
        return ((MethodHandles.Lookup) hidden).lookupClass();
    }
}
