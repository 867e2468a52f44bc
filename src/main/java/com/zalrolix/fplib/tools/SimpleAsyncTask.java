/*
 * Wraps an AsyncTask behind parameterless hooks: execute() runs the inner Task on the thread pool,
 * and Task calls back into the outer hooks. publishProgress goes through Task.publish because
 * AsyncTask's own publishProgress is reachable only from its subclass.
 */
package com.zalrolix.fplib.tools;

import android.os.AsyncTask;

/**
 * Work off the main thread: doInBackground runs on a pool thread, the other steps on the main thread.
 * Each publishProgress(o) reaches onProgressUpdate(o).
 */
public abstract class SimpleAsyncTask {

    private final Task task = new Task();

    protected void onPreExecute() {
    }

    protected abstract void doInBackground();

    protected void onProgressUpdate(Object o) {
    }

    protected void onPostExecute() {
    }

    protected final void publishProgress(Object o) {
        task.publish(o);
    }

    /**
     * The pool executor lets several tasks run in parallel; the wrapped AsyncTask can be executed
     * only once, so a second execute() on the same object fails.
     */
    public final void execute() {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class Task extends AsyncTask<Void, Object, Void> {
        @Override
        protected void onPreExecute() {
            SimpleAsyncTask.this.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SimpleAsyncTask.this.doInBackground();
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Only the first value is passed on; publish always sends exactly one.
            SimpleAsyncTask.this.onProgressUpdate(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            SimpleAsyncTask.this.onPostExecute();
        }

        void publish(Object o) {
            publishProgress(o);
        }
    }
}
