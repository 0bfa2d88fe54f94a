/*
 * Scans each class file's constant pool for method handles of kind invokeStatic (6) or
 * invokeSpecial (7) whose target is a Methodref owned by an interface. It changes that constant's
 * tag to InterfaceMethodref on JVM 9 and newer. fix parses the pool with ConstantPool and decides
 * whether each owner is an interface. The first change triggers a copy, and only that copy is
 * modified.
 */
package uk.solsalix.legacyfix.patch.impl.java;

import uk.solsalix.legacyfix.Logger;
import uk.solsalix.legacyfix.patch.api.ConstantPool;
import uk.solsalix.legacyfix.patch.api.Patch;
import uk.solsalix.legacyfix.patch.api.PatchPool;
import uk.solsalix.legacyfix.patch.api.Transformer;
import uk.solsalix.legacyfix.util.JvmUtils;

/**
 * Method handles of kind {@code REF_invokeStatic} or {@code REF_invokeSpecial} may point
 * to a plain {@code Methodref} constant even though the owner is an interface.
 *
 * <p>The fix rewrites the tag of such referenced constants to {@code InterfaceMethodref},
 * which is a single constant pool byte change.
 */
public class InterfaceMethodRefPatch extends Patch {

    /**
     * Reference kinds from the CONSTANT_MethodHandle reference_kind byte.
     */
    private static final int REF_INVOKE_STATIC = 6;
    private static final int REF_INVOKE_SPECIAL = 7;
    private static final int ACC_INTERFACE = 0x0200;
    // Class file major version of Java 8
    private static final int JAVA_8 = 52;

    public InterfaceMethodRefPatch() {
        super("interface-methodref", "Fixes interface method handles written by old ASM for Java 9+", true);
    }

    @Override
    public void apply(PatchPool patchPool) {
        patchPool.addTransformer(new Transformer() {
            @Override
            public byte[] transform(String className, byte[] bytes) {
                byte[] modified = fix(bytes);
                if (modified != null) {
                    Logger.debug("interface-methodref", "Fixed interface method handles in class " + className);
                }
                return modified;
            }
        });
    }

    private static byte[] fix(byte[] bytes) {
        ConstantPool pool = ConstantPool.parse(bytes);
        // Offset 6 in a class file is the major version, after the 4-byte magic and 2-byte minor
        // version. Unparseable classes and classes older than version 52 are returned as null.
        if (pool == null || pool.u2(6) < JAVA_8) {
            return null;
        }

        // In the class file format, the access flags come directly after the constant pool,
        // followed by the this_class index.
        boolean isInterface = (pool.u2(pool.end()) & ACC_INTERFACE) != 0;
        int thisClass = pool.u2(pool.end() + 2);

        byte[] output = null;
        // Constant pool indices start at 1, and count() is used as the exclusive upper bound.
        for (int i = 1; i < pool.count(); i++) {
            if (pool.tag(i) != ConstantPool.METHOD_HANDLE) {
                continue;
            }
            int offset = pool.offset(i);
            // A MethodHandle entry is laid out as tag, a one-byte kind at offset + 1, and a
            // two-byte reference index at offset + 2.
            int kind = bytes[offset + 1] & 0xFF;
            if (kind != REF_INVOKE_STATIC && kind != REF_INVOKE_SPECIAL) {
                continue;
            }
            int reference = pool.u2(offset + 2);
            if (pool.tag(reference) != ConstantPool.METHODREF) {
                continue;
            }
            // The class_index of a Methodref sits right after its tag byte.
            int owner = pool.u2(pool.offset(reference) + 1);
            // A reference to the class being transformed is judged by its own ACC_INTERFACE flag.
            // Any other owner is judged by isJdkInterface.
            boolean interfaceOwner = owner == thisClass ? isInterface : isJdkInterface(pool.className(owner));
            if (!interfaceOwner) {
                continue;
            }
            if (output == null) {
                // Cloned lazily, so classes with nothing to fix return null and are never copied.
                // A Methodref shared by several handles is simply rewritten again.
                output = bytes.clone();
            }
            output[pool.offset(reference)] = ConstantPool.INTERFACE_METHODREF;
        }
        return output;
    }

    /**
     * Only names under java/, javax/ or jdk/ are checked. Everything else counts as not an
     * interface.
     */
    private static boolean isJdkInterface(String className) {
        if (!className.startsWith("java/") && !className.startsWith("javax/")
                && !className.startsWith("jdk/")) {
            return false;
        }
        try {
            // Passing false with a null loader asks the bootstrap loader without initializing the
            // class. Any Throwable, such as a class that loader cannot find, yields false.
            return Class.forName(className.replace('/', '.'), false, null).isInterface();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean shouldApply(PatchPool patchPool) {
        return super.shouldApply(patchPool) && JvmUtils.getJvmVersion() >= 9;
    }
}
