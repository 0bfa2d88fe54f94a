/*
 * Redirects sun/reflect/ReflectionFactory, FieldAccessor and ConstructorAccessor to same-named
 * classes under STAND_IN through ClassRedirectPatch. Names are given as (from, to) pairs after 9.
 */
package uk.solsalix.legacyfix.patch.impl.java;

import uk.solsalix.legacyfix.patch.api.ClassRedirectPatch;

/**
 * Redirects the {@code sun.reflect} field and constructor accessor classes
 * to stand-in implementations on Java 9+.
 */
public class SunReflectPatch extends ClassRedirectPatch {

    private static final String STAND_IN = "uk/solsalix/legacyfix/jvm/sunreflect/";

    public SunReflectPatch() {
        super("sun-reflect", "Provides Java 8's sun.reflect field and constructor accessors",
                9, "sun/reflect/ReflectionFactory", STAND_IN + "ReflectionFactory",
                "sun/reflect/FieldAccessor", STAND_IN + "FieldAccessor",
                "sun/reflect/ConstructorAccessor", STAND_IN + "ConstructorAccessor");
    }
}
