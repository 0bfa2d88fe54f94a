/*
 * Stand-in for old mod code that used sun.reflect's accessors (gone from Java 9+): it sets a static
 * final field through a FieldAccessor and creates an instance through a ConstructorAccessor, whose
 * InvocationTargetException carries what a constructor's own body throws.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import sun.reflect.ConstructorAccessor;
import sun.reflect.FieldAccessor;
import sun.reflect.ReflectionFactory;

public class SunReflectUser {
    private static final Object DIFFICULTY = "peaceful";

    private final String name;

    private SunReflectUser(String name) {
        this.name = name;
    }

    private SunReflectUser(Object name) {
        this.name = (String) name;
    }

    public static void main(String[] args) throws Exception {
        ReflectionFactory factory = ReflectionFactory.getReflectionFactory();
        Field field = SunReflectUser.class.getDeclaredField("DIFFICULTY");
        FieldAccessor fieldAccessor = factory.newFieldAccessor(field, false);
        fieldAccessor.set(null, "hard");
        System.out.println("difficulty " + DIFFICULTY);
        Constructor<SunReflectUser> constructor = SunReflectUser.class.getDeclaredConstructor(String.class);
        ConstructorAccessor constructorAccessor = factory.newConstructorAccessor(constructor);
        SunReflectUser made = (SunReflectUser) constructorAccessor.newInstance(new Object[] { "made" });
        System.out.println("instance " + made.name);
        try {
            factory.newConstructorAccessor(SunReflectUser.class.getDeclaredConstructor(Object.class)).newInstance(new Object[] { 7 });
        } catch (InvocationTargetException e) {
            System.out.println("constructor threw " + e.getCause().getClass().getSimpleName());
        }
    }
}
