/*
 * Renders a SunriseItem row: two text glyphs drawn as bitmaps with the shared typeface, their
 * sunrise and sunset texts, and an accessibility description. The row reuses the click listener of
 * a ListItem directly above it when there is one. bind then calls updateAccessibility, which hides
 * the four child views from accessibility services and gives the row one combined description.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.syrero.unwetter.gm.R;

/**
 * Binds SunriseItem rows that show sunrise and sunset glyphs with their texts.
 */
public class SunriseViewHolder extends ItemViewHolder {
    public Typeface typeface;
    public ImageView sunriseIcon;
    public TextView sunriseText;
    public ImageView sunsetIcon;
    public TextView sunsetText;
    public float textSize;

    /**
     * typeface and textSize feed TextBitmapRenderer for the glyphs; the colors and backgrounds go
     * to ItemViewHolder.
     */
    public SunriseViewHolder(RowAdapter owner, View itemView, Typeface typeface, float textSize, int textColor, int detailTextColor, Drawable normalBackground, Drawable selectedBackground) {
        super(owner, itemView, textColor, detailTextColor, normalBackground, selectedBackground);

        this.textSize = textSize;
        this.typeface = typeface;

        sunriseIcon = itemView.findViewById(R.id.sunrise);
        sunsetIcon = itemView.findViewById(R.id.sunset);
        sunriseText = itemView.findViewById(R.id.sunriseDescription);
        sunsetText = itemView.findViewById(R.id.sunsetDescription);
    }

    @Override
    public void bind(ForecastRow listItem, long id, int position) {
        boolean enableClick = false;

        if (listItem instanceof SunriseItem) {
            if (position > 0) {
                ForecastRow previous = owner.getItems().get(position - 1);

                // the sunrise row takes over the click action of the row above it
                if (previous != null && previous instanceof ListItem) {
                    ListItem item = (ListItem) previous;

                    View.OnClickListener clickListener = item.getClickListener();

                    itemView.setOnClickListener(clickListener);

                    enableClick = true;
                }
            }

            // Clearing the listener matters because a recycled view may still carry one from an
            // earlier bind.
            if (!enableClick) {
                itemView.setOnClickListener(null);
            }

            final SunriseItem sunriseItem = (SunriseItem) listItem;

            Context context = owner.getContext();

            // Glyph sizes for TextBitmapRenderer: 24 and 22 normally, 16 and 14 on small screens.
            int sunSize = 24;
            int sunShadow = 22;

            if (AppUtils.isSmallScreen(context)) {
                sunSize = 16;
                sunShadow = 14;
            }

            // New bitmaps are rendered on each bind; normalColor comes from ItemViewHolder.
            sunriseIcon.setImageDrawable(new BitmapDrawable(context.getResources(), TextBitmapRenderer.createTextBitmap(context.getString(R.string.wi_sunrise), typeface, sunSize, sunShadow, textSize, normalColor, -1)));
            sunsetIcon.setImageDrawable(new BitmapDrawable(context.getResources(), TextBitmapRenderer.createTextBitmap(context.getString(R.string.wi_sunset), typeface, sunSize, sunShadow, textSize, normalColor, -1)));

            sunriseText.setText(sunriseItem.sunriseText);
            sunsetText.setText(sunriseItem.sunsetText);

            // Runs after the texts are set, since the description is built from the TextViews.
            updateAccessibility(enableClick);
        } else {
            // Any other row type reaching this holder ends here with an exception.
            StateFailures.throwIllegalState();
        }
    }

    public final void appendDescription(StringBuilder description, int labelResId, CharSequence text) {
        // Null or empty text adds nothing, not even the label.
        if (text == null || text.length() == 0) {
            return;
        }

        // Puts ". " between parts. Example: with both texts set the result is sunrise label,
        // space, text, ". ", sunset label, space, text.
        if (description.length() > 0) {
            description.append(". ");
        }

        description.append(itemView.getResources().getString(labelResId));
        description.append(" ");
        description.append(text);
    }

    /**
     * With neither text set, the description is the empty string.
     */
    public final String buildDescription() {
        StringBuilder description = new StringBuilder();

        appendDescription(description, R.string.weather_sunrise, sunriseText.getText());
        appendDescription(description, R.string.weather_sunset, sunsetText.getText());

        return description.toString();
    }

    public final void updateAccessibility(boolean enableClick) {
        sunriseIcon.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        sunriseText.setImportantForAccessibility(TextView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        sunsetIcon.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        sunsetText.setImportantForAccessibility(TextView.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // The row is announced as a single unit using the combined description.
        itemView.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_YES);
        itemView.setContentDescription(buildDescription());
        // The row is clickable only when it took over a listener from the row above.
        itemView.setClickable(enableClick);
    }
}
