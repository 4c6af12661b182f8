/*
 * Determinate progress bar whose press colour is the background colour's RGB at alpha 96 out of
 * 255.
 */
package de.syrero.unwetter.gm.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import de.syrero.android.core.widget.ProgressBarDeterminate;

public class MyProgressBarDeterminate extends ProgressBarDeterminate
{
	public MyProgressBarDeterminate(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public int makePressColor()
	{
		// Shifting and masking with 255 picks the red, green and blue bytes. For example,
		// background 0xFF2196F3 gives press colour 0x602196F3.
		return Color.argb(
				96,
				this.backgroundColor >> 16 & 255,
				this.backgroundColor >> 8 & 255,
				this.backgroundColor >> 0 & 255);
	}
}
