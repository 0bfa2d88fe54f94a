/*
 * Stand-in for an old launcher or mod loader that adds a jar to the system class loader: it expects
 * a URLClassLoader, writes the class files of the folder it is given into a jar, adds that with a
 * reflective addURL and loads the named class from it. Old code also called setAccessible first;
 * Java 16+ refuses that for java.base, and the patch diverts the call before access is checked.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class AddURLUser {
    public static void main(String[] args) throws Exception {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        if (!(loader instanceof URLClassLoader)) {
            throw new IllegalStateException("The system class loader is no URLClassLoader");
        }
        URLClassLoader urlLoader = (URLClassLoader) loader;
        File jar = File.createTempFile("mod", ".jar");
        jar.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (File file : new File(args[0]).listFiles()) {
                out.putNextEntry(new JarEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        addURL.invoke(urlLoader, jar.toURI().toURL());
        System.out.println(Class.forName(args[1]).getDeclaredConstructor().newInstance());
    }
}
