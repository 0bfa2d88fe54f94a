/*
 * Redirects java/util/jar/Pack200 to uk/solsalix/legacyfix/jvm/Pack200 through
 * ClassRedirectPatch, passing 14 between the description and the class names.
 */
package uk.solsalix.legacyfix.patch.impl.java;

import uk.solsalix.legacyfix.patch.api.ClassRedirectPatch;

/**
 * The Pack200 format is removed from the JDK in Java 14.
 * <p>
 * Provides a compatible {@code java.util.jar.Pack200} implementation.
 * </p>
 */
public class Pack200Patch extends ClassRedirectPatch {

    public Pack200Patch() {
        super("pack200", "Provides Pack200 unpacking, removed in Java 14",
                14, "java/util/jar/Pack200", "uk/solsalix/legacyfix/jvm/Pack200");
    }
}
