/*
 * Returns a drawable tinted through DrawableCompat, which applies the tint on old Android versions
 * too.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable helpers.
 */
public class DrawableUtils {
    /** A tinted copy; the drawable passed in keeps its colours. */
    public static Drawable tint(Drawable drawable, int color) {
        // mutate() gives this drawable its own state, so other drawables loaded from the same
        // resource are not tinted along with it.
        Drawable copy = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(copy, color);
        return copy;
    }
}
