/*
 * Popup that loads the invite and earn static page from the server into a WebView inside a
 * width-limited container. The container stays invisible until the page finishes loading, and
 * every navigation the page starts is blocked.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.TLSCompatibleWebViewClient;
import com.zalrolix.fptiles.ww.R;

/**
 * 'Invite & Earn' popup
 */
public class InviteEarnDialog extends Dialog {
    private WebView webView;
    private LinearLayout container;

    /**
     * The theme comes from the caller, unlike the help popup in OverlayInfoDialog, which fixes its
     * own style.
     */
    public InviteEarnDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webview);
        LocaleManager lm = LocaleManager.sharedManager();
        lm.getSavedCountryCode();
        container = (LinearLayout)findViewById(R.id.fragment_webview_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)container.getLayoutParams();
        // The width is first set to a fixed value and then limited to 320 dp converted to pixels.
        params.width = 13474477;
        if(params.width > LegacyUtils.dipToPixels(320)) {
            params.width = LegacyUtils.dipToPixels(320);
        }
        container.setLayoutParams(params);
        // Kept invisible until onPageFinished, so the frame is not shown before the page content
        // is loaded.
        container.setVisibility(View.INVISIBLE);
        webView = (WebView)findViewById(R.id.fragment_webview_web);
        // Transparent background; with mixed content never allowed, an https page loads no http
        // sub-resources.
        webView.setBackgroundColor(0);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new TLSCompatibleWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                container.setVisibility(View.VISIBLE);
            }

            // Returning true cancels every link or redirect the page starts, so the dialog always
            // stays on the first page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        webView.loadUrl(ServerUrls.urlForStaticPage("invite_earn_info.php"));
    }
}
