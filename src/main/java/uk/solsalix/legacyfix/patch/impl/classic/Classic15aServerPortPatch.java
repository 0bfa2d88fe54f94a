/*
 * Rewrites Classic 0.0.15a's Minecraft.setServer bytecode so it uses the port passed in instead of
 * a pushed constant. It runs only when the lf.version setting is c0.0.15a. apply first resolves
 * the Minecraft class name and the setServer method name through GameClasses, failing with a
 * PatchException if either is missing. It then registers a CtTransformer that edits that one
 * method's code in place when the class is loaded.
 */
package uk.solsalix.legacyfix.patch.impl.classic;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

import uk.solsalix.legacyfix.Agent;
import uk.solsalix.legacyfix.Logger;
import uk.solsalix.legacyfix.patch.GameClasses;
import uk.solsalix.legacyfix.patch.api.CtTransformer;
import uk.solsalix.legacyfix.patch.api.Patch;
import uk.solsalix.legacyfix.patch.api.PatchException;
import uk.solsalix.legacyfix.patch.api.PatchPool;

/**
 * Classic 0.0.15a's 'setServer' method takes 2 parameters: the URL (a string) and the port (an int).
 * The client is hardcoded to connect to port 5565, however, the fix patches the method
 * to use the port passed as its parameter.
 */
public class Classic15aServerPortPatch extends Patch {

	public Classic15aServerPortPatch() {
		super("c0.0.15a-server-port", "Patches Classic 0.0.15a's Minecraft.setServer method to not hardcode the server port", true);
	}

	@Override
	public void apply(final PatchPool patchPool) throws Exception {
		final String minecraftClassName = GameClasses.findMinecraftClass(patchPool);
		if (minecraftClassName == null)
			throw new PatchException("No Minecraft class name found");

		final String setServerMethodName = GameClasses.findSetServerMethodName(patchPool);
		if (setServerMethodName == null)
			throw new PatchException("No setServer method name found");

		patchPool.addCtTransformer(minecraftClassName, new CtTransformer() {
			@Override
			public void transform(CtClass ctClass) throws Exception {
				// The method is looked up by its (String, int) signature. This lookup sits outside
				// the try, so a missing method propagates out of transform.
				CtMethod setServerMethod = ctClass.getDeclaredMethod(setServerMethodName, new CtClass[] {CT_STRING, CT_INT});

				try {
					MethodInfo info = setServerMethod.getMethodInfo();
					CodeAttribute code = info.getCodeAttribute();
					if (code == null) return;
					CodeIterator iterator = code.iterator();
					while (iterator.hasNext()) {
						// Walks every instruction of the method. index is the offset of the
						// current opcode.
						int index = iterator.next();
						int op = iterator.byteAt(index);

						if (op != Opcode.SIPUSH) continue;

						// SIPUSH is three bytes, an opcode followed by a signed 16-bit operand, so
						// the pushed value starts at index + 1.
						int provided = iterator.s16bitAt(index + 1);
						// A non-5565 constant is only rewritten when the setting lf.<patch
						// id>.force is true. Every SIPUSH that passes this test is replaced, not
						// just the first one.
						if (provided != 5565 && !Agent.getBooleanSetting("lf." + getId() + ".force", false)) {
							Logger.debug("c0.0.15a-server-port", "SIPUSH does not provide " + 5565 + ", instead " + provided + ". The client is very likely modified.", "The patch did not apply.");
							continue;
						}

						// Load the port parameter instead of the constant, padding with NOPs
						iterator.writeByte(Opcode.ILOAD_2, index);
						// Slot 2 holds the int port, because slot 0 is this and slot 1 is the
						// String. Writing NOP over the two operand bytes keeps the code length
						// and all later offsets unchanged.
						iterator.writeByte(Opcode.NOP, index + 1);
						iterator.writeByte(Opcode.NOP, index + 2);
					}

				} catch (Exception ignored) { }
			}
		});
	}

	@Override
	public boolean shouldApply(PatchPool patchPool) {
		// The constant comes first in the equals call, so an unset version setting gives false
		// rather than an exception.
		return super.shouldApply(patchPool) && "c0.0.15a".equals(Agent.getSetting("lf.version"));
	}
}
