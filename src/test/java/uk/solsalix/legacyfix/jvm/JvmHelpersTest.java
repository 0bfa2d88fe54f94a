/*
 * The rules of the JVM helpers that patched code calls: UnsafeReflection's conversions and
 * ThreadTargetStub's field list.
 */
package uk.solsalix.legacyfix.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * The helpers are called directly in this JVM, with this class's own fields as targets.
 */
class JvmHelpersTest {
    private long widened;
    private short narrowed;
    /**
     * The field is named target so that the field list checked below holds one.
     */
    private Runnable target;

    @Test
    void unsafeReflectionWidensAsFieldSetDoesAndRefusesNarrowing() throws Exception {
        // 7 arrives boxed as an Integer; put into a long field it must widen to 7L, as Field.set
        // does.
        UnsafeReflection.setFieldValue(JvmHelpersTest.class.getDeclaredField("widened"), this, 7);
        assertEquals(7L, widened);
        Field field = JvmHelpersTest.class.getDeclaredField("narrowed");
        // int to short is a narrowing, which must throw IllegalArgumentException and leave the
        // field at 0.
        assertThrows(IllegalArgumentException.class, () -> UnsafeReflection.setFieldValue(field, this, 7));
        assertEquals(0, narrowed);
    }

    @Test
    void withTargetKeepsFieldsThatHaveATarget() {
        Field[] fields = JvmHelpersTest.class.getDeclaredFields();
        // The list already holds a field named target, so withTarget must return the very same
        // array, not a copy.
        assertSame(fields, ThreadTargetStub.withTarget(fields));
    }
}
