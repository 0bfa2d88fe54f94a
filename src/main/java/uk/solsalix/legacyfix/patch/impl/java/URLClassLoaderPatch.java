/*
 * Makes code written against URLClassLoader keep working on JVM 9 and newer by routing it to
 * ClassLoaderHelper. Only classes whose bytes mention java/net/URLClassLoader are instrumented.
 * Within those, one ExprEditor rewrites three things: instanceof URLClassLoader checks, casts to
 * URLClassLoader, and every Method.invoke call. Types javassist cannot resolve are left untouched.
 */
package uk.solsalix.legacyfix.patch.impl.java;

import javassist.CannotCompileException;
import javassist.NotFoundException;
import javassist.expr.Cast;
import javassist.expr.ExprEditor;
import javassist.expr.Instanceof;
import javassist.expr.MethodCall;

import uk.solsalix.legacyfix.Logger;
import uk.solsalix.legacyfix.patch.api.Patch;
import uk.solsalix.legacyfix.patch.api.PatchPool;
import uk.solsalix.legacyfix.patch.api.Transformer;
import uk.solsalix.legacyfix.util.JvmUtils;

/**
 * Redirects {@code instanceof} checks and casts involving {@code URLClassLoader},
 * as well as reflective {@code addURL} calls on the system loader, to
 * {@code ClassLoaderHelper} on Java 9+.
 */
public class URLClassLoaderPatch extends Patch {

    private static final String HELPER = "uk.solsalix.legacyfix.jvm.ClassLoaderHelper";
    private static final String URL_CLASS_LOADER = "java.net.URLClassLoader";

    public URLClassLoaderPatch() {
        super("url-classloader", "Mimics Java 8's URLClassLoader for mods that expect it", true);
    }

    @Override
    public void apply(PatchPool patchPool) {
        patchPool.addTransformer(new Transformer() {
            @Override
            public byte[] transform(String className, byte[] bytes) throws Exception {
                if (!mentions(bytes, "java/net/URLClassLoader")) {
                    return null;
                }
                final byte[] modified = instrument(className, bytes, new ExprEditor() {
                    @Override
                    public void edit(Instanceof instanceOf) throws CannotCompileException {
                        if (!isURLClassLoader(instanceOf)) {
                            return;
                        }
                        // The original instanceof result is kept and OR-ed with isSystemLoader. An
                        // object that is a real URLClassLoader still passes, and the system loader
                        // now passes too.
                        instanceOf.replace("$_ = $proceed($1)"
                                + " || ((java.lang.Boolean) " + invokeStatic(HELPER, "isSystemLoader",
                                new String[] { "java.lang.Object.class" }, new String[] { "$1" }) + ").booleanValue();");
                    }

                    @Override
                    public void edit(Cast cast) throws CannotCompileException {
                        if (!isURLClassLoader(cast)) {
                            return;
                        }
                        // The checkcast is replaced entirely. Whatever asURLClassLoader returns
                        // for the operand becomes the result.
                        cast.replace("$_ = (java.net.URLClassLoader) "
                                + invokeStatic(HELPER, "asURLClassLoader",
                                new String[] { "java.lang.Object.class" }, new String[] { "$1" }) + ";");
                    }

                    @Override
                    public void edit(MethodCall call) throws CannotCompileException {
                        // Every Method.invoke in the class is rewritten, not just addURL. The
                        // check for addURL happens at run time inside the replacement.
                        if (!"java.lang.reflect.Method".equals(call.getClassName())
                                || !"invoke".equals(call.getMethodName())) {
                            return;
                        }
                        // Only URLClassLoader.addURL invoked on the system loader is diverted. The
                        // first element of the argument array is cast to URL and appended through
                        // appendToClassPath. The result is null because addURL returns void,
                        // matching what invoke would return for it.
                        call.replace("if ($0.getDeclaringClass() == java.net.URLClassLoader.class"
                                + "    && \"addURL\".equals($0.getName())"
                                + "    && ((java.lang.Boolean) " + invokeStatic(HELPER, "isSystemLoader",
                                new String[] { "java.lang.Object.class" }, new String[] { "$1" }) + ").booleanValue()) {"
                                + "    " + invokeStatic(HELPER, "appendToClassPath",
                                new String[] { "java.net.URL.class" },
                                new String[] { "(java.net.URL) $2[0]" }) + ";"
                                + "    $_ = null;"
                                + "} else {"
                                + "    $_ = $proceed($$);"
                                + "}");
                    }
                });
                if (modified != null) {
                    Logger.debug("url-classloader", "Redirected URLClassLoader usage in class " + className);
                }
                return modified;
            }
        });
    }

    /**
     * If javassist cannot resolve the instanceof type, NotFoundException makes this return false,
     * and the expression is left as is.
     */
    private static boolean isURLClassLoader(Instanceof instanceOf) {
        try {
            return URL_CLASS_LOADER.equals(instanceOf.getType().getName());
        } catch (NotFoundException e) {
            return false;
        }
    }

    /**
     * Same rule for casts: an unresolvable target type means no rewrite.
     */
    private static boolean isURLClassLoader(Cast cast) {
        try {
            return URL_CLASS_LOADER.equals(cast.getType().getName());
        } catch (NotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean shouldApply(PatchPool patchPool) {
        return super.shouldApply(patchPool) && JvmUtils.getJvmVersion() >= 9;
    }
}
