/*
 * The jobs whose patches rewrite old code's use of Java 8 behaviour that newer JVMs dropped.
 */
package uk.solsalix.legacyfix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import uk.solsalix.legacyfix.patch.api.ConstantPool;

/**
 * Each test expects the error text of a run without the agent, then the output of a run with it,
 * then the main class and its arguments.
 */
class JavaPatchesIT {
    /**
     * println in the child JVM ends lines with the platform separator, so expected outputs of
     * several lines are joined with it.
     */
    private static final String NEWLINE = System.lineSeparator();

    @Test
    void interfaceMethodref() throws Exception {
        String classes = Stubs.compile("interface-methodref");
        // Turns the InterfaceMethodref of each method handle into a plain Methodref, as old ASM wrote it
        Path file = Paths.get(classes, "InterfaceHandleUser.class");
        byte[] bytes = Files.readAllBytes(file);
        ConstantPool pool = ConstantPool.parse(bytes);
        // Entry 0 of a constant pool is unused, so the scan starts at 1.
        for (int i = 1; i < pool.count(); i++) {
            // offset gives the position of an entry's tag byte, as the write below shows. So
            // offset + 2 skips a method handle's tag and kind bytes to reach its two-byte
            // reference index.
            if (pool.tag(i) == ConstantPool.METHOD_HANDLE && pool.tag(pool.u2(pool.offset(i) + 2)) == ConstantPool.INTERFACE_METHODREF) {
                // Only the tag changes: both kinds keep a class index and a name-and-type index,
                // so the file keeps its length and layout.
                bytes[pool.offset(pool.u2(pool.offset(i) + 2))] = ConstantPool.METHODREF;
            }
        }
        Files.write(file, bytes);
        // The run without the agent must fail on this rewritten file with
        // IncompatibleClassChangeError, and the run with the agent must print linked.
        Stubs.assertFixed(classes, "IncompatibleClassChangeError", "linked", "InterfaceHandleUser");
    }

    @Test
    void securityManager() throws Exception {
        Stubs.assertFixed(Stubs.compile("security-manager"), "UnsupportedOperationException", "game started", "SecurityManagerUser");
    }

    @Test
    void sunReflect() throws Exception {
        // The three lines must follow one another in this order in the patched output.
        Stubs.assertFixed(Stubs.compile("sun-reflect"), "NoSuchMethodError", "difficulty hard" + NEWLINE + "instance made" + NEWLINE
                + "constructor threw ClassCastException", "SunReflectUser");
    }

    @Test
    void threadTarget() throws Exception {
        Stubs.assertFixed(Stubs.compile("thread-target"), "NoSuchFieldException: target", "target ran" + NEWLINE + "target listed true", "ThreadTargetUser");
    }
}
