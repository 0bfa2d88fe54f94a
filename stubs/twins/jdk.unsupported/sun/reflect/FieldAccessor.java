/*
 * Compile-time twin of Java 8's sun.reflect.FieldAccessor, with only what the sun-reflect stand-in
 * calls. Never run.
 */
package sun.reflect;

public interface FieldAccessor {
    void set(Object obj, Object value) throws IllegalArgumentException, IllegalAccessException;
}
