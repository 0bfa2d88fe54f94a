/*
 * The rules of the core API that every patch rests on: PatchPool's chaining and the enabled
 * setting.
 */
package uk.solsalix.legacyfix.patch.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PatchApiTest {
	private static final ClassLoader LOADER = PatchApiTest.class.getClassLoader();

	@Test
	void poolChainsTransformersAndDropsOnlyAFailingOnesChange() {
		PatchPool pool = new PatchPool();
		List<String> seen = new ArrayList<>();
		pool.addTransformer((name, bytes) -> new byte[] { 1 });
		pool.addTransformer((name, bytes) -> {
			throw new IllegalStateException("a broken patch");
		});
		pool.addTransformer((name, bytes) -> null);
		pool.addTransformer((name, bytes) -> {
			seen.add(name + " " + bytes[0]);
			return new byte[] { bytes[0], 2 };
		});
		assertArrayEquals(new byte[] { 1, 2 }, pool.transform(LOADER, "game/Main", null, null, new byte[] { 0 }));
		assertEquals(List.of("game.Main 1"), seen);
		assertNull(pool.transform(null, "game/Main", null, null, new byte[] { 0 }));
		assertNull(pool.transform(LOADER, "uk/solsalix/legacyfix/Agent", null, null, new byte[] { 0 }));
		assertEquals(1, seen.size());
	}

	@Test
	void enabledSettingOverridesTheDefault() {
		Patch patch = new Patch("test-switch", "a patch for tests", false) {
			@Override
			public void apply(PatchPool pool) {
			}
		};
		assertFalse(patch.shouldApply(new PatchPool()));
		System.setProperty("lf.test-switch.enabled", "true");
		try {
			assertTrue(patch.shouldApply(new PatchPool()));
		} finally {
			System.clearProperty("lf.test-switch.enabled");
		}
	}

}
