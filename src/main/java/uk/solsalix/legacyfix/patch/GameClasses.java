/*
 * Finds the game's classes on the class path by reading their class files with javassist, without
 * loading them, since a class that loads before its transformer is registered can't be patched.
 */
package uk.solsalix.legacyfix.patch;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import uk.solsalix.legacyfix.patch.api.PatchPool;

public class GameClasses {

	/** Classic's main class */
	private static final String MINECRAFT = "com.mojang.minecraft.Minecraft";

	private GameClasses() {
	}

	/** @return the dotted name of the game's main class, or {@code null} if the class path lacks it */
	public static String findMinecraftClass(PatchPool pool) {
		return ClassPool.getDefault().find(MINECRAFT) != null ? MINECRAFT : null;
	}

	/** @return the name of the main class's method that takes (String, int), or {@code null} */
	public static String findSetServerMethodName(PatchPool pool) {
		CtClass ctClass = ClassPool.getDefault().getOrNull(MINECRAFT);
		if (ctClass == null) {
			return null;
		}
		try {
			for (CtMethod method : ctClass.getDeclaredMethods()) {
				if (method.getSignature().startsWith("(Ljava/lang/String;I)")) {
					return method.getName();
				}
			}
			return null;
		} finally {
			ctClass.detach();
		}
	}
}
