/*
 * Base for one-off jobs that run onPrepare on the calling thread, runInBackground on the
 * application's background runner, then onResult on the main thread, with execute returning the
 * job itself for chaining.
 */
package com.zalrolix.common;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

public abstract class AsyncJob {

    public final AsyncJob execute() {
        onPrepare();
        AppContext.getApplication().runInBackground(new Runnable() {

            @Override
            public void run() {
                runInBackground();
                // onResult is posted only after runInBackground returns; if runInBackground
                // throws, no result is posted.
                dispatchResult();
            }
        });
        return this;
    }

    protected abstract void runInBackground();

    protected void onPrepare() {
        // Optional method
    }
    
    private void dispatchResult() {
        AppContext.getApplication().postToMainThread(new Runnable() {
            @Override
            public void run() {
                onResult();
            }
        });
    }
    
    protected abstract void onResult();
}
