/*
 * Binds the list's footer row, which shows no item data, so bind only checks the item's type.
 */
package unnamed;

import android.view.View;

public class FooterViewHolder extends ItemViewHolder {

    public FooterViewHolder(RowAdapter adapter, View view, int normalColor, int selectedColor) {
        // ForecastAdapter creates this holder only for its own footer instance, which
        // getItemViewType finds by identity.
        super(adapter, view, normalColor, selectedColor, null, null);
    }

    @Override
    public void bind(ForecastRow item, long id, int position) {
        // Only NoOpCallbacks items are accepted; any other goes to
        // StateFailures.throwIllegalState.
        if (item instanceof NoOpCallbacks)
            return;
        StateFailures.throwIllegalState();
    }
}
