/*
 * Rewrites every ASM ClassReader loaded on Java 9 or newer so that its constructors taking a byte
 * array and an offset first lower the class file's major version to the highest version that
 * reader checks for. The transformer picks the class by name suffix and reads the accepted maximum
 * out of each matching constructor's own bytecode with findMaxVersion. It then puts code at the
 * start of that constructor which patches a copy of the input bytes. Constructors where no maximum
 * can be found stay as they are.
 */
package uk.solsalix.legacyfix.patch.impl.thirdparty;

import javassist.CtClass;
import javassist.CtConstructor;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.Opcode;

import uk.solsalix.legacyfix.Logger;
import uk.solsalix.legacyfix.patch.api.Patch;
import uk.solsalix.legacyfix.patch.api.PatchPool;
import uk.solsalix.legacyfix.patch.api.Transformer;
import uk.solsalix.legacyfix.util.JvmUtils;

/**
 * Old ASM ClassReaders reject class files whose major version is newer than
 * the highest one they know. This lowers the version in the bytes handed to
 * the constructor to that highest known version before the check runs.
 */
public class AsmClassVersionPatch extends Patch{

    public AsmClassVersionPatch(){
        super("asm-class-version", "Makes old ASM versions read class files of newer Java versions", true);
    }

    @Override
    public void apply(PatchPool patchPool){
        patchPool.addTransformer(new Transformer(){
            @Override
            public byte[] transform(String name, byte[] bytecode) throws Exception{
                // Any class name ending in this text matches, whatever package prefix comes before
                // it. Every other class comes back as null.
                if(!name.endsWith("objectweb.asm.ClassReader")){
                    return null;
                }
                CtClass ctClass = ctFromBytes(name, bytecode);

                try{
                    boolean modified = false;
                    for(CtConstructor constructor : ctClass.getDeclaredConstructors()){
                        // Only constructors whose first two parameters are a byte array and an int
                        // are changed, because the inserted code reads them as $1 and $2.
                        if(!constructor.getSignature().startsWith("([BI")){
                            continue;
                        }
                        // A result of -1 means no push-then-compare pattern was found, so that
                        // constructor is skipped and does not count as modified.
                        int maxVersion = findMaxVersion(constructor);
                        if(maxVersion < 0){
                            continue;
                        }
                        // Bytes 6 and 7 past the offset hold the big-endian major version in the
                        // class file format. For example, with a found maximum of 52 and a class
                        // file saying 61, the copy gets 0 and 52 there. The array is copied rather
                        // than edited, so the caller's bytes stay unchanged. The length test keeps
                        // short input from being indexed.
                        constructor.insertBeforeBody(
                                "if ($1 != null && $1.length > $2 + 7"
                                +    " && ((($1[$2 + 6] & 0xFF) << 8) | ($1[$2 + 7] & 0xFF)) > " + maxVersion + ") {"
                                +    "    byte[] lowered = new byte[$1.length];"
                                +    "    System.arraycopy($1, 0, lowered, 0, $1.length);"
                                +    "    lowered[$2 + 6] = (byte) " + (maxVersion >> 8) + ";"
                                +    "    lowered[$2 + 7] = (byte) " + (maxVersion & 0xFF) + ";"
                                +    "    $1 = lowered;"
                                +    "}"
                        );
                        modified = true;
                    }
                    // If no constructor was changed, null is returned instead of recompiled bytes.
                    if(!modified){
                        return null;
                    }
                    Logger.debug("asm-class-version", "Made " + name + " accept newer class files");
                    return ctClass.toBytecode();
                }finally{
                    // detach runs even when compiling or writing fails, so the CtClass is dropped
                    // from its pool either way.
                    ctClass.detach();
                }
            }
        });
    }

    /**
     * Finds the constant pushed (bipush/sipush) right before an if_icmple in
     * the constructor, which is the highest class version the reader accepts.
     * Returns -1 if no such pattern is found.
     */
    private static int findMaxVersion(CtConstructor constructor) throws Exception{
        CodeAttribute code = constructor.getMethodInfo().getCodeAttribute();
        // Without a code attribute there are no instructions to scan, so the result is -1.
        if(code == null){
            return -1;
        }
        CodeIterator it = code.iterator();
        int previousAt = -1;
        int previousOp = -1;
        while(it.hasNext()){
            int at = it.next();
            int op = it.byteAt(at);
            // Only the instruction immediately before an if_icmple counts. An if_icmple preceded
            // by anything else is passed over, and the scan goes on to the next one. The operand
            // starts one byte after the push opcode. It is read as one byte for bipush and as a
            // signed 16-bit value for sipush.
            if(op == Opcode.IF_ICMPLE && previousAt >= 0){
                if(previousOp == Opcode.BIPUSH){
                    return it.byteAt(previousAt + 1);
                }
                if(previousOp == Opcode.SIPUSH){
                    return it.s16bitAt(previousAt + 1);
                }
            }
            previousAt = at;
            previousOp = op;
        }
        return -1;
    }

    @Override
    public boolean shouldApply(PatchPool patchPool){
        // Runs only where the base patch allows it and the JVM is version 9 or newer.
        return super.shouldApply(patchPool)
                && JvmUtils.getJvmVersion() >= 9;
    }
}
