/*
 * Wraps every call to System.setSecurityManager so that an UnsupportedOperationException it throws
 * is swallowed, on JVM 18 and newer. The Transformer skips classes whose raw bytes lack the method
 * name. It then rewrites matching calls with a javassist ExprEditor through instrument and logs
 * each class it changes.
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
 * Calling {@code System#setSecurityManager} may throw an
 * {@code UnsupportedOperationException} on Java 18+.
 *
 * <p>Wraps such calls so that this exception is ignored.
 */
public class SecurityManagerPatch extends Patch {

    public SecurityManagerPatch() {
        super("security-manager", "Ignores attempts to set a SecurityManager on Java 18+", true);
    }

    @Override
    public void apply(PatchPool patchPool) {
        patchPool.addTransformer(new Transformer() {
            @Override
            public byte[] transform(String className, byte[] bytes) throws Exception {
                if (!mentions(bytes, "setSecurityManager")) {
                    return null;
                }
                final byte[] modified = instrument(className, bytes, new ExprEditor() {
                    @Override
                    public void edit(MethodCall call) throws CannotCompileException {
                        if ("java.lang.System".equals(call.getClassName())
                                && "setSecurityManager".equals(call.getMethodName())) {
                            // $proceed($$) makes the original call with its original argument. No
                            // $_ is set because setSecurityManager returns void. Exceptions other
                            // than UnsupportedOperationException still propagate.
                            call.replace("try { $proceed($$); } catch (java.lang.UnsupportedOperationException e) { }");
                        }
                    }
                });
                if (modified != null) {
                    Logger.debug("security-manager", "Made setting a SecurityManager optional in class " + className);
                }
                // A null result from instrument is passed through without logging.
                return modified;
            }
        });
    }

    @Override
    public boolean shouldApply(PatchPool patchPool) {
        return super.shouldApply(patchPool) && JvmUtils.getJvmVersion() >= 18;
    }
}
