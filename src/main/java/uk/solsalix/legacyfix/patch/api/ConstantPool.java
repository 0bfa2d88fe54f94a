/*
 * Walks a class file's constant pool once and records where each entry starts, so callers can read
 * tags, Utf8 strings and class names by pool index and copy entries byte for byte. The given array
 * is kept as it is, not copied, so the offsets are only valid while the caller leaves it
 * unchanged.
 */
package uk.solsalix.legacyfix.patch.api;

import java.io.UnsupportedEncodingException;

/**
 * Minimal constant pool reader used by {@link ClassRedirectPatch}
 */
public class ConstantPool {

	public static final int UTF8 = 1;
	public static final int CLASS = 7;
	public static final int METHODREF = 10;
	public static final int INTERFACE_METHODREF = 11;
	public static final int METHOD_HANDLE = 15;

	private final byte[] bytes;
	/** Per-index entry offsets, 0 for the unused slot right after each
	 * double/long entry */
	private final int[] offsets;
	/** Byte offset right after the pool - where the rest of the class begins */
	private final int end;

	private ConstantPool(byte[] bytes, int[] offsets, int end) {
		this.bytes = bytes;
		this.offsets = offsets;
		this.end = end;
	}

	/** @return parsed pool, or {@code null} if the bytes aren't a class file, have an
	 *        unknown tag or are truncated */
	public static ConstantPool parse(byte[] bytes) {
		if (bytes.length < 10 || u2(bytes, 0) != 0xCAFE || u2(bytes, 2) != 0xBABE) {
			return null;
		}
		// Index 0 is never used, so the walk fills indices 1 to count-1, starting right after the
		// 10-byte header.
		int count = u2(bytes, 8);
		int[] offsets = new int[count];
		int off = 10;
		for (int i = 1; i < count; i++) {
			offsets[i] = off;
			switch (bytes[off] & 0xFF) {
			case UTF8:
				// A Utf8 entry is a tag, two length bytes and then that many bytes; for example,
				// length 3 at offset 10 moves off to 16.
				off += 3 + u2(bytes, off + 1);
				break;
			case 3:
			case 4:
				off += 5;
				break;
			case 5:
			case 6:
				// Tags 5 and 6 take nine bytes and two indices, so i++ steps over the second index
				// without giving it an offset.
				off += 9;
				i++;
				break;
			case CLASS:
			case 8:
			case 16:
			case 19:
			case 20:
				off += 3;
				break;
			case 9:
			case METHODREF:
			case INTERFACE_METHODREF:
			case 12:
			case 17:
			case 18:
				off += 5;
				break;
			case METHOD_HANDLE:
				off += 4;
				break;
			default:
				return null;
			}
			if (off > bytes.length) {
				return null;
			}
		}
		return new ConstantPool(bytes, offsets, off);
	}

	public int count() {
		return offsets.length;
	}

	public int offset(int i) {
		return offsets[i];
	}

	public int tag(int i) {
		// An unused slot reports tag 0, which matches none of the tag constants.
		return offsets[i] == 0 ? 0 : bytes[offsets[i]] & 0xFF;
	}

	/** @return entry size in bytes */
	public int size(int i) {
		// Unused slots have offset 0, so the following non-zero one is the real end
		int next = i + 1;
		// Example: a long at offset 10 followed by an entry at 19 gives size 9, skipping the empty
		// slot between them; the last entry ends at end.
		while (next < offsets.length && offsets[next] == 0) {
			next++;
		}
		return (next < offsets.length ? offsets[next] : end) - offsets[i];
	}

	/** @return byte offset right after the pool */
	public int end() {
		return end;
	}

	/** @return content of a {@code UTF8} entry, decoded byte for byte as ISO-8859-1 */
	public String utf8(int i) {
		try {
			return new String(bytes, offsets[i] + 3, u2(offsets[i] + 1), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return internal name of a {@code CLASS} entry */
	public String className(int i) {
		// A Class entry holds the pool index of its Utf8 name in the two bytes after its tag.
		return utf8(u2(offsets[i] + 1));
	}

	/** @return unsigned 16-bit big-endian value at the given offset in the class */
	public int u2(int pos) {
		return u2(bytes, pos);
	}

	private static int u2(byte[] bytes, int off) {
		return (bytes[off] & 0xFF) << 8 | (bytes[off + 1] & 0xFF);
	}
}
