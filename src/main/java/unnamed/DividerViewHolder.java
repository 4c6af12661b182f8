/*
 * Binds divider rows: nothing is shown from the item, so bind only checks that the item is a
 * NoOpCallbacks.
 */
package unnamed;

import android.view.View;

public class DividerViewHolder extends ItemViewHolder {

    public DividerViewHolder(RowAdapter adapter, View view, int normalColor, int selectedColor) {
        super(adapter, view, normalColor, selectedColor, null, null);
    }

    @Override
    public void bind(ForecastRow item, long id, int position) {
        // ForecastAdapter sends every NoOpCallbacks except its footer here, so only a mismatch
        // between view type and item reaches the throw.
        if (item instanceof NoOpCallbacks) {
            return;
        }
        StateFailures.throwIllegalState();
    }
}
