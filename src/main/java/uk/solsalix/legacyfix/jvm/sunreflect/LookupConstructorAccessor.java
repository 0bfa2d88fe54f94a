/*
 * Creates instances by turning the constructor into a method handle, using the lookup that
 * TrustedLookup returns, and then calling that handle with the given arguments.
 */
package uk.solsalix.legacyfix.jvm.sunreflect;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import uk.solsalix.legacyfix.jvm.TrustedLookup;

/**
 * {@link ConstructorAccessor} based on {@link MethodHandles.Lookup}
 */
class LookupConstructorAccessor implements ConstructorAccessor {

	private final Constructor<?> constructor;

	/** Lazily created method handle of the constructor */
	private MethodHandle handle;

	LookupConstructorAccessor(Constructor<?> constructor) {
		this.constructor = constructor;
	}

	@Override
	public Object newInstance(Object[] args) throws InvocationTargetException {
		try {
			// The handle is built on first use and reused after that; an access failure becomes
			// IllegalStateException because newInstance doesn't declare IllegalAccessException.
			if (this.handle == null) {
				this.handle = TrustedLookup.get().unreflectConstructor(constructor);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Couldn't access " + constructor, e);
		}
		try {
			// A null array means no arguments. A ClassCastException from argument conversion
			// becomes IllegalArgumentException, and any other throwable, one from the
			// constructor's body included, is wrapped.
			return this.handle.invokeWithArguments(args == null ? new Object[0] : args);
		} catch (ClassCastException e) {
			// The body threw it if the constructor's own frame stands above this accessor's
			for (StackTraceElement frame : e.getStackTrace()) {
				if (frame.getClassName().equals(LookupConstructorAccessor.class.getName())) {
					break;
				}
				if (frame.getMethodName().equals("<init>") && frame.getClassName().equals(constructor.getDeclaringClass().getName())) {
					throw new InvocationTargetException(e);
				}
			}
			throw new IllegalArgumentException("Wrong arguments for " + constructor, e);
		} catch (Throwable e) {
			throw new InvocationTargetException(e);
		}
	}
}
