package unnamed;

import android.view.View;

public class DividerViewHolder extends ItemViewHolder {

    public DividerViewHolder(AdConfig adConfig, View view, int layoutId, int depth) {
        super(adConfig, view, layoutId, depth, null, null);
    }

    @Override
    public void bind(ListItem2 item, long id, int layoutId) {
        if (item instanceof NoOpCallbacks) {
            return;
        }
        StateFailures.throwIllegalState();
    }
}
