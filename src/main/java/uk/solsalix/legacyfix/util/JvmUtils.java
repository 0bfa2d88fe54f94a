/*
 * Facts about the running JVM that decide which patches apply.
 */
package uk.solsalix.legacyfix.util;

public class JvmUtils {

	private JvmUtils() {
	}

	/** @return the feature version: 8 for "1.8", 17 for "17" */
	public static int getJvmVersion() {
		String version = System.getProperty("java.specification.version");
		return Integer.parseInt(version.startsWith("1.") ? version.substring(2) : version);
	}
}
