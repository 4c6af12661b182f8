/*
 * Mutable row model for the forecast list: text fields, an icon, flags for expanded, enabled and
 * hidden, an optional sunrise payload and up to four clickable buttons. Collapsing the row also
 * collapses each of its buttons.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ListItem implements ForecastRow {
    public long itemId;
    public String title = null;
    public String subtitle = null;
    public String detail = null;
    public Drawable icon = null;
    public String label = null;
    public boolean expanded;
    public boolean enabled;
    public boolean hidden;
    public ValueHolder subItem;
    public SunriseItem payload = null;
    /**
     * Four slots, indexed 0 to 3 by setButton; empty slots stay null.
     */
    public ClickableItem[] buttons = new ClickableItem[4];
    public View.OnClickListener clickListener = null;

    public ListItem() {
    }

    public ListItem(long itemId, String title, String subtitle, String detail, Drawable icon, String label) {
        this.itemId = itemId;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.icon = icon;
        this.label = label;
    }

    /**
     * Uses Long.MIN_VALUE as the item id when none is given.
     */
    public ListItem(String title, String subtitle, String detail, Drawable icon, String label) {
        this(Long.MIN_VALUE, title, subtitle, detail, icon, label);
    }

    /**
     * True only when slot index 3 holds a button. The null and length checks cover a buttons array
     * that was replaced or shortened.
     */
    public boolean hasFourthButton() {
        return buttons != null && buttons.length >= 4 && buttons[3] != null;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setPayload(SunriseItem payload) {
        this.payload = payload;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;

        if (buttons != null) {
            // Only collapsing propagates; expanding the row leaves each button's own state as it
            // was.
            if (!expanded) {
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i] != null) {
                        buttons[i].setExpanded(false);
                    }
                }
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * id must be 0 to 3 for the default array, otherwise ArrayIndexOutOfBoundsException is thrown.
     */
    public void setButton(int id, ClickableItem clickableItem) {
        buttons[id] = clickableItem;
    }
}
