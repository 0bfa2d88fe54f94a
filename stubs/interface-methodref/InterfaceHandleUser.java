/*
 * Stand-in for code that old ASM wrote: a method reference to an interface's static method. javac
 * writes its MethodHandle constant onto an InterfaceMethodref; the tests turn that into a plain
 * Methodref, as old ASM wrote it.
 */
import java.util.function.Function;
import java.util.function.Supplier;

public class InterfaceHandleUser {
    public static void main(String[] args) {
        Supplier<Function<String, String>> identity = Function::identity;
        System.out.println(identity.get().apply("linked"));
    }
}
