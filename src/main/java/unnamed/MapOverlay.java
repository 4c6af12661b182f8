/*
 * A plain data holder for a map overlay: a bitmap with a title, an optional description, and an
 * optional bounds rectangle with rotation. Each longer constructor delegates to a shorter one and
 * then sets its extra fields. Fields no constructor sets stay null or 0.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class MapOverlay {
    public Bitmap bitmap;
    public Rect bounds;
    /**
     * Zero unless one of the bounds constructors sets it.
     */
    public float rotation;
    public String title;
    public String description;

    public MapOverlay() {
    }

    public MapOverlay(Bitmap bitmap, String title) {
        this.bitmap = bitmap;
        this.title = title;
    }

    public MapOverlay(Bitmap bitmap, String title, String description) {
        this(bitmap, title);
        this.description = description;
    }

    public MapOverlay(Bitmap bitmap, String title, Rect bounds, float rotation) {
        this(bitmap, title);
        this.bounds = bounds;
        this.rotation = rotation;
    }

    public MapOverlay(Bitmap bitmap, String title, Rect bounds, float rotation, String description) {
        this(bitmap, title, bounds, rotation);
        this.description = description;
    }

}
