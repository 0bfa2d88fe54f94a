/*
 * The rules of the core API that every patch rests on: PatchPool's chaining, the enabled setting,
 * and ClassRedirectPatch's renaming over ConstantPool.
 */
package uk.solsalix.legacyfix.patch.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;

import org.junit.jupiter.api.Test;

import uk.solsalix.legacyfix.patch.impl.java.Pack200Patch;

/**
 * Checks the rules every patch depends on, using only the public PatchPool, Patch and Pack200Patch
 * calls. PatchPool.transform runs its transformers in order and hands each one the previous
 * result. A transformer that throws, or that returns null, leaves the bytes as they were. The
 * transformer receives the class name in dotted form. A Patch's shouldApply reads an
 * "lf.<id>.enabled" system property that overrides its default. The Pack200 redirect rewrites
 * matching UTF-8 constants while keeping the other constants at their indices.
 */
class PatchApiTest {
	private static final ClassLoader LOADER = PatchApiTest.class.getClassLoader();

	@Test
	void poolChainsTransformersAndDropsOnlyAFailingOnesChange() {
		PatchPool pool = new PatchPool();
		List<String> seen = new ArrayList<>();
		// Trace for the input {0}: the first transformer gives {1}, and the second throws, so its
		// change is dropped. The third returns null, so {1} is kept. The fourth sees 1 and returns
		// {1, 2}.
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
		// Only one entry is recorded, and its name reads "game.Main" rather than the "game/Main"
		// given to transform.
		assertEquals(List.of("game.Main 1"), seen);
		// With a null loader, transform returns null, which means unchanged. The size check below
		// shows that no transformer ran.
		assertNull(pool.transform(null, "game/Main", null, null, new byte[] { 0 }));
		// Classes under the uk/solsalix/legacyfix prefix, such as the agent itself, are passed
		// over in the same way.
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
			// The property is cleared in finally so that it cannot switch this patch id on for
			// later tests in the same JVM.
			System.clearProperty("lf.test-switch.enabled");
		}
	}

	@Test
	void redirectRenamesNamesAfterLongAndDoubleConstants() throws Exception {
		ClassFile classFile = new ClassFile(false, "game/Holder", null);
		ConstPool constants = classFile.getConstPool();
		// Long and double constants each take two pool slots. A renamer that counted them as one
		// would misread every entry after them.
		int longIndex = constants.addLongInfo(1L << 40);
		int doubleIndex = constants.addDoubleInfo(0.5);
		int inner = constants.addUtf8Info("java/util/jar/Pack200$Unpacker");
		int dotted = constants.addUtf8Info("java.util.jar.Pack200");
		int descriptor = constants.addUtf8Info("(Ljava/util/jar/Pack200;)V");
		int longer = constants.addUtf8Info("java/util/jar/Pack200Extra");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		classFile.write(new DataOutputStream(bytes));

		PatchPool pool = new PatchPool();
		new Pack200Patch().apply(pool);
		byte[] redirected = pool.transform(LOADER, "game/Holder", null, null, bytes.toByteArray());
		ConstPool result = new ClassFile(new DataInputStream(new ByteArrayInputStream(redirected))).getConstPool();
		assertEquals(1L << 40, result.getLongInfo(longIndex));
		assertEquals(0.5, result.getDoubleInfo(doubleIndex));
		assertEquals("uk/solsalix/legacyfix/jvm/Pack200$Unpacker", result.getUtf8Info(inner));
		assertEquals("uk.solsalix.legacyfix.jvm.Pack200", result.getUtf8Info(dotted));
		assertEquals("(Luk/solsalix/legacyfix/jvm/Pack200;)V", result.getUtf8Info(descriptor));
		// The name only begins with Pack200 and must not be renamed. This shows that matches need
		// the whole class name, not a prefix.
		assertEquals("java/util/jar/Pack200Extra", result.getUtf8Info(longer));
	}
}
