/*
 * Rewrites reflective code that touches Thread's target field so it goes through ThreadTargetStub
 * on JVM 19 and newer. transform uses byte scans to decide how much work to do. Any mention of
 * getDeclaredFields enables the Thread.class result hook. The getDeclaredField and Field.get
 * redirects are enabled only when the class mentions Field, Thread and target together. One
 * ExprEditor handles all three call kinds, and the reflective flag gates the last two.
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
 * Redirects reflective lookups and reads of {@code java.lang.Thread#target}
 * to {@code ThreadTargetStub} on Java 19+.
 *
 * <p>{@code Thread.class.getDeclaredFields()} is also extended with the stand-in field.
 */
public class ThreadTargetPatch extends Patch {

    private static final String STUB = "uk.solsalix.legacyfix.jvm.ThreadTargetStub";
    private static final String FIELD = "java.lang.reflect.Field";

    public ThreadTargetPatch() {
        super("thread-target", "Makes reflective access to Thread#target work on Java 19+", true);
    }

    @Override
    public void apply(PatchPool patchPool) {
        patchPool.addTransformer(new Transformer() {
            @Override
            public byte[] transform(String className, byte[] bytes) throws Exception {
                // "target" is a short string that can match unrelated constants, so this flag is a
                // coarse filter. The editor below still checks the receiver and field name at run
                // time.
                boolean reflective = mentions(bytes, "java/lang/reflect/Field")
                        && mentions(bytes, "java/lang/Thread") && mentions(bytes, "target");
                if (!reflective && !mentions(bytes, "getDeclaredFields")) {
                    return null;
                }
                final byte[] modified = instrument(className, bytes, new ExprEditor() {
                    @Override
                    public void edit(MethodCall call) throws CannotCompileException {
                        String owner = call.getClassName();
                        String method = call.getMethodName();
                        if ("java.lang.Class".equals(owner) && "getDeclaredFields".equals(method)) {
                            // The original call always runs first. Only when the receiver ($0) is
                            // Thread.class is the array passed through withTarget and cast back to
                            // Field[].
                            call.replace("$_ = $proceed($$);"
                                    + "if ($0 == java.lang.Thread.class) {"
                                    + "    $_ = (" + FIELD + "[]) " + invokeStatic(STUB, "withTarget",
                                    new String[] { "java.lang.Object.class" }, new String[] { "$_" }) + ";"
                                    + "}");
                            // Returning here keeps a getDeclaredFields call from reaching the
                            // getDeclaredField and Field.get checks below.
                            return;
                        }
                        if (!reflective) {
                            return;
                        }
                        if ("java.lang.Class".equals(owner) && "getDeclaredField".equals(method)) {
                            // Only a lookup of the name "target" on Thread.class is answered by
                            // the stub's field(). Every other lookup runs unchanged.
                            call.replace("if ($0 == java.lang.Thread.class && \"target\".equals($1)) {"
                                    + "    $_ = (" + FIELD + ") " + invokeStatic(STUB, "field",
                                    new String[0], new String[0]) + ";"
                                    + "} else {"
                                    + "    $_ = $proceed($$);"
                                    + "}");
                        } else if (FIELD.equals(owner) && "get".equals(method)) {
                            // The name check comes first, so isTargetField runs only for fields
                            // named target. A match reads through the stub with the object
                            // argument $1. Otherwise the original Field.get runs.
                            call.replace("if (\"target\".equals($0.getName()) && ((java.lang.Boolean) "
                                    + invokeStatic(STUB, "isTargetField", new String[] { FIELD + ".class" }, new String[] { "$0" })
                                    + ").booleanValue()) {"
                                    + "    $_ = " + invokeStatic(STUB, "read", new String[] { "java.lang.Object.class" }, new String[] { "$1" }) + ";"
                                    + "} else {"
                                    + "    $_ = $proceed($$);"
                                    + "}");
                        }
                    }
                });
                if (modified != null) {
                    Logger.debug("thread-target", "Redirected Thread#target access in class " + className);
                }
                return modified;
            }
        });
    }

    @Override
    public boolean shouldApply(PatchPool patchPool) {
        return super.shouldApply(patchPool) && JvmUtils.getJvmVersion() >= 19;
    }
}
