/*
 * Writes any field, final or not, by converting the value the way reflection does and then storing
 * it with Unsafe at the field's memory offset. setFieldValue first checks or widens the value with
 * widen and rank. It then finds a base and offset: the static field base of an initialized class,
 * or the instance itself. Last, it picks the volatile put that matches the field type. The Unsafe
 * instance is read once, through a holder class, on the first getUnsafe call and is shared by
 * every later call.
 */
package uk.solsalix.legacyfix.jvm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import sun.misc.Unsafe;

import uk.solsalix.legacyfix.Logger;

public class UnsafeReflection {

	private UnsafeReflection() {
	}

	/**
	 * Returns {@link Unsafe}, read once from its {@code theUnsafe} field.
	 */
	public static Unsafe getUnsafe() {
		return UnsafeHolder.UNSAFE;
	}

	/**
	 * Sets a field to the given value through {@link Unsafe}, regardless of its
	 * modifiers.
	 * 
	 * <p>The value is converted to the field's type like
	 * {@link Field#set(Object, Object)} does: primitive fields accept only
	 * widening conversions, and reference fields accept either an instance of
	 * the field's type or {@code null}.</p>
	 * 
	 * @param field field to set
	 * @param obj   instance to set it on, or {@code null} for a static field
	 * @param value value to set. It must be convertible to the type of the field
	 * @throws IllegalArgumentException if the value can't be converted to the type
	 *                                  of the field, or the instance doesn't
	 *                                  declare the field
	 * @throws NullPointerException     if the field is an instance field and
	 *                                  {@code obj} is {@code null}
	 */
	public static void setFieldValue(Field field, Object obj, Object value) {
		Class<?> type = field.getType();
		Object converted;
		// After this branch, converted is either the exact wrapper of the primitive type (Integer
		// for int, and so on) or a reference already checked to fit the field, so the unboxing
		// casts below can't fail.
		if (type.isPrimitive()) {
			converted = widen(value, type, field);
		} else {
			// Null is allowed for reference fields only; for a primitive field widen throws on
			// null because none of its instanceof checks match.
			if (value != null && !type.isInstance(value)) {
				throw new IllegalArgumentException("Can't set " + type.getName() + " field " + field
						+ " to " + value.getClass().getName());
			}
			converted = value;
		}
		Unsafe unsafe = getUnsafe();
		Object base;
		long offset;
		if (Modifier.isStatic(field.getModifiers())) {
			// Make sure the declaring class is initialized before writing its static field
			Class<?> declaringClass = field.getDeclaringClass();
			try {
				// Passing true runs the static initializer now, because running it after the write
				// could overwrite the stored value; a class that is already initialized is not
				// initialized again.
				Class.forName(declaringClass.getName(), true, declaringClass.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			base = unsafe.staticFieldBase(field);
			offset = unsafe.staticFieldOffset(field);
		} else {
			if (obj == null) {
				throw new NullPointerException("Can't set instance field " + field + " on null");
			}
			if (!field.getDeclaringClass().isInstance(obj)) {
				throw new IllegalArgumentException("Can't set " + field + " on " + obj.getClass().getName());
			}
			base = obj;
			offset = unsafe.objectFieldOffset(field);
		}
		// Each branch must use the put of the field's exact width, and the volatile puts make the
		// new value visible to other threads at once.
		if (type == int.class) {
			unsafe.putIntVolatile(base, offset, (Integer) converted);
		} else if (type == long.class) {
			unsafe.putLongVolatile(base, offset, (Long) converted);
		} else if (type == float.class) {
			unsafe.putFloatVolatile(base, offset, (Float) converted);
		} else if (type == double.class) {
			unsafe.putDoubleVolatile(base, offset, (Double) converted);
		} else if (type == boolean.class) {
			unsafe.putBooleanVolatile(base, offset, (Boolean) converted);
		} else if (type == byte.class) {
			unsafe.putByteVolatile(base, offset, (Byte) converted);
		} else if (type == short.class) {
			unsafe.putShortVolatile(base, offset, (Short) converted);
		} else if (type == char.class) {
			unsafe.putCharVolatile(base, offset, (Character) converted);
		} else {
			unsafe.putObjectVolatile(base, offset, converted);
		}
	}

	/**
	 * Converts a value to a wrapper of the given primitive type the way {@code
	 * Field.set} does - the same widenings only
	 */
	private static Object widen(Object value, Class<?> type, Field field) {
		// Example: an Integer 5 for a long field goes from rank 2 to rank 3 and returns Long 5,
		// while a Long for an int field (3 to 2) or a Byte for a char field (rank -1) reaches the
		// exception. A Character widens only to char, int, long, float and double, and a Boolean
		// fits only boolean.
		if (value instanceof Boolean) {
			if (type == boolean.class) {
				return value;
			}
		} else if (value instanceof Character) {
			char character = (Character) value;
			if (type == char.class) {
				return value;
			} else if (type == int.class) {
				return (int) character;
			} else if (type == long.class) {
				return (long) character;
			} else if (type == float.class) {
				return (float) character;
			} else if (type == double.class) {
				return (double) character;
			}
		} else if (value instanceof Number) {
			Number number = (Number) value;
			int fromRank = rank(value.getClass());
			int toRank = rank(type);
			// fromRank >= 0 rejects Number subclasses other than the six wrappers, such as
			// BigInteger; a boolean or char field has rank -1, which numbers can never reach.
			if (fromRank >= 0 && toRank >= fromRank) {// never narrowing
				if (type == byte.class) {
					return number.byteValue();
				} else if (type == short.class) {
					return number.shortValue();
				} else if (type == int.class) {
					return number.intValue();
				} else if (type == long.class) {
					return number.longValue();
				} else if (type == float.class) {
					return number.floatValue();
				} else if (type == double.class) {
					return number.doubleValue();
				}
			}
		}
		throw new IllegalArgumentException("Can't set " + type.getName() + " field " + field
				+ " to " + (value == null ? "null" : value.getClass().getName()));
	}

	/** Widening order of the numeric types, -1 for anything else */
	private static int rank(Class<?> clazz) {
		// Wrapper and primitive classes share a rank, so a value's wrapper class can be compared
		// with a field's primitive type.
		if (clazz == Byte.class || clazz == byte.class) {
			return 0;
		} else if (clazz == Short.class || clazz == short.class) {
			return 1;
		} else if (clazz == Integer.class || clazz == int.class) {
			return 2;
		} else if (clazz == Long.class || clazz == long.class) {
			return 3;
		} else if (clazz == Float.class || clazz == float.class) {
			return 4;
		} else if (clazz == Double.class || clazz == double.class) {
			return 5;
		} else {
			return -1;
		}
	}

	private static class UnsafeHolder {

		/**
		 * UNSAFE is read when UnsafeHolder is first initialized, which the JVM does once and
		 * thread-safely on the first getUnsafe call.
		 */
		static final Unsafe UNSAFE = readUnsafe();

		private static Unsafe readUnsafe() {
			try {
				Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
				unsafe.setAccessible(true);
				return (Unsafe) unsafe.get(null);
			} catch (Exception e) {
				Logger.error("UnsafeReflection#getUnsafe", e);
				// Thrown during class initialization, this fails the holder's initialization, so
				// later getUnsafe calls keep failing instead of retrying.
				throw new RuntimeException("Failed to get unsafe!", e);
			}
		}
	}
}
