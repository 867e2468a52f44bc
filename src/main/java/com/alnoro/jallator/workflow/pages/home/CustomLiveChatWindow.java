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
     * Hides the window first, then notifies the listener, but only if one has been set.
     */
    @Override
    public void hideChatWindow() {
        super.hideChatWindow();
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
