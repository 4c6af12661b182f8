/*
 * Draws a warning type's group number centred in a square bitmap at the display's density.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The icon of a warning type: its group number drawn as text.
 */
public class WarningIconRenderer {

    /**
     * draw the icon of a warning type.
     * @param context the context
     * @param warningTypeId the type, like "12_1_5"
     * @param size the side in dp
     * @param textSize the text size in dp
     * @param color the colour
     * @return the bitmap
     */
    public static Bitmap createIcon(final Context context, final String warningTypeId, final int size, final int textSize, final int color) {
        // Null or empty gives "-", otherwise the part before the first underscore, so "12_1_5"
        // gives "12".
        String group = warningTypeId == null || warningTypeId.length() == 0 ? "-" : warningTypeId.split("_")[0];
        // The text size is halved, with integer division, before drawing, and rotation 0 leaves
        // the text upright.
        return TextBitmapRenderer.createTextBitmap(group, null, size, textSize / 2, context.getResources().getDisplayMetrics().density, color, 0);
    }
}
