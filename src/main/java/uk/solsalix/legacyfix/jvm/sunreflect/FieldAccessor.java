/*
 * Declares typed reads and writes of one field, where obj is the instance that holds it, or null
 * for a static field in the implementation shown. UnsafeFieldAccessor is the only implementation
 * ReflectionFactory hands out: it reads with Field.get and routes every typed setter through set,
 * which writes with Unsafe.
 */
package uk.solsalix.legacyfix.jvm.sunreflect;

/**
 * Reads and writes the value of a single field
 */
public interface FieldAccessor {

	Object get(Object obj) throws IllegalArgumentException;

	/**
	 * Typed getters may convert the stored value, so in UnsafeFieldAccessor getLong also works on
	 * int or char fields.
	 */
	boolean getBoolean(Object obj) throws IllegalArgumentException;

	byte getByte(Object obj) throws IllegalArgumentException;

	char getChar(Object obj) throws IllegalArgumentException;

	short getShort(Object obj) throws IllegalArgumentException;

	int getInt(Object obj) throws IllegalArgumentException;

	long getLong(Object obj) throws IllegalArgumentException;

	float getFloat(Object obj) throws IllegalArgumentException;

	double getDouble(Object obj) throws IllegalArgumentException;

	void set(Object obj, Object value) throws IllegalArgumentException, IllegalAccessException;

	void setBoolean(Object obj, boolean z) throws IllegalArgumentException, IllegalAccessException;

	void setByte(Object obj, byte b) throws IllegalArgumentException, IllegalAccessException;

	void setChar(Object obj, char c) throws IllegalArgumentException, IllegalAccessException;

	void setShort(Object obj, short s) throws IllegalArgumentException, IllegalAccessException;

	void setInt(Object obj, int i) throws IllegalArgumentException, IllegalAccessException;

	void setLong(Object obj, long l) throws IllegalArgumentException, IllegalAccessException;

	void setFloat(Object obj, float f) throws IllegalArgumentException, IllegalAccessException;

	void setDouble(Object obj, double d) throws IllegalArgumentException, IllegalAccessException;
}
