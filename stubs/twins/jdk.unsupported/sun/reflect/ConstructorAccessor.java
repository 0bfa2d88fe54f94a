/*
 * Compile-time twin of Java 8's sun.reflect.ConstructorAccessor, with only what the sun-reflect
 * stand-in calls. Never run.
 */
package sun.reflect;

import java.lang.reflect.InvocationTargetException;

public interface ConstructorAccessor {
    Object newInstance(Object[] args) throws InstantiationException, IllegalArgumentException, InvocationTargetException;
}
