package unnamed;

import android.view.View;

public class TileLayer extends ItemViewHolder {

    public TileLayer(RowAdapter adapter, View view, int layoutId, int depth) {
        super(adapter, view, layoutId, depth, null, null);
    }

    @Override
    public void bind(ForecastRow item, long id, int layoutId) {
        if (item instanceof NoOpCallbacks) {
            return;
        }
        StateFailures.throwIllegalState();
    }
}
