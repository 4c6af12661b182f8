/*
 * Surface abstraction that exposes its SurfaceHolder and View, plus setters for the player,
 * visibility and size.
 */
package unnamed;

import android.view.SurfaceHolder;
import android.view.View;

/**
 * interface for a video surface for rendering.
 */
public interface VideoSurface {
    SurfaceHolder getHolder();
    View getView();
    void setPlayer(final PlayerHandle handle);
    void setVisibility(final int visibility);
    void setSurfaceSize(int width, int height);


    /**
     * Declares no methods.
     */
    interface Callback {
    }
}
