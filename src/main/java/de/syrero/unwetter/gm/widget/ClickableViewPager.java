/*
 * Turns single taps on a ViewPager into item clicks that carry the current page index. Swipes
 * still reach the pager. A GestureDetector fed from a touch listener detects confirmed taps and
 * passes them to an optional click listener.
 */
package de.syrero.unwetter.gm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ClickableViewPager extends ViewPager {

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Only this constructor wires tap detection, so it applies to pagers inflated from layout.
        initTouchListener();
    }

    public final void initTouchListener() {
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new TapGestureListener());
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event passes through the detector, which needs the full sequence to
                // tell taps from swipes.
                gestureDetector.onTouchEvent(event);
                
                // let the pager keep handling swipes
                return false;
            }
        });
    }
    
    public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        public TapGestureListener() {}

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // With no listener set, taps are consumed but do nothing.
            if( itemClickListener != null ) {
                itemClickListener.onItemClick(getCurrentItem());
            }
            
            return true;
        }
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
    
    public interface OnItemClickListener {
        public void onItemClick(int position);
    }
    
    /**
     * Stays null until setOnItemClickListener is called, and passing null turns clicks off again.
     */
    public OnItemClickListener itemClickListener;
}
