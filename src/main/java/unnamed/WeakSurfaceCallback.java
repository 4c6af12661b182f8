/*
 * Forwards each SurfaceHolder event to a wrapped callback that is held only weakly, so registering
 * this wrapper does not by itself keep that callback reachable. After the callback has been
 * collected, events are dropped without error and getCallback returns null.
 */
package unnamed;

import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

public class WeakSurfaceCallback implements SurfaceHolder.Callback {
  public final WeakReference<SurfaceHolder.Callback> callbackRef;

  public WeakSurfaceCallback(SurfaceHolder.Callback parent) {
    this.callbackRef = new WeakReference<SurfaceHolder.Callback>(parent);
  }

  public SurfaceHolder.Callback getCallback() {
    return callbackRef.get();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // The reference is read once into a local, so the null check and the call use the same object.
    SurfaceHolder.Callback callback = callbackRef.get();
    if (callback != null) {
      callback.surfaceChanged(holder, format, width, height);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    SurfaceHolder.Callback callback = callbackRef.get();
    if (callback != null) {
      callback.surfaceCreated(holder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    SurfaceHolder.Callback callback = callbackRef.get();
    if (callback != null) {
      callback.surfaceDestroyed(holder);
    }
  }
}
