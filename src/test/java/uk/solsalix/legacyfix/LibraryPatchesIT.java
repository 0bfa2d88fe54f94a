/*
 * The jobs whose patches fix the game's own code and old libraries: the real asm 5.0.3 and
 * commons-lang3 3.1, and stand-ins for the game, FML, Forge and ModLoader.
 */
package uk.solsalix.legacyfix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javassist.bytecode.ClassFile;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.StackMapTable;

import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;

/**
 * Each library test puts the library's own jar, found through a class loaded in this JVM, after
 * the compiled classes on the class path.
 */
class LibraryPatchesIT {

    @Test
    void guiScale() throws Exception {
        // -XDstringConcat=inline makes javac build string concatenation with StringBuilder instead
        // of invokedynamic, which a Java 5 class file, as set below, cannot hold.
        String classes = Stubs.compile("gui-scale", "-XDstringConcat=inline");
        // The game's classes of those versions are Java 5 class files, without stack maps
        Path file = Paths.get(classes, "GameSettings.class");
        ClassFile classFile = new ClassFile(new DataInputStream(Files.newInputStream(file)));
        classFile.setMajorVersion(ClassFile.JAVA_5);
        for (MethodInfo method : classFile.getMethods()) {
            // getCodeAttribute isn't checked for null, so every method of GameSettings must have a
            // body.
            method.getCodeAttribute().getAttributes().removeIf(attribute -> attribute instanceof StackMapTable);
        }
        // Writing to the same path replaces the compiled class that both runs below load.
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            classFile.write(out);
        }
        // With argument 7 the run without the agent must throw ArrayIndexOutOfBoundsException, and
        // the run with it must print the bare number as the label.
        Stubs.assertFixed(classes, "ArrayIndexOutOfBoundsException", "label 7", "GameSettings", "7");
        // An index the game already handled must still get its translation key under the agent.
        String inRange = Stubs.run(true, classes, "GameSettings", "2");
        assertTrue(inRange.contains("label options.guiScale.normal"), inRange);
    }

    @Test
    void asmClassVersion() throws Exception {
        // pathOf gives the jar this JVM loaded asm's ClassReader from, used both to compile and to
        // run the user class.
        String asm = Stubs.pathOf(ClassReader.class);
        String classPath = Stubs.classPath(Stubs.compile("asm-class-version", "-cp", asm), asm);
        Stubs.assertFixed(classPath, "IllegalArgumentException", "read java/lang/Object", "AsmReaderUser");
    }

    @Test
    void commonsLangVersion() throws Exception {
        String lang = Stubs.pathOf(SystemUtils.class);
        String classPath = Stubs.classPath(Stubs.compile("commons-lang-version", "-cp", lang), lang);
        // With the agent, commons-lang must report the running JVM as at least 1.6.
        Stubs.assertFixed(classPath, "NullPointerException", "at least 1.6 true", "CommonsLangUser");
    }

    @Test
    void fmlTweakSort() throws Exception {
        // With the agent, the tweakers must come out sorted by name: a, b, then c.
        Stubs.assertFixed(Stubs.compile("fml-tweak-sort"), "ConcurrentModificationException",
                "tweakers [a.Tweaker, b.Tweaker, c.Tweaker]", "cpw.mods.fml.relauncher.CoreModManager");
    }

    @Test
    void forgeJavaVersion() throws Exception {
        // Without the agent, Loader prints its own refusal text, so the failure matched here is a
        // message, not an exception name.
        Stubs.assertFixed(Stubs.compile("forge-java-version"), "Forge needs Java 8", "loader started",
                "net.minecraftforge.fml.common.Loader");
    }

    @Test
    void modloaderPackage() throws Exception {
        // Without the agent, ModLoader must fail with ClassNotFoundException before it loads the
        // mod.
        Stubs.assertFixed(Stubs.compile("modloader-package"), "ClassNotFoundException", "loaded mod_Example", "ModLoader");
    }
}
