/*
 * Throws Fragment.InstantiationException with the cause kept, appending target and detail straight
 * after the fixed prefix with no separator.
 */
package unnamed;

import androidx.fragment.app.Fragment;

public final class FragmentInstantiationErrors {
    public static void throwInstantiation(Object target, Object detail, Exception cause) {
        throw new Fragment.InstantiationException("Unable to instantiate fragment " + target + detail, cause);
    }
}
