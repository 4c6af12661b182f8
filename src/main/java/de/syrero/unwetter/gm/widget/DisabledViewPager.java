/*
 * ViewPager that ignores swipes. It never intercepts touches and consumes every touch itself,
 * turning each finger lift into a click. Pages therefore change only when code selects them. It
 * also saves no pager state.
 */
package de.syrero.unwetter.gm.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DisabledViewPager extends ViewPager
{
	public DisabledViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Never taking over touches leaves child views free to handle them.
		return false;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		super.onRestoreInstanceState(state);
	}

	// The pager state is deliberately not kept
	@Override
	public Parcelable onSaveInstanceState()
	{
		// The framework throws if a view's onSaveInstanceState skips super, so super runs even
		// though its result is dropped.
		super.onSaveInstanceState();
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The click fires only on ACTION_UP. Returning true for every event keeps the gesture
		// here, and not calling super stops drag paging.
		if (event.getAction() == MotionEvent.ACTION_UP)
			performClick();

		return true;
	}

	@Override
	public boolean performClick()
	{
		return super.performClick();
	}
}
