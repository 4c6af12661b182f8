/*
 * Builds the forecast RecyclerView's items from the rows passed to setRows: rows keeps that input
 * plus a footer, and rebuild derives items from it by inserting each open day's details and, while
 * native ads are on, ad rows at fixed row counts. getItemViewType maps each item's class to a view
 * type, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder lets the
 * holder bind the item. Every change to the rows, a day's open state or the ad setting goes
 * through rebuild, which replaces items and refreshes the whole list.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.syrero.unwetter.gm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The forecast list: current weather with sunrise and sunset, the warnings strip, a row per day
 * that opens its details, and native-ad rows while ads are on.
 */
public class ForecastAdapter extends RowAdapter {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; any other
     * id gets a RowHolder.
     */
    public static final int TYPE_ROW = 0;
    public static final int TYPE_DAY = 1;
    public static final int TYPE_SUN = 2;
    public static final int TYPE_WARNINGS = 3;
    public static final int TYPE_AD = 4;
    public static final int TYPE_LABEL = 5;
    public static final int TYPE_DIVIDER = 6;
    public static final int TYPE_FOOTER = 7;

    /** Ad rows go after these rows of the built list (not counting ad rows). */
    public static final int[] AD_POSITIONS = {4, 9};

    public Context context;
    /**
     * Milliseconds, compared with the age of loadedAt in isOutdated.
     */
    public long refreshInterval;
    /**
     * Wall-clock time of the last setRows, 0 before the first one.
     */
    public long loadedAt;
    /**
     * Given to every ListItem row in setRows; RowHolder installs it as that row's click listener.
     */
    public View.OnClickListener callback;
    public float density;
    public int color, colorDark, accent, colorForecast, primaryDark;
    public Drawable expandMore, expandLess;
    /**
     * Start state of every day row each time setRows runs; the user can still close days
     * afterwards.
     */
    public boolean alwaysExpanded;
    public boolean nativeAds;
    public NativeAdLoader adLoader;
    /**
     * Returned by getItemWidth; it stays 0 unless a caller assigns it.
     */
    public int itemWidth;

    /** The rows as built, without ads and without opened details. */
    public List<ForecastRow> rows = new ArrayList<>();
    /**
     * What the RecyclerView shows: rows with open details and ad rows inserted, replaced by a new
     * list on every rebuild.
     */
    public List<ForecastRow> items = new ArrayList<>();
    /**
     * One instance is appended to every set of rows; getItemViewType knows it by identity, so
     * other NoOpCallbacks items become dividers.
     */
    public NoOpCallbacks footer = new NoOpCallbacks();

    public ForecastAdapter(Context context, long refreshInterval, View.OnClickListener callback, float density, int color, int colorDark, int accent, int colorForecast, int primaryDark, Drawable expandMore, Drawable expandLess, boolean alwaysExpanded) {
        this.context = context;
        this.refreshInterval = refreshInterval;
        this.callback = callback;
        this.density = density;
        this.color = color;
        this.colorDark = colorDark;
        this.accent = accent;
        this.colorForecast = colorForecast;
        this.primaryDark = primaryDark;
        this.expandMore = expandMore;
        this.expandLess = expandLess;
        this.alwaysExpanded = alwaysExpanded;
    }

    @Override
    public List<ForecastRow> getItems() {
        return items;
    }

