/*
 * On Java 9 or newer, rewrites every Class.getPackage call in any loaded class so that a package
 * with an empty name comes back as null. The transformer has no class-name filter, so it runs over
 * every class passed to it. A byte search lets it skip most classes before parsing them.
 */
package uk.solsalix.legacyfix.patch.impl.thirdparty;

import javassist.CannotCompileException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import uk.solsalix.legacyfix.Logger;
import uk.solsalix.legacyfix.patch.api.Patch;
import uk.solsalix.legacyfix.patch.api.PatchPool;
import uk.solsalix.legacyfix.patch.api.Transformer;
import uk.solsalix.legacyfix.util.JvmUtils;

/**
 * On Java 9+ {@code Class.getPackage()} returns a package with an empty name
 * for classes in the default package. This makes every such call return
 * {@code null} for that case instead.
 */
public class ModLoaderPackagePatch extends Patch{

    public ModLoaderPackagePatch(){
        super("modloader-package", "Fixes default package lookups on Java 9+", true);
    }

    @Override
    public void apply(PatchPool patchPool){
        patchPool.addTransformer(new Transformer(){
            @Override
            public byte[] transform(String name, byte[] bytecode) throws Exception{
                // cheap pre-filter before parsing the class
                if(!mentions(bytecode, "getPackage")){
                    return null;
                }
                // The editor is applied to the whole parsed class. Only calls whose owner is
                // java.lang.Class and whose name is getPackage pass the test below.
                byte[] result = instrument(name, bytecode, new ExprEditor(){
                    @Override
                    public void edit(MethodCall m) throws CannotCompileException{
                        if(!"java.lang.Class".equals(m.getClassName())
                                || !"getPackage".equals(m.getMethodName())){
                            return;
                        }
                        // The original call runs first, and a null result stays null. Only a
                        // non-null package whose getName() is empty is swapped for null, so named
                        // packages pass through as returned.
                        m.replace(
                                "$_ = $proceed($$);"
                                +"if ($_ != null && $_.getName().length() == 0) {"
                                +    " $_ = null;"
                                +"}"
                        );
                    }
                });
                // A null result is passed back unchanged, and no log line is written for it.
                if(result != null){
                    Logger.debug("modloader-package", "Redirected getPackage in " + name);
                }
                return result;
            }
        });
    }

    @Override
    public boolean shouldApply(PatchPool patchPool){
        return super.shouldApply(patchPool)
                && JvmUtils.getJvmVersion() >= 9;
    }

}
