package de.syrero.android.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat determinate progress bar: the track in the press colour, the done part in the background
 * colour (the view's background colour from the layout, else a blue).
 */
public class ProgressBarDeterminate extends View {
    public int backgroundColor = 0xFF1E88E5;
    public int max = 100;
    public int progress = 0;
    private final Paint paint = new Paint();

    public ProgressBarDeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) background).getColor();
            setBackground(null);
        }
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** The track colour: the background colour, lighter. */
    public int makePressColor() {
        int r = (backgroundColor >> 16) & 255;
        int g = (backgroundColor >> 8) & 255;
        int b = backgroundColor & 255;
        return Color.argb(128, r, g, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(makePressColor());
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        if (max > 0) {
            paint.setColor(backgroundColor);
            canvas.drawRect(0, 0, getWidth() * progress / (float) max, getHeight(), paint);
        }
    }
}
