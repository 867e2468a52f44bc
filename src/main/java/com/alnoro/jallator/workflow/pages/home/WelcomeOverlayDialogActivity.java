/*
 * Activity that shows a promotional page from PromoOverlayManager in a transparent WebView and
 * closes at once when there is no URL. Before loading, it appends the user agent and the screen
 * size to the URL. Link taps are handled in code. A holiday-card link opens MDHolidayCardActivity,
 * an exit link closes the overlay, and other links without auto_redirect=1 are opened in an
 * external app, after which the overlay closes. onStart, onStop and the close button each report
 * one analytics event, chosen by the same split: first launch of a new customer, new customer, or
 * returning user.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.TLSCompatibleWebViewClient;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;

import java.util.Locale;

public class WelcomeOverlayDialogActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcomeoverlaydialog);

        LocaleManager.sharedManager().initLocale();

        String url = PromoOverlayManager.getInstance().getUrl();
        // With no URL there is nothing to show, so the activity closes at once.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // "&" is used when the URL already has a query and "?" otherwise. For example,
        // ".../promo?id=1" on a 1080×1920 screen becomes ".../promo?id=1&" followed by the user
        // agent and "&device_size=1080x1920".
        url = url.contains("?") ? buildUrl("&", url, dm) : buildUrl("?", url, dm);

        WebView webView = (WebView) findViewById(R.id.welcomeWebView);
        WebSettings settings = webView.getSettings();
        // JavaScript runs in the page. Mixed content is never allowed, so http resources on an
        // https page are blocked.
        settings.setJavaScriptEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The color 0x00000000 has zero alpha, so the web view's background is transparent.
        webView.setBackgroundColor(0x00000000);
        webView.loadUrl(url);
        webView.setWebViewClient(new TLSCompatibleWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equalsIgnoreCase("fpinternal://open?pcu=holidaycard")) {
                    try {
                        // The holiday-card source is set to promo_overlay before the activity
                        // starts, while the intent's INTENT_PARAM_FROM carries LEFT_DRAWER.
                        MDCardCacheManager.getInstance().setHolidaySource(MyDealsSource.promo_overlay);

                        Intent intent = new Intent(ActivityNavigator.getCurrentContext(), MDHolidayCardActivity.class);
                        intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (url.equalsIgnoreCase("freeprintsapp://exit")) {
                    finish(); // Close activity
                } else if (!url.contains("auto_redirect=1")) {
                    try {
                        // If no app can handle the URL, the exception is printed and the overlay
                        // stays open.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });

        findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() does not end this method, so the analytics event below is still sent.
                finish();
                if (PromoOverlayManager.getInstance().isFirstLaunch() && PromoOverlayManager.getInstance().isNewCustomer()) {
                    AnalyticsTracker.firstLaunchOverlayXButtonTapped();
                } else if (PromoOverlayManager.getInstance().isNewCustomer()) {
                    AnalyticsTracker.newUserOverlayXButtonTapped();
                } else {
                    AnalyticsTracker.returningUserOverlayXButtonTapped();
                }
            }
        });
    }

    /**
     * The user agent follows the operator directly, with no parameter name in front of it.
     */
    private String buildUrl(String operator, String url, DisplayMetrics dm) {
        // Appends the user-agent string and device_size=WIDTHxHEIGHT, with screen_size=ipad added
        // for PAD_3x4 devices. %d formats ASCII digits in Locale.US.
        return url + operator + (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ?
                String.format(Locale.US, "%s&screen_size=ipad&device_size=%dx%d", ServerUrls.userAgent(), dm.widthPixels, dm.heightPixels) :
                String.format(Locale.US, "%s&device_size=%dx%d", ServerUrls.userAgent(), dm.widthPixels, dm.heightPixels));
    }

    @Override
    protected void onResume() {
        super.onResume();

        LegacyUtils.hideStatusBar(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The same three-way split is used in onStop and in the close handler, so displayed,
        // hidden and close events fall under matching categories while PromoOverlayManager's flags
        // are unchanged.
        if (PromoOverlayManager.getInstance().isFirstLaunch() && PromoOverlayManager.getInstance().isNewCustomer()) {
            AnalyticsTracker.firstLaunchOverlayDisplayed();
        } else if (PromoOverlayManager.getInstance().isNewCustomer()) {
            AnalyticsTracker.newUserOverlayDisplayed();
        } else {
            AnalyticsTracker.returningUserOverlayDisplayed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (PromoOverlayManager.getInstance().isFirstLaunch() && PromoOverlayManager.getInstance().isNewCustomer()) {
            AnalyticsTracker.firstLaunchOverlayHidden();
        } else if (PromoOverlayManager.getInstance().isNewCustomer()) {
            AnalyticsTracker.newUserOverlayHidden();
        } else {
            AnalyticsTracker.returningUserOverlayHidden();
        }
    }
}
