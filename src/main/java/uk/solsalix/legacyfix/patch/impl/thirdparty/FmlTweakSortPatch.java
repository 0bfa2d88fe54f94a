/*
 * For FML's CoreModManager on Java 8 or newer, rewrites each Collections.sort call inside
 * sortTweakList as a sort over an array copy, followed by writing the elements back by index.
 * Classes without sortTweakList are left unchanged. Other method calls in that method keep their
 * original form.
 */
package uk.solsalix.legacyfix.patch.impl.thirdparty;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import uk.solsalix.legacyfix.patch.api.CtTransformer;
import uk.solsalix.legacyfix.patch.api.Patch;
import uk.solsalix.legacyfix.patch.api.PatchPool;
import uk.solsalix.legacyfix.util.JvmUtils;

/**
 * Replaces the Collections.sort calls in CoreModManager.sortTweakList with
 * Arrays.sort over a copy of the list's elements, using the same comparator,
 * and writes the sorted order back into the original list.
 */
public class FmlTweakSortPatch extends Patch{

    public FmlTweakSortPatch(){
        super("fml-tweak-sort", "Fixes old FML tweak sorting on Java 8+", true);
    }

    @Override
    public void apply(PatchPool patchPool){
        patchPool.addCtTransformer("cpw.mods.fml.relauncher.CoreModManager", new CtTransformer(){
            @Override
            public void transform(CtClass ctClass) throws Exception{
                CtMethod sortTweakList;
                try{
                    // A missing sortTweakList ends the transform with no edits instead of failing
                    // it.
                    sortTweakList = ctClass.getDeclaredMethod("sortTweakList");
                }catch(NotFoundException ignored){
                    return;
                }
                sortTweakList.instrument(new ExprEditor(){
                    @Override
                    public void edit(MethodCall m) throws CannotCompileException{
                        // instrument visits every method call in sortTweakList; only calls to
                        // java.util.Collections.sort pass this test.
                        if(!"java.util.Collections".equals(m.getClassName())
                                || !"sort".equals(m.getMethodName())){
                            return;
                        }
                        // $1 is the list and $2 the comparator. For a list holding c, a, b under
                        // alphabetical order, the copy becomes a, b, c, and set writes those back
                        // at indices 0 to 2. The same list object ends up sorted, with its size
                        // unchanged.
                        m.replace(
                                "{"
                                +"   Object[] sorted = $1.toArray();"
                                +"   java.util.Arrays.sort(sorted, $2);"
                                +"   for (int i = 0; i < sorted.length; i++) {"
                                +"       $1.set(i, sorted[i]);"
                                +"   }"
                                +"}"
                        );
                    }
                });
            }
        });
    }

    @Override
    public boolean shouldApply(PatchPool patchPool){
        return super.shouldApply(patchPool)
                && JvmUtils.getJvmVersion() >= 8;
    }
}
