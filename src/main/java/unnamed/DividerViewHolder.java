package unnamed;

import android.view.View;

public class DividerViewHolder extends ItemViewHolder {

    public DividerViewHolder(AdConfig adConfig, View view, int normalColor, int selectedColor) {
        super(adConfig, view, normalColor, selectedColor, null, null);
    }

    @Override
    public void bind(ListItem2 item, long id, int position) {
        if (item instanceof NoOpCallbacks) {
            return;
        }
        StateFailures.throwIllegalState();
    }
}
