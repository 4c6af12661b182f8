/*
 * Always throws BadParcelableException carrying the given count of unread parcel data.
 */
package unnamed;

import android.os.BadParcelableException;

public final class ParcelUtils {
    public static void throwUnreadParcelData(int unread) {
        throw new BadParcelableException("Parcel data not fully consumed, unread size: " + unread);
    }
}
