/*
 * Rewrites the class whose static initializer loads the options.guiScale.auto key, so that each
 * read of a GUI scale label goes through getScaleKey, which accepts an out-of-range scale. The
 * transformer first finds the String[] static field that the initializer stores after loading that
 * key. It then scans every declared method for the sequence getstatic labels, aload_0, getfield
 * int, aaload. At each match the aaload is blanked and a static call built by buildScaleKeyCall is
 * inserted in its place. Only the first class that yields at least one match is rewritten.
 */
package uk.solsalix.legacyfix.patch.impl.misc;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.compiler.Javac;

import uk.solsalix.legacyfix.Logger;
import uk.solsalix.legacyfix.patch.api.Patch;
import uk.solsalix.legacyfix.patch.api.PatchPool;
import uk.solsalix.legacyfix.patch.api.Transformer;

public class GuiScalePatch extends Patch {
    private static final String SCALE_AUTO_KEY = "options.guiScale.auto";

    public GuiScalePatch() {
        super("gui-scale", "Fixes video settings crashing when guiScale is out of bounds (b1.5 - 12w08a)", true);
    }

    @Override
    public void apply(PatchPool patchPool) throws Exception {
        patchPool.addTransformer(new Transformer() {
            // Set after the first successful rewrite, so later classes that mention the key are
            // left unchanged. One instance serves every call to this transformer.
            private boolean applied = false;

            public byte[] transform(final String name, final byte[] bytecode) throws Exception {
                // lwjgl classes are skipped. The byte search for the key is a cheap filter before
                // the class is parsed.
                if (!this.applied && !name.startsWith("org.lwjgl") && mentions(bytecode, SCALE_AUTO_KEY)) {
                    CtClass ctClass = ctFromBytes(name, bytecode);
                    try {
                        String labelsFieldName = findLabelsField(ctClass);
                        if (labelsFieldName == null) {
                            return null;
                        }
                        if (!patchLabelLookups(ctClass, labelsFieldName)) {
                            return null;
                        }
                        this.applied = true;
                        return ctClass.toBytecode();
                    } catch (Throwable t) {
                        Logger.error(GuiScalePatch.this, t);
                    } finally {
                        // Detaching on every path, including failures, drops the parsed class from
                        // its pool.
                        ctClass.detach();
                    }
                }
                return null;
            }
        });
    }

    private String findLabelsField(CtClass ctClass) throws BadBytecode {
        MethodInfo clinit = ctClass.getClassFile().getStaticInitializer();
        if (clinit == null || clinit.getCodeAttribute() == null) {
            return null;
        }

        ConstPool cp = clinit.getConstPool();
        CodeIterator it = clinit.getCodeAttribute().iterator();
        boolean seenKey = false;
        while (it.hasNext()) {
            final int pos = it.next();
            final int opcode = it.byteAt(pos);
            if (opcode == Opcode.LDC || opcode == Opcode.LDC_W) {
                // ldc carries a one-byte constant index, while ldc_w carries a two-byte one.
                final int index = opcode == Opcode.LDC ? it.byteAt(pos + 1) : it.u16bitAt(pos + 1);
                if (isString(cp, index)
                        && SCALE_AUTO_KEY.equals(cp.getStringInfo(index))) {
                    seenKey = true;
                }
            } else if (seenKey && opcode == Opcode.PUTSTATIC) {
                final int index = it.u16bitAt(pos + 1);
                if ("[Ljava/lang/String;".equals(cp.getFieldrefType(index))) {
                    return cp.getFieldrefName(index);
                }
            }
        }
        return null;
    }

    private static boolean isString(ConstPool cp, int index) {
        return cp.getTag(index) == ConstPool.CONST_String;
    }

    private boolean patchLabelLookups(CtClass ctClass, String labelsFieldName) throws Exception {
        String className = ctClass.getName();
        boolean patched = false;
        for (CtMethod method : ctClass.getDeclaredMethods()) {
            MethodInfo mi = method.getMethodInfo();
            CodeAttribute ca = mi.getCodeAttribute();
            if (ca == null) {
                continue;
            }

            ConstPool cp = mi.getConstPool();
            CodeIterator it = ca.iterator();
            while (it.hasNext()) {
                final int pos = it.next();
                // The hasNext checks before each advance stop a pattern cut off at the end of the
                // method from being read past the last instruction.
                if (it.byteAt(pos) != Opcode.GETSTATIC || !it.hasNext()) {
                    continue;
                }

                int fieldIndex = it.u16bitAt(pos + 1);
                if (!className.equals(cp.getFieldrefClassName(fieldIndex))
                        || !labelsFieldName.equals(cp.getFieldrefName(fieldIndex))) {
                    continue;
                }

                // Advancing here consumes the matched instructions. On a partial match, scanning
                // resumes after the last instruction read rather than re-examining it.
                final int nextPos = it.next();
                if (it.byteAt(nextPos) != Opcode.ALOAD_0 || !it.hasNext()) {
                    continue;
                }
                final int readPos = it.next();
                if (it.byteAt(readPos) != Opcode.GETFIELD || !it.hasNext()) {
                    continue;
                }
                if (!"I".equals(cp.getFieldrefType(it.u16bitAt(readPos + 1)))) {
                    continue;
                }

                final int aaloadPos = it.next();
                if (it.byteAt(aaloadPos) != Opcode.AALOAD) {
                    continue;
                }

                // At this point the stack holds the array and the int index. The aaload becomes a
                // nop and the call is inserted before it, so the call consumes both values and
                // leaves the String that aaload would have pushed.
                it.writeByte(Opcode.NOP, aaloadPos);
                it.insert(aaloadPos, buildScaleKeyCall(ctClass, ca));
                // Max stack is recomputed because the inserted sequence changes the operand stack
                // depth.
                ca.computeMaxStack();
                patched = true;
                Logger.debug(getId(), "Patched guiScale label lookup in " + className + "." + mi.getName() + mi.getDescriptor());
            }
        }
        return patched;
    }

    // Replaces the array load labels[index] with:
    // GuiScalePatch.getScaleKey(labels, index)
    private static byte[] buildScaleKeyCall(CtClass ctClass, CodeAttribute ca) throws Exception {
        // New locals start at the method's current max locals, so they cannot overlap variables
        // already in use.
        Bytecode code = new Bytecode(ca.getConstPool(), 0, ca.getMaxLocals());
        Javac javac = new Javac(code, ctClass);
        int keysVar = javac.recordVariable(ctClass.getClassPool().get("java.lang.String[]"), "keys");
        int indexVar = javac.recordVariable(CtClass.intType, "index");
        // The index is on top of the stack, so it is stored first, then the array.
        code.addIstore(indexVar);
        code.addAstore(keysVar);
        javac.compileExpr("(java.lang.String) " + invokeStatic(GuiScalePatch.class.getName(),
                "getScaleKey",
                new String[]{"java.lang.Class.forName(\"[Ljava.lang.String;\")", "java.lang.Integer.TYPE"},
                new String[]{"keys", "new java.lang.Integer(index)"}));
        // Max locals is raised to cover the two recorded variables.
        ca.setMaxLocals(code.getMaxLocals());
        return code.get();
    }

    /**
     * Out-of-range indexes fall back to their decimal text instead of throwing: with four keys,
     * index 5 returns "5" and -1 returns "-1".
     */
    public static String getScaleKey(String[] keys, int index) {
        if (index < 0 || index >= keys.length) {
            return String.valueOf(index);
        }
        return keys[index];
    }
}
