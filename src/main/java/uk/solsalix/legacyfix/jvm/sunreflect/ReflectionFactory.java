/*
 * Hands out one shared factory. For a field it makes an UnsafeFieldAccessor, which writes through
 * Unsafe. For a constructor it makes a LookupConstructorAccessor built on TrustedLookup.
 */
package uk.solsalix.legacyfix.jvm.sunreflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.PrivilegedAction;

/**
 * Produces field and constructor accessors based on {@code Unsafe} and
 * {@code MethodHandles.Lookup}.
 */
public class ReflectionFactory {

	/**
	 * The single instance, returned by getReflectionFactory and by the privileged action; the
	 * protected constructor still lets subclasses exist.
	 */
	private static final ReflectionFactory DEFAULT = new ReflectionFactory();

	protected ReflectionFactory() {
	}

	public static ReflectionFactory getReflectionFactory() {
		return DEFAULT;
	}

	/**
	 * Creates an accessor for the given {@link Field}.
	 * 
	 * @param field              field to access
	 * @param overrideFinalCheck not used
	 * @return field accessor
	 */
	public FieldAccessor newFieldAccessor(Field field, boolean overrideFinalCheck) {
		// Each call makes a new accessor; nothing is cached per field.
		return new UnsafeFieldAccessor(field);
	}

	/**
	 * Creates an accessor for the given {@link Constructor}.
	 * 
	 * @param constructor constructor to access
	 * @return constructor accessor
	 */
	public ConstructorAccessor newConstructorAccessor(Constructor<?> constructor) {
		return new LookupConstructorAccessor(constructor);
	}

	/**
	 * {@link PrivilegedAction} returning the shared {@link ReflectionFactory}
	 */
	public static final class GetReflectionFactoryAction implements PrivilegedAction<ReflectionFactory> {

		@Override
		public ReflectionFactory run() {
			return getReflectionFactory();
		}
	}
}
