/*
 * Prints the agent's messages to standard error: debug lines only when the setting lf.debug is
 * true, errors always, with the stack trace.
 */
package uk.solsalix.legacyfix;

import uk.solsalix.legacyfix.patch.api.Patch;

public class Logger {

	private Logger() {
	}

	public static void debug(String id, String... lines) {
		if (Agent.getBooleanSetting("lf.debug", false)) {
			for (String line : lines) {
				System.err.println("[legacyfix/" + id + "] " + line);
			}
		}
	}

	public static void error(Patch patch, Throwable t) {
		error(patch.getId(), t);
	}

	public static void error(String source, Throwable t) {
		System.err.println("[legacyfix/" + source + "] Error:");
		t.printStackTrace();
	}
}
