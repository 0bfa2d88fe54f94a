/*
 * The start: the JVM calls premain before the game's main class. It creates every patch, applies to
 * one PatchPool each patch whose shouldApply is true, leaving out one whose apply fails, and then
 * registers the pool so that it sees every class loaded after that. Settings are system
 * properties.
 */
package uk.solsalix.legacyfix;

import java.lang.instrument.Instrumentation;

import uk.solsalix.legacyfix.patch.api.Patch;
import uk.solsalix.legacyfix.patch.api.PatchPool;
import uk.solsalix.legacyfix.patch.impl.classic.Classic15aServerPortPatch;
import uk.solsalix.legacyfix.patch.impl.java.AnonymousClassPatch;
import uk.solsalix.legacyfix.patch.impl.java.InterfaceMethodRefPatch;
import uk.solsalix.legacyfix.patch.impl.java.Pack200Patch;
import uk.solsalix.legacyfix.patch.impl.java.SecurityManagerPatch;
import uk.solsalix.legacyfix.patch.impl.java.SunReflectPatch;
import uk.solsalix.legacyfix.patch.impl.java.ThreadTargetPatch;
import uk.solsalix.legacyfix.patch.impl.java.URLClassLoaderPatch;
import uk.solsalix.legacyfix.patch.impl.misc.GuiScalePatch;
import uk.solsalix.legacyfix.patch.impl.thirdparty.AsmClassVersionPatch;
import uk.solsalix.legacyfix.patch.impl.thirdparty.CommonsLangVersionPatch;
import uk.solsalix.legacyfix.patch.impl.thirdparty.FmlTweakSortPatch;
import uk.solsalix.legacyfix.patch.impl.thirdparty.ForgeJavaVersionPatch;
import uk.solsalix.legacyfix.patch.impl.thirdparty.ModLoaderPackagePatch;

public class Agent {

	private static Instrumentation instrumentation;

	private Agent() {
	}

	public static void premain(String arguments, Instrumentation instrumentation) {
		Agent.instrumentation = instrumentation;
		Patch[] patches = { new AnonymousClassPatch(), new InterfaceMethodRefPatch(), new Pack200Patch(),
				new SecurityManagerPatch(), new SunReflectPatch(), new ThreadTargetPatch(),
				new URLClassLoaderPatch(), new GuiScalePatch(), new AsmClassVersionPatch(),
				new CommonsLangVersionPatch(), new FmlTweakSortPatch(), new ForgeJavaVersionPatch(),
				new ModLoaderPackagePatch(), new Classic15aServerPortPatch() };
		PatchPool pool = new PatchPool();
		for (Patch patch : patches) {
			if (!patch.shouldApply(pool)) {
				continue;
			}
			try {
				patch.apply(pool);
				Logger.debug(patch.getId(), "Applied: " + patch.getDescription());
			} catch (Exception e) {
				Logger.error(patch, e);
			}
		}
		instrumentation.addTransformer(pool);
	}

	/** The Instrumentation premain received, for the JVM helpers that patched code calls. */
	public static Instrumentation getInstrumentation() {
		return instrumentation;
	}

	/** @return the setting's value, or {@code null} when it is unset */
	public static String getSetting(String name) {
		return System.getProperty(name);
	}

	public static boolean getBooleanSetting(String name, boolean defaultValue) {
		String value = getSetting(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
