/*
 * Holds a day row's texts, its details item and whether it is open. ForecastAdapter.setRows sets
 * the open state and a click listener that flips it and rebuilds the list, so the details appear
 * or vanish right below the row.
 */
package unnamed;

import android.view.View;

/**
 * A day row of the forecast list: tapping it opens or closes the day's details, which take over
 * the same click.
 */
public class ClickableItem implements ForecastRow {
    public String title;
    public String subtitle;
    public String detail;
    public String glyph;
    /**
     * Read by ForecastAdapter.rebuild to insert the details and by RowHolder to pick the arrow;
     * false until setRows sets it.
     */
    public boolean expanded;
    /**
     * The same instance is inserted after this row on every rebuild while the row is open.
     */
    public DayForecastItem details;
    public View.OnClickListener onClickListener;

    public ClickableItem(String title, String subtitle, String detail, String glyph, DayForecastItem details) {
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.glyph = glyph;
        this.details = details;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
