/*
 * Draws short text centred in a square ARGB bitmap, with sizes given in dp and scaled by the
 * display density, and adds small icon helpers built on it.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.core.util.Pair;

/**
 * Draws text (or one glyph) centred into a square bitmap.
 */
public class TextBitmapRenderer {

    /**
     * render a text into a bitmap.
     * @param text the text
     * @param typeface the typeface, null for the default
     * @param size the side of the bitmap in dp
     * @param textSize the text size in dp
     * @param density the display density
     * @param color the text colour
     * @param rotation degrees to turn the text clockwise, negative for none
     * @return the bitmap
     */
    public static Bitmap createTextBitmap(final String text, final Typeface typeface, final int size, final int textSize,
            final float density, final int color, final int rotation) {
        // The side is at least 1 pixel, because a bitmap cannot have zero size; size 24 at density
        // 2.0 gives 48.
        int side = Math.max(1, Math.round(size * density));
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize * density);
        paint.setTextAlign(Paint.Align.CENTER);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        // Only positive angles rotate, about the centre; 0 and negative values draw upright.
        if (rotation > 0) {
            canvas.rotate(rotation, side / 2f, side / 2f);
        }
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The baseline is moved by the measured centre of the glyphs, so the visible ink, not the
        // baseline, sits in the middle.
        canvas.drawText(text, side / 2f, side / 2f - bounds.exactCenterY(), paint);
        return bitmap;
    }

    /** Tint of the warning icons: they keep their colours and darken while pressed. */
    public static ColorStateList getTintList() {
        // The pressed state must come before the empty one, since the first matching state set
        // wins; pressed gives a 25% black tint and all other states a transparent one.
        return new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{0x40000000, 0x00000000});
    }

    /** Text colour beside an icon drawn in the given colour. */
    public static int textColor(int color) {
        return color;
    }

    /** Typeface and text drawn as the icon of a warning type: its first number, bold. */
    public static Pair<Typeface, String> resolveLabel(Context context, String weatherType) {
        // Null or empty gives "!", otherwise the text before the first underscore, so "12_1_5"
        // gives "12".
        String label = weatherType == null || weatherType.isEmpty() ? "!" : weatherType.split("_")[0];
        return Pair.create(Typeface.DEFAULT_BOLD, label);
    }

    /** The icon of the install prompt: a plus sign. */
    public static Bitmap renderIcon(Context context, int size, float density, int color) {
        // The text takes three quarters of the side, rounded down: 32 gives 24, and -1 means no
        // rotation.
        return createTextBitmap("+", Typeface.DEFAULT_BOLD, size, size * 3 / 4, density, color, -1);
    }
}
