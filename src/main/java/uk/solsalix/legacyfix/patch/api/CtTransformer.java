/*
 * Edits one named class, parsed with javassist; PatchPool writes back what it changed.
 */
package uk.solsalix.legacyfix.patch.api;

import javassist.CtClass;

public interface CtTransformer {

	void transform(CtClass ctClass) throws Exception;
}
