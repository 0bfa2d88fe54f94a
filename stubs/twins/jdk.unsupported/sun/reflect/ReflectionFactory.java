/*
 * Compile-time twin of Java 8's sun.reflect.ReflectionFactory, with only what the sun-reflect
 * stand-in calls, so that javac (with --patch-module) writes the references old code holds. Never
 * run.
 */
package sun.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class ReflectionFactory {
    public static ReflectionFactory getReflectionFactory() {
        throw new UnsupportedOperationException();
    }

    public FieldAccessor newFieldAccessor(Field field, boolean override) {
        throw new UnsupportedOperationException();
    }

    public ConstructorAccessor newConstructorAccessor(Constructor<?> constructor) {
        throw new UnsupportedOperationException();
    }
}
