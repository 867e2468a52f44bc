package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.util.AttributeSet;

import com.livechatinc.inappchat.ChatWindowView;

public class CustomLiveChatWindow extends ChatWindowView {
    private UIListener uiListener;

    public CustomLiveChatWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs the superclass's e() first, then notifies the listener, but only if one has been set.
     */
    @Override
    public void e() {
        super.e();
        if (uiListener != null) {
            uiListener.onChatEvent();
        }
    }

    public void setUIListener(UIListener listener) {
        uiListener = listener;
    }

    interface UIListener {
        void onChatEvent();
    }
}
