/*
 * Stand-in for old code that asks commons-lang3 3.1 for the Java version, which that release
 * doesn't know past Java 1.8.
 */
import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;

public class CommonsLangUser {
    public static void main(String[] args) {
        System.out.println("at least 1.6 " + SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_1_6));
    }
}
