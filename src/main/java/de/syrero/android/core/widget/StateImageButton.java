/*
 * An ImageButton that redraws whenever its drawable state changes, so state-dependent images
 * refresh on press or focus.
 */
package de.syrero.android.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class StateImageButton
        extends ImageButton {

  public StateImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void drawableStateChanged() {
    super.drawableStateChanged();

    invalidate();
  }

}
