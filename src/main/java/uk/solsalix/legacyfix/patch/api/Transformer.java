/*
 * Rewrites the bytes of a class being loaded; the name is dotted, and null means unchanged.
 */
package uk.solsalix.legacyfix.patch.api;

public interface Transformer {

	byte[] transform(String className, byte[] bytes) throws Exception;
}
