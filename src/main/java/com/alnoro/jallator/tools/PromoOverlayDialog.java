/*
 * Shows a promotional web page in a dialog and turns links tapped inside it into app navigation.
 * Subclasses supply the page through getUrl, which onCreate reads twice: once to pick the layout
 * mode and once to load. The WebViewClient routes known custom-scheme links to holiday cards,
 * photo selection, the cart or a reward's detail page, and opens any other link with an outside
 * viewer. For most links it dismisses the dialog and reports the close to the server. setExtra
 * stores the Reward that the reward-detail link needs, and onCloseClicked and onDismissed are
 * hooks that only the close button fires.
 */
package com.alnoro.jallator.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesActivity;
import com.alnoro.jallator.workflow.pages.rewards.MyLockedRewardsFragment;
import com.alnoro.jallator.workflow.pages.rewards.Reward;
import com.alnoro.jallator.workflow.pages.rewards.RewardsDetailPageActivity;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class PromoOverlayDialog extends Dialog {
    private Activity activity;
    private LinearLayout webViewLayout;
    private WebView webView;
    private ViewGroup contentLayout;
    private ImageView closeButton;
    /**
     * Read only by the reward_detail link, which acts only when this holds a Reward.
     */
    private Object extra;
    /**
     * When true, any touch on the page dismisses the dialog; when false, the dialog ignores the
     * back key instead.
     */
    private boolean touchToDismiss = true;

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    protected void onDismissed() {}

    public void onCloseClicked() {}

    protected abstract String getUrl();

    public PromoOverlayDialog(Activity activity) {
        this(activity, true);
    }

    /**
     * touchToDismiss must be set before show, since onCreate reads it once.
     */
    public PromoOverlayDialog(Activity activity, boolean touchToDismiss) {
        super(activity, R.style.WebViewDialog);
        this.activity = activity;
        this.touchToDismiss = touchToDismiss;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_promo_overlay);

        LocaleManager.sharedManager().initLocale();

        contentLayout = (ViewGroup) findViewById(R.id.content_layout);
        webView = findViewById(R.id.fragment_webview_web);
        webViewLayout = findViewById(R.id.fragment_webview_layout);
        closeButton = (ImageView) findViewById(R.id.image_close);

        // Sizing runs before the page loads and calls getUrl, so a subclass must be able to answer
        // getUrl by the time the dialog is shown.
        computeDialogSize();

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Alpha zero makes the web view transparent, so only the page content shows over the
        // dialog.
        webView.setBackgroundColor(0x00FFFFFF);
        webView.setWebViewClient(new TLSCompatibleWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false hands the URL back to the web view to load itself.
                if (activity == null) {
                    ScreenLog.e(PromoOverlayDialog.class.getSimpleName(), "shouldOverrideUrlLoading--->mContext!");
                    return false;
                }

                // Matched case-insensitively, unlike the jump links below, which must match
                // exactly.
                if (url.equalsIgnoreCase("fpinternal://open?pcu=holidaycard")) {
                    try {
                        MDCardCacheManager.getInstance().setHolidaySource(MyDealsSource.promo_overlay);
                        Intent intent = new Intent(ActivityNavigator.getCurrentContext(), MDHolidayCardActivity.class);
                        intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
                        activity.startActivity(intent);
                        trackClose(url);
                        PromoOverlayDialog.this.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (url.equalsIgnoreCase("freeprintsapp://exit")) {
                    trackClose(url);
                    PromoOverlayDialog.this.dismiss();
                } else if ((!AppEdition.isET() && url.equals("fptilesapp://open?jump=select_photo"))
                        || (AppEdition.isET() && url.equals("easytilesapp://open?jump=select_photo"))) {
                    // Opens photo selection but neither tracks a close nor dismisses, so the
                    // overlay stays up.
                    HomeBaseFragment.startSelectPhotoFromHistory(activity);
                } else if ((!AppEdition.isET() && url.equals("fptilesapp://open?jump=shopping_cart"))
                        || (AppEdition.isET() && url.equals("easytilesapp://open?jump=shopping_cart"))) {
                    PTPreviewTilesActivity.jumpToSelectStyle(activity);
                    trackClose(url);
                    PromoOverlayDialog.this.dismiss();
                } else if (url.equals("freeprintsapp://open?jump=reward_detail")) {
                    // Without a Reward extra the link is swallowed and the dialog stays open.
                    if (extra != null && extra instanceof Reward) {
                        Reward reward = (Reward) extra;
                        openRewardDetail(reward);
                        PromoOverlayDialog.this.dismiss();
                    }
                } else {
                    // Pages marked auto_redirect=1 load inside the overlay instead of leaving it.
                    if (url.contains("auto_redirect=1")) {
                        return false;
                    }
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PO Deeplink", url, "action view", 1L);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        // If no app can open the link, the exception is caught after the event was
                        // already sent; since dismiss comes later, the overlay stays open and no
                        // tap is tracked.
                        activity.startActivity(intent);
                        trackOverLayInfo("tap", url);

                        // auto_close=0 keeps the overlay open behind the opened link.
                        if (!url.contains("auto_close=0")) {
                            trackClose(url);
                            PromoOverlayDialog.this.dismiss();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Apart from the two early false returns, each URL is consumed here, so the web
                // view never navigates to it itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        if (touchToDismiss) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Dismisses on the first touch event. Returning false still passes that event
                    // to the page, so the tap can also follow a link; onDismissed is not called on
                    // this path.
                    PromoOverlayDialog.this.dismiss();
                    return false;
                }
            });
        } else {
            setCancelable(false);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hook runs before dismissal and onDismissed runs after it; neither runs when
                // the dialog closes another way.
                onCloseClicked();
                PromoOverlayDialog.this.dismiss();
                PromoOverlayDialog.this.onDismissed();

            }
        });

        this.webView.loadUrl(getUrl());
    }

    private void openRewardDetail(Reward reward) {

        Intent intent = new Intent(activity, RewardsDetailPageActivity.class);
        // The entry point is copied from the host activity's own intent, falling back to DEEP_LINK
        // when it has none.
        RewardsManager.RewardsEntryPoint entryPoint = (RewardsManager.RewardsEntryPoint) activity.getIntent().getSerializableExtra("from");
        entryPoint = entryPoint == null ? RewardsManager.RewardsEntryPoint.DEEP_LINK : entryPoint;

        Bundle extrasBundle = new Bundle();
        extrasBundle.putSerializable("rewardItem", reward);
        extrasBundle.putSerializable("from", entryPoint);
        intent.putExtras(extrasBundle);
        // The result returns to the host activity under the locked-rewards request code.
        activity.startActivityForResult(intent, MyLockedRewardsFragment.detailRequestCode);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }


    private void computeDialogSize() {

        //
        // The web view keeps a 280:390 aspect ratio and is fitted to the screen width or height,
        // whichever limits it, leaving a 44dp margin; the content layout adds 12dp on each side.


        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        float maxWidth = metrics.widthPixels;
        float maxHeight = metrics.heightPixels;

        float reserve = 24f + 20f;

        float density = metrics.density;
        float dialogWidth;
        float dialogHeight;

        float ratio = maxHeight / maxWidth;

        float nativeRatio = 390f / 280f;

        // Example: 1080x2340 px at density 3 gives a ratio of 2.17, above 1.39, so the width
        // limits the size: 1080 - 132 = 948 wide and 948 * 390 / 280 = 1320.4 high, with content
        // 1020 x 1392 after casting. A 2560x1600 screen at density 2 takes the else branch: 1600 -
        // 88 = 1512 high and 1085.5 wide.
        if (ratio > nativeRatio) {
            dialogWidth = maxWidth - (reserve * density);
            dialogHeight = dialogWidth * 390 / 280;

        } else {
            dialogHeight = maxHeight - (reserve * density);
            dialogWidth = dialogHeight * 280 / 390;
        }

        setLayoutSize((int) (dialogWidth + (12 * density) * 2), (int) (dialogHeight + (12 * density) * 2), (int) dialogWidth, (int) dialogHeight);
    }

    private void setLayoutSize(int contentWidth, int contentHeight, int webViewWidth, int webViewHeight) {

        // Small-phone mode ignores all four computed sizes. Only the web view layout's width
        // changes, to 80% of the screen width capped at LegacyUtils.dipToPixels(320); for example,
        // 1080 px gives 864. Its parent must be a RelativeLayout for the cast to hold, and the
        // close button turns invisible but keeps its space.
        if (getUrl().contains("scu_phone_size=small")) {
            double scalePercent = 0.8;

            int widthScreen = getContext().getResources().getDisplayMetrics().widthPixels;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.webViewLayout.getLayoutParams();
            layoutParams.width = (int) (widthScreen * scalePercent);
            if (layoutParams.width > LegacyUtils.dipToPixels(320)) {
                layoutParams.width = LegacyUtils.dipToPixels(320);
            }
            this.webViewLayout.setLayoutParams(layoutParams);
            this.closeButton.setVisibility(View.INVISIBLE);
        } else {

            ViewGroup.LayoutParams contentLayoutParameters = contentLayout.getLayoutParams();
            contentLayoutParameters.width = contentWidth;
            contentLayoutParameters.height = contentHeight;
            contentLayout.setLayoutParams(contentLayoutParameters);

            ViewGroup.LayoutParams webViewLayoutParameters = webViewLayout.getLayoutParams();
            webViewLayoutParameters.width = webViewWidth;
            webViewLayoutParameters.height = webViewHeight;
            webViewLayout.setLayoutParams(webViewLayoutParameters);

        }
    }


    private void trackClose(String redirectUrl) {
        // Seconds since launch as a float: 4500 ms becomes 4.5.
        long diff = System.currentTimeMillis() - PurpleRainApp.startTimeMillis;

        HashMap<String, Object> params = new HashMap<>();
        params.put("first_launch", PurpleRainApp.getLastInstance().versionChecked);
        params.put("time_from_launch", diff / 1000f);
        params.put("redirect_url", redirectUrl);
        // Sent with no callback, so the outcome of the call is not observed.
        ServerApi.getsInstance().trackCustomEvent("close_po_by_hyperlink", params, null);
    }

    /**
     * Static, so callers without a dialog instance can report overlay actions. po_info falls back
     * to an empty string, and tap_link is left out when null or empty.
     */
    public static void trackOverLayInfo(String action, String tapLink) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", action);

        if (PromoOverlayManager.getInstance().getPromoInfo() != null) {
            params.put("po_info", PromoOverlayManager.getInstance().getPromoInfo());
        } else {
            params.put("po_info", "");
        }
        if (!TextUtils.isEmpty(tapLink)) {
            params.put("tap_link", tapLink);
        }

        ServerApi.getsInstance().trackCustomEvent("promo_overlay", params, new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onError(JSONObject error) {
            }
        });
    }


}
