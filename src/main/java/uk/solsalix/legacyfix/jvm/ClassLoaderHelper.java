/*
 * What URLClassLoaderPatch rewrites code written for Java 8's URLClassLoader system loader into.
 * instanceof checks pass for the system loader, a cast of it yields one shared URLClassLoader over
 * the class path whose parent is the system loader, and a reflective addURL on either appends the
 * jar to the system loader's search path through the agent's Instrumentation.
 */
package uk.solsalix.legacyfix.jvm;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

import uk.solsalix.legacyfix.Agent;

public class ClassLoaderHelper {
    private static URLClassLoader systemURLClassLoader;

    private ClassLoaderHelper() {}

    public static boolean isSystemLoader(final Object loader) {
        return loader != null && (loader == ClassLoader.getSystemClassLoader() || loader == systemURLClassLoader);
    }

    /**
     * Returns a URLClassLoader or null as it is, and anything but the system loader too, so that the
     * cast around the call fails as the old one did.
     */
    public static synchronized Object asURLClassLoader(final Object loader) throws Exception {
        if (loader instanceof URLClassLoader || loader != ClassLoader.getSystemClassLoader()) return loader;
        if (systemURLClassLoader == null) {
            final String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
            final URL[] urls = new URL[entries.length];
            for (int i = 0; i < entries.length; i++) urls[i] = new File(entries[i]).toURI().toURL();
            systemURLClassLoader = new URLClassLoader(urls, (ClassLoader) loader);
        }
        return systemURLClassLoader;
    }

    public static void appendToClassPath(final URL url) throws Exception {
        Agent.getInstrumentation().appendToSystemClassLoaderSearch(new JarFile(new File(url.toURI())));
    }
}
