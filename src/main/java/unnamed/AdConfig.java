package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base of the forecast list adapter: the rows it shows, which NativeAdLoader fills with ads.
 */
public abstract class AdConfig extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public abstract List<ListItem2> getItems();
}
