/*
 * Builds its content in code when created: a page loaded into a WebView when getContentUrl gives a
 * non-empty address, otherwise a scrollable TextView holding getMessage, followed by an OK button
 * that dismisses. The constructor's flag sets only the window height, full screen or wrapped to
 * content; the width always matches the parent.
 */
package com.zalrolix.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrolix.mydeaslib.AppResources;

/**
 * An information dialog with one button that closes it. Subclasses give either the text
 * (getMessage) or the address of a page to show (getContentUrl). The full-size form (the
 * default) fills the screen's width, as the page overlays need.
 */
public class MessageDialog extends Dialog {
    /**
     * True when the one-argument constructor is used.
     */
    private final boolean fullSize;

    public MessageDialog(Context context) {
        this(context, true);
    }

    public MessageDialog(Context context, boolean fullSize) {
        super(context);
        this.fullSize = fullSize;
    }

    protected String getMessage() {
        return null;
    }

    protected String getContentUrl() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView; Android rejects window features asked for after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels, e.g. 32 px at density 2.0.
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        String url = getContentUrl();
        // A null or empty URL falls back to the text, so a subclass that overrides neither shows
        // an empty message above the button.
        if (!TextUtils.isEmpty(url)) {
            WebView webView = new WebView(getContext());
            webView.loadUrl(url);
            // Height 0 with weight 1 lets the page take all the height left over after the button.
            root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        } else {
            ScrollView scroll = new ScrollView(getContext());
            TextView text = new TextView(getContext());
            text.setText(getMessage());
            scroll.addView(text);
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Button ok = new Button(getContext());
        ok.setText(AppResources.StringIds.okButton);
        ok.setOnClickListener(v -> dismiss());
        root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // Sizing is applied after setContentView and skipped when the dialog has no window.
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    fullSize ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
