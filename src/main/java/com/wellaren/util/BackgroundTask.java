/*
 * Runs every task's doInBackground on one shared thread, so tasks queue behind each other, and
 * then posts onPostExecute with the result to the main looper. execute calls onPreExecute
 * directly, so it must itself be called on the UI thread for that hook to run there.
 */
package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the UI thread, one task after another, and onPreExecute and
 * onPostExecute on the UI thread.
 */
public abstract class BackgroundTask {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public volatile TaskStatus status = TaskStatus.PENDING;

    public final void execute() {
        status = TaskStatus.RUNNING;
        onPreExecute();
        Handler uiThread = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            // If this throws, nothing is posted: onPostExecute never runs and status stays
            // RUNNING.
            Object result = doInBackground();
            uiThread.post(() -> {
                status = TaskStatus.FINISHED;
                onPostExecute(result);
            });
        });
    }

    protected abstract Object doInBackground();

    protected abstract void onPreExecute();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();
}
