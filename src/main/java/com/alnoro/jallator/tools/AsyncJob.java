/*
 * Runs a job in three steps: onPreExecute on the calling thread, doInBackground on the app's
 * background thread, then onPostExecute posted to the main thread after the background work
 * returns. start returns the same job for chaining.
 */
package com.alnoro.jallator.tools;

import com.alnoro.jallator.PurpleRainApp;

public abstract class AsyncJob {

    protected void onPreExecute() {

    }

    protected abstract void doInBackground();

    protected abstract void onPostExecute();


    public final AsyncJob start() {
        onPreExecute();
        PurpleRainApp.getLastInstance().runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                doInBackground();
                finishOnMainThread();
            }
        });
        return this;
    }

    //call onPostExecute on main thread
    private void finishOnMainThread() {
        PurpleRainApp.getLastInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onPostExecute();
            }
        });
    }

}
