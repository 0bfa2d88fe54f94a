/*
 * Stand-in for old code that reads a Thread's Runnable through reflection on Thread.target (moved
 * into a holder in Java 19): it lists Thread's fields, reads the field of a created thread and runs
 * the Runnable it gets.
 */
import java.lang.reflect.Field;

public class ThreadTargetUser {
    public static void main(String[] args) throws Exception {
        boolean listed = false;
        for (Field field : Thread.class.getDeclaredFields()) {
            listed |= field.getName().equals("target");
        }
        Thread thread = new Thread(() -> System.out.println("target ran"));
        Field target = Thread.class.getDeclaredField("target");
        target.setAccessible(true);
        ((Runnable) target.get(thread)).run();
        System.out.println("target listed " + listed);
    }
}
