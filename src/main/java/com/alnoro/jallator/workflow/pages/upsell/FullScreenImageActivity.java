/*
 * Shows a full-screen upsell page and routes the user onward, with onCreate choosing a layout from
 * the int extra INTENT_PARAM_SRCEEN: 0 gives the holiday card offer, 2 to 15 a product welcome
 * page, anything else a tappable no-thanks image. Each product welcome method picks a background
 * size, photo frame rect and corner offsets for the device type and stores them in shared fields.
 * Once the background loads, it calls loadCartItemPreview to place a cart photo in the frame, and
 * the puzzle page then adds piece views. Buttons open the editor, holiday card, deals or order
 * confirmation screens, and one no-thanks path settles payment through UpsellManager with a
 * progress dialog.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.ResourceHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.upsell.journal.config.JournalConfig;
import com.alnoro.jallator.workflow.pages.upsell.mug.model.MugDeeplinkManager;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtil;
import com.zalrolix.dialog.DealsDialog;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardPriceLoader;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.alnoro.wrenda.commonlibrary.view.CommonToast;
import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class FullScreenImageActivity extends FBYActivity {
    /**
     * Created lazily by showPaymentProgress and set back to null by hidePaymentProgress after
     * dismissal, so each later show builds a fresh dialog instead of reusing a dismissed one.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Read from the PayMethod extra in onCreate and only forwarded by gotoMyDealsPage; it stays
     * null when the extra is absent.
     */
    protected ProductCheckoutManager.PAYMENTMETHOD paymentMethod;

    private ImageView fullScreenImage;
    private ImageView bannerImage;
    private ImageView bannerNoMarginImage;
    private View controlsLayout;
    /**
     * Holds the layout's personalize button in the product welcome branch; the welcome methods set
     * its text and some set its tint, and onCreate may then override that tint with the product's
     * own button color.
     */
    AppCompatButton primaryButton;
    TextView noThanksText;
    /**
     * Layout selector read from INTENT_PARAM_SRCEEN. The field's initial 0 is always overwritten
     * in onCreate, where a missing extra yields -1 and so the no-thanks image branch. The click
     * listeners and loadCartItemPreview read it again later to pick targets and to decide whether
     * puzzle pieces are added.
     */
    private int sourceScreen = 0;

    /**
     * Starts as CHECKOUT and is replaced only in the sourceScreen 0 branch, and only when
     * INTENT_PARAM_FROM is present; the other branches read this starting value.
     */
    private UpsellSource fromType = UpsellSource.CHECKOUT;

    /**
     * Forwarded to every screen opened by a primary button; in the holiday card branch it also
     * keeps the deals dialog from opening.
     */
    protected boolean fromMyDeals = false;

    /**
     * Options for the cart preview load in loadCartItemPreview, built in onCreate; no memory or
     * disk cache plus RGB_565 and power-of-two sampling keep the preview bitmap small, since it is
     * decoded only for this page.
     */
    DisplayImageOptions imageLoaderOptions;

    /**
     * Filled from the default display in onCreate before any branch runs; widthPixels then sets
     * the background width in sizeFullScreenImage and every welcome method, so the fill must stay
     * ahead of those calls.
     */
    DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Rotation handed to the main photo view. It stays 0 for every page except the puzzle, where
     * showPuzzleWelcome sets -12 before starting the background load whose callback reads this
     * field.
     */
    private float photoRotation = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holidaycard_fullscreen_image);
        // Hides the status bar again on each touch-down anywhere on the root view; returning false
        // leaves the event unconsumed, so buttons and the tappable image still receive their
        // clicks.
        findViewById(R.id.root_content).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility") @Override public boolean onTouch(View v, MotionEvent event) {
                // Masking with ACTION_MASK strips the pointer index bits, so only the action code
                // is compared and a plain first-finger down is detected.
                if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    DebugLog.d(TAG, "onBackground image touch DOWN");
                    BrowserInfo.hideStatusBar(FullScreenImageActivity.this);
                }
                return false;
            }
        });

        // PayMethod is read as a Serializable and cast to the checkout enum; a missing extra
        // leaves paymentMethod null, which gotoMyDealsPage then passes on as is.
        if (this.getIntent() != null) {
            paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD) this.getIntent().getSerializableExtra("PayMethod");
        }
        // A missing extra returns -1, which matches neither the 0 branch nor the product list and
        // therefore shows the no-thanks image.
        sourceScreen = this.getIntent().getIntExtra("INTENT_PARAM_SRCEEN", -1);
        fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
        fullScreenImage = (ImageView)findViewById(R.id.image_full_screen);
        bannerImage = (ImageView) findViewById(R.id.image_banner);
        bannerNoMarginImage = (ImageView) findViewById(R.id.image_banner_nomargintop);
        // The main photo view is bound here although its field is declared lower in the class;
        // every welcome method relies on this assignment having run.
        photoView = (CustomPhotoView) findViewById(R.id.image_photo);
        // Both the banner and the photo view start hidden; each welcome method makes visible only
        // the banner variant and photo view it uses, so the holiday card and no-thanks layouts
        // never show them.
        bannerImage.setVisibility(View.GONE);
        photoView.setVisibility(View.GONE);
        controlsLayout = findViewById(R.id.layout_ctrls);
        // Holds the extra puzzle layers; it stays in its layout state until addPuzzlePieces makes
        // it visible and appends views.
        pieceFrameLayout = (FrameLayout) findViewById(R.id.piece_frame_layout);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // These options only affect the cart preview decode; the background and banner loads go
        // through ResourceHelper with their own settings.
        imageLoaderOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();


        // Holiday card offer: records that the offer was shown, shows the info image sized like a
        // device background, and wires the personalize button and the no-thanks link.
        if (sourceScreen == 0) {
            // 1. holiday card
            Serializable fromTypeSerializer = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
            // The extra is cast only when present, so fromType keeps the CHECKOUT default when the
            // sender did not supply a source.
            if (fromTypeSerializer != null)
                fromType = (UpsellSource) fromTypeSerializer;
            // Only a checkout entry marks the order as waiting on the upsell; drawer or deals
            // entries leave the order state alone.
            if (fromType != null && fromType == UpsellSource.CHECKOUT)
                UpsellManager.getInstance().markOrderPendingUpsell();

            // Persists that checkout was clicked and that the offer screen was shown, and records
            // click code 4 for the current holiday id; the no-thanks path overwrites that code
            // with 1.
            SavedOrderManager.setCheckoutClicked(true);
            MDCardCacheManager.getInstance().setPCUShown(true);
            MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 4);


            // sizeFullScreenImage sets targetWidth and targetHeight for the device type, so they
            // must only be read after this call.
            sizeFullScreenImage();
            int w = targetWidth;
            int h = targetHeight;
            // Low memory mode halves the requested decode size with integer division, e.g. a 750
            // by 1334 target becomes 375 by 667.
            if (PurpleRainApp.lowMemoryMode) {
                w = w/2; h = h/2;
            }
            ResourceHelper.getInstance().loadImage(HolidayCardPriceLoader.getPcu_infoImageUrl(),
                    new ImageSize(w, h),
                    fullScreenImage, -1, null);

            controlsLayout.setVisibility(View.VISIBLE);
            Button btnPersonalize = (Button) controlsLayout.findViewById(R.id.button_personalize);
            // Colors arrive from the price loader as hex strings; a null or empty string keeps the
            // color from the layout, and a set button color is applied as a background tint rather
            // than replacing the drawable.
            if (!TextUtils.isEmpty(HolidayCardPriceLoader.getPcu_welcome_btn_color())) {
                ViewCompat.setBackgroundTintList(btnPersonalize, ColorStateList.valueOf(BrowserInfo.colorWithHexString(HolidayCardPriceLoader.getPcu_welcome_btn_color())));
            }
            if (!TextUtils.isEmpty(HolidayCardPriceLoader.getPcu_welcome_btn_text_color())) {
                btnPersonalize.setTextColor(BrowserInfo.colorWithHexString(HolidayCardPriceLoader.getPcu_welcome_btn_text_color()));
            }
            // Opens the holiday card editor with the entry source, a flag that this screen was
            // seen and the deals flag, then finishes so going back from the editor does not return
            // here.
            btnPersonalize.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Intent intent = new Intent(FullScreenImageActivity.this, MDHolidayCardActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM", fromType);
                    intent.putExtra("INTENT_PARAM_HAS_SCREEN_0", true);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    finish();
                }
            });
            noThanksText = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);
            if (!TextUtils.isEmpty(HolidayCardPriceLoader.getPcu_welcome_no_thanks_color())) {
                noThanksText.setTextColor(BrowserInfo.colorWithHexString(HolidayCardPriceLoader.getPcu_welcome_no_thanks_color()));
            }
            // setFlags replaces every paint flag with the underline flag alone, which is why
            // antialiasing is switched back on right after it.
            noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            noThanksText.getPaint().setAntiAlias(true);
            noThanksText.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    try {
                        // Drawer entries just close. Otherwise the deals list opens when
                        // UpsellManager has both the deals and the after-no-thanks switches on;
                        // failing that, the order confirmation opens for the first saved order.
                        if (fromType == UpsellSource.LEFT_DRAWER) {
                            finish();
                        } else if (UpsellManager.getInstance().isMyDealsEnable()
                                && UpsellManager.getInstance().isShowAfterPcuNoThanks()) {
                            gotoMyDealsPage();
                        } else {
                            MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 1);
                            // Marks the holiday card notice as read the first time no-thanks is
                            // used; an existing stored value is left untouched.
                            String noticeSetting = PreferenceStore.instance().getString("holidaycard_notice", null);
                            if (noticeSetting == null && fromType != UpsellSource.LEFT_DRAWER) { // set the notice as read
                                PreferenceStore.instance().putBoolean("holidaycard_notice", true);
                            }
                            try {
                                String shippingMethod = Cart.getInstance().getShippingMethod();
                                LinkedList<Cart.OrderEntry> orderList = Cart.getInstance().getOrderInfoList();
                                // With no saved order entry the click does nothing and the screen
                                // stays open, since there is no order to confirm.
                                if (orderList == null || orderList.size() <= 0)
                                    return;

                                // The first entry of the cart's order list is taken as the order
                                // to confirm; its result, summary and pay method travel as extras
                                // together with the cart's current shipping method.
                                Cart.OrderEntry orderEntry = orderList.get(0);
                                Intent intent = new Intent(FullScreenImageActivity.this, OrderConfirmActivity.class);
                                intent.putExtra("orderInfo", orderEntry.getResult());
                                intent.putExtra("OrderSummary", orderEntry.getOrderinfo());
                                intent.putExtra("ShippingMethod", shippingMethod);
                                intent.putExtra("PayMethod", orderEntry.getPaymethod());
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                startActivity(intent);
                                // The slide animation replaces the default transition for the
                                // confirmation screen; finish follows so this page drops out of
                                // the back stack.
                                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                finish();
                            } catch (Exception e) {
                                // Failures while building the confirmation intent are reported and
                                // swallowed, so the user stays on this screen and can tap again.
                                ErrorLog.sendExceptionToGA(e);
                            }
                        }
                    } catch (Exception e) {
                        ErrorLog.sendExceptionToGA(e);
                    }
                }
            });

            // The deals dialog appears only when the entry came neither from My Deals nor from the
            // drawer, and only when UpsellManager's source is named normal.
            if (!fromMyDeals && fromType != UpsellSource.LEFT_DRAWER) { // open a dialog
                if ("normal".equals(UpsellManager.getInstance().getUpsellSource().getSourceName())) {
                    // onCreate already runs on the UI thread, so runOnUiThread executes the dialog
                    // call at once rather than posting it.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            DealsDialog.showWindow(FullScreenImageActivity.this);
                        }
                    });
                }
            }
        } else if (sourceScreen == 2 || sourceScreen == 3 || sourceScreen == 4 || sourceScreen == 5 || sourceScreen == 6 ||
                sourceScreen == 8 || sourceScreen == 9 || sourceScreen == 10 || sourceScreen == 11 || sourceScreen == 12  || sourceScreen == 13
                || sourceScreen == 14 || sourceScreen == 15 || sourceScreen == 7) {
            // 2. product upsell welcome
            if (UpsellManager.getInstance().getUpsellProduct() == null) {
                // Without product info, finish before any view is wired. Everything below calls
                // getUpsellProduct() without a null check.
                finish();
                return;
            }

            findViewById(R.id.frame_layout).setBackgroundColor(0xfdfdfe);
            // The product pages reuse the personalize button as their primary action; its text and
            // tint are set by the welcome method chosen below.
            primaryButton = (AppCompatButton) controlsLayout.findViewById(R.id.button_personalize);
            // Chooses the editor by sourceScreen at click time: 3 goes to the template screen
            // unless the product is a legacy pillow, 10 and 13 always go to the template screen,
            // and every other value to PTUpsellActivity.
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Intent intent = null;
                    String shippingMethod = Cart.getInstance().getShippingMethod();
                    if (sourceScreen == 3) {
                        if (UpsellManager.getInstance().getUpsellProduct().isLegacyPillow()) {
                            intent = new Intent(FullScreenImageActivity.this, PTUpsellActivity.class);
                        } else {
                            intent = new Intent(FullScreenImageActivity.this, UpsellTemplateActivity.class);
                        }
                    } else if (sourceScreen == 10 || sourceScreen == 13) {
                        intent = new Intent(FullScreenImageActivity.this, UpsellTemplateActivity.class);
                    } else {
                        intent = new Intent(FullScreenImageActivity.this, PTUpsellActivity.class);
                    }
                    // The order, summary, pay method and product extras are copied straight from
                    // this activity's intent, so the editor sees what the caller sent; only the
                    // shipping method comes from the cart.
                    intent.putExtra("orderInfo", getIntent().getStringExtra("orderInfo"));
                    intent.putExtra("OrderSummary", getIntent().getSerializableExtra("OrderSummary"));
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
                    intent.putExtra("PayMethod", getIntent().getSerializableExtra("PayMethod"));
                    intent.putExtra("INTENT_PARAM_PRODUCT", getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT"));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    // Finishing here means back from the editor skips this welcome page.
                    finish();
                }
            });
            noThanksText = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);
            // The no-thanks color comes from the first product of the upsell entry and is applied
            // only when the product list is non-empty and the color string is set.
            if (UpsellManager.getInstance().getUpsellProduct().getProducts() != null && UpsellManager.getInstance().getUpsellProduct().getProducts().size() > 0
                    && !TextUtils.isEmpty(UpsellManager.getInstance().getUpsellProduct().getProducts().get(0).getColor())) {
                noThanksText.setTextColor(BrowserInfo.colorWithHexString(UpsellManager.getInstance().getUpsellProduct().getProducts().get(0).getColor()));
            }
            noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            noThanksText.getPaint().setAntiAlias(true);
            noThanksText.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    try {
                        // Mug pages report the no-thanks tap; the response is only logged and
                        // failure is ignored, so navigation below never waits on it.
                        if (sourceScreen == 10) {
                            // track no thanks
                            JallaTorAPI.getsInstance().urlTrackMugs("no_thanks", new JallaTorAPI.APICallBack() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    DebugLog.d("urlTrackMugs", result != null ? result.toString() : "");

                                }

                                @Override
                                public void onFailed(JSONObject failed) {

                                }
                            });
                        }


                        // Same deals-list rule as the holiday card path. Otherwise the action
                        // depends on UpsellManager's source name; names other than deeplink,
                        // normal and drawer fall through and leave the screen open, and a null
                        // name throws inside the switch and lands in the catch, which only reports
                        // it.
                        if ( (UpsellManager.getInstance().isMyDealsEnable()
                                && UpsellManager.getInstance().isShowAfterPcuNoThanks()) ) {
                            gotoMyDealsPage();
                        } else {
                            String from = UpsellManager.getInstance().getUpsellSource().getSourceName();
                            switch (from) {
                                case "deeplink":
                                    // Deep link entries leave upsell mode and close. For mugs it
                                    // also clears the deep link controller, but only when its
                                    // current link matches the one the mug flow stored last.
                                    UpsellManager.getInstance().leaveUpsellMode();
                                    if (sourceScreen == 10) {
                                        if (DeepLinkManager.sharedController().isCurrentDeepLink(MugDeeplinkManager.getInstance().getLastDeeplinkData())) {
                                            DeepLinkManager.sharedController().clearAll();
                                        }
                                    }
                                    finish();
                                    break;
                                case "normal":
                                case "drawer": {
                                    // Normal and drawer entries share this block; the braces scope
                                    // its locals to the case.
                                    String shippingMethod = Cart.getInstance().getShippingMethod();
                                    LinkedList<Cart.OrderEntry> orderList = Cart.getInstance().getOrderInfoList();
                                    if (orderList == null || orderList.size() <= 0)
                                        return;

                                    Cart.OrderEntry orderEntry = orderList.get(0);
                                    // The order result is parsed as JSON and its orderInfo.orderID
                                    // is read; a missing key throws JSONException, which the outer
                                    // catch reports while the screen stays.
                                    JSONObject orderJo = new JSONObject(orderEntry.getResult());
                                    JSONObject orderInfoJo = orderJo.getJSONObject("orderInfo");
                                    String orderId = orderInfoJo.getString("orderID");
                                    // An empty order id skips notifyNoUpsell and opens the order
                                    // confirmation directly with the stored entry, matching the
                                    // holiday card path.
                                    if (TextUtils.isEmpty(orderId)) {
                                        Intent intent = new Intent(FullScreenImageActivity.this, OrderConfirmActivity.class);
                                        intent.putExtra("orderInfo", orderEntry.getResult());
                                        intent.putExtra("OrderSummary", orderEntry.getOrderinfo());
                                        intent.putExtra("ShippingMethod", shippingMethod);
                                        intent.putExtra("PayMethod", orderEntry.getPaymethod());
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                        finish();
                                        return;
                                    }

                                    // Otherwise UpsellManager is told the upsell was declined. Its
                                    // callback shows the progress dialog from onFinished, and on
                                    // onResult hides it and routes the response through
                                    // handleOrderPayResponse.
                                    UpsellManager.getInstance().notifyNoUpsell(new UpsellManager.ResetPayCallback() {
                                        @Override
                                        public void onFinished() {
                                            showPaymentProgress();
                                        }

                                        @Override
                                        public void onResult(JSONObject result) {
                                            hidePaymentProgress();
                                            handleOrderPayResponse(result);
                                        }
                                    });
                                }
                                break;

                            }
                        }

                    } catch (Exception e) {
                        ErrorLog.sendExceptionToGA(e);
                    }
                }
            });

            // Each case configures the page for one product and fills frameRect, cellOffsets and
            // target sizes before its background load starts.
            switch (sourceScreen) {
                case 2: showTshirtWelcome(); break;
                case 3: showPillowWelcome(); break;
                case 4: showPlateWelcome(); break;
                case 5: showWallFrameWelcome(); break;
                case 6: showPosterWelcome(); break;
                case 7: showToteWelcome(); break;
                case 8: showEaselWelcome(); break;
                case 9: showCanvasWelcome(); break;
                case 10: showMugWelcome();break;
                case 11:
                    break;
                case 12: showOrnamentWelcome();break;
                case 13: showJournalWelcome();break;
                case 14: showGroceryWelcome();break;
                case 15: showPuzzleWelcome();break;
                default:
                    sizeFullScreenImage();
                    break;
            }
            // Runs after the switch, so a button color from the product replaces the fixed tint
            // that the wall frame, mug, ornament, journal and grocery pages set.
            if (UpsellManager.getInstance().getUpsellProduct().getProducts() != null && UpsellManager.getInstance().getUpsellProduct().getProducts().size() > 0
                    && !TextUtils.isEmpty(UpsellManager.getInstance().getUpsellProduct().getProducts().get(0).getButtonColor())) {
                int btnColor = BrowserInfo.colorWithHexString(UpsellManager.getInstance().getUpsellProduct().getProducts().get(0).getButtonColor());
                ViewCompat.setBackgroundTintList(primaryButton, ColorStateList.valueOf(btnColor));
            }

            // Unlike the holiday card branch, this check ignores fromMyDeals and the entry source;
            // only the UpsellManager source name decides whether the deals dialog opens.
            if ("normal".equals(UpsellManager.getInstance().getUpsellSource().getSourceName())) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        DealsDialog.showWindow(FullScreenImageActivity.this);
                    }
                });
            }


            // Every product welcome page that gets this far marks the order as waiting on the
            // upsell, whatever the entry source.
            UpsellManager.getInstance().markOrderPendingUpsell();



        } else {
            // No-thanks image: the controls are hidden with INVISIBLE, which keeps their space,
            // and the whole image acts as the button.
            sizeFullScreenImage();
            controlsLayout.setVisibility(View.INVISIBLE);
            // A fixed 750 by 1334 decode size is used on every device type, halved to 375 by 667
            // in low memory mode, unlike the targetWidth and targetHeight sizes used in the
            // holiday card branch.
            int w = 750, h = 1334;
            if (PurpleRainApp.lowMemoryMode) {
                w = 375; h = 667;
            }
            ResourceHelper.getInstance().loadImage(HolidayCardPriceLoader.getPcu_nothanksImageUrl(),
                    new ImageSize(w, h),
                    fullScreenImage, -1, null);

            fullScreenImage.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Drawer entries close; every other entry opens the order confirmation for the
                    // first saved order, as in the holiday card path, or does nothing when there
                    // is none.
                    if (fromType == UpsellSource.LEFT_DRAWER) {
                        finish();
                    } else {
                        try {
                            String shippingMethod = Cart.getInstance().getShippingMethod();
                            LinkedList<Cart.OrderEntry> orderList = Cart.getInstance().getOrderInfoList();
                            if (orderList == null || orderList.size() <= 0)
                                return;

                            Cart.OrderEntry orderEntry = orderList.get(0);
                            Intent intent = new Intent(FullScreenImageActivity.this, OrderConfirmActivity.class);
                            intent.putExtra("orderInfo", orderEntry.getResult());
                            intent.putExtra("OrderSummary", orderEntry.getOrderinfo());
                            intent.putExtra("ShippingMethod", shippingMethod);
                            intent.putExtra("PayMethod", orderEntry.getPaymethod());
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                            finish();
                        } catch (Exception e) {
                            ErrorLog.sendExceptionToGA(e);
                        }
                    }
                }
            });
        }

    }


    /**
     * Stores the new intent so getIntent returns it, then recreates the activity so the page is
     * rebuilt by onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recreate();
    }

    /**
     * Sets the shared targetWidth and targetHeight to the background size for the device type,
     * then sizes the full-screen image to the display width with that aspect ratio. On a
     * 1080-pixel-wide default device the height is 1080 * 1334 / 750 = 1920 after integer
     * division.
     */
    private void sizeFullScreenImage() {
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                targetWidth = padImageWidth;
                targetHeight = padImageHeight;
                break;
            case PHONE_1x2:
                targetWidth = tallPhoneImageWidth;
                targetHeight = tallPhoneImageHeight;
                break;
            default:
                targetWidth = defaultImageWidth;
                targetHeight = defaultImageHeight;
                break;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        // Multiplying before dividing keeps the integer result accurate; dividing first would
        // truncate 1334 / 750 to 1 and give a square image.
        params.height = params.width*targetHeight/targetWidth;
        fullScreenImage.setLayoutParams(params);
    }

    /**
     * Loads the cart item's preview near on-screen frame size, then places photoView over the
     * frame and gives it the bitmap and an edit helper. frameRect is in background image pixels
     * and scaleRatio converts them to screen pixels. A non-zero photoViewTranslate enlarges the
     * view around the frame from the product's width and height; on the puzzle page the pieces are
     * added afterward.
     */
    private void loadCartItemPreview(final CartItem cartItem, final CustomPhotoView photoView, final float scaleRatio, final Rect frameRect, final int[] cellOffsets,
                                     final float photoRotation, final PointF photoViewTranslate) {
        // The decode target is the frame scaled to the screen, e.g. a 427 by 532 frame at 1.44
        // requests 614 by 766 pixels.
        final ImageSize imageSize = new ImageSize((int) (frameRect.width() * scaleRatio), (int) (frameRect.height() * scaleRatio));
        ImageLoader.getInstance().loadImage(cartItem.getPreview(), imageSize, imageLoaderOptions, new SimpleImageLoadingListener() {
            @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The first product of the upsell entry supplies the width and height strings;
                // they are parsed as floats inside this callback, so a non-numeric value throws
                // here.
                UpsellProductRegistry.UpsellProduct sku = UpsellManager.getInstance().getUpsellProduct().getProducts().get(0);

                float originalOffsetX = 0;
                float originalOffsetY = 0;
                // The zero checks avoid dividing by zero; a zero translate leaves that axis
                // exactly the frame size. Otherwise the offset is frame / translate * product size
                // - frame, e.g. frame 100, translate 10 and width 12 give 100 / 10 * 12 - 100 =
                // 20.
                if (photoViewTranslate.x  != 0) {
                    originalOffsetX = frameRect.width()/photoViewTranslate.x*Float.parseFloat(sku.getWidth()) - frameRect.width();
                }
                if (photoViewTranslate.y != 0)  {
                    originalOffsetY = frameRect.height()/photoViewTranslate.y*Float.parseFloat(sku.getHeight()) - frameRect.height();
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) photoView.getLayoutParams();
                // A view without layout params gets wrap-content FrameLayout params so the size
                // and margins below can still be assigned.
                if (params == null) {
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // The view grows by the offset while the margins move back by half of it, so the
                // enlarged view stays centered on the frame. With frame width 100 at left 50,
                // offset 20 and scale 1.44, the view is 120 * 1.44 = 172 wide at margin 40 * 1.44
                // = 57.
                params.width = (int) ((frameRect.width()+originalOffsetX)*scaleRatio);
                params.height = (int) ((frameRect.height()+originalOffsetY)*scaleRatio);
                params.leftMargin = (int) ((frameRect.left-originalOffsetX/2f)*scaleRatio);
                params.topMargin = (int) ((frameRect.top-originalOffsetY/2f)*scaleRatio);
                photoView.setLayoutParams(params);

                // The area argument is the truncated product of the float sizes, e.g. 11 by 14.5
                // gives 159, followed by the rounded sizes and the raw floats.
                SizeCatalog.SizeDescription productInfo = SizeCatalog.createSizeDescription(sku.getSizeString(),
                        (int)(Float.valueOf(sku.getWidth())*Float.valueOf(sku.getHeight())),
                        Math.round(Float.valueOf(sku.getWidth())),
                        Math.round(Float.valueOf(sku.getHeight())),
                        Float.valueOf(sku.getWidth()),
                        Float.valueOf(sku.getHeight()),
                        105);

                float shownPageW = productInfo.width;
                float shownPageH = productInfo.height;
                PhotoEditHelper photoEditHelper = null;
                // Journals size the edit helper with JournalConfig's page dimensions instead of
                // the product's width and height; every other product uses the size description.
                if (UpsellManager.getInstance().getUpsellProduct().getType() == UpsellProductRegistry.UpsellProductType.JOURNAL) {
                    photoEditHelper = cartItem.createEditHelper(productInfo.name,
                            new SizeF(JournalConfig.pageWidth,
                                    JournalConfig.pageHeight),
                            new SizeF(params.width, params.height),
                            new PhotoEditHelper.ImageSize(loadedImage.getWidth(), loadedImage.getHeight()), false);


                } else {
                    photoEditHelper = cartItem.createEditHelper(productInfo.name,
                            new SizeF(shownPageW, shownPageH),
                            new SizeF(params.width, params.height),
                            new PhotoEditHelper.ImageSize(loadedImage.getWidth(), loadedImage.getHeight()), false);
                }

                // Offsets are scaled into screen pixels before going to the view, e.g. a pillow
                // offset of 116 at scale 1080 / 750 = 1.44 becomes a padding of 167.04.
                float[] paddings = new float[cellOffsets.length];
                for (int i = 0 ; i < cellOffsets.length; i++) {
                    paddings[i] = cellOffsets[i] *scaleRatio;
                }
                // The photo is set up in the view's own coordinates, so the rect starts at 0,0 and
                // spans the params just computed.
                photoView.setupPhoto(photoEditHelper, loadedImage,
                        new RectF(0, 0, params.width, params.height), photoRotation, paddings, CustomPhotoView.ViewMode.FRAME_MODE);

                // Puzzle pieces are added only after the main photo is set up, because
                // addPuzzlePieces reads the helper's meta and photoView's final layout params.
                if (sourceScreen == 15) {
                    addPuzzlePieces(cartItem, photoEditHelper, new PointF(originalOffsetX, originalOffsetY), scaleRatio, loadedImage);
                }
            }
        });
    }

    /**
     * Adds the scattered puzzle layers. First a view repeats the whole loaded image in
     * puzzleCellRects[0] with the same source offset. Then the region visible in the main frame is
     * rebuilt as its own bitmap, and for each PuzzleLayout.piecePositions entry a piece-sized crop
     * is shown in the next rect with its own rotation. puzzleCellRects and PUZZLE_PIECE_ROTATIONS
     * therefore need at least piecePositions.length + 1 entries; the shown tables hold seven.
     */
    private void addPuzzlePieces(final CartItem cartItem, final PhotoEditHelper photoEditHelper, final PointF pt_source, final float scaleRatio, final Bitmap loadedImage) {
        pieceFrameLayout.setVisibility(View.VISIBLE);
        CustomPhotoView cfirst = new CustomPhotoView(this);
        pieceFrameLayout.addView(cfirst);
        // This layer uses the product size description and the same source offset as the main
        // view, so it shows the same framing of the photo in another rect.
        processPhotoLayer(cartItem, cfirst, scaleRatio, puzzleCellRects[0], new int[]{0, 0, 0, 0, 0, 0, 0, 0}, PUZZLE_PIECE_ROTATIONS[0], pt_source, loadedImage, false);



        // The meta and matrix come from the helper built for the main view, so the cropped bitmap
        // carries that view's transform when createBitmap applies the matrix.
        PhotoEditHelper.ImageMeta imageMeta = photoEditHelper.getMeta();
        Matrix matrix = new Matrix(photoEditHelper.buildMatrix(imageMeta));
        // The cropped size is the main view's size minus the scaled source offset, divided by zoom
        // to get image pixels. A 1000-pixel view, offset 13.5, scale 1.44 and zoom 2 give (1000 -
        // 19.44) / 2, truncated to 490.
        int croppedImageW = (int) ((photoView.getLayoutParams().width - pt_source.x*scaleRatio)/imageMeta.zoom);
        int croppedImageH = (int) ((photoView.getLayoutParams().height - pt_source.y*scaleRatio)/imageMeta.zoom);
        // The start is the image offset less half the scaled source offset, in image pixels and
        // made positive. With offsetX -100, the same offset and scale, and zoom 2, this gives
        // |(-100 - 9.72) / 2|, truncated to 54.
        int bx = (int)Math.abs(((imageMeta.offsetX - pt_source.x * scaleRatio/2f))/imageMeta.zoom);
        int by = (int)Math.abs(((imageMeta.offsetY - pt_source.y * scaleRatio/2f))/imageMeta.zoom);

        // the size checks use the unclamped offsets
        Bitmap croppedImg = Bitmap.createBitmap(loadedImage,
                bx > loadedImage.getWidth() ? 0 : bx,
                by > loadedImage.getHeight() ? 0 : by,
                bx + croppedImageW > loadedImage.getWidth() ? loadedImage.getWidth() - bx : croppedImageW,
                by + croppedImageH > loadedImage.getHeight() ? loadedImage.getHeight() - by : croppedImageH,
                matrix, true);

        // Stage size comes from entry 2 of the PuzzleLayout tables minus that entry's insets, and
        // is the space the piece positions are measured in.
        float stageWidth = PuzzleLayout.stageRects[2].width() - PuzzleLayout.stageWidthInsets[2];
        float stageHeight = PuzzleLayout.stageRects[2].height() - PuzzleLayout.stageHeightInsets[2];


        float firstPieceWidth = PuzzleLayout.pieceSize.x;
        float firstPieceHeight = PuzzleLayout.pieceSize.y;
        // The factor maps stage units to pixels of the cropped bitmap, e.g. a 490-pixel crop over
        // a 700-unit stage gives 0.7.
        float firstPieceScaleFactor = croppedImg.getWidth()/PuzzleLayout.stageRects[2].width();
        for (int i = 1; i <= PuzzleLayout.piecePositions.length; i++) {
            Point pos = PuzzleLayout.piecePositions[i - 1];
            float pieceTranslateDx = pos.x;
            float pieceTranslateDy = PuzzleLayout.piecePositions[i - 1].y;

            // Each crop starts as the piece size in stage units times the factor; it is recomputed
            // per piece because the edge trims below shrink it.
            int cropW = (int) (firstPieceWidth*firstPieceScaleFactor);
            int cropH = (int) (firstPieceHeight*firstPieceScaleFactor);

            // A piece position is shifted by half the free stage space, so position 0,0 sits at
            // the stage center. Stage width 600, piece width 100, x 50 and factor 0.7 give (50 +
            // 250) * 0.7 = 210.
            int offsetX = (int) Math.abs((pieceTranslateDx + (stageWidth - firstPieceWidth)/2)*firstPieceScaleFactor);
            int offsetY = (int) Math.abs((pieceTranslateDy + (stageHeight - firstPieceHeight)/2)*firstPieceScaleFactor);
            int cropX = offsetX > croppedImg.getWidth() ? 0 : offsetX;
            int cropY = offsetY > croppedImg.getHeight() ? 0 : offsetY;

            // Crops that run past the right or bottom edge are shortened to end at the edge, e.g.
            // a 490-wide bitmap with offset 450 trims a width of 70 to 40.
            if (cropW + offsetX > croppedImg.getWidth()) {
                cropW = croppedImg.getWidth() - offsetX;
            }

            if (cropH + offsetY > croppedImg.getHeight()) {
                cropH = croppedImg.getHeight() - offsetY;
            }

            // This crop is a plain sub-region with no matrix, since croppedImg already carries the
            // main view's transform.
            Bitmap dd = Bitmap.createBitmap(croppedImg,
                    cropX,
                    cropY,
                    cropW,
                    cropH);

            CustomPhotoView customPhotoView = new CustomPhotoView(this);
            pieceFrameLayout.addView(customPhotoView);

            // Pieces pass isAddingBlank true, so processPhotoLayer sizes their helper from a 1 by
            // 1 description, and zero offsets plus a zero source shift keep each view exactly its
            // rect.
            processPhotoLayer(cartItem, customPhotoView, scaleRatio, puzzleCellRects[i], new int[]{0, 0, 0, 0, 0, 0, 0, 0}, PUZZLE_PIECE_ROTATIONS[i], new PointF(0, 0), dd, true);
        }
    }


    /**
     * Lays out one photo view for a rect in background pixels and sets it up with a bitmap that is
     * already loaded. Unlike loadCartItemPreview it adds pt_source to the size directly instead of
     * deriving it from the product size, and it does no image loading.
     */
    private void processPhotoLayer(CartItem cartItem, CustomPhotoView view, float scaleRatio, Rect frameRect, int[] cellOffsets,
                                   float rotation, PointF pt_source, Bitmap bitmap,  boolean isAddingBlank) {
        UpsellProductRegistry.UpsellProduct sku = UpsellManager.getInstance().getUpsellProduct().getProducts().get(0);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Same centered growth as the main view: the size grows by pt_source and the margins move
        // back by half of it. A 54-wide rect at left 421 with no shift and scale 1.44 gives width
        // 77 and margin 606 after truncation.
        params.width = (int) ((frameRect.width()+pt_source.x)*scaleRatio);
        params.height = (int) ((frameRect.height()+pt_source.y)*scaleRatio);
        params.leftMargin = (int) ((frameRect.left-pt_source.x/2f)*scaleRatio);
        params.topMargin = (int) ((frameRect.top-pt_source.y/2f)*scaleRatio);
        view.setLayoutParams(params);


        SizeCatalog.SizeDescription productInfo;
        // The first layer uses the product's size description; pieces use a 1 by 1 description
        // with an empty size string, so their edit helper does not depend on the product's
        // dimensions.
        if (!isAddingBlank) {
            productInfo = SizeCatalog.createSizeDescription(sku.getSizeString(),
                    (int) (Float.valueOf(sku.getWidth()) * Float.valueOf(sku.getHeight())),
                    Math.round(Float.valueOf(sku.getWidth())),
                    Math.round(Float.valueOf(sku.getHeight())),
                    Float.valueOf(sku.getWidth()),
                    Float.valueOf(sku.getHeight()),
                    105);

        } else {
            productInfo = SizeCatalog.createSizeDescription("",
                    1,
                    "1",
                    "1",
                    1f,
                    1f,
                    105);

        }
        float shownPageW = productInfo.width;
        float shownPageH = productInfo.height;

        PhotoEditHelper photoEditHelper = cartItem.createEditHelper(productInfo.name,
                new SizeF(shownPageW, shownPageH),
                new SizeF(params.width, params.height),
                new PhotoEditHelper.ImageSize(bitmap.getWidth(), bitmap.getHeight()), false);

        float[] paddings = new float[cellOffsets.length];
        for (int i = 0 ; i < cellOffsets.length; i++) {
            paddings[i] = cellOffsets[i] *scaleRatio;
        }

        view.setupPhoto(photoEditHelper, bitmap,
                new RectF(0, 0, params.width, params.height), rotation, paddings, CustomPhotoView.ViewMode.FRAME_MODE);
    }

    /**
     * Hides the status bar again whenever the page returns to the front; the root touch listener
     * does the same on each touch-down.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BrowserInfo.hideStatusBar(this);
    }
    /**
     * Background size in image pixels, set by sizeFullScreenImage or by the welcome method in use;
     * each welcome method derives scaleRatio as display width divided by targetWidth.
     */
    private int targetWidth;
    private int targetHeight;
    /**
     * Frame in background image pixels. It is read by the background-loaded callbacks, so it must
     * be assigned before the load starts, as each welcome method does.
     */
    private Rect frameRect;
    /**
     * The welcome methods declare a local of the same name and assign both from the same offsets
     * array for the device type.
     */
    private int[] cellOffsets;
    /**
     * Set only by showPuzzleWelcome. Index 0 is the whole-image layer and later indices are the
     * pieces, matching PUZZLE_PIECE_ROTATIONS by index.
     */
    private Rect[] puzzleCellRects;
    private CustomPhotoView photoView;
    /**
     * Container for the puzzle layers; addPuzzlePieces makes it visible and appends views to it
     * each time it runs, without removing earlier ones.
     */
    private FrameLayout pieceFrameLayout;

    // Welcome background sizes, photo frame rects and frame corner offsets, in background image pixels, per device type.
    private static int defaultImageWidth = 750;
    private static int defaultImageHeight = 1334;
    private static int padImageWidth = 1536;
    private static int padImageHeight = 2048;
    private static int tallPhoneImageWidth = 1440;
    private static int tallPhoneImageHeight = 2960;
    /**
     * T-shirt pages use their own background sizes on every device type; most other products share
     * the tall phone and default sizes and differ only on pads.
     */
    private static int tshirtTallPhoneImageWidth = 1440;
    private static int tshirtTallPhoneImageHeight = 2400;
    private static int tshirtPadImageWidth = 936;
    private static int tshirtPadImageHeight = 1046;
    private static int tshirtImageWidth = 750;
    private static int tshirtImageHeight = 1110;
    /**
     * Rects are left, top, right, bottom: this frame is 311 by 364 image pixels, which at a 1080 /
     * 750 = 1.44 scale covers about 447 by 524 screen pixels.
     */
    public static final Rect TSHIRT_FRAME = new Rect(224, 454, 535, 818);
    /**
     * Eight values per frame are scaled by scaleRatio into the paddings handed to
     * CustomPhotoView.setupPhoto; an all-zero array adds no padding.
     */
    public static final int[] TSHIRT_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect TSHIRT_PAD_FRAME = new Rect(294, 416, 638, 817);
    public static final int[] TSHIRT_PAD_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect TSHIRT_TALL_PHONE_FRAME = new Rect(422, 896, 1004, 1702);
    public static final int[] TSHIRT_TALL_PHONE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int pillowPadImageWidth = 1536;
    private static int pillowPadImageHeight = 2048;
    public static final Rect PILLOW_FRAME = new Rect(20, 430, 740, 1100);
    public static final int[] PILLOW_OFFSETS = {116, 0, 0, 26, -59, 0, 0, -70};
    public static final Rect PILLOW_PAD_FRAME = new Rect(205, 755, 1256, 1725);
    public static final int[] PILLOW_PAD_OFFSETS = {180, 0, 0, 40, -87, 0, 0, -99};
    public static final Rect PILLOW_TALL_PHONE_FRAME = new Rect(10, 944, 1450, 2384);
    public static final int[] PILLOW_TALL_PHONE_OFFSETS = {230, 84, 0, 136, -144, 0, 0, -146};
    /**
     * Plate and wall frame pads use a 1592 by 2123 background rather than the 1536 by 2048 used by
     * most other pad pages, so their frames are measured against that size.
     */
    private static int platePadImageWidth = 1592;
    private static int platePadImageHeight = 2123;
    public static final Rect PLATE_FRAME = new Rect(127, 534, 624, 1031);
    public static final int[] PLATE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect PLATE_PAD_FRAME = new Rect(342, 821, 1241, 1722);
    public static final int[] PLATE_PAD_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect PLATE_TALL_PHONE_FRAME = new Rect(256, 1158, 1210, 2112);
    public static final int[] PLATE_TALL_PHONE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int wallFramePadImageWidth = 1592;
    private static int wallFramePadImageHeight = 2123;
    public static final Rect WALLFRAME_FRAME = new Rect(216, 558, 524, 950);
    public static final int[] WALLFRAME_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect WALLFRAME_PAD_FRAME = new Rect(544, 890, 1030, 1509);
    public static final int[] WALLFRAME_PAD_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect WALLFRAME_TALL_PHONE_FRAME = new Rect(460, 1212, 1014, 1905);
    public static final int[] WALLFRAME_TALL_PHONE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int posterPadImageWidth = 1536;
    private static int posterPadImageHeight = 2048;
    public static final Rect POSTER_FRAME = new Rect(206, 338, 565, 874);
    public static final int[] POSTER_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect POSTER_PAD_FRAME = new Rect(452, 460, 1128, 1464);
    public static final int[] POSTER_PAD_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect POSTER_TALL_PHONE_FRAME = new Rect(354, 828, 1110, 1962);
    public static final int[] POSTER_TALL_PHONE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int toteUsPadImageWidth = 1536;
    private static int toteUsPadImageHeight = 2048;
    public static final Rect TOTE_US_FRAME = new Rect(94, 420, 692, 1021);
    public static final int[] TOTE_US_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect TOTE_US_PAD_FRAME = new Rect(338, 646, 1256, 1570);
    public static final int[] TOTE_US_PAD_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect TOTE_US_TALL_PHONE_FRAME = new Rect(225, 878, 1317, 2165);
    public static final int[] TOTE_US_TALL_PHONE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int totePadImageWidth = 1536;
    private static int totePadImageHeight = 2048;
    public static final Rect TOTE_FRAME = new Rect(65, 352, 684, 909);
    public static final int[] TOTE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect TOTE_PAD_FRAME = new Rect(346, 733, 1172, 1476);
    public static final int[] TOTE_PAD_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect TOTE_TALL_PHONE_FRAME = new Rect(126, 966, 1256, 1983);
    public static final int[] TOTE_TALL_PHONE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int easelPadImageWidth = 1536;
    private static int easelPadImageHeight = 2048;
    public static final Rect EASEL_FRAME = new Rect(190, 365, 598, 936);
    public static final int[] EASEL_OFFSETS = {0, 6, -18, 0, 0, -49, 20, -29};
    public static final Rect EASEL_PAD_FRAME = new Rect(486, 559, 1109, 1431);
    public static final int[] EASEL_PAD_OFFSETS = {0, 11, -26, 0, 0, -70, 27, -40};
    public static final Rect EASEL_TALL_PHONE_FRAME = new Rect(310, 810, 1214, 2076);
    public static final int[] EASEL_TALL_PHONE_OFFSETS = {0, 12, -42, 0, 0, -104, 42, -60};
    private static int canvasPadImageWidth = 1536;
    private static int canvasPadImageHeight = 2048;
    public static final Rect CANVAS_FRAME = new Rect(153, 335, 580, 867);
    public static final int[] CANVAS_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect CANVAS_PAD_FRAME = new Rect(444, 514, 1098, 1331);
    public static final int[] CANVAS_PAD_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect CANVAS_TALL_PHONE_FRAME = new Rect(242, 730, 1204, 1938);
    public static final int[] CANVAS_TALL_PHONE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int ornamentPadImageWidth = 1536;
    private static int ornamentPadImageHeight = 2048;
    public static final Rect ORNAMENT_FRAME = new Rect(258, 674, 487, 903);
    public static final int[] ORNAMENT_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect ORNAMENT_PAD_FRAME = new Rect(545, 1065, 967, 1487);
    public static final int[] ORNAMENT_PAD_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect ORNAMENT_TALL_PHONE_FRAME = new Rect(510, 1536, 937, 1963);
    public static final int[] ORNAMENT_TALL_PHONE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect JOURNAL_FRAME = new Rect(120, 440, 600, 1092);
    public static final int[] JOURNAL_OFFSETS = {-37, 0, 0, -25, 30, 0, 0, 28};
    public static final Rect JOURNAL_PAD_FRAME = new Rect(350, 650, 1116, 1694);
    public static final int[] JOURNAL_PAD_OFFSETS = {-60, 0, 0, -45, 50, 0, 0, 44};
    public static final Rect JOURNAL_TALL_PHONE_FRAME = new Rect(209, 983, 1204, 2339);
    public static final int[] JOURNAL_TALL_PHONE_OFFSETS = {-74, 0, 0, -52, 64, 0, 0, 57};
    public static final Rect GROCERY_FRAME = new Rect(171, 699, 532, 1131);
    public static final int[] GROCERY_OFFSETS = {0, 0, -27, 13, -15, -12, 0, -29};
    public static final Rect GROCERY_PAD_FRAME = new Rect(417, 1043, 1092, 1790);
    public static final int[] GROCERY_PAD_OFFSETS = {0, 0, -48, 21, -48, -24, 0, -51};
    public static final Rect GROCERY_TALL_PHONE_FRAME = new Rect(260, 1516, 1108, 2456);
    public static final int[] GROCERY_TALL_PHONE_OFFSETS = {0, 0, -40, 24, -40, 0, 0, -56};
    /**
     * A left edge of -1 puts the frame one image pixel past the left edge, so the scaled
     * leftMargin comes out negative, e.g. -1.44 truncates to -1.
     */
    public static final Rect PUZZLE_FRAME = new Rect(-1, 648, 604, 1122);
    public static final int[] PUZZLE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Index 0 rotates the whole-image layer and indices 1 to 6 rotate the pieces; its seven
     * entries match the seven rects in each piece table.
     */
    public static final float[] PUZZLE_PIECE_ROTATIONS = {19, -68, 53, -18, 0, -51.5f, 50.5f};
    /**
     * The first rect, 325 by 246, holds the whole-image layer; the other six are 54 by 52 piece
     * slots.
     */
    public static final Rect[] PUZZLE_PIECE_RECTS = {new Rect(431, 529, 756, 775),
            new Rect(421, 1092, 475, 1144),
            new Rect(533, 1077, 587, 1129),
            new Rect(637, 1031, 691, 1083),
            new Rect(687, 1006, 741, 1058),
            new Rect(646, 964, 700, 1016),
            new Rect(656, 911, 710, 963)};
    public static final Rect PUZZLE_PAD_FRAME = new Rect(288, 1013, 1140, 1680);
    public static final int[] PUZZLE_PAD_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect[] PUZZLE_PAD_PIECE_RECTS = {new Rect(907, 838, 1348, 1190),
            new Rect(888, 1640, 963, 1721),
            new Rect(1045, 1617, 1120, 1689),
            new Rect(1192, 1553, 1267, 1625),
            new Rect(1260, 1519, 1335, 1591),
            new Rect(1205, 1457, 1280, 1529),
            new Rect(1219, 1382, 1294, 1454)};
    public static final Rect PUZZLE_TALL_PHONE_FRAME = new Rect(29, 1416, 1158, 2303);
    public static final int[] PUZZLE_TALL_PHONE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect[] PUZZLE_TALL_PHONE_PIECE_RECTS = {new Rect(842, 1190, 1440, 1665),
            new Rect(819, 2251, 928, 2356),
            new Rect(1028, 2217, 1137, 2322),
            new Rect(1224, 2129, 1333, 2234),
            new Rect(1317, 2083, 1426, 2188),
            new Rect(1238, 2003, 1347, 2108),
            new Rect(1257, 1905, 1366, 2010)};

    /**
     * Canvas welcome, and the pattern the other product pages follow: pick background size, frame
     * and offsets for the device type, size the background to the screen width, store the shared
     * fields read by the load callback, show the banner, pick a cart photo, then load the
     * background and place the photo once it arrives.
     */
    private void showCanvasWelcome() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();


        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = canvasPadImageWidth;
                imageHeigght = canvasPadImageHeight;
               cellRect = CANVAS_PAD_FRAME;
                cellOffsets = CANVAS_PAD_OFFSETS;
                break;
            case PHONE_1x2:
                imageWidth = tallPhoneImageWidth;
                imageHeigght = tallPhoneImageHeight;
               cellRect = CANVAS_TALL_PHONE_FRAME;
                cellOffsets = CANVAS_TALL_PHONE_OFFSETS;
                break;
            default:
                imageWidth = defaultImageWidth;
                imageHeigght = defaultImageHeight;
               cellRect = CANVAS_FRAME;
                cellOffsets = CANVAS_OFFSETS;
                break;
        }

        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        // For example, a pad at 1536 pixels wide with the 1536 by 2048 canvas background gets a
        // height of 2048.
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);

        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }

        // Pads center-crop the background, while other device types keep the view's scale type
        // from the layout.
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        bannerImage.setVisibility(View.VISIBLE);
        // The banner is decoded for a 1500 by 311 target and, once loaded, stretched to the screen
        // width by AdjustBannerLayoutParam.
        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });


        photoView.setVisibility(View.VISIBLE);
        // Starts from the first cart item and switches to the first one that is neither landscape
        // nor square; if none matches, the first item is kept.
        CartItem cartItem = Cart.getInstance().getItems().get(0);
        for (CartItem item : Cart.getInstance().getItems()) {
            if (!item.isLandscape() && !item.isSquare()) {
                cartItem = item;
                break;
            }
        }
        // Screen pixels per background pixel, e.g. 1080 / 750 = 1.44 on a 1080-wide default
        // device; it is taken from params.width after that width has been set.
        final float scaleRatio = params.width*1f/targetWidth;
        final CartItem finalCartItem = cartItem;

        // The preview is placed only after the background has loaded; the callback reads the
        // current frameRect and photoRotation fields at that time.
        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize(w, h),
                fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        loadCartItemPreview(finalCartItem, photoView, scaleRatio,   frameRect, cellOffsets,
                                photoRotation, new PointF(0, 0));
                    }
                });

        primaryButton.setText(R.string.TXT_CREATE_MY_CANVAS);
    }


    /**
     * Easel page: same flow as the canvas page with the easel tables; its offsets are non-zero, so
     * the photo view receives padding.
     */
    private void showEaselWelcome() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();


        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = easelPadImageWidth;
                imageHeigght = easelPadImageHeight;
               cellRect = EASEL_PAD_FRAME;
                cellOffsets = EASEL_PAD_OFFSETS;
                break;
            case PHONE_1x2:
                imageWidth = tallPhoneImageWidth;
                imageHeigght = tallPhoneImageHeight;
               cellRect = EASEL_TALL_PHONE_FRAME;
                cellOffsets = EASEL_TALL_PHONE_OFFSETS;
                break;
            default:
                imageWidth = defaultImageWidth;
                imageHeigght = defaultImageHeight;
               cellRect = EASEL_FRAME;
                cellOffsets = EASEL_OFFSETS;
                break;
        }

        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);

        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }

        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        bannerImage.setVisibility(View.VISIBLE);
        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });


        photoView.setVisibility(View.VISIBLE);
        CartItem cartItem = Cart.getInstance().getItems().get(0);
        for (CartItem item : Cart.getInstance().getItems()) {
            if (!item.isLandscape() && !item.isSquare()) {
                cartItem = item;
                break;
            }
        }
        final float scaleRatio = params.width*1f/targetWidth;
        final CartItem finalCartItem = cartItem;

        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize(w, h),
                fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        loadCartItemPreview(finalCartItem, photoView, scaleRatio,   frameRect, cellOffsets,
                                photoRotation, new PointF(0, 0));
                    }
                });

        primaryButton.setText(R.string.TXT_CREATE_MY_EASEL);
    }

    /**
     * Tote page: frames depend on AppResources.isUS() as well as on the device type. Further down,
     * the photo choice depends on the region.
     */
    private void showToteWelcome() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();


        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        if (AppResources.isUS()) {
            switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4:
                    imageWidth = toteUsPadImageWidth;
                    imageHeigght = toteUsPadImageHeight;
                   cellRect = TOTE_US_PAD_FRAME;
                    cellOffsets = TOTE_US_PAD_OFFSETS;
                    break;
                case PHONE_1x2:
                    imageWidth = tallPhoneImageWidth;
                    imageHeigght = tallPhoneImageHeight;
                   cellRect = TOTE_US_TALL_PHONE_FRAME;
                    cellOffsets = TOTE_US_TALL_PHONE_OFFSETS;
                    break;
                default:
                    imageWidth = defaultImageWidth;
                    imageHeigght = defaultImageHeight;
                   cellRect = TOTE_US_FRAME;
                    cellOffsets = TOTE_US_OFFSETS;
                    break;
            }
        } else {
            switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4:
                    imageWidth = totePadImageWidth;
                    imageHeigght = totePadImageHeight;
                   cellRect = TOTE_PAD_FRAME;
                    cellOffsets = TOTE_PAD_OFFSETS;
                    break;
                case PHONE_1x2:
                    imageWidth = tallPhoneImageWidth;
                    imageHeigght = tallPhoneImageHeight;
                   cellRect = TOTE_TALL_PHONE_FRAME;
                    cellOffsets = TOTE_TALL_PHONE_OFFSETS;
                    break;
                default:
                    imageWidth = defaultImageWidth;
                    imageHeigght = defaultImageHeight;
                   cellRect = TOTE_FRAME;
                    cellOffsets = TOTE_OFFSETS;
                    break;
            }

        }


        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);



        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImage.setVisibility(View.VISIBLE);
        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });

        photoView.setVisibility(View.VISIBLE);
        CartItem cartItem = Cart.getInstance().getItems().get(0);
        // The listed regions take the first landscape item and all others the first square item;
        // both fall back to the first cart item when nothing matches.
        if (AppResources.isUK() || AppResources.isIE()
                || AppResources.isBE() || AppResources.isFI()
                || AppResources.isNL()) {
            for (CartItem item : Cart.getInstance().getItems()) {
                if (item.isLandscape()) {
                    cartItem = item;
                    break;
                }
            }
        } else  {
            for (CartItem item : Cart.getInstance().getItems()) {
                if (item.isSquare()) {
                    cartItem = item;
                    break;
                }
            }

        }
        final float scaleRatio = params.width*1f/targetWidth;
        final CartItem finalCartItem = cartItem;

        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize(w, h),
                fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        loadCartItemPreview(finalCartItem, photoView, scaleRatio,   frameRect, cellOffsets,
                                photoRotation, new PointF(0, 0));
                    }
                });

        primaryButton.setText(R.string.TXT_MAKE_MY_TOTE);
    }

    /**
     * Poster page: same flow as the canvas page with the poster tables and a portrait photo
     * choice.
     */
    private void showPosterWelcome() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();


        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = posterPadImageWidth;
                imageHeigght = posterPadImageHeight;
               cellRect = POSTER_PAD_FRAME;
                cellOffsets = POSTER_PAD_OFFSETS;
                break;
            case PHONE_1x2:
                imageWidth = tallPhoneImageWidth;
                imageHeigght = tallPhoneImageHeight;
               cellRect = POSTER_TALL_PHONE_FRAME;
                cellOffsets = POSTER_TALL_PHONE_OFFSETS;
                break;
            default:
                imageWidth = defaultImageWidth;
                imageHeigght = defaultImageHeight;
               cellRect = POSTER_FRAME;
                cellOffsets = POSTER_OFFSETS;
                break;
        }

        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);




        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImage.setVisibility(View.VISIBLE);
        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });

        photoView.setVisibility(View.VISIBLE);
        CartItem cartItem = Cart.getInstance().getItems().get(0);
        for (CartItem item : Cart.getInstance().getItems()) {
            if (!item.isLandscape() && !item.isSquare()) {
                cartItem = item;
                break;
            }
        }
        final float scaleRatio = params.width*1f/targetWidth;
        final CartItem finalCartItem = cartItem;
        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize(w, h),
                fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        loadCartItemPreview(finalCartItem, photoView, scaleRatio,   frameRect, cellOffsets,
                                photoRotation, new PointF(0, 0));
                    }
                });

        primaryButton.setText(R.string.TXT_MAKE_MY_POSTER);
    }

    /**
     * Wall frame page: same layout flow, but the background uses its own ARGB_8888 options with no
     * scaling and a larger decode size, and the button gets a fixed tint.
     */
    private void showWallFrameWelcome() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();

        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = wallFramePadImageWidth;
                imageHeigght = wallFramePadImageHeight;
               cellRect = WALLFRAME_PAD_FRAME;
                cellOffsets = WALLFRAME_PAD_OFFSETS;
                break;
            case PHONE_1x2:
                imageWidth = tallPhoneImageWidth;
                imageHeigght = tallPhoneImageHeight;
               cellRect = WALLFRAME_TALL_PHONE_FRAME;
                cellOffsets = WALLFRAME_TALL_PHONE_OFFSETS;
                break;
            default:
                imageWidth = defaultImageWidth;
                imageHeigght = defaultImageHeight;
               cellRect = WALLFRAME_FRAME;
                cellOffsets = WALLFRAME_OFFSETS;
                break;
        }

        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);

        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImage.setVisibility(View.VISIBLE);
        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });

        photoView.setVisibility(View.VISIBLE);
        CartItem cartItem = Cart.getInstance().getItems().get(0);
        for (CartItem item : Cart.getInstance().getItems()) {
            if (!item.isLandscape() && !item.isSquare()) {
                cartItem = item;
                break;
            }
        }
        final float scaleRatio = params.width*1f/targetWidth;
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        final CartItem finalCartItem = cartItem;

        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize((int) (w * 1.5f), (int) (h * 1.5f)),
                fullScreenImage, -1, displayOptions, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        loadCartItemPreview(finalCartItem, photoView, scaleRatio,   frameRect, cellOffsets,
                                photoRotation, new PointF(0, 0));
                    }
                });

        primaryButton.setText(getString(R.string.TXT_FRAME_MY_PHOTO));
        ViewCompat.setBackgroundTintList(primaryButton, ContextCompat.getColorStateList(this, R.color.btn_wallframe_black_color));

    }

    /**
     * Stretches a loaded banner to the screen width at its own aspect ratio. A 1500 by 311 banner
     * on a 1080-wide screen gets 1080 * 311 / 1500 = 223 pixels of height. With a null bitmap the
     * size is left alone but FIT_XY is still set. The top margin comes from the upsell product
     * only when it exists and is marked welcome smart.
     */
    public void AdjustBannerLayoutParam(View view, Bitmap loadedImage) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (loadedImage != null)  {
            params.width = BrowserInfo.getScreenWidth(this);
            params.height = BrowserInfo.getScreenWidth(this) * loadedImage.getHeight() /loadedImage.getWidth();
            if (UpsellManager.getInstance().getUpsellProduct() != null) {
                if (UpsellManager.getInstance().getUpsellProduct().isWelcomeSmart()) {
                    params.topMargin = UpsellManager.getInstance().getUpsellProduct().getWelcomeTopMargin();
                }
            }

        }
        view.setLayoutParams(params);
        ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Plate page: same flow with the plate tables, but it always uses the first cart item with no
     * orientation filter.
     */
    private void showPlateWelcome() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();


        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = platePadImageWidth;
                imageHeigght = platePadImageHeight;
               cellRect = PLATE_PAD_FRAME;
                cellOffsets = PLATE_PAD_OFFSETS;
                break;
            case PHONE_1x2:
                imageWidth = tallPhoneImageWidth;
                imageHeigght = tallPhoneImageHeight;
               cellRect = PLATE_TALL_PHONE_FRAME;
                cellOffsets = PLATE_TALL_PHONE_OFFSETS;
                break;
            default:
                imageWidth = defaultImageWidth;
                imageHeigght = defaultImageHeight;
               cellRect = PLATE_FRAME;
                cellOffsets = PLATE_OFFSETS;
                break;
        }

        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);


        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImage.setVisibility(View.VISIBLE);
        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });

        photoView.setVisibility(View.VISIBLE);
        CartItem cartItem = Cart.getInstance().getItems().get(0);

        final float scaleRatio = params.width*1f/targetWidth;
        final CartItem finalCartItem = cartItem;

        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize(w, h),
                fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        loadCartItemPreview(finalCartItem, photoView, scaleRatio,   frameRect, cellOffsets,
                                photoRotation, new PointF(0, 0));

                    }
                });

        primaryButton.setText(getString(R.string.TXT_MAKE_MY_PLATE));


    }

    /**
     * Pillow page: same flow with the pillow tables and the first cart item; its offsets pad the
     * photo unevenly on each side.
     */
    private void showPillowWelcome() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();


        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = pillowPadImageWidth;
                imageHeigght = pillowPadImageHeight;
               cellRect = PILLOW_PAD_FRAME;
                cellOffsets = PILLOW_PAD_OFFSETS;
                break;
            case PHONE_1x2:
                imageWidth = tallPhoneImageWidth;
                imageHeigght = tallPhoneImageHeight;
               cellRect = PILLOW_TALL_PHONE_FRAME;
                cellOffsets = PILLOW_TALL_PHONE_OFFSETS;
                break;
            default:
                imageWidth = defaultImageWidth;
                imageHeigght = defaultImageHeight;
               cellRect = PILLOW_FRAME;
                cellOffsets = PILLOW_OFFSETS;
                break;
        }

        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);

        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImage.setVisibility(View.VISIBLE);
        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });

        photoView.setVisibility(View.VISIBLE);
        CartItem cartItem = Cart.getInstance().getItems().get(0);

        final float scaleRatio = params.width*1f/targetWidth;
        final CartItem finalCartItem = cartItem;

        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize(w, h),
                fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        loadCartItemPreview(finalCartItem, photoView, scaleRatio,   frameRect, cellOffsets,
                                photoRotation, new PointF(0, 0));

                    }
                });

        primaryButton.setText(getString(R.string.TXT_MAKE_MY_PILLOW));


    }

    /**
     * T-shirt page: the only page whose background sizes are specific to its product on every
     * device type; it takes the first portrait cart item.
     */
    private void showTshirtWelcome() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();


        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = tshirtPadImageWidth;
                imageHeigght = tshirtPadImageHeight;
               cellRect = TSHIRT_PAD_FRAME;
                cellOffsets = TSHIRT_PAD_OFFSETS;
                break;
            case PHONE_1x2:
                imageWidth = tshirtTallPhoneImageWidth;
                imageHeigght = tshirtTallPhoneImageHeight;
               cellRect = TSHIRT_TALL_PHONE_FRAME;
                cellOffsets = TSHIRT_TALL_PHONE_OFFSETS;
                break;
            default:
                imageWidth = tshirtImageWidth;
                imageHeigght = tshirtImageHeight;
               cellRect = TSHIRT_FRAME;
                cellOffsets = TSHIRT_OFFSETS;
                break;
        }

        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);

        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImage.setVisibility(View.VISIBLE);
        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });

        photoView.setVisibility(View.VISIBLE);
        CartItem cartItem = Cart.getInstance().getItems().get(0);
        for (CartItem item : Cart.getInstance().getItems()) {
            if (!item.isLandscape() && !item.isSquare()) {
                cartItem = item;
                break;
            }
        }
        final float scaleRatio = params.width*1f/targetWidth;
        final CartItem finalCartItem = cartItem;
        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize(w, h),
                fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        loadCartItemPreview(finalCartItem, photoView, scaleRatio,   frameRect, cellOffsets,
                                photoRotation, new PointF(0, 0));

                    }
                });

        primaryButton.setText(getString(R.string.TXT_MAKE_MY_TSHIRT));


    }

    /**
     * Mug page: reports a welcome view, reuses the poster tables and shows the banner without top
     * margin. It tolerates an empty cart, and the button text comes from the first product when
     * there is one.
     */
    private void showMugWelcome() {
        JallaTorAPI.getsInstance().urlTrackMugs("welcome_page", new JallaTorAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                DebugLog.d("urlTrackMugs", result != null ? result.toString() : "");

            }

            @Override
            public void onFailed(JSONObject failed) {

            }
        });
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();


        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = posterPadImageWidth;
                imageHeigght = posterPadImageHeight;
               cellRect = POSTER_PAD_FRAME;
                cellOffsets = POSTER_PAD_OFFSETS;
                break;
            case PHONE_1x2:
                imageWidth = tallPhoneImageWidth;
                imageHeigght = tallPhoneImageHeight;
               cellRect = POSTER_TALL_PHONE_FRAME;
                cellOffsets = POSTER_TALL_PHONE_OFFSETS;
                break;
            default:
                imageWidth = defaultImageWidth;
                imageHeigght = defaultImageHeight;
               cellRect = POSTER_FRAME;
                cellOffsets = POSTER_OFFSETS;
                break;
        }

        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);




        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The margin-free banner replaces the regular one here; AdjustBannerLayoutParam then sizes
        // whichever view it is handed.
        bannerImage.setVisibility(View.GONE);
        bannerNoMarginImage.setVisibility(View.VISIBLE);

        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerNoMarginImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });

        photoView.setVisibility(View.VISIBLE);
        CartItem cartItem = null;
        // Unlike most pages, a null or empty item list is checked here; the cart item then stays
        // null and the load callback skips the preview.
        if (Cart.getInstance().getItems() != null && Cart.getInstance().getItems().size() > 0) {
            cartItem = Cart.getInstance().getItems().get(0);
            for (CartItem item : Cart.getInstance().getItems()) {
                if (!item.isLandscape() && !item.isSquare()) {
                    cartItem = item;
                    break;
                }
            }
        }

        final float scaleRatio = params.width*1f/targetWidth;
        final CartItem finalCartItem = cartItem;
        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize(w, h),
                fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        if (finalCartItem != null) {
                            loadCartItemPreview(finalCartItem, photoView, scaleRatio, frameRect, cellOffsets,
                                    photoRotation, new PointF(0, 0));
                        }
                    }
                });
        List<UpsellProductRegistry.UpsellProduct> skuList = UpsellManager.getInstance().getUpsellProduct().getProducts();
        if (skuList != null && skuList.size() > 0) {
            primaryButton.setText(skuList.get(0).getButtonText());
        } else {
            primaryButton.setText(R.string.TXT_MAKE_MY_MUG);
        }
        ViewCompat.setBackgroundTintList(primaryButton, ContextCompat.getColorStateList(this, R.color.btn_wallframe_black_color));


    }


    /**
     * Ornament page: margin-free banner, a fixed red button tint, and a translate of 1.24 on both
     * axes, which enlarges the photo view around the frame in loadCartItemPreview.
     */
    private void showOrnamentWelcome() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();


        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = ornamentPadImageWidth;
                imageHeigght = ornamentPadImageHeight;
               cellRect = ORNAMENT_PAD_FRAME;
                cellOffsets = ORNAMENT_PAD_OFFSETS;
                break;
            case PHONE_1x2:
                imageWidth = tallPhoneImageWidth;
                imageHeigght = tallPhoneImageHeight;
               cellRect = ORNAMENT_TALL_PHONE_FRAME;
                cellOffsets = ORNAMENT_TALL_PHONE_OFFSETS;
                break;
            default:
                imageWidth = defaultImageWidth;
                imageHeigght = defaultImageHeight;
               cellRect = ORNAMENT_FRAME;
                cellOffsets = ORNAMENT_OFFSETS;
                break;
        }

        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);




        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImage.setVisibility(View.GONE);
        bannerNoMarginImage.setVisibility(View.VISIBLE);

        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerNoMarginImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });

        photoView.setVisibility(View.VISIBLE);
        CartItem cartItem = Cart.getInstance().getItems().get(0);
        for (CartItem item : Cart.getInstance().getItems()) {
            if (!item.isLandscape() && !item.isSquare()) {
                cartItem = item;
                break;
            }
        }

        final float scaleRatio = params.width*1f/targetWidth;
        final CartItem finalCartItem = cartItem;
        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize(w, h),
                fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        loadCartItemPreview(finalCartItem, photoView, scaleRatio,   frameRect, cellOffsets,
                                photoRotation, new PointF(1.24f, 1.24f));
                    }
                });



        primaryButton.setText(R.string.TXT_MAKE_MY_ORNAMENT);
        ViewCompat.setBackgroundTintList(primaryButton, ContextCompat.getColorStateList(this, R.color.btn_ornament_red_color));

    }

    /**
     * Journal page: pads use the generic 1536 by 2048 size, and loadCartItemPreview sizes the edit
     * helper from JournalConfig instead of the product size.
     */
    private void showJournalWelcome() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();


        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = padImageWidth;
                imageHeigght = padImageHeight;
               cellRect = JOURNAL_PAD_FRAME;
                cellOffsets = JOURNAL_PAD_OFFSETS;
                break;
            case PHONE_1x2:
                imageWidth = tallPhoneImageWidth;
                imageHeigght = tallPhoneImageHeight;
               cellRect = JOURNAL_TALL_PHONE_FRAME;
                cellOffsets = JOURNAL_TALL_PHONE_OFFSETS;
                break;
            default:
                imageWidth = defaultImageWidth;
                imageHeigght = defaultImageHeight;
               cellRect = JOURNAL_FRAME;
                cellOffsets = JOURNAL_OFFSETS;
                break;
        }

        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);




        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImage.setVisibility(View.GONE);
        bannerNoMarginImage.setVisibility(View.VISIBLE);

        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerNoMarginImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });

        photoView.setVisibility(View.VISIBLE);
        CartItem cartItem = Cart.getInstance().getItems().get(0);
        for (CartItem item : Cart.getInstance().getItems()) {
            if (!item.isLandscape() && !item.isSquare()) {
                cartItem = item;
                break;
            }
        }

        final float scaleRatio = params.width*1f/targetWidth;
        final CartItem finalCartItem = cartItem;
        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize(w, h),
                fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        loadCartItemPreview(finalCartItem, photoView, scaleRatio,   frameRect, cellOffsets,
                                photoRotation, new PointF(0f, 0f));
                    }
                });



        primaryButton.setText(R.string.TXT_MAKE_MY_JOURNAL);
        ViewCompat.setBackgroundTintList(primaryButton, ContextCompat.getColorStateList(this, R.color.btn_wallframe_black_color));

    }

    /**
     * Grocery page: margin-free banner, black tint, and a translate of 11.5 by 12.75 that
     * loadCartItemPreview turns into an enlargement around the frame.
     */
    private void showGroceryWelcome() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();


        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = padImageWidth;
                imageHeigght = padImageHeight;
               cellRect = GROCERY_PAD_FRAME;
                cellOffsets = GROCERY_PAD_OFFSETS;
                break;
            case PHONE_1x2:
                imageWidth = tallPhoneImageWidth;
                imageHeigght = tallPhoneImageHeight;
               cellRect = GROCERY_TALL_PHONE_FRAME;
                cellOffsets = GROCERY_TALL_PHONE_OFFSETS;
                break;
            default:
                imageWidth = defaultImageWidth;
                imageHeigght = defaultImageHeight;
               cellRect = GROCERY_FRAME;
                cellOffsets = GROCERY_OFFSETS;
                break;
        }

        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);




        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImage.setVisibility(View.GONE);
        bannerNoMarginImage.setVisibility(View.VISIBLE);

        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerNoMarginImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });

        photoView.setVisibility(View.VISIBLE);
        CartItem cartItem = Cart.getInstance().getItems().get(0);
        for (CartItem item : Cart.getInstance().getItems()) {
            if (!item.isLandscape() && !item.isSquare()) {
                cartItem = item;
                break;
            }
        }

        final float scaleRatio = params.width*1f/targetWidth;
        final CartItem finalCartItem = cartItem;
        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize(w, h),
                fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        loadCartItemPreview(finalCartItem, photoView, scaleRatio,   frameRect, cellOffsets,
                                photoRotation, new PointF(11.5f, 12.75f));
                    }
                });



        primaryButton.setText(R.string.TXT_MAKE_MY_GROCERY);
        ViewCompat.setBackgroundTintList(primaryButton, ContextCompat.getColorStateList(this, R.color.btn_wallframe_black_color));
    }

    /**
     * Puzzle page: besides the usual fields it stores a -12 rotation and the piece rects for the
     * device type. Because sourceScreen is 15, loadCartItemPreview then adds the piece layers
     * after the main photo.
     */
    private void showPuzzleWelcome() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String imageUrl = UpsellManager.getInstance().getUpsellProduct().getSubtitle();
        String bannerUrl = UpsellManager.getInstance().getUpsellProduct().getWelcomeBanner();


        int imageWidth;
        int imageHeigght;
        Rect cellRect;
        int[] cellOffsets;
        float rotation;
        Rect[] cellRects = null;
        switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = padImageWidth;
                imageHeigght = padImageHeight;
               cellRect = PUZZLE_PAD_FRAME;
                cellOffsets = PUZZLE_PAD_OFFSETS;
               rotation = -12f;
               cellRects = PUZZLE_PAD_PIECE_RECTS;
                break;
            case PHONE_1x2:
                imageWidth = tallPhoneImageWidth;
                imageHeigght = tallPhoneImageHeight;
               cellRect = PUZZLE_TALL_PHONE_FRAME;
                cellOffsets = PUZZLE_TALL_PHONE_OFFSETS;
                rotation = -12f;
                cellRects = PUZZLE_TALL_PHONE_PIECE_RECTS;
                break;
            default:
                imageWidth = defaultImageWidth;
                imageHeigght = defaultImageHeight;
               cellRect = PUZZLE_FRAME;
                cellOffsets = PUZZLE_OFFSETS;
                rotation = -12f;
                cellRects = PUZZLE_PIECE_RECTS;
                break;
        }

        // to fullscreen
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width*imageHeigght/imageWidth;
        fullScreenImage.setLayoutParams(params);




        targetWidth = imageWidth;
        targetHeight = imageHeigght;
        frameRect = cellRect;
        this.cellOffsets = cellOffsets;
        // Both fields must be set before the load starts, since the callback and addPuzzlePieces
        // read them.
        this.photoRotation = rotation;
        this.puzzleCellRects = cellRects;

        int w = imageWidth;
        int h = imageHeigght;
        if (PurpleRainApp.lowMemoryMode) {
            w = imageWidth/2; h = imageHeigght/2;
        }
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4)
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImage.setVisibility(View.GONE);
        bannerNoMarginImage.setVisibility(View.VISIBLE);

        ResourceHelper.getInstance().loadImage(bannerUrl,
                new ImageSize(1500, 311),
                bannerNoMarginImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });

        photoView.setVisibility(View.VISIBLE);
        CartItem cartItem = Cart.getInstance().getItems().get(0);

        final float scaleRatio = params.width*1f/targetWidth;
        final CartItem finalCartItem = cartItem;
        ResourceHelper.getInstance().loadImage(imageUrl,
                new ImageSize(w, h),
                fullScreenImage, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        loadCartItemPreview(finalCartItem, photoView, scaleRatio,   frameRect, cellOffsets,
                                photoRotation, new PointF(13.5f, 10.63f));
                    }
                });



        primaryButton.setText(R.string.TXT_MAKE_MY_PUZZLE);
    }






    /**
     * Opens the deals list with the upsell order id, a fixed product value and the stored payment
     * method. CLEAR_TOP removes activities above an existing deals list; this activity is not
     * finished here.
     */
    public final void gotoMyDealsPage() {
        Intent intent = new Intent(FullScreenImageActivity.this, MyDealsListActivity.class);
        intent.putExtra("INTENT_PARAM_PRODUCT", ProductCheckoutManager.PRODUCT.UPSELL_T_SHIRT);
        intent.putExtra("INTENT_PARAM_ORDER_ID", UpsellManager.getInstance().getUpsellOrderId());
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", ProductCheckoutManager.CHECKOUT.UPSELL);
        intent.putExtra("PayMethod", paymentMethod);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Shows a non-cancelable dialog unless one is already showing; any throwable is swallowed, so
     * a failure to show leaves the payment flow running without the dialog.
     */
    private void showPaymentProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(FullScreenImageActivity.this);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                progressDialog.setMessage(AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Dismisses and drops the dialog only when it is showing; a dialog that exists but is not
     * showing is kept for reuse.
     */
    private void hidePaymentProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        } catch (Throwable ignored) {

        }
    }

    /**
     * Routes the payment response. A null response shows a network error toast; a true result
     * updates the account, converts the response into an order summary, opens the confirmation and
     * leaves upsell mode; a false result shows the server message. A missing result key throws and
     * is only reported, and this activity is not finished on any path.
     */
    private void handleOrderPayResponse(JSONObject result) {
        try{
            if (result == null){
                CommonToast.makeText(FullScreenImageActivity.this, AppResources.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
            }else{
                if(result.getBoolean("result")) {
                    Account.updateDirectly(result.optJSONObject("customerInfo"));
                    CartOrderInfo priceBreakdown = new CartOrderInfo();
                    CartOrderInfo.convertPayResponseToOrderInfo(result, priceBreakdown);


                    try {
                        String shippingMethod = Cart.getInstance().getShippingMethod();
                        Intent intent = new Intent(FullScreenImageActivity.this, OrderConfirmActivity.class);
                        intent.putExtra("orderInfo", result.toString());
                        intent.putExtra("OrderSummary", priceBreakdown);
                        intent.putExtra("ShippingMethod", shippingMethod);
                        // The pay method comes from the first saved order entry; a failure here
                        // lands in the inner catch, so neither the confirmation nor the
                        // upsell-mode exit happens.
                        intent.putExtra("PayMethod", Cart.getInstance().getOrderInfoList().get(0).getPaymethod());
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        UpsellManager.getInstance().leaveUpsellMode();
                    } catch (Exception e) {
                        ErrorLog.sendExceptionToGA(e);
                    }
                }else if(!result.getBoolean(HttpHelper.KEY_RESULT)){
                    CommonToast.makeText(FullScreenImageActivity.this, result.optString(HttpHelper.KEY_MESSAGE), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            ErrorLog.sendExceptionToGA(e);
        }
    }

    /**
     * The empty body without a super call ignores back presses, so the user leaves only through
     * the buttons or the tappable image.
     */
    @Override public void onBackPressed() {
    }
}
