/*
 * Stand-in for old FML's CoreModManager, not FML: sortTweakList sorts the tweak list with
 * Collections.sort while the caller, as the launch wrapper did, iterates that list.
 */
package cpw.mods.fml.relauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CoreModManager {
    private static final List<String> tweakers = new ArrayList<>(Arrays.asList("c.Tweaker", "a.Tweaker", "b.Tweaker"));

    private static void sortTweakList() {
        Collections.sort(tweakers, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                return first.compareTo(second);
            }
        });
    }

    public static void main(String[] args) {
        for (String tweaker : tweakers) {
            sortTweakList();
        }
        System.out.println("tweakers " + tweakers);
    }
}
