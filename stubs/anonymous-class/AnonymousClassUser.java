/*
 * Stand-in for old code that defines classes with sun.misc.Unsafe.defineAnonymousClass (removed in
 * Java 17): it defines the bytes of Greeting, a class of its own package, hosted by itself, and
 * calls the class it gets.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.function.Supplier;

import sun.misc.Unsafe;

public class AnonymousClassUser {
    public static void main(String[] args) throws Exception {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Unsafe unsafe = (Unsafe) field.get(null);
        byte[] bytes;
        try (InputStream in = AnonymousClassUser.class.getResourceAsStream("Greeting.class")) {
            bytes = in.readAllBytes();
        }
        Class<?> defined = unsafe.defineAnonymousClass(AnonymousClassUser.class, bytes, null);
        Supplier<?> greeting = (Supplier<?>) defined.getDeclaredConstructor().newInstance();
        System.out.println("anonymous " + (defined != Greeting.class) + ": " + greeting.get());
    }
}

class Greeting implements Supplier<String> {
    @Override
    public String get() {
        return "hello";
    }
}
