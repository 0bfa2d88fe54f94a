/*
 * Stand-in for old Forge's Loader, not Forge: its constructor refuses a java.version that doesn't
 * start with "1.", as Forge's Java 8 check did.
 */
package net.minecraftforge.fml.common;

public class Loader {
    private Loader() {
        String javaVersion = System.getProperty("java.version");
        if (!javaVersion.startsWith("1.")) {
            throw new IllegalStateException("Forge needs Java 8, not " + javaVersion);
        }
    }

    public static void main(String[] args) {
        new Loader();
        System.out.println("loader started");
    }
}
