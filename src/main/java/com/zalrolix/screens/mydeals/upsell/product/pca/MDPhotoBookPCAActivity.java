/*
 * Shows an upsell for the current offer's first product with a large main image and a bottom
 * banner. The banner is either a plain image or a live banner built from fetched JSON. An action
 * button that opens an external URL shows only when the product enables it, and an underlined "no
 * thanks" link is always present. The "PAINTED" choice needs both images loaded while the activity
 * is resumed. pageVisible, mainImageLoaded and bottomImageLoaded are shared by the load callbacks
 * and onResume/onPause, and whichever one completes the condition last posts it. A later resume
 * posts it again.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;

import org.json.JSONObject;

public class MDPhotoBookPCAActivity extends MDBasePCUActivity {

    private ImageView mainImage;
    private ImageView bottomImage;

    private String textColor;
    private String buttonColor;
    private String jallaTorUrl;
    /**
     * Set when the product's show-button value is exactly 1.
     */
    private boolean showButton;
    /**
     * True only between onResume and onPause; the load callbacks read it to decide whether to post
     * PAINTED right away.
     */
    private boolean pageVisible;
    private boolean mainImageLoaded;
    private boolean bottomImageLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_photobook_pca);

        final UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        if( offer == null) {
            dismissUpsell(true);
            return;
        }
        final UpsellProductFactory.ProductConfig product = offer.getProducts().get(0);
        if( product == null ){
            dismissUpsell(true);
            return;
        }

        showButton = product.getShowButton() == 1;
        buttonColor = product.getButtonColor();
        textColor = product.getColorValue();
        jallaTorUrl = product.getExternalUrl();
        mainImage = (ImageView)findViewById(AppResources.Ids.background_image);
        bottomImage = (ImageView)findViewById(AppResources.Ids.banner_image);

        // On PAD_3x4 tablets the banner is pushed 80 dp down; the existing layout params object is
        // edited in place.
        if( DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4 ){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)bottomImage.getLayoutParams();
            layoutParams.topMargin = DeviceUtils.dipToPixels(this, 80);
        }

        // Only URLs ending exactly in "jpg", "jpeg" or "png" (case-sensitive) load as images;
        // anything else is fetched as live-banner JSON. With an empty URL nothing loads, so
        // bottomImageLoaded stays false and PAINTED is never posted.
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        if ( !TextUtils.isEmpty(bannerUrl)) {
            if( bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png") ) {
                BannerLoader.getInstance().loadBannerSized(bannerUrl, null, bottomImage, -1, (imageUri, view, bitmap) -> {
                    // Set whatever bitmap the callback receives, so this branch counts as loaded
                    // even when the bitmap is null.
                    bottomImageLoaded = true;
                    if( pageVisible && mainImageLoaded)
                        postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "PAINTED");
                });
            } else {
                // not an image file: load live banner JSON
                RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        showLiveBanner((JSONObject) result);
                    }

                    // Failure does nothing, so a failed fetch leaves bottomImageLoaded false and
                    // PAINTED unposted.
                    @Override
                    public void onFailure(String msg) {

                    }

                    @Override
                    public void onFinish() {

                    }

                    // Uses the "value" object of the response. When it is present, the plain
                    // banner is hidden, a LiveBannerView is bound and added to the live banner
                    // container, and the bottom counts as loaded. A null result or a missing
                    // "value" leaves the image view and the flag unchanged.
                    public void showLiveBanner(JSONObject result) {
                        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        LiveBannerView bannerView = new LiveBannerView(MDPhotoBookPCAActivity.this);
                        JSONObject liveBanner;
                        if (result != null) {
                            liveBanner = result.optJSONObject("value");
                            if (liveBanner != null) {
                                bottomImage.setVisibility(View.GONE);
                                bannerView.bindLayout(liveBanner);
                                bannerView.setLayoutParams(layout);
                                ((ViewGroup) findViewById(AppResources.Ids.live_banner_container)).addView(bannerView);
                                bottomImageLoaded = true;
                                if (pageVisible && mainImageLoaded)
                                    postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "PAINTED");
                            }
                        }
                    }
                });
            }
        }
        // The main image loads at 750x1334 and completes the PAINTED condition from its side.
        BannerLoader.getInstance().loadBannerSized(product.getBackground(), new ImageSize(750,1334), mainImage, -1, (imageUri, view, bitmap) -> {
            mainImageLoaded = true;
            if( pageVisible && bottomImageLoaded)
                postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "PAINTED");
        });
        Button button = (Button)findViewById(AppResources.Ids.action_button);
        if( showButton ) {
            button.setVisibility(View.VISIBLE);
            if( !TextUtils.isEmpty(buttonColor)){
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(DeviceUtils.colorWithHexString(buttonColor)));
            }
            if( !TextUtils.isEmpty(product.getButton()))
                button.setText(product.getButton());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                    MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "VIEWINSTORE");
                    dismissUpsell(false);
                    // The choice is posted and the upsell dismissed before the intent is built;
                    // the CTA event is tracked only if startActivity succeeds.
                    Intent about_intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(jallaTorUrl));
                    about_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(about_intent);
                        AmplitudeTracker.pbPCACTATapped();
                    } catch (ActivityNotFoundException e) {
                        ScreenLog.error(MDActivity.TAG, "openweb--->no JallaTor web found!");
                    }
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
        TextView nothanks = (TextView)findViewById(AppResources.Ids.no_thanks);
        nothanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        nothanks.getPaint().setAntiAlias(true);
        nothanks.setTextColor(DeviceUtils.colorWithHexString(textColor));
        nothanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                // Same branching as the ink screen. The photobook no-thanks event is tracked in
                // both branches, after the dismiss or finish.
                if( fromMyDeals ){
                    MyDealsUpsellManager.getInstance().setPcaPending(false);
                    finish();
                }
                else {
                    MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "NOTHANKS");
                    dismissUpsell(true);
                }
                AmplitudeTracker.pbPCANoThanksTapped();
            }
        });
        // SEEN and the photobook display event are sent once per onCreate that gets past the offer
        // and product checks.
        postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(),"SEEN");
        AmplitudeTracker.pbPCADisplayed();
    }

    // disable back button
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        // Display tracking fires on every start, with the null checks guarding against a cleared
        // offer.
        if( offer != null ){
            UpsellProductFactory.ProductConfig product = offer.getProducts().get(0);
            if( product != null ){
                AmplitudeTracker.PCADisplayed("Photobooks",product.getSku());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loads that finish while paused only set their flag, and PAINTED waits for the next
        // onResume.
        pageVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageVisible = true;
        // Covers the case where both images finished loading before the screen became visible.
        if( bottomImageLoaded && mainImageLoaded)
            postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "PAINTED");
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Pairs with the display event sent in onStart.
        AmplitudeTracker.PCAHidden();
    }
}
