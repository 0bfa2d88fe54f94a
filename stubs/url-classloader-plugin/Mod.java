/*
 * Stand-in for a mod that the url-classloader stand-in adds at run time; it is not on its class path.
 */
public class Mod {
    @Override
    public String toString() {
        return "mod loaded";
    }
}
