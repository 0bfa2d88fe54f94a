/*
 * Rewrites class bytes so that every constant pool string naming one of the configured classes
 * names its replacement instead. apply registers a transformer that skips classes mentioning none
 * of the names and parses the rest with ConstantPool. It rebuilds only the pool and copies every
 * other byte unchanged. The constructor fills the from, to and dotted arrays in parallel, so index
 * i of each array belongs to the same redirect.
 */
package uk.solsalix.legacyfix.patch.api;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import uk.solsalix.legacyfix.Logger;
import uk.solsalix.legacyfix.util.JvmUtils;

/**
 * Redirects references to removed JDK classes to replacements by rewriting the
 * Utf8 entries of the constant pool of every class that mentions them.
 * 
 * <p>Only applies on Java versions at or above the given minimum.</p>
 */
public abstract class ClassRedirectPatch extends Patch {

	/** Slashed names like {@code java/security/AccessController}. */
	private final String[] from;
	private final String[] to;
	/** Dotted variants of the same names */
	private final String[] dottedFrom;
	private final String[] dottedTo;
	private final int minJavaVersion;

	/**
	 * @param redirects interleaved pairs - {@code from}, {@code to}, {@code from}, {@code to}...
	 */
	protected ClassRedirectPatch(String id, String description, int minJavaVersion, String... redirects) {
		super(id, description, true);
		this.minJavaVersion = minJavaVersion;
		// If redirects has an odd length, the last element has no partner and is ignored.
		int len = redirects.length / 2;
		this.from = new String[len];
		this.to = new String[len];
		this.dottedFrom = new String[len];
		this.dottedTo = new String[len];
		for (int i = 0; i < len; i++) {
			this.from[i] = redirects[i * 2];
			this.to[i] = redirects[i * 2 + 1];
			this.dottedFrom[i] = from[i].replace('/', '.');
			this.dottedTo[i] = to[i].replace('/', '.');
		}
	}

	@Override
	public void apply(PatchPool pool) {
		pool.addTransformer(new Transformer() {

			@Override
			public byte[] transform(String className, byte[] bytes) throws Exception {
				// Cheap raw scan first, only classes mentioning a redirected name get parsed
				if (!mentionsAny(bytes)) {
					return null;
				}
				byte[] transformed = redirect(bytes);
				if (transformed != null) {
					Logger.debug(getId(), "Redirected removed JDK classes in class " + className);
				}
				return transformed;
			}
		});
	}

	/** Checks whether the class bytes contain any of the redirected names */
	private boolean mentionsAny(byte[] bytes) {
		for (int i = 0; i < from.length; i++) {
			if (mentions(bytes, from[i]) || mentions(bytes, dottedFrom[i])) {
				return true;
			}
		}
		return false;
	}

	/** @return the transformed bytes, or {@code null} if nothing needed redirecting */
	private byte[] redirect(byte[] cls) throws UnsupportedEncodingException {
		ConstantPool pool = ConstantPool.parse(cls);
		if (pool == null) {
			return null;
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream(cls.length + 256);
		// Magic, version and constant pool count
		data.write(cls, 0, 10);
		// Only Utf8 contents change and the entry count stays the same, so the copied header stays
		// valid, and indices held by other entries and by the data after the pool still point at
		// the same constants.
		boolean changed = false;
		for (int i = 1; i < pool.count(); i++) {
			if (pool.offset(i) == 0) {// unused slot after a long or double
				continue;
			}
			String redirect = pool.tag(i) == ConstantPool.UTF8 ? redirect(pool.utf8(i)) : null;
			if (redirect != null) {
				// ISO-8859-1 turns each char back into the single byte utf8 decoded it from, so
				// the class's modified UTF-8 encoding is kept. The length goes out as two
				// big-endian bytes, because write keeps only the low eight bits of its int.
				byte[] bytes = redirect.getBytes("ISO-8859-1");
				data.write(ConstantPool.UTF8);
				data.write(bytes.length >> 8);
				data.write(bytes.length);
				data.write(bytes, 0, bytes.length);
				changed = true;
			} else {
				data.write(cls, pool.offset(i), pool.size(i));
			}
		}
		if (!changed) {
			return null;
		}
		data.write(cls, pool.end(), cls.length - pool.end());
		return data.toByteArray();
	}

	/** @return the redirected constant, or {@code null} if untouched. Handles plain
	 *          slashed or dotted names, their inner classes, and names inside descriptors */
	private String redirect(String value) {
		String out = value;
		for (int i = 0; i < from.length; i++) {
			// Example with the pair a/B to c/D: a/B$1 becomes c/D$1 and a.B becomes c.D, and the
			// result is returned at once for the first matching pair. A descriptor such as
			// (La/B;)V becomes (Lc/D;)V, and these replacements add up across all pairs.
			if (value.equals(from[i]) || value.startsWith(from[i] + "$")) {
				return to[i] + value.substring(from[i].length());
			}
			if (value.equals(dottedFrom[i]) || value.startsWith(dottedFrom[i] + "$")) {
				return dottedTo[i] + value.substring(from[i].length());
			}
			// The L prefix and the ;, $ or < suffix keep a name such as a/BC from matching a/B.
			out = out.replace("L" + from[i] + ";", "L" + to[i] + ";")
					.replace("L" + from[i] + "$", "L" + to[i] + "$")
					.replace("L" + from[i] + "<", "L" + to[i] + "<");
		}
		return out.equals(value) ? null : out;
	}

	@Override
	public boolean shouldApply(PatchPool pool) {
		// The patch also stays off on JVMs older than minJavaVersion.
		return super.shouldApply(pool) && JvmUtils.getJvmVersion() >= minJavaVersion;
	}
}
