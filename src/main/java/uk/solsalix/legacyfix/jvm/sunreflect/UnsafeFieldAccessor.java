/*
 * Reads a field with Field.get after making it accessible, and writes it through
 * UnsafeReflection.setFieldValue, which stores the value even when the field is final. Every typed
 * setter boxes its primitive and calls set, so all writes get the same widening and type checks.
 */
package uk.solsalix.legacyfix.jvm.sunreflect;

import java.lang.reflect.Field;

import uk.solsalix.legacyfix.jvm.UnsafeReflection;

/**
 * Field accessor that reads through reflection and writes through
 * {@link UnsafeReflection}, so final fields can be written too
 * 
 * @see UnsafeReflection
 */
class UnsafeFieldAccessor implements FieldAccessor {

	private final Field field;

	UnsafeFieldAccessor(Field field) {
		this.field = field;
		try {
			// If setAccessible throws, writes still work, but a read that then fails with
			// IllegalAccessException comes out of read as IllegalStateException.
			field.setAccessible(true);
		} catch (RuntimeException e) {
			// Ignored, writes don't need it
		}
	}

	private Object read(Object object) {
		try {
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object get(Object obj) {
		return read(obj);
	}

	@Override
	public boolean getBoolean(Object obj) {
		return (Boolean) read(obj);
	}

	@Override
	public byte getByte(Object obj) {
		// This reads through Number, so it also accepts wider numeric fields and keeps only the
		// low byte; a boolean or char field throws ClassCastException.
		return ((Number) read(obj)).byteValue();
	}

	@Override
	public char getChar(Object obj) {
		return (Character) read(obj);
	}

	@Override
	public short getShort(Object obj) {
		return ((Number) read(obj)).shortValue();
	}

	@Override
	public int getInt(Object obj) {
		Object value = read(obj);
		// A char field is unboxed and widened; for example, a char holding 'A' gives 65.
		return value instanceof Character ? (Character) value : ((Number) value).intValue();
	}

	@Override
	public long getLong(Object obj) {
		Object value = read(obj);
		return value instanceof Character ? (Character) value : ((Number) value).longValue();
	}

	@Override
	public float getFloat(Object obj) {
		Object value = read(obj);
		return value instanceof Character ? (Character) value : ((Number) value).floatValue();
	}

	@Override
	public double getDouble(Object obj) {
		Object value = read(obj);
		return value instanceof Character ? (Character) value : ((Number) value).doubleValue();
	}

	@Override
	public void set(Object obj, Object value) {
		UnsafeReflection.setFieldValue(field, obj, value);
	}

	@Override
	public void setBoolean(Object obj, boolean z) {
		set(obj, z);
	}

	@Override
	public void setByte(Object obj, byte b) {
		set(obj, b);
	}

	@Override
	public void setChar(Object obj, char c) {
		set(obj, c);
	}

	@Override
	public void setShort(Object obj, short s) {
		set(obj, s);
	}

	/**
	 * Example: setInt(obj, 7) on a long field boxes 7 as an Integer, which widen turns into Long
	 * 7; on a short field it throws IllegalArgumentException.
	 */
	@Override
	public void setInt(Object obj, int i) {
		set(obj, i);
	}

	@Override
	public void setLong(Object obj, long l) {
		set(obj, l);
	}

	@Override
	public void setFloat(Object obj, float f) {
		set(obj, f);
	}

	@Override
	public void setDouble(Object obj, double d) {
		set(obj, d);
	}

}
