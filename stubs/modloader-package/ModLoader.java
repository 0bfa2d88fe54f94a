/*
 * Stand-in for old ModLoader, in the default package: it builds a mod's class name from its own
 * package, expecting null there, as Java 8 gave.
 */
public class ModLoader {
    public static void main(String[] args) throws Exception {
        Package pkg = ModLoader.class.getPackage();
        String name = pkg == null ? "mod_Example" : pkg.getName() + ".mod_Example";
        System.out.println("loaded " + Class.forName(name).getName());
    }
}

class mod_Example {
}
