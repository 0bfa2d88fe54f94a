/*
 * Stand-in for an old game or launcher that installs a SecurityManager (which Java 18+ refuses)
 * and goes on.
 */
import java.security.Permission;

public class SecurityManagerUser {
    public static void main(String[] args) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        System.out.println("game started");
    }
}
