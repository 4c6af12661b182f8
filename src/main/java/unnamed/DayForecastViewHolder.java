/*
 * Binds one day-forecast row into its item view: it fills the summary, wind, humidity and
 * precipitation texts, sizes the lower group, and sets up what screen readers announce. bind
 * checks the row type and takes the click listener from the row just before it in the owner's
 * list. It then picks a width and sets the texts. Last it calls updateAccessibility, which reads
 * the views back through buildDescription, so that call has to come after the setText calls.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.syrero.unwetter.gm.R;

import java.util.List;

public class DayForecastViewHolder extends ItemViewHolder {

    public TextView windView;
    public TextView descriptionView;
    public TextView humidityView;
    public View precipitationHolder;
    public TextView precipitationView;
    public ViewGroup belowGroup;

    /**
     * Width of the lower group's layout params when the holder was made, used by bind as the last
     * fallback; it stays 0 when the group had no layout params.
     */
    public int defaultWidth;

    /**
     * Only the summary view gets textColorPrimary; the superclass gets the secondary color along
     * with normalColor and both backgrounds.
     */
    public DayForecastViewHolder(RowAdapter owner, View v, int normalColor, int textColorPrimary, int textColorSecondary, Drawable background, Drawable background_pressed) {
        super(owner, v, normalColor, textColorSecondary, background, background_pressed);

        descriptionView = (TextView) v.findViewById(R.id.day1more);
        descriptionView.setTextColor(textColorPrimary);
        windView = (TextView) v.findViewById(R.id.day1_wind);
        humidityView = (TextView) v.findViewById(R.id.day1_humidity);
        precipitationView = (TextView) v.findViewById(R.id.day1_precipitation);
        precipitationHolder = v.findViewById(R.id.day1_precipitationHolder);
        belowGroup = (ViewGroup) v.findViewById(R.id.day1_below);
        ViewGroup.LayoutParams layout = belowGroup.getLayoutParams();
        if (layout != null)
            defaultWidth = layout.width;
    }

    @Override
    public void bind(ForecastRow item, long stableId, int position) {
        // Rows of any other type go to StateFailures.throwIllegalState; the return keeps the cast
        // below from running if that call ever comes back.
        if (!(item instanceof DayForecastItem)) {
            StateFailures.throwIllegalState();
            return;
        }

        int pos = position;

        boolean hasClick = false;

        // the click listener comes from the item right before this one
        if (pos > 0) {
            List<ForecastRow> list = owner.getItems();
            // Guards the index: at position 3 with a list of only 2 rows the check fails, no
            // listener is taken, and the item stays unclickable.
            if (list != null && list.size() > pos - 1) {
                ForecastRow previous = list.get(pos - 1);
                if (previous instanceof ClickableItem) {
                    ClickableItem clickable = (ClickableItem) previous;
                    View.OnClickListener listener = clickable.getOnClickListener();
                    if (listener != null) {
                        hasClick = true;
                        itemView.setOnClickListener(listener);
                        itemView.setClickable(true);
                    }
                }
            }
        }

        // Clearing here keeps a view that was bound earlier with a listener from keeping it once
        // the previous row no longer offers one.
        if (!hasClick) {
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
        }

        DayForecastItem dayItem = (DayForecastItem) item;

        // Fallback chain: item width, then the owner's item width, then defaultWidth. An item
        // width of 0 with an owner width of 320 gives 320. If all three are 0 or less, setWidth
        // leaves the layout alone.
        int pixels = dayItem.getWidth();
        if (pixels <= 0) {
            pixels = owner.getItemWidth();
        }
        if (pixels <= 0)
            pixels = defaultWidth;
        setWidth(pixels);

        descriptionView.setText(dayItem.summary);
        windView.setText(dayItem.wind);
        humidityView.setText(dayItem.humidity);
        // Null and empty precipitation both hide the holder and the text, and buildDescription
        // then leaves precipitation out because it checks visibility.
        if (dayItem.precipitation == null || dayItem.precipitation.isEmpty()) {
            precipitationHolder.setVisibility(View.GONE);
            precipitationView.setVisibility(View.GONE);
        } else {
            precipitationHolder.setVisibility(View.VISIBLE);
            precipitationView.setVisibility(View.VISIBLE);
            precipitationView.setText(dayItem.precipitation);
        }

        // Must run after the texts and visibilities above, because the description is read back
        // from the views.
        updateAccessibility(hasClick);
    }

    /**
     * Joins parts with ". " only after the first; null or empty text is skipped, so "Sunny" then
     * "Windy" gives "Sunny. Windy".
     */
    public final void appendText(StringBuilder builder, CharSequence text) {
        if (text == null || text.length() == 0) return;
        if (builder.length() > 0) {
            builder.append(". ");
        }
        builder.append(text);
    }

    /**
     * Same joining as appendText, but with "label value". An empty value drops the label too, so a
     * label is never read out alone.
     */
    public final void appendLabeledText(StringBuilder builder, String label, CharSequence value) {
        if (value == null || value.length() == 0) return;
        if (builder.length() > 0) {
            builder.append(". ");
        }
        builder.append(label);
        builder.append(" ");
        builder.append(value);
    }

    /**
     * Order is summary, wind, humidity, then precipitation only while visible, so a hidden
     * precipitation text from an earlier bind is never announced.
     */
    public final String buildDescription() {
        StringBuilder description = new StringBuilder();
        appendText(description, descriptionView.getText());
        appendLabeledText(description, itemView.getResources().getString(R.string.ds_wind), windView.getText());
        appendLabeledText(description, itemView.getResources().getString(R.string.weather_humidityDesc), humidityView.getText());
        if (precipitationView.getVisibility() == View.VISIBLE) {
            appendLabeledText(description, itemView.getResources().getString(R.string.weather_popDesc), precipitationView.getText());
        }
        return description.toString();
    }

    /**
     * Marks only the direct children, and their subtrees, as hidden from accessibility so the
     * group's own content description is read in their place; a plain View is left untouched.
     */
    public final void disableChildAccessibility(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                View child = group.getChildAt(i);
                child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * Two modes. When clickable, the whole item becomes one focus with the full description, and
     * the summary view and lower group are excluded. Otherwise the item has no description, the
     * summary reads itself, and the lower group carries the description.
     */
    private void updateAccessibility(boolean hasClick) {
        String description = buildDescription();
        descriptionView.setImportantForAccessibility(hasClick ? View.IMPORTANT_FOR_ACCESSIBILITY_NO : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        disableChildAccessibility(belowGroup);
        belowGroup.setContentDescription(description);
        if (hasClick) {
            itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            itemView.setContentDescription(description);
            belowGroup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            itemView.setContentDescription(null);
            itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            belowGroup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Writes only for a positive width that differs from the current one, so setLayoutParams,
     * which requests a new layout, is not called needlessly on each bind.
     */
    public void setWidth(int pixels) {
        if (pixels > 0) {
            ViewGroup.LayoutParams layout = belowGroup.getLayoutParams();
            if (layout != null && layout.width != pixels) {
                layout.width = pixels;
                belowGroup.setLayoutParams(layout);
            }
        }
    }
}
