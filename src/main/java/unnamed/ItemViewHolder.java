/*
 * Abstract RecyclerView holder for ForecastRow items. It keeps its owning RowAdapter and the
 * colors and backgrounds for the normal and selected states. Subclasses fill the view in bind.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
    public Drawable selectedBackground;
    @ColorInt
    public int selectedColor;
    @ColorInt
    public int normalColor;
    public Drawable normalBackground;
    public RowAdapter owner;

    /**
     * Receives the row, its stable id and its adapter position; the public state fields are there
     * for subclasses to read.
     */
    public abstract void bind(ForecastRow item, long stableId, int position);

    public ItemViewHolder(RowAdapter owner, View view, int normalColor, int selectedColor, Drawable normalBackground, Drawable selectedBackground) {
        super(view);
        this.owner = owner;
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.normalBackground = normalBackground;
        this.selectedBackground = selectedBackground;
    }
}
