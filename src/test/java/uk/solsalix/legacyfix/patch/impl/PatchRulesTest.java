/*
 * Rules of single patches that their jobs rest on: GuiScalePatch's fallback, and transformers that
 * leave a class without their target untouched.
 */
package uk.solsalix.legacyfix.patch.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;

import org.junit.jupiter.api.Test;

import uk.solsalix.legacyfix.patch.api.PatchPool;
import uk.solsalix.legacyfix.patch.impl.misc.GuiScalePatch;
import uk.solsalix.legacyfix.patch.impl.thirdparty.CommonsLangVersionPatch;
import uk.solsalix.legacyfix.patch.impl.thirdparty.FmlTweakSortPatch;

/**
 * Checks two rules that single patches rely on. GuiScalePatch.getScaleKey picks a label key by
 * index and falls back to the number itself as text when the index is out of range. The
 * FmlTweakSortPatch and CommonsLangVersionPatch transformers return null, leaving a class
 * unchanged, when that class lacks what they rewrite.
 */
class PatchRulesTest {

    @Test
    void scaleKeyIsTheNumberOutOfRange() {
        String[] keys = { "options.guiScale.auto", "options.guiScale.small" };
        // Index 1 lies within the two keys, so its key is returned. Indexes 2 and -1 are out of
        // range and come back as "2" and "-1" instead of throwing.
        assertEquals("options.guiScale.small", GuiScalePatch.getScaleKey(keys, 1));
        assertEquals("2", GuiScalePatch.getScaleKey(keys, 2));
        assertEquals("-1", GuiScalePatch.getScaleKey(keys, -1));
    }

    @Test
    void classesWithoutTheTargetStayUntouched() throws Exception {
        PatchPool pool = new PatchPool();
        new FmlTweakSortPatch().apply(pool);
        new CommonsLangVersionPatch().apply(pool);
        ClassPool classes = new ClassPool(true);
        // The class is made empty, so it has no method for the FML patch to find.
        CtClass manager = classes.makeClass("cpw.mods.fml.relauncher.CoreModManager");
        CtClass systemUtils = classes.makeClass("org.apache.commons.lang3.SystemUtils");
        // Only a float overload of isJavaVersionAtLeast is added, which the test treats as lacking
        // the target.
        systemUtils.addMethod(CtNewMethod.make("public static boolean isJavaVersionAtLeast(float version) { return true; }", systemUtils));
        ClassLoader loader = PatchRulesTest.class.getClassLoader();
        assertNull(pool.transform(loader, "cpw/mods/fml/relauncher/CoreModManager", null, null, manager.toBytecode()));
        assertNull(pool.transform(loader, "org/apache/commons/lang3/SystemUtils", null, null, systemUtils.toBytecode()));
    }
}
