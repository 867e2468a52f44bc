package com.alnoro.jallator;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Tells the handler (message what = 1) when the media store's images change.
 */
public class MediaStoreObserver extends ContentObserver {
    private final Handler handler;

    public MediaStoreObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        handler.sendEmptyMessage(1);
    }
}
