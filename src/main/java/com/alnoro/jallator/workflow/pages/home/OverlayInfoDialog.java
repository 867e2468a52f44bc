/*
 * Help popup that loads the overlay info static page into a WebView, sized to 80 percent of the
 * screen width but no wider than 320 dp. The container stays invisible until the page finishes
 * loading, and navigation inside the page is blocked. Any touch on the page closes the dialog, and
 * because it is cancelable, so does the back key.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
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
 * Help / Info popup
 */
public class OverlayInfoDialog extends Dialog {
    private Context context;
    private WebView webView;
    private LinearLayout container;

    public OverlayInfoDialog(Context context) {
        super(context, R.style.WebViewDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webview);
        LocaleManager lm = LocaleManager.sharedManager();
        lm.getSavedCountryCode();
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        container = (LinearLayout) findViewById(R.id.fragment_webview_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container
                .getLayoutParams();
        // Example: a 1080-pixel-wide screen gives 864. Where 320 dp is 960 pixels, it stays 864;
        // where 320 dp is 640 pixels, it is cut to 640.
        params.width = (int) (screenWidth * 0.8);
        if (params.width > LegacyUtils.dipToPixels(320)) {
            params.width = LegacyUtils.dipToPixels(320);
        }
        container.setLayoutParams(params);
        container.setVisibility(View.INVISIBLE);

        webView = (WebView) findViewById(R.id.fragment_webview_web);
        webView.setBackgroundColor(0);
        // With mixed content never allowed, an https page loads no http sub-resources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new TLSCompatibleWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true drops every navigation the page starts, so the loaded page stays
                // in place.
                return true;
            }
        });
        // Any touch, including the first press, dismisses the dialog and is consumed, so the page
        // can be neither scrolled nor tapped.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                dismiss();
                return true;
            }
        });
        webView.loadUrl(ServerUrls.urlForStaticPage("overlay_info.php"));
        setCancelable(true);
    }
}
