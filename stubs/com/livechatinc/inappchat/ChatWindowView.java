// Stand-in for the LiveChat in-app chat library (no registry serves it; no chat host can be reached): a chat window
// that holds a WebView (id "chat_window_web_view") and tells its listener when it is shown or hidden.
package com.livechatinc.inappchat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.livechatinc.inappchat.models.NewMessageModel;

public class ChatWindowView extends FrameLayout {

    public interface ChatWindowEventsListener {
        void onChatWindowVisibilityChanged(boolean visible);

        void onNewMessage(NewMessageModel message, boolean windowVisible);

        void onStartFilePickerActivity(Intent intent, int requestCode);

        boolean handleUri(Uri uri);
    }

    private ChatWindowConfiguration config;
    private ChatWindowEventsListener listener;
    private WebView webView;
    private boolean initialized;

    public ChatWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUpWindow(ChatWindowConfiguration config) {
        this.config = config;
    }

    public void setUpListener(ChatWindowEventsListener listener) {
        this.listener = listener;
    }

    public ChatWindowConfiguration getConfiguration() {
        return config;
    }

    /**
     * Builds the window's web view; the chat page itself lives on the chat host, which this
     * stand-in does not reach.
     */
    public void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        webView = new WebView(getContext());
        int id = getResources().getIdentifier("chat_window_web_view", "id", getContext().getPackageName());
        if (id != 0) {
            webView.setId(id);
        }
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void showChatWindow() {
        setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onChatWindowVisibilityChanged(true);
        }
    }

    public void hideChatWindow() {
        setVisibility(View.GONE);
        if (listener != null) {
            listener.onChatWindowVisibilityChanged(false);
        }
    }

    public boolean onBackPressed() {
        if (getVisibility() == View.VISIBLE) {
            hideChatWindow();
            return true;
        }
        return false;
    }

    /**
     * Results of the file picker started through the listener; this stand-in picks no files.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
