package com.obrirex.all_in_sensor;

import android.os.AsyncTask;

public class Utils {

    // runs the task on the thread pool, so several tasks can run side by side
    @SafeVarargs
    public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
        // Like any AsyncTask start, this must be called on the main thread.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
