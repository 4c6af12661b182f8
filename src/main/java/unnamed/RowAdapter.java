/*
 * Abstract RecyclerView adapter that also exposes its row list, a detail row width and its
 * context, so other code can read and change the rows it shows.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base of the forecast list adapter: the rows it shows, which NativeAdLoader fills with ads.
 */
public abstract class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public abstract List<ForecastRow> getItems();

    /** Width of a day's detail row in pixels; 0 or less keeps the layout's width. */
    public abstract int getItemWidth();

    public abstract android.content.Context getContext();
}
