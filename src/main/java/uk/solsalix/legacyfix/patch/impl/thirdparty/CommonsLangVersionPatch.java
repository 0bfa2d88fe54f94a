/*
 * On Java 9 or newer, adds a guard to the start of commons-lang3's
 * SystemUtils.isJavaVersionAtLeast so it answers true whenever JAVA_SPECIFICATION_VERSION_AS_ENUM
 * is null. The field lookup serves only as a presence test before the method is changed.
 */
package uk.solsalix.legacyfix.patch.impl.thirdparty;

import javassist.CtClass;
import javassist.NotFoundException;

import uk.solsalix.legacyfix.patch.api.CtTransformer;
import uk.solsalix.legacyfix.patch.api.Patch;
import uk.solsalix.legacyfix.patch.api.PatchPool;
import uk.solsalix.legacyfix.util.JvmUtils;

/**
 * Makes SystemUtils.isJavaVersionAtLeast return true when
 * JAVA_SPECIFICATION_VERSION_AS_ENUM is null, i.e. when the running Java
 * version is unknown to that commons-lang3 release.
 */
public class CommonsLangVersionPatch extends Patch{

    public CommonsLangVersionPatch(){
        super("commons-lang-version", "Makes old commons-lang3 versions handle Java 9+", true);
    }

    @Override
    public void apply(PatchPool patchPool){
        patchPool.addCtTransformer(
                "org.apache.commons.lang3.SystemUtils",
                new CtTransformer(){
                    @Override
                    public void transform(CtClass ctClass) throws Exception{
                        try{
                            // getDeclaredField throws NotFoundException when the field is absent.
                            // The insertion below is then skipped instead of being compiled
                            // against a missing name.
                            ctClass.getDeclaredField("JAVA_SPECIFICATION_VERSION_AS_ENUM");
                            // insertBefore puts the test ahead of the original body, so the
                            // original comparison still runs whenever the field holds a value.
                            ctClass.getDeclaredMethod("isJavaVersionAtLeast").insertBefore(
                                    "if (JAVA_SPECIFICATION_VERSION_AS_ENUM == null) {"
                                    +    " return true;"
                                    +"}"
                            );
                        }catch(NotFoundException ignored){
                            // versions without this field or method are left untouched
                        }
                    }
                }
        );
    }

    @Override
    public boolean shouldApply(PatchPool patchPool){
        return super.shouldApply(patchPool)
                && JvmUtils.getJvmVersion() >= 9;
    }

}
