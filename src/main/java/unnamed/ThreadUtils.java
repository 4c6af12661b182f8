/*
 * Reports whether the calling thread is the thread that runs the main looper.
 */
package unnamed;

import android.os.Looper;

public final class ThreadUtils {
  public static boolean isMainThread() {
    return Thread.currentThread() == Looper.getMainLooper().getThread();
  }
}
