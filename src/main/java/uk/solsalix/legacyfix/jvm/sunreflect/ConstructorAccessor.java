/*
 * Contract for creating objects through one constructor; the implementation ReflectionFactory
 * returns wraps exceptions thrown by the constructor in InvocationTargetException.
 */
package uk.solsalix.legacyfix.jvm.sunreflect;

import java.lang.reflect.InvocationTargetException;

public interface ConstructorAccessor {

	/**
	 * Creates a new instance through the constructor
	 * 
	 * @param args arguments to pass to the constructor
	 * @return new instance
	 * @throws InstantiationException    if the instance can't be created
	 * @throws IllegalArgumentException  wrong constructor arguments
	 * @throws InvocationTargetException if the constructor itself throws
	 */
	Object newInstance(Object[] args) throws InstantiationException, IllegalArgumentException, InvocationTargetException;
}
