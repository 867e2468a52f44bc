/*
 * A full-screen upsell page. onCreate reads the order extras, marks the order as pending an upsell
 * and takes the first product of the current upsell item. It then loads a badge, a banner and a
 * background image, each fitted to the real screen size, and sets up a call-to-action button and
 * an underlined "no thanks" text. Each choice is recorded through trackChoice. goToNextScreen then
 * opens either the deals list or order confirmation, depending on UpsellManager flags, or simply
 * closes the page when it was opened from the deals list. The back key does nothing.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.api.client.util.Base64;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.helper.ResourceHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtil;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalrolix.dialog.DealsDialog;
import com.zalrolix.fptiles.ww.R;

import java.util.List;

import org.json.JSONObject;

public class FCPCAActivity extends FBYActivity {
    /**
     * These are the reference canvas values for a default phone. designHeight scales
     * bannerTopOffset, and together with designWidth it sets the decode size of the background.
     */
    private static float designWidth = 750;
    private static float designHeight = 1334;
    private static float bannerTopOffset = 20;

    static {

        // Runs once, when the class loads. PAD_3x4 devices use a 1536x2048 canvas with no banner
        // offset, PHONE_1x2 devices use 1440x2960 with an offset of 52, and every other device
        // keeps 750x1334 with 20.
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4) {
            designWidth = 1536;
            designHeight = 2048;
            bannerTopOffset = 0;
        } else if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PHONE_1x2) {
            designWidth = 1440;
            designHeight = 2960;
            bannerTopOffset = 52;
        }
    }

    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private ImageView badgeImage;

    /**
     * product and checkoutWay are fixed, while orderId and payMethod come from the intent. All
     * four are only forwarded to MyDealsListActivity.
     */
    protected ProductCheckoutManager.PRODUCT product                        = ProductCheckoutManager.PRODUCT.UPSELL_FC;
    protected String            orderId;
    protected ProductCheckoutManager.CHECKOUT checkoutWay                       = ProductCheckoutManager.CHECKOUT.UPSELL;
    protected ProductCheckoutManager.PAYMENTMETHOD    payMethod;
    /**
     * When true, no-thanks and goToNextScreen only close this page, and the deals dialog is not
     * shown.
     */
    private boolean             fromMyDeals                     = false;
    private String              welcomeCtaColor;
    private String              welcomeCtaTextColor;
    private String              noThanksColor;
    private String              externalUrl;
    private String              snipeUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            payMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
        }

        // Done before either early exit below, so the order is marked even when no upsell product
        // is available.
        UpsellManager.getInstance().markOrderPendingUpsell();

        setContentView(R.layout.activity_upsell_fc_pca);

        final UpsellProductRegistry.UpsellItem productInfo = UpsellManager.getInstance().getUpsellProduct();
        // A missing item or an empty product list is handled as if the user declined, and the page
        // closes right away.
        if (productInfo == null || productInfo.getProducts().isEmpty()) {
            goToNextScreen(true);
            return;
        }
        UpsellProductRegistry.UpsellProduct sku = productInfo.getProducts().get(0);
        if (sku == null) {
            goToNextScreen(true);
            return;
        }

        welcomeCtaColor = sku.getButtonColor();
        welcomeCtaTextColor = sku.getButtonTextColor();
        noThanksColor = sku.getColor();
        externalUrl = sku.getExternalUrl();
        snipeUrl = sku.getSnipeUrl();
        // Replaces the "%@" placeholder with the Base64 of the account email's bytes. Without a
        // placeholder or an email, the URL is left unchanged.
        if (!TextUtils.isEmpty(externalUrl) && externalUrl.contains("%@") && !TextUtils.isEmpty(Account.getEmail())) {
            externalUrl = externalUrl.replace("%@", Base64.encodeBase64String(Account.getEmail().getBytes()));
        }

        fullScreenImage = (ImageView) this.findViewById(R.id.image_full_screen);
        navigationImage = (ImageView) this.findViewById(R.id.image_navigation);
        badgeImage = (ImageView) this.findViewById(R.id.image_badge);

        //Set snipe image
        if (!TextUtils.isEmpty(snipeUrl)) {
            // The badge keeps its layout params and is stretched with FIT_XY to fill its view.
            ResourceHelper.getInstance().loadImage(snipeUrl, badgeImage, new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badgeImage.getLayoutParams();
                    badgeImage.setLayoutParams(params);
                    badgeImage.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            });
        }

        // Read once and captured by both image callbacks below.
        final SizeF pageSize = BrowserInfo.getRealScreenSize();

        ResourceHelper.getInstance().loadImage(productInfo.getBanner(), navigationImage, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
                // A smart item gives its own top margin. Otherwise the design offset is scaled to
                // the screen, for example 2668 * 20 / 1334 = 40 on a default phone that is 2668
                // pixels tall.
                if (productInfo.isSmart()) {
                    params.topMargin = productInfo.getTopMargin();
                } else {
                    params.topMargin = (int) (pageSize.height * bannerTopOffset / designHeight);
                }
                // Fills the screen width and keeps the image's aspect ratio with integer maths. On
                // a 1080-wide screen, a 750x200 image gets a height of 1080 * 200 / 750 = 288.
                if (loadedImage != null) {
                    params.width = (int) pageSize.width;
                    params.height = params.width * loadedImage.getHeight() / loadedImage.getWidth();
                }
                navigationImage.setLayoutParams(params);
                navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });

        ResourceHelper.getInstance().loadImage(sku.getBackground(), new ImageSize((int) designWidth, (int) designHeight), fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && loadedImage.getWidth() > 0 && loadedImage.getHeight() > 0) {
                    // Center-crop: the larger ratio makes the image cover the whole screen, and
                    // the overflow is split evenly by a negative shift. On a 1080x2340 screen, a
                    // 750x1334 image gets a scale of about 1.754 (2340/1334), a scaled width of
                    // about 1315.6 and startX of about -117.8, while startY stays 0.
                    float widthScale = 1f * pageSize.width / loadedImage.getWidth();
                    float heightScale = 1f * pageSize.height / loadedImage.getHeight();
                    float scale = Math.max(widthScale, heightScale);


                    float startX = 0;
                    float startY = 0;
                    float scaledWidth = loadedImage.getWidth() * scale;
                    float scaledHeight = loadedImage.getHeight() * scale;
                    startX = -(scaledWidth - pageSize.width) / 2;
                    startY = -(scaledHeight - pageSize.height) / 2;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);// 缩放图像
                    matrix.postTranslate(startX, startY);

                    fullScreenImage.setImageBitmap(loadedImage);
                    fullScreenImage.setScaleType(ImageView.ScaleType.MATRIX);
                    fullScreenImage.setImageMatrix(matrix);

                    return;
                }
            }
        });

        Button personalizeButton = (Button) this.findViewById(R.id.button_personalize);
        personalizeButton.setVisibility(View.VISIBLE);

        // The tint, text colour and label change only when the product supplies them; otherwise
        // the layout defaults stay.
        if (!TextUtils.isEmpty(welcomeCtaColor)) {
            ViewCompat.setBackgroundTintList(personalizeButton, ColorStateList.valueOf(BrowserInfo.colorWithHexString(welcomeCtaColor)));
        }

        if (!TextUtils.isEmpty(welcomeCtaTextColor)) {
            personalizeButton.setTextColor(ColorStateList.valueOf(BrowserInfo.colorWithHexString(welcomeCtaTextColor)));
        }

        if (!TextUtils.isEmpty(sku.getButtonText())) {
            personalizeButton.setText(sku.getButtonText());
        }
        personalizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracks the choice and calls goToNextScreen(false), which may start the next
                // screen and finish this one, before the browser is opened. An empty URL falls
                // back to DeveloperPreferences.getFCLink(). A missing browser is only logged.
                trackChoice("VIEWINSTORE");
                goToNextScreen(false);

                if (TextUtils.isEmpty(externalUrl)) {
                    externalUrl = DeveloperPreferences.getFCLink();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    FCPCAActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    DebugLog.e(StartActivity.class.getSimpleName(), "openweb--->no JallaTor web found!");
                }
            }
        });

        TextView noThanksTextView = (TextView) this.findViewById(R.id.txt_nothanks);

        // setFlags replaces all paint flags with the underline flag, so antialiasing has to be
        // turned on again on the next line.
        noThanksTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksTextView.getPaint().setAntiAlias(true);
        if (!TextUtils.isEmpty(noThanksColor)) {
            // A colour string that cannot be parsed only prints a stack trace and leaves the
            // default colour.
            try {
                noThanksTextView.setTextColor(BrowserInfo.colorWithHexString(noThanksColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        noThanksTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the deals list, this hides the sales banner and closes the page without
                // tracking. Otherwise it records NOTHANKS and goes on as declined.
                if (fromMyDeals) {
                    UpsellManager.getInstance().setSalesBannerVisible(false);
                    finish();
                } else {
                    trackChoice("NOTHANKS");
                    goToNextScreen(true);
                }
            }
        });

        // Recorded each time onCreate gets past the product checks.
        trackChoice("SEEN");

        if (!fromMyDeals) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    DealsDialog.showWindow(FCPCAActivity.this);
                }
            });
        }
    }

    /**
     * The argument is true for a decline or a missing product, and false after the call-to-action
     * click. The deals list opens only when deals are enabled and the flag for that case is set.
     * Otherwise the page reports no upsell and opens order confirmation for the first cart order.
     * Any exception is sent to analytics, and the page then stays open.
     */
    private void goToNextScreen(boolean noUpsellNoThanksClicked) {
        try {
            if (!fromMyDeals) {
                if ((noUpsellNoThanksClicked && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isShowAfterPcuNoThanks())
                        || (!noUpsellNoThanksClicked && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPbPcuClick())) {
                    Intent intent = new Intent(FCPCAActivity.this, MyDealsListActivity.class);
                    intent.putExtra("INTENT_PARAM_PRODUCT", product);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkoutWay);
                    intent.putExtra("PayMethod", payMethod);
                    // CLEAR_TOP brings an existing deals list to the front and removes the
                    // activities above it, instead of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else {
                    UpsellManager.getInstance().notifyNoUpsell(null);
                    String shippingMethod = Cart.getInstance().getShippingMethod();
                    List<Cart.OrderEntry> orders = Cart.getInstance().getOrderInfoList();
                    // With no cart orders this returns before finish, so the page stays open.
                    if (orders == null || orders.size() <= 0) {
                        return;
                    }
                    Cart.OrderEntry order = orders.get(0);
                    Intent intent = new Intent(FCPCAActivity.this, OrderConfirmActivity.class);
                    intent.putExtra("orderInfo", order.getResult());
                    intent.putExtra("OrderSummary", order.getOrderinfo());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("PayMethod", order.getPaymethod());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
                finish();
            } else {
                finish();
            }
        } catch (Exception e) {
            ErrorLog.sendExceptionToGA(e);
        }
    }

    /**
     * Left empty, so the back key cannot leave the page. The button or no-thanks must be used.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hidden again on every resume, since the status bar can come back while the page is in
        // the background.
        BrowserInfo.hideStatusBar(this);
    }

    /**
     * Sends an analytics event and a server call for the same choice. The server reply is only
     * logged, as a result flag that is true or not.
     */
    private void trackChoice(String choice) {
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "FC-PCA_ACTION", "CHOICE", choice, 1L, false);

        JallaTorAPI.getsInstance().trackingPCUChoice("fc", choice, new JallaTorAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject ret) {
                if (ret != null && ret.optBoolean("result")) {
                    DebugLog.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                } else {
                    DebugLog.d("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onFailed(JSONObject error) {
                DebugLog.d("UPDATE_CUSTOM_TYPE", "FAILED");
            }

        });
    }


}
