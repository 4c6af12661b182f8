/*
 * Binds a text-only list row: the constructor looks up the label view once, and bind copies a
 * TextListItem's text into it, drawn in the holder's selected color.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import de.syrero.unwetter.gm.R;

public class LabelItemHolder extends ItemViewHolder {

    public TextView label;

    public LabelItemHolder(RowAdapter adapter, View item, int color, int selectedColor) {
        super(adapter, item, color, selectedColor, null, null);
        label = (TextView) item.findViewById(R.id.label);
    }

    @Override
    public void bind(ForecastRow item, long id, int position) {
        if (item instanceof TextListItem) {
            final TextListItem titem = (TextListItem) item;
            label.setText(titem.text);
            label.setTextColor(selectedColor);
        } else {
            // Any row type other than TextListItem goes to StateFailures.throwIllegalState instead
            // of leaving the label unchanged.
            StateFailures.throwIllegalState();
        }
    }
}
