/*
 * Redirects calls to sun.misc.Unsafe.defineAnonymousClass into the static method define of
 * uk.solsalix.legacyfix.jvm.AnonymousClassStub, and only on JVM 17 and newer. The registered
 * Transformer first checks the raw class bytes for the method name and skips classes that do not
 * contain it. It then runs a javassist ExprEditor over the class through instrument and logs each
 * class it changes.
 */
package uk.solsalix.legacyfix.patch.impl.java;

import javassist.CannotCompileException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import uk.solsalix.legacyfix.Logger;
import uk.solsalix.legacyfix.patch.api.Patch;
import uk.solsalix.legacyfix.patch.api.PatchPool;
import uk.solsalix.legacyfix.patch.api.Transformer;
import uk.solsalix.legacyfix.util.JvmUtils;

/**
 * Redirects calls to {@code sun.misc.Unsafe#defineAnonymousClass}, which is not
 * available on Java 17+, to a reimplementation in {@code AnonymousClassStub}.
 */
public class AnonymousClassPatch extends Patch {

    public AnonymousClassPatch() {
        super("anonymous-class", "Reimplements Unsafe#defineAnonymousClass on Java 17+", true);
    }

    @Override
    public void apply(PatchPool patchPool) {
        patchPool.addTransformer(new Transformer() {
            @Override
            public byte[] transform(String className, byte[] bytes) throws Exception {
                // A cheap scan of the raw bytes. Classes without the name return null before any
                // bytecode parsing happens.
                if (!mentions(bytes, "defineAnonymousClass")) {
                    return null;
                }
                final byte[] modified = instrument(className, bytes, new ExprEditor() {
                    @Override
                    public void edit(MethodCall call) throws CannotCompileException {
                        // Both owner and name must match, so a defineAnonymousClass method on any
                        // other class is left untouched.
                        if ("sun.misc.Unsafe".equals(call.getClassName())
                                && "defineAnonymousClass".equals(call.getMethodName())) {
                            // The three original arguments ($1..$3) are passed on, declared as
                            // Object parameters. The result is cast back to Class, because $_ must
                            // take the type the original call returned.
                            call.replace("$_ = (java.lang.Class) "
                                    + invokeStatic("uk.solsalix.legacyfix.jvm.AnonymousClassStub", "define",
                                    new String[] { "java.lang.Object.class", "java.lang.Object.class",
                                            "java.lang.Object.class" },
                                    new String[] { "$1", "$2", "$3" }) + ";");
                        }
                    }
                });
                if (modified != null) {
                    Logger.debug("anonymous-class", "Redirected defineAnonymousClass in " + className);
                }
                // When instrument returns null, that null is what gets handed back, and nothing is
                // logged.
                return modified;
            }
        });
    }

    @Override
    public boolean shouldApply(PatchPool patchPool) {
        return super.shouldApply(patchPool) && JvmUtils.getJvmVersion() >= 17;
    }
}
