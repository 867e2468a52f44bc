package com.zalrolix.fplib.workflow.selectphoto;

import android.database.ContentObserver;
import android.os.Handler;

/** Watches the device's MediaStore images; each change sends message 1 to the handler. */
public class LocalImageObserver extends ContentObserver {

    public static final int MSG_LOCAL_IMAGE_CHANGED = 1;

    private final Handler handler;

    public LocalImageObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        handler.sendEmptyMessage(MSG_LOCAL_IMAGE_CHANGED);
    }
}
