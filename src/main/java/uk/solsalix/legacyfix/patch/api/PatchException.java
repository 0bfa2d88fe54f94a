/*
 * Thrown by a patch's apply when what it patches isn't there; the agent then leaves that patch out.
 */
package uk.solsalix.legacyfix.patch.api;

public class PatchException extends Exception {

	public PatchException(String message) {
		super(message);
	}
}
