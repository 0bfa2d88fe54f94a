/*
 * On Java 9 or newer, edits every constructor of FML's Loader so that a System.getProperty call
 * for java.version yields a value beginning with "1.". Each getProperty call in those constructors
 * still runs as before, and only the returned string is adjusted afterwards. Lookups of other keys
 * pass through untouched, as do calls to methods other than getProperty.
 */
package uk.solsalix.legacyfix.patch.impl.thirdparty;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import uk.solsalix.legacyfix.patch.api.CtTransformer;
import uk.solsalix.legacyfix.patch.api.Patch;
import uk.solsalix.legacyfix.patch.api.PatchPool;
import uk.solsalix.legacyfix.util.JvmUtils;

/**
 * Prefixes the java.version property read in FML's Loader constructors with
 * "1." when it lacks that prefix, so the Java 8 check accepts Java 9+.
 */
public class ForgeJavaVersionPatch extends Patch{

    /**
     * Fully qualified class name that the transformer is registered for.
     */
    private static final String LOADER = "net.minecraftforge.fml.common.Loader";

    public ForgeJavaVersionPatch(){
        super("forge-java-version", "Makes Forge's Java 8 check recognize Java 9+", true);
    }

    @Override
    public void apply(PatchPool patchPool){
        patchPool.addCtTransformer(
                LOADER,
                new CtTransformer(){
                    @Override
                    public void transform(CtClass ctClass) throws Exception{
                        for(CtConstructor constructor : ctClass.getDeclaredConstructors()){
                            // Each constructor is edited on its own, so every overload gets the
                            // same rewrite.
                            constructor.instrument(new ExprEditor(){
                                @Override
                                public void edit(MethodCall m) throws CannotCompileException{
                                    // Only calls owned by java.lang.System and named getProperty
                                    // reach the replacement; all other calls keep their original
                                    // bytecode.
                                    if(!"java.lang.System".equals(m.getClassName())
                                            || !"getProperty".equals(m.getMethodName())){
                                        return;
                                    }
                                    m.replace(
                                            "$_ = $proceed($$);"
                                            +"if (\"java.version\".equals($1)"
                                            +    " && $_ != null"
                                            +    " && !$_.startsWith(\"1.\")) {"
                                            +    " $_ = \"1.\" + $_;"
                                            +"}"
                                    );
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public boolean shouldApply(PatchPool patchPool){
        // Runs only where the base patch allows it and the JVM is version 9 or newer.
        return super.shouldApply(patchPool)
                && JvmUtils.getJvmVersion() >= 9;
    }

}
