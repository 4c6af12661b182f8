/*
 * Contract for rendering into, or clearing, an image view and a text view for a given string.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

public interface ImageTextRenderer {
	void render(ImageView img, TextView txt, String text);

	void clear(ImageView img, TextView txt, String text);
}
