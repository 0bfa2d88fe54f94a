/*
 * The agent's class file transformer. Patches register Transformers, and CtTransformers for one
 * class each, in the order they are applied; every class loaded after that passes through all of
 * them in turn by its dotted name, each getting the bytes the one before returned. Classes of the
 * bootstrap loader, of the agent itself and of javassist are passed over.
 */
package uk.solsalix.legacyfix.patch.api;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javassist.CtClass;

import uk.solsalix.legacyfix.Logger;

public class PatchPool implements ClassFileTransformer {

	private final List<Transformer> transformers = new CopyOnWriteArrayList<Transformer>();

	public void addTransformer(Transformer transformer) {
		transformers.add(transformer);
	}

	/** The transformer is called only for the named class; its changes are what the class becomes. */
	public void addCtTransformer(final String className, final CtTransformer transformer) {
		addTransformer(new Transformer() {
			@Override
			public byte[] transform(String name, byte[] bytes) throws Exception {
				if (!className.equals(name)) {
					return null;
				}
				CtClass ctClass = Patch.ctFromBytes(name, bytes);
				try {
					transformer.transform(ctClass);
					byte[] transformed = ctClass.toBytecode();
					return Arrays.equals(transformed, bytes) ? null : transformed;
				} finally {
					ctClass.detach();
				}
			}
		});
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		if (loader == null || className == null || className.startsWith("uk/solsalix/legacyfix/")
				|| className.startsWith("javassist/")) {
			return null;
		}
		String name = className.replace('/', '.');
		byte[] bytes = classfileBuffer;
		for (Transformer transformer : transformers) {
			try {
				byte[] transformed = transformer.transform(name, bytes);
				if (transformed != null) {
					bytes = transformed;
				}
			} catch (Throwable t) {
				Logger.error("Transforming " + name, t);
			}
		}
		return bytes == classfileBuffer ? null : bytes;
	}
}
