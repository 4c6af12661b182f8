/*
 * Shuts an executor down and blocks until it terminates; the common ForkJoinPool is left
 * untouched.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorUtils {
  public static void shutdownAndAwait(ExecutorService executor) {
    if (executor == ForkJoinPool.commonPool()) {
      return;
    }

    if (executor.isTerminated()) {
      return;
    }

    executor.shutdown();
    boolean terminated = false;
    boolean interrupted = false;
    while (!terminated) {
      try {
        // Waits in one-day slices until termination. The first interrupt escalates to shutdownNow,
        // later ones are absorbed, and the thread's interrupt flag is restored at the end.
        terminated = executor.awaitTermination(1, TimeUnit.DAYS);
      } catch (InterruptedException ignored) {
        if (!interrupted) {
          executor.shutdownNow();
          interrupted = true;
        }
      }
    }

    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }
}