    @Override
    public int getItemWidth() {
        return itemWidth;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /** Whether the shown data is older than the refresh interval (or there is none). */
    public boolean isOutdated() {
        // Example: refreshInterval 600000 and data loaded 700000 ms ago gives 700000 > 600000, so
        // true; before any setRows, loadedAt is 0 and the difference is the whole current epoch
        // time.
        return System.currentTimeMillis() - loadedAt > refreshInterval;
    }

    /** Shows new rows; a day row opens and closes its details, the current weather row calls back. */
    public void setRows(List<ForecastRow> newRows) {
        // Copies the list, so appending the footer leaves the caller's list untouched.
        rows = new ArrayList<>(newRows);
        rows.add(footer);
        for (ForecastRow row : rows) {
            if (row instanceof ListItem) {
                ((ListItem) row).setClickListener(callback);
            } else if (row instanceof ClickableItem) {
                final ClickableItem day = (ClickableItem) row;
                // Every call resets the open state, so new data opens all days when alwaysExpanded
                // is set and closes them otherwise.
                day.setExpanded(alwaysExpanded);
                // The lambda keeps this row object, so a tap flips only its own day; rebuild then
                // inserts or drops its details.
                day.setOnClickListener(v -> {
                    day.setExpanded(!day.expanded);
                    rebuild();
                });
            }
        }
        // Stamped before rebuild, so isOutdated already sees the new rows as fresh while they are
        // being shown.
        loadedAt = System.currentTimeMillis();
        rebuild();
    }

    /** Ad rows while enabled; the loader fills them. Turning ads off removes the rows. */
    public void setNativeAds(boolean enabled, NativeAdLoader loader) {
        nativeAds = enabled;
        adLoader = loader;
        // Rebuilding applies the setting at once: ad rows appear at their positions or vanish.
        rebuild();
    }

    public void rebuild() {
        // Ad rows of the old items are collected in order first, so the nth ad slot gets back the
        // same ad object it held before and only a missing one is created new.
        List<ForecastRow> list = new ArrayList<>();
        List<ValueHolder> ads = new ArrayList<>();
        for (ForecastRow item : items) {
            if (item instanceof ValueHolder) {
                ads.add((ValueHolder) item);
            }
        }
        int adIndex = 0;
        // i counts rows only, so opened details and earlier ads do not shift where the ads go.
        for (int i = 0; i < rows.size(); i++) {
            ForecastRow row = rows.get(i);
            list.add(row);
            if (row instanceof ClickableItem && ((ClickableItem) row).expanded) {
                list.add(((ClickableItem) row).details);
            }
            // Example: five rows plus the footer give size 6; after i = 3, 4 equals
            // AD_POSITIONS[0] and 4 < 6, so an ad follows the fourth row and its details, and i
            // never reaches 8, so there is no second ad. The last test keeps an ad from following
            // the footer: with three rows plus footer, i = 3 fails 4 < 4.
            if (nativeAds && adIndex < AD_POSITIONS.length && i + 1 == AD_POSITIONS[adIndex] && i + 1 < rows.size()) {
                // Ad rows keep their ad when the list is rebuilt.
                list.add(adIndex < ads.size() ? ads.get(adIndex) : new ValueHolder());
                adIndex++;
            }
        }
        items = list;
        // The list is rebuilt as a whole, so every row is redrawn rather than reporting single
        // changes.
        notifyDataSetChanged();
        // The loader is asked only after items holds the new ad rows it is meant to fill.
        if (nativeAds && adLoader != null) {
            adLoader.fillPlaceholders();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is a NoOpCallbacks too, so its identity test must come before the divider
        // test; anything unmatched, such as a ListItem or ClickableItem, becomes a plain row.
        ForecastRow item = items.get(position);
        if (item instanceof DayForecastItem) return TYPE_DAY;
        if (item instanceof SunriseItem) return TYPE_SUN;
        if (item instanceof WarningItem) return TYPE_WARNINGS;
        if (item instanceof ValueHolder) return TYPE_AD;
        if (item instanceof TextListItem) return TYPE_LABEL;
        if (item == footer) return TYPE_FOOTER;
        if (item instanceof NoOpCallbacks) return TYPE_DIVIDER;
        return TYPE_ROW;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each case inflates its layout without attaching it to the parent, as RecyclerView
        // requires of item views, and hands the adapter's colours to the holder.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
        case TYPE_DAY:
            return new DayForecastViewHolder(this, inflater.inflate(R.layout.forecast_day, parent, false), 0, color, colorDark, null, null);
        case TYPE_SUN:
            return new SunriseViewHolder(this, inflater.inflate(R.layout.forecast_sun, parent, false), null, density, color, colorDark, null, null);
        case TYPE_WARNINGS:
            return new WarningsHolder(this, inflater.inflate(R.layout.forecast_warnings, parent, false), color, accent);
        case TYPE_AD:
            return new NativeAdViewHolder(this, inflater.inflate(R.layout.forecast_ad, parent, false), color, accent, colorForecast, Color.TRANSPARENT, null, null, density);
        case TYPE_LABEL:
            return new LabelItemHolder(this, inflater.inflate(R.layout.forecast_label, parent, false), color, accent);
        case TYPE_DIVIDER:
            return new DividerViewHolder(this, inflater.inflate(R.layout.forecast_divider, parent, false), color, colorDark);
        case TYPE_FOOTER:
            return new FooterViewHolder(this, inflater.inflate(R.layout.forecast_footer, parent, false), color, colorDark);
        default:
            return new RowHolder(this, inflater.inflate(R.layout.forecast_row, parent, false));
        }
    }

    /**
     * Every holder onCreateViewHolder makes is an ItemViewHolder, so the cast holds; binding is
     * left entirely to the holder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder) holder).bind(items.get(position), holder.getItemId(), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The current weather row (ListItem) and the day rows (ClickableItem): glyph, title, subtitle,
     * detail, and for a day the arrow that tells whether its details are open.
     */
    public static class RowHolder extends ItemViewHolder {
        public TextView glyph, title, subtitle, detail;
        public ImageView expand;

        public RowHolder(ForecastAdapter owner, View view) {
            super(owner, view, owner.color, owner.colorDark, null, null);
            glyph = view.findViewById(R.id.row_glyph);
            title = view.findViewById(R.id.row_title);
            subtitle = view.findViewById(R.id.row_subtitle);
            detail = view.findViewById(R.id.row_detail);
            expand = view.findViewById(R.id.row_expand);
        }

        @Override
        public void bind(ForecastRow item, long id, int position) {
            // owner comes from ItemViewHolder; RowHolder is created only by ForecastAdapter, so
            // the cast holds.
            ForecastAdapter adapter = (ForecastAdapter) owner;
            View.OnClickListener listener;
            if (item instanceof ClickableItem) {
                ClickableItem day = (ClickableItem) item;
                glyph.setText(day.glyph);
                title.setText(day.title);
                subtitle.setText(day.subtitle);
                detail.setText(day.detail);
                expand.setVisibility(View.VISIBLE);
                // While the details are open the arrow is expandLess, while closed expandMore;
                // RowHolder is re-bound after each rebuild, so the arrow follows the toggle.
                expand.setImageDrawable(day.expanded ? adapter.expandLess : adapter.expandMore);
                listener = day.getOnClickListener();
            } else if (item instanceof ListItem) {
                ListItem row = (ListItem) item;
                glyph.setText(row.label);
                title.setText(row.title);
                subtitle.setText(row.subtitle);
                detail.setText(row.detail);
                // The current-weather row cannot open, so its arrow is hidden and takes no space;
                // a recycled day view would otherwise keep it.
                expand.setVisibility(View.GONE);
                listener = row.getClickListener();
            } else {
                // Any other item means view type and item disagree; the return keeps the colour
                // and listener code below from running on it.
                StateFailures.throwIllegalState();
                return;
            }
            // normalColor and selectedColor are the adapter's color and colorDark as passed to the
            // constructor, so titles and glyphs use one, subtitles and details the other.
            title.setTextColor(normalColor);
            glyph.setTextColor(normalColor);
            subtitle.setTextColor(selectedColor);
            detail.setTextColor(selectedColor);
            itemView.setOnClickListener(listener);
            // setOnClickListener makes a view clickable even for a null listener, so this line
            // afterwards leaves rows without a listener unclickable, also when a view is recycled.
            itemView.setClickable(listener != null);
        }
    }
}
