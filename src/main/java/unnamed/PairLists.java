/*
 * Builds a two-element list [init, data] by passing an array to CollectionsJVM.listOf.
 */
package unnamed;

import java.util.List;

public final class PairLists {

    public static List pairAsList(Object init, Object data) {
        return CollectionsJVM.listOf(new Object[] {init, data});
    }
}
