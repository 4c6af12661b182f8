/*
 * Packs exactly six objects into an array and passes it to ArraySets.fromArray to build a raw Set.
 */
package unnamed;

import java.util.Set;

public final class SetFactory {
    public static Set setOf(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        return ArraySets.fromArray(new Object[]{first, second, third, fourth, fifth, sixth});
    }
}
