/*
 * Base of every patch: an id, a description and whether it is on by default, which the setting
 * lf.<id>.enabled overrides. The static helpers serve the patches' transformers: a cheap byte scan
 * of a class file, parsing it with javassist, running an ExprEditor over it, and building the
 * source of a reflective static call into the agent for code compiled into game classes.
 */
package uk.solsalix.legacyfix.patch.api;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.MethodInfo;
import javassist.expr.ExprEditor;

import uk.solsalix.legacyfix.Agent;

public abstract class Patch {

	/** Parses the classes handed to transformers; each is detached again once transformed. */
	private static final ClassPool CLASS_POOL = new ClassPool(true);

	public static final CtClass CT_STRING = classOf("java.lang.String");
	public static final CtClass CT_INT = CtClass.intType;

	private final String id;
	private final String description;
	private final boolean enabledByDefault;

	protected Patch(String id, String description, boolean enabledByDefault) {
		this.id = id;
		this.description = description;
		this.enabledByDefault = enabledByDefault;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public abstract void apply(PatchPool pool) throws Exception;

	public boolean shouldApply(PatchPool pool) {
		return Agent.getBooleanSetting("lf." + id + ".enabled", enabledByDefault);
	}

	/** @return whether the string's bytes occur anywhere in the class file */
	public static boolean mentions(byte[] bytes, String string) {
		byte[] needle = string.getBytes(StandardCharsets.UTF_8);
		outer:
		for (int i = 0; i <= bytes.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (bytes[i + j] != needle[j]) {
					continue outer;
				}
			}
			return true;
		}
		return false;
	}

	public static CtClass ctFromBytes(String className, byte[] bytes) throws Exception {
		return CLASS_POOL.makeClass(new ByteArrayInputStream(bytes));
	}

	/**
	 * Runs the editor over every method and constructor of the class.
	 *
	 * @return the new bytes, or {@code null} when the editor replaced nothing
	 */
	public static byte[] instrument(String className, byte[] bytes, ExprEditor editor) throws Exception {
		CtClass ctClass = ctFromBytes(className, bytes);
		try {
			boolean edited = false;
			for (MethodInfo method : ctClass.getClassFile().getMethods()) {
				edited |= editor.doit(ctClass, method);
			}
			return edited ? ctClass.toBytecode() : null;
		} finally {
			ctClass.detach();
		}
	}

	/**
	 * @return source of an expression that calls the static method through the system class loader
	 *         by reflection and yields the Object it returns, since the loader of a patched class may
	 *         not see the agent's classes
	 */
	public static String invokeStatic(String className, String methodName, String[] parameterTypes, String[] arguments) {
		return "java.lang.ClassLoader.getSystemClassLoader().loadClass(\"" + className + "\")"
				+ ".getMethod(\"" + methodName + "\", " + array("java.lang.Class", parameterTypes) + ")"
				+ ".invoke(null, " + array("java.lang.Object", arguments) + ")";
	}

	private static String array(String type, String[] elements) {
		return elements.length == 0 ? "new " + type + "[0]" : "new " + type + "[] { " + String.join(", ", elements) + " }";
	}

	private static CtClass classOf(String name) {
		try {
			return CLASS_POOL.get(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
