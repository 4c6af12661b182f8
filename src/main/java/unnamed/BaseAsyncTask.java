/*
 * start runs the task on the shared thread pool, in parallel with other tasks, instead of on
 * execute's serial executor.
 */
package unnamed;

import android.os.AsyncTask;

/** An AsyncTask that start() runs on the thread pool. */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> start(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
