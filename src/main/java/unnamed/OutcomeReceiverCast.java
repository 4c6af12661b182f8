/*
 * An unchecked cast of any object to OutcomeReceiver. Null passes through, and any other type
 * fails with ClassCastException.
 */
package unnamed;

import android.os.OutcomeReceiver;

public final class OutcomeReceiverCast {

    public static OutcomeReceiver asOutcomeReceiver(Object value) {
        return (OutcomeReceiver) value;
    }
}
