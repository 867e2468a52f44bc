/*
 * Shows a full-screen upsell welcome page: offer artwork scaled to the screen width, a banner, the
 * customer's cart photo laid into a frame drawn on the artwork, an action button and an underlined
 * "no thanks" link. onCreate reads an integer screen id from the intent. Id 0 builds the holiday
 * card welcome, a fixed list of ids runs one applyLayoutTypeN method, and any other id only sizes
 * the background and hides the buttons. The layout methods pick reference artwork sizes and frame
 * tables by device type and store them in shared fields (layoutWidth, layoutHeight, frameRect,
 * frameMargins, photoRects, photoRotationOffset). Image-load callbacks later read those fields to
 * place photos through placeItemPhoto, which scales artwork coordinates by screen width ÷
 * reference width. Offer data, cart contents, tracking and navigation come from the
 * MyDealsUpsellManager, MDCart, TrackingManager and AppNavigator singletons.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import com.alnoro.jallator.SizeCatalog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.config.RegionChecks;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.zalrolix.AppNavigator;
import com.zalrolix.DealsManager;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.dialog.DealsDialog;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.ImageViewAware;
import com.zalrolix.imageloader.ViewScaleType;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.Checkout;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardPriceLoader;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicSettings;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.DynamicProductDesign;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Every coordinate table below is in pixels of one reference artwork size. A layout pairs one rect
 * (or rect array) and one margin array with the reference width and height for the same device
 * type. The values only make sense as a matched set: mixing a pad rect with a phone reference size
 * would put the photo in the wrong place.
 */
public class MDFullScreenImageActivity extends MDActivity {
    // Reference sizes of the background artwork
    private static int screenWidthPhoneDefault = 750;
    /**
     * Each width and height pair is copied into layoutWidth and layoutHeight by a layout method.
     * The background view's height then becomes screen width × height ÷ width in integer math; for
     * example 1080 × 1334 ÷ 750 = 1920 (1920.96 truncated).
     */
    private static int screenHeightPhoneDefault = 1334;
    private static int screenWidthPadA = 1536;
    private static int screenHeightPadA = 2048;
    /**
     * Most layouts use the Phone12 pair for PHONE_1x2 devices. Layout 2 uses the PhoneC pair
     * instead, and layouts 16 and 24 use the PhoneB pair.
     */
    private static int screenWidthPhone12 = 1440;
    private static int screenHeightPhone12 = 2960;
    private static int screenWidthPhoneB = 1440;
    private static int screenHeightPhoneB = 3200;
    private static int screenWidthPhoneC = 1440;
    private static int screenHeightPhoneC = 2400;
    /**
     * Only applyLayoutType2 reads the PadLayout2 pair (for PAD_3x4) and the DefaultSmall pair (for
     * all other non-1x2 devices).
     */
    private static int screenWidthPadLayout2 = 936;
    private static int screenHeightPadLayout2 = 1046;
    private static int screenWidthDefaultSmall = 750;
    private static int screenHeightDefaultSmall = 1110;

    // layout 2
    public static final Rect usDefaultFrameRect = new Rect(224, 454, 535, 765);
    /**
     * Each margin array has eight entries. placeItemPhoto and placeSlotPhoto multiply every entry
     * by the same ratio as the rect and pass the results to CustomPhotoView.setupPhoto, so the
     * array length must stay what that view expects.
     */
    public static final int[] defaultFrameMargins = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Rect arguments are left, top, right, bottom in reference artwork pixels. For example,
     * usDefaultFrameRect (224, 454, 535, 765) is a frame 311 wide and 311 high.
     */
    public static final Rect usPadFrameRect = new Rect(292, 416, 635, 760);
    public static final int[] padFrameMargins = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect usPhoneFrameRect = new Rect(392, 912, 1040, 1560);
    public static final int[] phoneFrameMargins = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * applyLayoutType2 chooses between the us-prefixed rects above and these three by
     * RegionChecks.isUS(); both regions share the margin arrays.
     */
    public static final Rect defaultFrameRect = new Rect(224, 454, 535, 818);

    public static final Rect padFrameRect = new Rect(294, 416, 638, 817);

    public static final Rect phoneFrameRect = new Rect(422, 896, 1004, 1702);

    // layout 3
    private static int screenWidthPadLayout3 = 1536;
    private static int screenHeightPadLayout3 = 2048;
    public static final Rect defaultRectLayout3 = new Rect(20, 430, 740, 1100);
    /**
     * These are the first non-zero margins in the tables. Negative entries keep their sign after
     * scaling and are not rounded: −59 becomes −84.96 on a 1080-wide default phone, where ratio =
     * 1080 ÷ 750 = 1.44.
     */
    public static final int[] defaultMarginsLayout3 = new int[]{116, 0, 0, 26, -59, 0, 0, -70};

    public static final Rect padRectLayout3 = new Rect(205, 755, 1256, 1725);
    public static final int[] padMarginsLayout3 = new int[]{180, 0, 0, 40, -87, 0, 0, -99};

    public static final Rect phoneRectLayout3 = new Rect(10, 944, 1450, 2384);
    public static final int[] phoneMarginsLayout3 = new int[]{230, 84, 0, 136, -144, 0, 0, -146};

    //layout 4
    private static int screenWidthPadLayout4 = 1592;
    private static int screenHeightPadLayout4 = 2123;
    public static final Rect defaultRectLayout4 = new Rect(127, 534, 624, 1031);
    public static final int[] defaultMarginsLayout4 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect padRectLayout4 = new Rect(342, 821, 1241, 1722);
    public static final int[] padMarginsLayout4 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect phoneRectLayout4 = new Rect(256, 1158, 1210, 2112);
    public static final int[] phoneMarginsLayout4 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    //layout 5
    private static int screenWidthPadLayout5 = 1592;
    private static int screenHeightPadLayout5 = 2123;
    public static final Rect defaultRectLayout5 = new Rect(216, 558, 524, 950);
    public static final int[] defaultMarginsLayout5 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect padRectLayout5 = new Rect(544, 890, 1030, 1509);
    public static final int[] padMarginsLayout5 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect phoneRectLayout5 = new Rect(460, 1212, 1014, 1905);
    public static final int[] phoneMarginsLayout5 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    //layout 6 (also used by layout 10)
    private static int screenWidthPadLayout6 = 1536;
    private static int screenHeightPadLayout6 = 2048;
    public static final Rect defaultRectLayout6 = new Rect(206, 338, 565, 874);
    public static final int[] defaultMarginsLayout6 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect padRectLayout6 = new Rect(452, 460, 1128, 1464);
    public static final int[] padMarginsLayout6 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect phoneRectLayout6 = new Rect(354, 828, 1110, 1962);
    public static final int[] phoneMarginsLayout6 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    //layout 7, US
    private static int screenWidthUsPadLayout7 = 1536;
    private static int screenHeightUsPadLayout7 = 2048;
    public static final Rect usRectLayout7 = new Rect(94, 420, 692, 1021);
    public static final int[] usMarginsLayout7 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect usPadRectLayout7 = new Rect(338, 646, 1256, 1570);
    public static final int[] usPadMarginsLayout7 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect usPhoneRectLayout7 = new Rect(225, 878, 1317, 2165);
    public static final int[] usPhoneMarginsLayout7 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    //layout 7, other regions
    private static int screenWidthPadLayout7 = 1536;
    private static int screenHeightPadLayout7 = 2048;
    /**
     * applyLayoutType7 uses this intl set when RegionChecks.isUS() is false. The pad reference
     * size for this set has the same values as the US pad pair.
     */
    public static final Rect intlRectLayout7 = new Rect(65, 352, 684, 909);
    public static final int[] intlMarginsLayout7 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect intlPadRectLayout7 = new Rect(346, 733, 1172, 1476);
    public static final int[] intlPadMarginsLayout7 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect intlPhoneRectLayout7 = new Rect(126, 966, 1256, 1983);
    public static final int[] intlPhoneMarginsLayout7 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    //layout 8
    private static int screenWidthPadLayout8 = 1536;
    private static int screenHeightPadLayout8 = 2048;
    public static final Rect rectLayout8 = new Rect(190, 365, 598, 936);
    public static final int[] marginsLayout8 = new int[]{0, 6, -18, 0, 0, -49, 20, -29};

    public static final Rect padRectLayout8 = new Rect(486, 559, 1109, 1431);
    public static final int[] padMarginsLayout8 = new int[]{0, 11, -26, 0, 0, -70, 27, -40};

    public static final Rect phoneRectLayout8 = new Rect(310, 810, 1214, 2076);
    public static final int[] phoneMarginsLayout8 = new int[]{0, 12, -42, 0, 0, -104, 42, -60};

    //layout 9
    private static int screenWidthPadLayout9 = 1536;
    private static int screenHeightPadLayout9 = 2048;
    public static final Rect rectLayout9 = new Rect(153, 335, 580, 867);
    public static final int[] marginsLayout9 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect padRectLayout9 = new Rect(444, 514, 1098, 1331);
    public static final int[] padMarginsLayout9 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect phoneRectLayout9 = new Rect(242, 730, 1204, 1938);
    public static final int[] phoneMarginsLayout9 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    //layout 12
    private static int screenWidthPadLayout12 = 1536;
    private static int screenHeightPadLayout12 = 2048;
    public static final Rect rectLayout12 = new Rect(317, 741, 523, 1035);
    public static final int[] marginsLayout12 = new int[]{0, 6, -33, 0, 0, -59, 31, -36};

    public static final Rect padRectLayout12 = new Rect(688, 1111, 1012, 1573);
    public static final int[] padMarginsLayout12 = new int[]{0, 11, -52, 0, 0, -93, 48, -58};

    public static final Rect phoneRectLayout12 = new Rect(633, 1530, 1061, 2141);
    public static final int[] phoneMarginsLayout12 = new int[]{0, 16, -66, 0, 0, -115, 62, -66};

    //layout 20
    private static int screenWidthPadLayout20 = 1536;
    private static int screenHeightPadLayout20 = 2048;
    public static final Rect rectLayout20 = new Rect(84, 550, 657, 1081);
    public static final int[] marginsLayout20 = new int[]{9, 4, 9, 4, -38, 4, -41, 4};

    public static final Rect padRectLayout20 = new Rect(320, 804, 1221, 1638);
    public static final int[] padMarginsLayout20 = new int[]{16, 8, 16, 8, -56, 8, -58, 8};

    public static final Rect phoneRectLayout20 = new Rect(150, 1263, 1280, 2318);
    public static final int[] phoneMarginsLayout20 = new int[]{19, 4, 25, 4, -78, 4, -71, 4};

    //layout 13
    public static final Rect rectLayout13 = new Rect(120, 440, 600, 1092);
    /**
     * Layouts 13 to 16 have no reference-size fields of their own. Their methods use the PadA pair
     * for pads, Phone12 for 1x2 phones (PhoneB for layout 16) and PhoneDefault otherwise.
     */
    public static final int[] marginsLayout13 = new int[]{-37, 0, 0, -25, 30, 0, 0, 28};

    public static final Rect padRectLayout13 = new Rect(350, 650, 1116, 1694);
    public static final int[] padMarginsLayout13 = new int[]{-60, 0, 0, -45, 50, 0, 0, 44};

    public static final Rect phoneRectLayout13 = new Rect(209, 983, 1204, 2339);
    public static final int[] phoneMarginsLayout13 = new int[]{-74, 0, 0, -52, 64, 0, 0, 57};

    //layout 14
    public static final Rect rectLayout14 = new Rect(171, 699, 532, 1131);
    public static final int[] marginsLayout14 = new int[]{0, 0, -27, 13, -15, -12, 0, -29};

    public static final Rect padRectLayout14 = new Rect(417, 1043, 1092, 1790);
    public static final int[] padMarginsLayout14 = new int[]{0, 0, -48, 21, -48, -24, 0, -51};

    public static final Rect phoneRectLayout14 = new Rect(260, 1516, 1108, 2456);
    public static final int[] phoneMarginsLayout14 = new int[]{0, 0, -40, 24, -40, 0, 0, -56};

    //layout 15, rotation of each photo slot
    public static final float[] slotRotationsLayout15 = new float[]{19, -68, 53, -18, 0, -51.5f, 50.5f};

    //layout 15
    public static final Rect rectLayout15 = new Rect(-1, 648, 604, 1122);
    public static final int[] marginsLayout15 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * placePhotoSlots fills these layout 15 slots. Index 0 gets a copy of the whole framed photo,
     * and each later index gets a slice cut from that photo. Slot i is rotated by
     * slotRotationsLayout15[i]. The slice loop reads index i up to
     * UpsellTemplate.setAPoints.length, so this array and the rotation array both need at least
     * that many entries plus one.
     */
    public static final Rect[] photoRectsLayout15 = new Rect[]{
            new Rect(431, 529, 756, 775),
            new Rect(421, 1092, 475, 1144),
            new Rect(533, 1077, 587, 1129),
            new Rect(637, 1031, 691, 1083),
            new Rect(687, 1006, 741, 1058),
            new Rect(646, 964, 700, 1016),
            new Rect(656, 911, 710, 963)
    };

    public static final Rect padRectLayout15 = new Rect(288, 1013, 1140, 1680);
    public static final int[] padMarginsLayout15 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect[] padPhotoRectsLayout15 = new Rect[]{
            new Rect(907, 838, 1348, 1190),
            new Rect(888, 1640, 963, 1721),
            new Rect(1045, 1617, 1120, 1689),
            new Rect(1192, 1553, 1267, 1625),
            new Rect(1260, 1519, 1335, 1591),
            new Rect(1205, 1457, 1280, 1529),
            new Rect(1219, 1382, 1294, 1454)
    };

    public static final Rect phoneRectLayout15 = new Rect(29, 1416, 1158, 2303);
    public static final int[] phoneMarginsLayout15 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect[] phonePhotoRectsLayout15 = new Rect[]{
            new Rect(842, 1190, 1440, 1665),
            new Rect(819, 2251, 928, 2356),
            new Rect(1028, 2217, 1137, 2322),
            new Rect(1224, 2129, 1333, 2234),
            new Rect(1317, 2083, 1426, 2188),
            new Rect(1238, 2003, 1347, 2108),
            new Rect(1257, 1905, 1366, 2010)
    };

    /**
     * applyLayoutType16 draws one preview photo per entry, using the entry as that photo's
     * rotation. The array length (three) therefore sets how many photos appear and must not exceed
     * the length of the photoRects table in use.
     */
    public static final float[] photoRotations = new float[]{-7.2f, 8.6f, 6.1f};

    //layout 16
    public static final int[] marginsLayout16 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Layout 16 has no single frame rect. Each rect here positions one of its three preview
     * photos, in the same reference pixels as the other tables.
     */
    public static final Rect[] photoRectsLayout16 = new Rect[]{
            new Rect(259, 440, 474, 765),
            new Rect(567, 610, 776, 908),
            new Rect(217, 844, 520, 1046)
    };

    public static final int[] padMarginsLayout16 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect[] padPhotoRectsLayout16 = new Rect[]{
            new Rect(553, 565, 906, 1090),
            new Rect(1015, 616, 1358, 1114),
            new Rect(503, 1192, 1107, 1531)
    };

    public static final int[] phoneMarginsLayout16 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect[] phonePhotoRectsLayout16 = new Rect[]{
            new Rect(417, 788, 903, 1510),
            new Rect(993, 987, 1456, 1668),
            new Rect(373, 1750, 1064, 2216)
    };

    /**
     * bgImageView shows the offer artwork and is also the view that the artwork URL loads into.
     * bannerImageView and secondaryImageView are two banner slots that layouts choose between.
     * bannerContainer receives the LiveBannerView that loadBannerFromUrl builds for JSON banners.
     */
    private ImageView bgImageView, bannerImageView, secondaryImageView;
    private FrameLayout bannerContainer;
    /**
     * The single framed-photo view used by most layouts. onCreate hides it first, and only the
     * layout methods that frame a photo show it again. Layouts 16, 17, 18 and 24 keep it hidden.
     */
    private CustomPhotoView itemPhotoView;
    /**
     * Holds CustomPhotoView children created at run time: one per preview photo for layout 16, and
     * the slot photos that placePhotoSlots adds for layout 15.
     */
    private FrameLayout photoContainer;
    private View buttonPanel;
    /**
     * Shown only in the POST_PCU_BEFORE_CHECKOUT upsell group. There, a tap on it is routed to
     * onBackPressed.
     */
    private LinearLayout clickOverlay;

    protected Checkout.PayMethod payMethod;
    /**
     * Decoding options for cart photos: no memory or disk cache, RGB_565 and power-of-two
     * sampling. They are built in onCreate before any layout method can start placeItemPhoto,
     * which uses them.
     */
    ImageOptions imageOptions;
    Button actionButton;
    TextView skipTextView;

    /**
     * Reference artwork size chosen by the current layout method. ratio = background width ÷
     * layoutWidth converts every table coordinate into view pixels. Screen 11 never sets these
     * fields, so they stay 0.
     */
    private int layoutWidth, layoutHeight;

    /**
     * Set by a layout method before its image loads start. The load callbacks read these fields
     * when they run, not when they were registered.
     */
    private Rect frameRect;
    private int[] frameMargins;
    /**
     * Only layouts 15 and 16 assign this array. It stays null for every other layout.
     */
    private Rect[] photoRects;

    /**
     * Created lazily by showProgress. hideProgress sets it back to null after an actual dismiss.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Layout id from the INTENT_PARAM_SRCEEN extra. It is −1 when the extra is absent, which lands
     * in the final else branch of onCreate.
     */
    private int screenSource = 0;
    /**
     * Read from the intent only in the screen 0 branch, so every other layout keeps CHECKOUT.
     */
    private UpsellSource fromSource = UpsellSource.CHECKOUT;
    protected boolean fromMyDeals = false;

    /**
     * Filled from the default display in onCreate before any sizing code reads widthPixels.
     */
    DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Extra rotation for the single framed photo. It stays 0 unless applyLayoutType15 sets −12.
     */
    private float photoRotationOffset = 0;

    /**
     * The cart items to preview. Holds the cart's items, or its selected items when that list is
     * null or empty. It can still end up null or empty, and the getters below then return null.
     */
    private List<MDCart.MDCartItem> cartItems = null;

    /**
     * The branch runs first, then the shared tail. The tail sets the back overlay by upsell group
     * and sends one ItemView tracking event. A return inside the listed-layout branch skips that
     * tail.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_full_screen_image);
        // A touch on the background hides the status bar again. Returning false leaves the event
        // unconsumed, so other handlers still receive it.
        findViewById(AppResources.Ids.background_layer).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking drops the pointer-index bits, so only the action code is compared.
                final int action = (event.getAction() & MotionEvent.ACTION_MASK);

                if (action == MotionEvent.ACTION_DOWN) {
                    ScreenLog.debug(MDActivity.TAG, "onBackground image touch DOWN");
                    StatusBarUtils.hideStatusBar(MDFullScreenImageActivity.this);
                }
                return false;
            }
        });

        screenSource = getIntent().getIntExtra("INTENT_PARAM_SRCEEN", -1);
        fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);

        // Prefers the cart's full item list and falls back to its selected items only when that
        // list is null or empty.
        cartItems = MDCart.getInstance().getItems();
        if(cartItems == null || cartItems.isEmpty()) cartItems = MDCart.getInstance().getSelectedItems();

        bgImageView = (ImageView)findViewById(AppResources.Ids.background_image);
        bannerImageView = (ImageView)findViewById(AppResources.Ids.banner_image);
        secondaryImageView = (ImageView)findViewById(AppResources.Ids.secondary_banner_image);
        bannerContainer = (FrameLayout)findViewById(AppResources.Ids.banner_container);
        itemPhotoView = (CustomPhotoView)findViewById(AppResources.Ids.item_photo);
        // Both views start hidden. Each layout method turns on the ones it uses, so screen 0,
        // screen 11 and unknown ids never show them.
        bannerImageView.setVisibility(View.GONE);
        itemPhotoView.setVisibility(View.GONE);
        buttonPanel = findViewById(AppResources.Ids.button_panel);
        photoContainer = (FrameLayout) findViewById(AppResources.Ids.photo_container);
        clickOverlay = (LinearLayout) findViewById(AppResources.Ids.back_layout);

        // Must run before sizeImageForDevice or any applyLayoutType method, because they all read
        // widthPixels.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        imageOptions = new ImageOptions.Builder()
                .setEmptyImage(AppResources.DrawableIds.image_loading)
                .setErrorImage(AppResources.DrawableIds.image_failed)
                .resetViewBeforeLoading(true)
                .setCacheInMemory(false)
                .setCacheOnDisk(false)
                .setBitmapConfig(Bitmap.Config.RGB_565)
                .setDisplayer(new BitmapDisplayer())
                .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // Screen 0 is the holiday card welcome. It sets the notice and cache flags, sizes the
        // background with the generic device sizes, and shows the button panel only after prices
        // are ready.
        if(screenSource == 0) {
            Serializable fromSer = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
            if(fromSer != null) {
                fromSource = (UpsellSource) fromSer;
            }

            // The notice flag is set true only when nothing is stored under the key and the entry
            // was not the drawer. The next check forces it false for a drawer entry, so a drawer
            // entry always leaves false.
            if(SecurePreferences.instance().getString("holidaycard_notice", (String) null) == null && UpsellSource.LEFT_DRAWER != fromSource) {
                SecurePreferences.instance().putBoolean("holidaycard_notice", true);
            }

            if(UpsellSource.LEFT_DRAWER == fromSource) {
                SecurePreferences.instance().putBoolean("holidaycard_notice", false);
            }

            // The order is marked as having a pending upsell here only for checkout entries. The
            // upsell branch marks it unconditionally at its end.
            if(fromSource != null && fromSource == UpsellSource.CHECKOUT) {
                MyDealsUpsellManager.getInstance().markOrderPendingUpsell();
            }

            // Records that this welcome has been shown and stores last-clicked value 4 for the
            // current holiday id. On its fallback path the skip link overwrites the value with 1.
            MDCardCacheManager.getInstance().setPCUShown(true);
            MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 4);

            // Sets layoutWidth and layoutHeight from the device type, which the next line copies
            // for the price callback.
            sizeImageForDevice();

            // Copied into final locals so the anonymous price listener can capture them.
            final int wb = layoutWidth, hb = layoutHeight;

            // Hidden until showWelcomeButton reveals it after the prices are known.
            buttonPanel.setVisibility(View.GONE);

            final Button welcomeButton = (Button) buttonPanel.findViewById(AppResources.Ids.action_button);
            // Both paths show the progress dialog first. showWelcomeButton hides it again only
            // when the welcome artwork finishes loading. When prices are not ready, the listener
            // shows the button after HolidayCardPriceLoader.update() reports them; otherwise the
            // button is shown at once.
            if(!HolidayCardPriceLoader.isReady()){
                showProgress();
                HolidayCardPriceLoader.regListener(new HolidayCardPriceLoader.PriceReadyListener() {
                    @Override
                    public void onPriceReady() {
                        showWelcomeButton(welcomeButton, wb, hb);
                    }
                });
                HolidayCardPriceLoader.update();
            }else{
                showProgress();
                showWelcomeButton(welcomeButton, wb, hb);
            }

            // Opens the holiday card screen with this entry's source and My Deals flag. It also
            // sets the flag saying screen 0 was shown.
            welcomeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mdHolidayCardActivity = new Intent(MDFullScreenImageActivity.this, MDHolidayCardActivity.class);
                    mdHolidayCardActivity.putExtra("INTENT_PARAM_FROM", fromSource);
                    mdHolidayCardActivity.putExtra("INTENT_PARAM_HAS_SCREEN_0", true);
                    mdHolidayCardActivity.putExtra("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
                    mdHolidayCardActivity.addCategory("android.intent.category.DEFAULT");
                    startActivity(mdHolidayCardActivity);
                    // Finishing here removes the welcome from the back stack, so pressing back on
                    // the holiday card screen does not return to it.
                    finish();
                }
            });

            skipTextView = (TextView) buttonPanel.findViewById(AppResources.Ids.no_thanks_text);

            // The server colour is applied only when the colour string is non-empty.
            // DeviceUtils.colorWithHexString converts it to an int colour.
            if(!TextUtils.isEmpty(HolidayCardPriceLoader.getPcu_welcome_no_thanks_color())){
                skipTextView.setTextColor(DeviceUtils.colorWithHexString(HolidayCardPriceLoader.getPcu_welcome_no_thanks_color()));
            }

            // Paint.setFlags replaces every paint flag with just the underline flag, so
            // anti-aliasing has to be turned back on by the next call.
            skipTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            skipTextView.getPaint().setAntiAlias(true);
            skipTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A drawer entry simply closes. Otherwise, pending enabled upsells hand the
                        // flow back to the host (which opens the deals list once), or close when
                        // the screen was opened from My Deals.
                        // Failing that, the holiday card is marked and navigation returns through
                        // the PCU source.
                        if(fromSource == UpsellSource.LEFT_DRAWER) {
                            finish();
                        } else {
                            if(MyDealsUpsellManager.getInstance().hasPendingUpsells() && MyDealsUpsellManager.getInstance().isUpsellEnabled()) {
                                if(fromMyDeals) {
                                    finish();
                                }
                                else {
                                    AppNavigator.myDealsBack(AppNavigator.NavigationSource.PCU, null);
                                    finish();
                                }
                            }
                            else {
                                // Fallback path with no pending enabled upsells: last-clicked
                                // becomes 1 and the notice flag gets the same conditional set as
                                // at entry. The activity is not finished on this path; only
                                // AppNavigator.myDealsBack runs.
                                MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 1);
                                if(SecurePreferences.instance().getString("holidaycard_notice", (String) null) == null && fromSource != UpsellSource.LEFT_DRAWER) {
                                    SecurePreferences.instance().putBoolean("holidaycard_notice", true);
                                }
                                AppNavigator.myDealsBack(AppNavigator.NavigationSource.PCU, null);
                            }
                        }
                    } catch(Exception ex) {
                        // Any exception in the navigation above is only printed. The click then
                        // has no visible effect.
                        ex.printStackTrace();
                    }
                }
            });

            // The deals dialog is skipped for My Deals and drawer entries. runOnUiThread runs the
            // action immediately here, because onCreate is already on the UI thread.
            if(!fromMyDeals && fromSource != UpsellSource.LEFT_DRAWER) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DealsDialog.showWindow(MDFullScreenImageActivity.this);
                    }
                });
            }

        } else if(screenSource == 2 ||
                screenSource == 3 ||
                screenSource == 4 ||
                screenSource == 5 ||
                screenSource == 6 ||
                screenSource == 8 ||
                screenSource == 9 ||
                screenSource == 10 ||
                screenSource == 11 ||
                screenSource == 12 ||
                screenSource == 20 ||
                screenSource == 13 ||
                screenSource == 14 ||
                screenSource == 15 ||
                screenSource == 16 ||
                screenSource == 18 ||
                screenSource == 7 ||
                screenSource == 17 ||
                screenSource == 24) {

            // Every id in the list needs a current offer. Without one, the activity finishes
            // before any listener is set, and the return also skips the overlay and tracking tail.
            // Every later getCurrentOffer() call in this branch depends on this check.
            if(MyDealsUpsellManager.getInstance().getCurrentOffer() == null) {
                finish();
                return;
            }

            findViewById(AppResources.Ids.content_layout).setBackgroundColor(0xfdfefe);

            actionButton = (Button) buttonPanel.findViewById(AppResources.Ids.action_button);
            // Ids 3, 10, 13 and 24 open the template-based upsell screen; the other ids open
            // MDUpsellActivity. Either way the order extras this activity received are forwarded
            // unchanged, and absent extras are forwarded as null.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shipping method is read from the cart when the button is tapped, not
                    // when the screen was built.
                    final String shippingMethod = MDCart.getInstance().getShippingMethod();

                    Intent mdUpsellActivity;
                    if(screenSource == 3 || screenSource == 10 || screenSource == 13 || screenSource == 24) {
                        mdUpsellActivity = new Intent(MDFullScreenImageActivity.this, MDUpsellTemplateActivity.class);
                    } else {
                        mdUpsellActivity = new Intent(MDFullScreenImageActivity.this, MDUpsellActivity.class);
                    }

                    mdUpsellActivity.putExtra("orderInfo", getIntent().getStringExtra("orderInfo"));
                    mdUpsellActivity.putExtra("OrderSummary", getIntent().getSerializableExtra("OrderSummary"));
                    mdUpsellActivity.putExtra("ShippingMethod", shippingMethod);
                    mdUpsellActivity.putExtra("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);

                    mdUpsellActivity.putExtra("PayMethod", getIntent().getSerializableExtra("PayMethod"));
                    mdUpsellActivity.putExtra("INTENT_PARAM_PRODUCT", getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT"));
                    mdUpsellActivity.addCategory("android.intent.category.DEFAULT");
                    startActivity(mdUpsellActivity);

                    UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentOffer();
                    String choice = null;

                    // Only the first product supplies the tracking choice. On screen 24, a first
                    // product with sku giftblanket also posts a VIEWINSTORE choice. With no
                    // products, the choice is tracked as null.
                    if(offer.getProducts() != null && offer.getProducts().size() > 0) {
                        UpsellProductFactory.ProductConfig product = offer.getProducts().get(0);
                        choice = product.getProductId();

                        if(screenSource == 24) {
                            if("giftblanket".equals(product.getSku())) {
                                MDBasePCUActivity.postChoice(offer.getProductType(), "VIEWINSTORE");
                            }
                        }
                    }

                    trackPcuEvent(TrackingManager.EventType.ItemClick, offer.getType().getName(), choice);

                    // In the POST_PCU_BEFORE_CHECKOUT group this screen stays under the screen
                    // just started. In every other group it finishes right after starting it.
                    if(DeeplinkUtils.POST_PCU_BEFORE_CHECKOUT != MyDealsUpsellManager.getInstance().getGroup()) {
                        finish();
                    }
                }
            });

            skipTextView = (TextView) buttonPanel.findViewById(AppResources.Ids.no_thanks_text);

            // The link colour comes from the first product's no-thanks colour and is applied only
            // when that string is non-empty.
            if(MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts() != null && MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts().size() > 0
                    && !TextUtils.isEmpty(MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts().get(0).getNoThanksColor())){
                int textColor = DeviceUtils.colorWithHexString(MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts().get(0).getNoThanksColor());
                skipTextView.setTextColor(textColor);
            }

            skipTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            skipTextView.getPaint().setAntiAlias(true);
            // Order matters in this handler. Screen 10 first sends its mug tracking, and screen 24
            // opened from My Deals closes immediately. Otherwise pending enabled upsells open the
            // deals list and anything else goes to myDealsNoThanks. For screen 24, a giftblanket
            // NOTHANKS choice is posted last, so it is never posted on the early-return path.
            skipTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(screenSource == 10) {
                            // The mug tracking result and errors are only logged; navigation
                            // continues without waiting for them.
                            TrackingManager.getInstance().trackMug("no_thanks", new ApiCallback() {

                                @Override
                                public void onSuccess(Object o) {
                                    JSONObject result = (JSONObject) o;
                                    handleJson(result);
                                }

                                public void handleJson(JSONObject result) {
                                    ScreenLog.debug("trackMugs", "result = " + result);
                                }

                                @Override
                                public void onFailure(String erMsg) {
                                    ScreenLog.debug("trackMugs", "result = " + erMsg);
                                }

                                @Override
                                public void onFinish() {

                                }
                            });
                        }

                        if(screenSource == 24 && fromMyDeals) {
                            finish();
                            return;
                        }

                        if(MyDealsUpsellManager.getInstance().hasPendingUpsells() && MyDealsUpsellManager.getInstance().isUpsellEnabled()) {
                            // openMyDealsList does not call finish(). Its CLEAR_TOP flag closes
                            // this screen only if a deals list instance is already below it in the
                            // task.
                            openMyDealsList();
                        }
                        else {
                            AppNavigator.myDealsNoThanks(MDFullScreenImageActivity.this);
                        }

                        if(screenSource == 24) {
                            UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentOffer();

                            if(offer.getProducts() != null && offer.getProducts().size() > 0) {
                                UpsellProductFactory.ProductConfig product = offer.getProducts().get(0);

                                if("giftblanket".equals(product.getSku())) {
                                    MDBasePCUActivity.postChoice(offer.getProductType(), "NOTHANKS");
                                }
                            }
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Each case runs the matching layout builder, which must assign the reference size and
            // frame fields before starting its image loads. Ids 6 and 10 share the layout 6
            // tables.
            switch(screenSource) {
                case 2:
                    applyLayoutType2();
                    break;
                case 3:
                    applyLayoutType3();
                    break;
                case 4:
                    applyLayoutType4();
                    break;
                case 5:
                    applyLayoutType5();
                    break;
                case 6:
                    applyLayoutType6();
                    break;
                case 7:
                    applyLayoutType7();
                    break;
                case 8:
                    applyLayoutType8();
                    break;
                case 9:
                    applyLayoutType9();
                    break;
                case 10:
                    applyLayoutType10();
                    break;
                // Screen 11 builds no layout. The background is not resized, both photo views stay
                // hidden, and only the shared button and link setup applies.
                case 11:
                    break;
                case 12:
                    applyLayoutType12();
                    break;
                case 13:
                    applyLayoutType13();
                    break;
                case 14:
                    applyLayoutType14();
                    break;
                case 15:
                    applyLayoutType15();
                    break;
                case 16:
                    applyLayoutType16();
                    break;
                case 17:
                    applyLayoutType17();
                    break;
                case 18:
                    applyLayoutType18();
                    break;
                case 20:
                    applyLayoutType20();
                    break;
                // Screen 24 adds more after its layout: for a giftblanket first product it shows
                // the deals dialog and posts SEEN. It also hides the no-thanks link when the extra
                // welcome template has a no_thanks cell marked not visible.
                case 24:
                    applyLayoutType24();

                    UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentOffer();

                    if(offer.getProducts() != null && offer.getProducts().size() > 0) {
                        UpsellProductFactory.ProductConfig product = offer.getProducts().get(0);

                        if("giftblanket".equals(product.getSku())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DealsDialog.showWindow(MDFullScreenImageActivity.this);
                                }
                            });

                            MDBasePCUActivity.postChoice(offer.getProductType(), "SEEN");
                        }
                    }

                    HashMap<String, DynamicProductDesign> extraTemplates = DynamicTemplateManager.getInstance().getExtraTemplates();
                    DynamicProductDesign welcome;

                    if(extraTemplates != null && extraTemplates.containsKey("welcome")) {
                        welcome = extraTemplates.get("welcome");

                        if(welcome != null) {
                            DynamicProductDesign.UiCellProperty noThanksSetting = welcome.uiCells.get("no_thanks");

                            // The link is hidden only when the cell setting exists and is
                            // explicitly not visible. A missing template, welcome entry or cell
                            // leaves it shown.
                            if(noThanksSetting != null && !noThanksSetting.visible) {
                                skipTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                default:
                    sizeImageForDevice();
                    break;
            }

            // Server button colour and text override whatever the layout set. Screen 2 is
            // excluded, so it always keeps its own defaults. A non-empty colour here replaces the
            // fixed tints that layouts 12, 16, 17 and 20 applied.
            if(MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts() != null && MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts().size() > 0
                    && screenSource != 2) {
                String actionButtonColor = MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts().get(0).getButtonColor();
                if(!TextUtils.isEmpty(actionButtonColor)) {
                    int color = DeviceUtils.colorWithHexString(actionButtonColor);
                    ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(color));
                }

                String actionButtonText = MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts().get(0).getButtonText();
                if(!TextUtils.isEmpty(actionButtonText)) {
                    actionButton.setText(actionButtonText);
                }
            }

            // Marked after the layout is built, whatever the entry source.
            MyDealsUpsellManager.getInstance().markOrderPendingUpsell();
        } else {
            // Any other id, including the −1 default, shows only the device-sized background with
            // the button panel invisible but still taking up space.
            sizeImageForDevice();
            buttonPanel.setVisibility(View.INVISIBLE);
        }

        // The overlay and onBackPressed use the same group test, so the overlay only appears when
        // back actually has an effect.
        if(DeeplinkUtils.POST_PCU_BEFORE_CHECKOUT == MyDealsUpsellManager.getInstance().getGroup()) {
            clickOverlay.setVisibility(View.VISIBLE);
            clickOverlay.setOnClickListener(this::onBackClicked);
        } else {
            clickOverlay.setVisibility(View.GONE);
        }

        // Screen 0 does not require an offer, so the product type and choice are sent as null when
        // there is none.
        UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentOffer();
        String productId = offer != null && offer.getProducts() != null && offer.getProducts().size() > 0
                ? offer.getProducts().get(0).getProductId() : null;
        trackPcuEvent(TrackingManager.EventType.ItemView, offer != null ? offer.getType().getName() : null, productId);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Loads the welcome artwork into the background at reference size wb × hb and hides the
     * progress dialog when that load completes. It then applies the server button colours and
     * shows the panel. The panel can therefore become visible before the artwork finishes loading.
     */
    private void showWelcomeButton(Button btn, int wb, int hb){
        BannerLoader.getInstance().loadBannerSized(HolidayCardPriceLoader.getPcu_infoImageUrl(), new ImageSize(wb, hb), bgImageView, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                hideProgress();
            }
        });

        if(!TextUtils.isEmpty(HolidayCardPriceLoader.getPcu_welcome_btn_color())){
            ViewCompat.setBackgroundTintList(btn, ColorStateList.valueOf(DeviceUtils.colorWithHexString(HolidayCardPriceLoader.getPcu_welcome_btn_color())));
        }
        if(!TextUtils.isEmpty(HolidayCardPriceLoader.getPcu_welcome_btn_text_color())){
            btn.setTextColor(DeviceUtils.colorWithHexString(HolidayCardPriceLoader.getPcu_welcome_btn_text_color()));
        }
        buttonPanel.setVisibility(View.VISIBLE);
    }

    /**
     * recreate() runs the whole of onCreate again, so views, listeners and the layout choice are
     * all rebuilt from the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        recreate();
    }

    /**
     * Generic sizing for screens without a frame. It picks the reference size by device type, sets
     * the background width to the screen width and scales the height to keep the reference aspect.
     */
    private void sizeImageForDevice() {
        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadA;
                layoutHeight = screenHeightPadA;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                break;
        }

        FrameLayout.LayoutParams bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        // Integer math with the multiplication first; for example a 720-wide 1x2 phone gets 720 ×
        // 2960 ÷ 1440 = 1480.
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);
    }

    /**
     * Loads one cart photo and, once it is decoded, sizes and positions the wrapper view over the
     * frame, builds an edit helper for the item and sets the photo up in frame mode. photoRect and
     * margins are in reference pixels; ratio converts them to view pixels. The product's safe area
     * enlarges the view equally on every side of the frame.
     */
    private void placeItemPhoto(final MDCart.MDCartItem item, final CustomPhotoView wrapper, final float ratio, final Rect photoRect,
                                final int[] margins, final float rotateOffset) {
        // The decode target is the frame in view pixels; for example a 311 × 311 frame at ratio
        // 1.44 requests 447 × 447.
        ImageSize itemPhotoSize = new ImageSize(
                (int)(photoRect.width() * ratio),
                (int)(photoRect.height() * ratio)
        );

        ImageViewAware ia = new ImageViewAware(itemPhotoSize, ViewScaleType.fromImageView(wrapper));

        ImageLoader.getInstance().displayIntoHolder(item.getUri(), ia, imageOptions, new ImageLoadingListener2() {
            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                // A failed decode leaves the wrapper untouched, with no edit helper and no photo.
                if(loadedImage == null) return;

                // All sizing inputs come from the first product of the current offer: page width
                // and height strings, canvas size and safe-area values.
                final List<UpsellProductFactory.ProductConfig> productSources = MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts();
                final UpsellProductFactory.ProductConfig cfg = productSources.get(0);

                // Width and height arrive as strings. A null or non-numeric value makes parseFloat
                // throw inside this callback.
                float sliceW = Float.parseFloat(cfg.getWidth());
                float sliceH = Float.parseFloat(cfg.getHeight());
                float canvasW = (float)cfg.getCanvasWidth();
                float canvasH = (float)cfg.getCanvasHeight();
                float offsetX = (float)(cfg.getSafeAreaX() * 2.0); // *2 because the value covers one side of the canvas.
                float offsetY = (float)(cfg.getSafeAreaY() * 2.0);

                float pageW;
                float pageH;
                // Swap width and height when the frame and the canvas have different orientations
                if(photoRect.width() > photoRect.height() && canvasW < canvasH
                        || photoRect.width() < photoRect.height() && canvasW > canvasH) {
                    // Example: a landscape frame of 325 × 246 with a canvas 1000 wide and 1500
                    // high takes this swap, so page size, canvas size and safe-area offsets all
                    // turn landscape. A square frame never swaps, because neither strict
                    // comparison holds.
                    pageW = sliceH;
                    pageH = sliceW;

                    float tmp = canvasW;
                    canvasW = canvasH;
                    canvasH = tmp;

                    tmp = offsetX;
                    offsetX = offsetY;
                    offsetY = tmp;
                }
                else {
                    pageW = sliceW;
                    pageH = sliceH;
                }

                // Converts the doubled safe area from canvas units into frame units, giving 0 when
                // the canvas size is 0. Example: frame width 311, canvas width 1000, safe area X
                // 20 → offsetX 40 → offsetW = 311 ÷ 1000 × 40 = 12.44.
                float offsetW = (canvasW == 0) ? 0 : photoRect.width() / canvasW * offsetX;
                float offsetH = (canvasH == 0) ? 0 : photoRect.height() / canvasH * offsetY;

                FrameLayout.LayoutParams photoViewParams = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
                // A view without layout params gets fresh wrap-content params, whose size and
                // margins are overwritten just below.
                if(photoViewParams == null) {
                    photoViewParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                // The view grows by the full safe-area amount while the margins move it up and
                // left by half, which centres the growth on the frame. Continuing at ratio 1.44:
                // width (311 + 12.44) × 1.44 = 465, left margin (224 − 6.22) × 1.44 = 313.
                photoViewParams.width = (int) ((photoRect.width() + offsetW) * ratio);
                photoViewParams.height = (int) ((photoRect.height() + offsetH) * ratio);

                photoViewParams.leftMargin = (int) ((photoRect.left - offsetW / 2) * ratio);
                photoViewParams.topMargin = (int) ((photoRect.top - offsetH / 2) * ratio);
                wrapper.setLayoutParams(photoViewParams);

                // Built from the possibly swapped page size. Its name, width and height feed the
                // edit helper below.
                SizeCatalog.SizeDescription descImp = SizeCatalog.createSizeDescription(cfg.getSizeText(), (int) (pageW * pageH),
                        Math.round(pageW), Math.round(pageH), pageW, pageH, 105);

                float edited_page_size_width = descImp.width;
                float edited_page_size_height = descImp.height;

                MDPhotoEditHelper phEditHelper;
                // Journal, ornament and wooden heart products give the edit helper a page size
                // equal to the view size. Every other product uses the width and height from the
                // size description.
                if(MyDealsUpsellManager.getInstance().getCurrentOffer().getProductType() == ProductType.JOURNAL
                        || MyDealsUpsellManager.getInstance().getCurrentOffer().getProductType() == ProductType.ORNAMENT
                        || MyDealsUpsellManager.getInstance().getCurrentOffer().getProductType() == ProductType.WOODENHEART) {
                    phEditHelper = item.initEditHelperWithSizes(descImp.name, new SizeF(photoViewParams.width,
                            photoViewParams.height), new SizeF(photoViewParams.width, photoViewParams.height), new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage
                            .getHeight()), false);
                }
                else {
                    phEditHelper = item.initEditHelperWithSizes(descImp.name, new SizeF(edited_page_size_width,
                            edited_page_size_height), new SizeF(photoViewParams.width, photoViewParams.height), new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage
                            .getHeight()), false);
                }

                // Margins use the same ratio as the rect but stay as floats, so a value such as
                // −59 × 1.44 keeps its fraction.
                float[] myMargins = new float[margins.length];
                for (int i = 0; i < margins.length; i++){
                    myMargins[i] = margins[i]*ratio;
                }

                wrapper.setupPhoto(phEditHelper, loadedImage, new RectF(0, 0, photoViewParams.width, photoViewParams.height),
                        rotateOffset, myMargins, CustomPhotoView.ViewMode.FRAME_MODE);

                // Only layout 15 continues to the slot photos. It passes the unscaled safe-area
                // growth so placePhotoSlots can remove it again when cropping.
                if(screenSource == 15) {
                    placePhotoSlots(item, phEditHelper, new PointF(offsetW, offsetH), ratio, loadedImage);
                }
            }
        });
    }

    /**
     * Layout 15 only. It puts a copy of the framed photo into slot 0, crops the part of the source
     * that the edit helper currently shows, and cuts that crop into pieces at UpsellTemplate
     * positions, one per later slot. It reads itemPhotoView's layout params, so it must run after
     * placeItemPhoto has sized that view, as its call site ensures.
     */
    private void placePhotoSlots(MDCart.MDCartItem item, MDPhotoEditHelper phEditHelper,
                                 PointF deltas, float ratio, Bitmap source) {

        photoContainer.setVisibility(View.VISIBLE);

        // Slot 0 takes the full source bitmap with the same safe-area deltas and the product's
        // real size description.
        CustomPhotoView slotPhoto = new CustomPhotoView(this);
        photoContainer.addView(slotPhoto);

        placeSlotPhoto(item, slotPhoto, ratio, photoRects[0],
                new int[]{ 0, 0, 0, 0, 0, 0, 0, 0 }, slotRotationsLayout15[0], deltas, source, false);

        MDPhotoEditHelper.MDImageMeta meta = phEditHelper.getImageMeta();
        // A copy of the helper's matrix, so that passing it to createBitmap cannot change the
        // helper's own matrix.
        Matrix gestureProto = new Matrix(phEditHelper.getMatrix(meta));

        // The visible source region is the view size minus the safe-area growth in view pixels,
        // divided by the helper's scale. Example: view 465 wide, deltas.x 12.44, ratio 1.44, scale
        // 0.5 → (465 − 17.91) ÷ 0.5 = 894 bitmap pixels.
        int w = (int)((itemPhotoView.getLayoutParams().width - deltas.x * ratio) / meta.scale);
        int h = (int)((itemPhotoView.getLayoutParams().height - deltas.y * ratio) / meta.scale);

        // Offsets are taken as absolute values, so a helper offset that shifts the image left or
        // up still gives a positive start column or row.
        int x = (int)(Math.abs((meta.offsetX - deltas.x * ratio / 2) / meta.scale));
        int y = (int)(Math.abs((meta.offsetY - deltas.y * ratio / 2) / meta.scale));
        // A start position past the bitmap edge falls back to 0, and a region that runs past the
        // edge is shortened to end there.
        int x1 = x > source.getWidth() ? 0 : x;
        int y1 = y > source.getHeight() ? 0 : y;

        int w1 = (w + x > source.getWidth()) ? source.getWidth() - x : w;
        int h1 = (h + y > source.getHeight()) ? source.getHeight() - y : h;

        Bitmap sourceBM = Bitmap.createBitmap(source, x1, y1, w1, h1, gestureProto, true);

        // Slice geometry comes from UpsellTemplate's puzzle tables at index 2 and its setA points,
        // all in the template's own units. baseRatio maps those units onto the width of the
        // cropped bitmap.
        float sliceWidth = UpsellTemplate.puzzleRectsUk[2].width() - UpsellTemplate.puzzleWidthsUk[2];
        float sliceHeight = UpsellTemplate.puzzleRectsUk[2].height() - UpsellTemplate.puzzleHeightsUk[2];
        float aWidth = UpsellTemplate.setAPoint.x;
        float aHeight = UpsellTemplate.setAPoint.y;
        float baseRatio = sourceBM.getWidth() / UpsellTemplate.puzzleRectsUk[2].width();

        // Slot i (counting from 1) gets a piece the size of setAPoint scaled by baseRatio. The
        // piece sits at setAPoints[i − 1], shifted by half the gap between slice size and piece
        // size, which centres it within its slice. Pieces are clamped to the bitmap the same way
        // as the outer crop.
        for(int i = 1; i <= UpsellTemplate.setAPoints.length; i++) {
            float setX = UpsellTemplate.setAPoints[i - 1].x;
            float setY = UpsellTemplate.setAPoints[i - 1].y;

            int w_ = (int)(aWidth * baseRatio);
            int h_ = (int)(aHeight * baseRatio);

            int x_ = (int)(Math.abs((setX + (sliceWidth - aWidth) / 2) * baseRatio));
            int y_ = (int)(Math.abs((setY + (sliceHeight - aHeight) / 2) * baseRatio));
            int left = x_ > sourceBM.getWidth() ? 0 : x_;
            int top = y_ > sourceBM.getHeight() ? 0 : y_;

            if(w_ + x_ > sourceBM.getWidth()) {
                w_ = sourceBM.getWidth() - x_;
            }
            if(h_ + y_ > sourceBM.getHeight()) {
                h_ = sourceBM.getHeight() - y_;
            }

            Bitmap sliceBM = Bitmap.createBitmap(sourceBM, left, top, w_, h_);

            slotPhoto = new CustomPhotoView(this);
            photoContainer.addView(slotPhoto);

            // The slices use no safe-area deltas and pass true, so each gets the blank 1 × 1 size
            // description instead of the product's.
            placeSlotPhoto(item, slotPhoto, ratio, photoRects[i],
                    new int[]{ 0, 0, 0, 0, 0, 0, 0, 0 }, slotRotationsLayout15[i], new PointF(0, 0), sliceBM, true);
        }
    }

    /**
     * Places an already decoded bitmap without waiting for a load. It positions the view with the
     * same grow-and-centre rule as placeItemPhoto, builds a size description, creates the item's
     * edit helper and sets up the photo. Unlike placeItemPhoto, it never swaps orientation and has
     * no product-type branch. When is is true, a fixed blank size description replaces the
     * product's.
     */
    private void placeSlotPhoto(MDCart.MDCartItem item, CustomPhotoView wrapper, float ratio, Rect photoRect,
                                int[] margins, float rotateOffset, PointF delta, Bitmap source, boolean is) {
        final List<UpsellProductFactory.ProductConfig> productSources = MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts();
        final UpsellProductFactory.ProductConfig cfg;
        cfg = productSources.get(0);

        FrameLayout.LayoutParams photoViewParams = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        if(photoViewParams == null) {
            photoViewParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // delta is in reference pixels like photoRect. Slot 0 passes the safe-area growth and the
        // slices pass zero, so slices match their rects exactly.
        photoViewParams.width = (int) ((photoRect.width() + delta.x) * ratio);
        photoViewParams.height = (int) ((photoRect.height() + delta.y) * ratio);

        photoViewParams.leftMargin = (int) ((photoRect.left - delta.x / 2) * ratio);
        photoViewParams.topMargin = (int) ((photoRect.top - delta.y / 2) * ratio);

        wrapper.setLayoutParams(photoViewParams);

        SizeCatalog.SizeDescription descImp;

        if(!is) {
            // Page width and height are parsed from the first product's strings; a null or
            // non-numeric string throws here.
            descImp = SizeCatalog.createSizeDescription(cfg.getSizeText(), (int) (Float.valueOf(cfg.getWidth()) * Float.valueOf(cfg.getHeight())), Math
                    .round(Float.valueOf(cfg.getWidth())), Math.round(Float.valueOf(cfg.getHeight())), Float.valueOf(cfg.getWidth()), Float.valueOf
                    (cfg
                            .getHeight()), 105);
        }
        else {
            // With is set to true, the description uses an empty size text and a 1 × 1 page.
            descImp = SizeCatalog.createSizeDescription("", 1, "1", "1", 1, 1, 105);
        }

        float edited_page_size_width = descImp.width;
        float edited_page_size_height = descImp.height;

        MDPhotoEditHelper phEditHelper = item.initEditHelperWithSizes(descImp.name, new SizeF(edited_page_size_width, edited_page_size_height), new SizeF(photoViewParams.width, photoViewParams.height), new MDPhotoEditHelper.BitmapSize(source.getWidth(), source.getHeight()), false);

        float[] myMargins = new float[margins.length];
        for (int i = 0; i < margins.length; i++){
            myMargins[i] = margins[i]*ratio;
        }

        wrapper.setupPhoto(phEditHelper, source, new RectF(0, 0, photoViewParams.width, photoViewParams.height), rotateOffset,
                myMargins, CustomPhotoView.ViewMode.FRAME_MODE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides the status bar 200 ms after resuming. The Handler is created on the UI thread, so
        // the delayed call runs there as well.
        Handler handler = new Handler();
        handler.postDelayed(() -> hideStatusBar(), 200);
    }

    private void hideStatusBar() {
        StatusBarUtils.hideStatusBar(MDFullScreenImageActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Standard frame layout. It picks the reference size and frame tables by device type, sizes
     * the background to the screen width and loads the banner image. loadItemPhoto then loads the
     * artwork and places the framed photo. The offer's title string serves as the artwork URL and
     * its welcome URL as the banner URL.
     */
    private void applyLayoutType9() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadLayout9;
                layoutHeight = screenHeightPadLayout9;
                frameRect = padRectLayout9;
                frameMargins = padMarginsLayout9;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                frameRect = phoneRectLayout9;
                frameMargins = phoneMarginsLayout9;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameRect = rectLayout9;
                frameMargins = marginsLayout9;
                break;
        }

        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        // Only pads switch the background to centre-crop scaling. Every other device keeps the
        // view's existing scale type.
        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImageView.setVisibility(View.VISIBLE);

        // The banner is requested at 1500 × 311. fitImageToScreen then resizes the view to the
        // screen width with the bitmap's own aspect.
        BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                fitImageToScreen(v, bitmap);
            }
        });

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getDefaultCartItem(), bgParams);

        actionButton.setText(AppResources.StringIds.pcu_action_screen_9);
    }

    /**
     * Same as layout 9, except that a banner URL not ending in jpg, jpeg or png is fetched as JSON
     * and shown as a live banner. The suffix test is case-sensitive.
     */
    private void applyLayoutType8() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadLayout8;
                layoutHeight = screenHeightPadLayout8;
                frameRect = padRectLayout8;
                frameMargins = padMarginsLayout8;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                frameRect = phoneRectLayout8;
                frameMargins = phoneMarginsLayout8;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameRect = rectLayout8;
                frameMargins = marginsLayout8;
                break;
        }
        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if(bannerUrl.endsWith("jpg") ||
                bannerUrl.endsWith("jpeg") ||
                bannerUrl.endsWith("png")){
            bannerImageView.setVisibility(View.VISIBLE);
            BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1, (imageUrl, imageView, loadedImage) -> onLoadedType8(imageUrl, imageView, loadedImage));
        }else{
            bannerImageView.setVisibility(View.GONE);
            loadBannerFromUrl(bannerUrl);
        }

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getDefaultCartItem(), bgParams);

        actionButton.setText(AppResources.StringIds.pcu_action_screen_8);
    }

    private void onLoadedType8(String imageUrl, View imageView, Bitmap loadedImage) {
        fitImageToScreen(imageView, loadedImage);
    }

    // Non-image banner urls return JSON describing a live banner
    private void loadBannerFromUrl(String url){
        // A null or empty URL sends no request. On success, the response's value object is bound
        // into a new LiveBannerView appended to bannerContainer. A null result, a missing value
        // object or a failure leaves the banner area empty.
        if(!TextUtils.isEmpty(url)) {
            RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(url), new ApiCallback() {
                @Override
                public void onSuccess(Object o) {
                    JSONObject result = (JSONObject)o;
                    handleJson(result);
                }

                public void handleJson(JSONObject result) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                            (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    LiveBannerView bannerView = new LiveBannerView(MDFullScreenImageActivity.this);

                    if (result == null) {
                        return;
                    }

                    JSONObject json = result.optJSONObject("value");
                    if (json != null) {
                        bannerImageView.setVisibility(View.GONE);
                        bannerView.bindLayout(json);
                        bannerView.setLayoutParams(params);
                        bannerContainer.addView(bannerView);
                    }
                }

                @Override
                public void onFailure(String erMsg) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Same flow as layout 9, but the tables depend on the region as well as the device type. The
     * photo comes from getRegionCartItem rather than getDefaultCartItem.
     */
    private void applyLayoutType7() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        // The US and other-region tables differ only in rects; the margin arrays are all zeros in
        // both sets.
        if(RegionChecks.isUS())
        {
            switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
                case PAD_3x4:
                    layoutWidth = screenWidthUsPadLayout7;
                    layoutHeight = screenHeightUsPadLayout7;
                    frameRect = usPadRectLayout7;
                    frameMargins = usPadMarginsLayout7;
                    break;
                case PHONE_1x2:
                    layoutWidth = screenWidthPhone12;
                    layoutHeight = screenHeightPhone12;
                    frameRect = usPhoneRectLayout7;
                    frameMargins = usPhoneMarginsLayout7;
                    break;
                default:
                    layoutWidth = screenWidthPhoneDefault;
                    layoutHeight = screenHeightPhoneDefault;
                    frameRect = usRectLayout7;
                    frameMargins = usMarginsLayout7;
                    break;
            }
        }
        else
        {
            switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
                case PAD_3x4:
                    layoutWidth = screenWidthPadLayout7;
                    layoutHeight = screenHeightPadLayout7;
                    frameRect = intlPadRectLayout7;
                    frameMargins = intlPadMarginsLayout7;
                    break;
                case PHONE_1x2:
                    layoutWidth = screenWidthPhone12;
                    layoutHeight = screenHeightPhone12;
                    frameRect = intlPhoneRectLayout7;
                    frameMargins = intlPhoneMarginsLayout7;
                    break;
                default:
                    layoutWidth = screenWidthPhoneDefault;
                    layoutHeight = screenHeightPhoneDefault;
                    frameRect = intlRectLayout7;
                    frameMargins = intlMarginsLayout7;
                    break;
            }
        }

        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4) {
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImageView.setVisibility(View.VISIBLE);

        BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                fitImageToScreen(v, bitmap);
            }
        });

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getRegionCartItem(), bgParams);

        actionButton.setText(AppResources.StringIds.pcu_action_screen_7);
    }

    /**
     * Same as layout 8, except that the JSON path also hides secondaryImageView.
     */
    private void applyLayoutType6() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadLayout6;
                layoutHeight = screenHeightPadLayout6;
                frameRect = padRectLayout6;
                frameMargins = padMarginsLayout6;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                frameRect = phoneRectLayout6;
                frameMargins = phoneMarginsLayout6;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameRect = defaultRectLayout6;
                frameMargins = defaultMarginsLayout6;
                break;
        }
        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if(bannerUrl.endsWith("jpg") ||
                bannerUrl.endsWith("jpeg") ||
                bannerUrl.endsWith("png")){
            bannerImageView.setVisibility(View.VISIBLE);
            BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1, (imageUrl, imageView, loadedImage) -> onLoadedType6(imageUrl, imageView, loadedImage));
        }else{
            bannerImageView.setVisibility(View.GONE);
            secondaryImageView.setVisibility(View.GONE);
            loadBannerFromUrl(bannerUrl);
        }

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getDefaultCartItem(), bgParams);

        actionButton.setText(AppResources.StringIds.pcu_action_screen_6);
    }

    private void onLoadedType6(String imageUrl, View imageView, Bitmap loadedImage) {
        fitImageToScreen(imageView, loadedImage);
    }

    /**
     * Unlike loadItemPhoto, this loads the artwork with its own options: no sampling, ARGB_8888
     * and a request 1.5 times the reference size. For example 750 × 1334 becomes 1125 × 2001. The
     * framed photo is placed only after that load completes and only when a cart item exists.
     */
    private void applyLayoutType5() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadLayout5;
                layoutHeight = screenHeightPadLayout5;
                frameRect = padRectLayout5;
                frameMargins = padMarginsLayout5;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                frameRect = phoneRectLayout5;
                frameMargins = phoneMarginsLayout5;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameRect = defaultRectLayout5;
                frameMargins = defaultMarginsLayout5;
                break;
        }
        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImageView.setVisibility(View.VISIBLE);

        BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                fitImageToScreen(v, bitmap);
            }
        });

        itemPhotoView.setVisibility(View.VISIBLE);
        final MDCart.MDCartItem centerItem = getDefaultCartItem();

        // ratio = background width ÷ reference width; for example 1080 ÷ 750 = 1.44. It is fixed
        // here, before the load starts.
        final float ratio = bgParams.width * 1.0f / layoutWidth;

        ImageOptions options = new ImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .setCacheOnDisk(false)
            .setSampleMode(ImageScaleType.NONE)
            .setBitmapConfig(Bitmap.Config.ARGB_8888)
            .setDisplayer(new BitmapDisplayer())
            .build();

        BannerLoader.getInstance().loadImage(itemPhotoUrl, new ImageSize((int)(wb * 1.5f), (int)(hb * 1.5f)), bgImageView, -1, options, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                if(centerItem != null) {
                    placeItemPhoto(centerItem, itemPhotoView, ratio, frameRect,
                            frameMargins, photoRotationOffset);
                }
            }
        });

        actionButton.setText(getString(AppResources.StringIds.pcu_action_screen_5));
    }

    /*
    Sizes the view to the screen width, keeping the aspect ratio of loadedImage.
     */
    public void fitImageToScreen(View v, Bitmap loadedImage) {
        ViewGroup.MarginLayoutParams x = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

        // With a null bitmap (failed load) the params are reapplied unchanged, but the view still
        // switches to FIT_XY.
        if(loadedImage != null) {
            x.width = DeviceUtils.getScreenWidth(this);
            // Integer math keeps the bitmap's aspect: a 1500 × 311 banner on a 1080-wide screen
            // gets 1080 × 311 ÷ 1500 = 223 (223.92 truncated).
            x.height = DeviceUtils.getScreenWidth(this) * loadedImage.getHeight() / loadedImage.getWidth();

            // Only offers flagged as smart welcome set a top margin. Others keep the view's
            // existing margin.
            if(MyDealsUpsellManager.getInstance().getCurrentOffer() != null && MyDealsUpsellManager.getInstance().getCurrentOffer().isWelcomeSmart()) {
                x.topMargin = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeTopMargin();
            }
        }

        v.setLayoutParams(x);
        ((ImageView) v).setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Differs from layout 9 in three ways. An empty banner URL is allowed and shows no banner. The
     * image banner becomes visible only after it loads. A JSON banner is appended to
     * content_layout rather than bannerContainer. The photo uses the first cart item.
     */
    private void applyLayoutType4() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadLayout4;
                layoutHeight = screenHeightPadLayout4;
                frameRect = padRectLayout4;
                frameMargins = padMarginsLayout4;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                frameRect = phoneRectLayout4;
                frameMargins = phoneMarginsLayout4;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameRect = defaultRectLayout4;
                frameMargins = defaultMarginsLayout4;
                break;
        }
        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if(!TextUtils.isEmpty(bannerUrl)){
            if(bannerUrl.endsWith("jpg") ||
                    bannerUrl.endsWith("jpeg") ||
                    bannerUrl.endsWith("png")){
                BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                        bannerImageView.setVisibility(View.VISIBLE);
                        fitImageToScreen(v, bitmap);
                    }
                });
            }else{
                RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        JSONObject result = (JSONObject)o;
                        handleJson(result);
                    }

                    public void handleJson(JSONObject result) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        LiveBannerView bannerView = new LiveBannerView(MDFullScreenImageActivity.this);

                        if (result == null) {
                            return;
                        }

                        JSONObject json = result.optJSONObject("value");
                        if (json != null) {
                            bannerImageView.setVisibility(View.GONE);
                            bannerView.bindLayout(json);
                            bannerView.setLayoutParams(params);
                            ((ViewGroup)MDFullScreenImageActivity.this.findViewById(AppResources.Ids.content_layout)).addView(bannerView);
                        }
                    }

                    @Override
                    public void onFailure(String erMsg) {

                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        }

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getFirstCartItem(), bgParams);

        actionButton.setText(getString(AppResources.StringIds.pcu_action_screen_4));
    }

    /**
     * Same as layout 9, but the banner URL is always loaded as an image and the photo uses the
     * first cart item.
     */
    private void applyLayoutType3() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadLayout3;
                layoutHeight = screenHeightPadLayout3;
                frameRect = padRectLayout3;
                frameMargins = padMarginsLayout3;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                frameRect = phoneRectLayout3;
                frameMargins = phoneMarginsLayout3;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameRect = defaultRectLayout3;
                frameMargins = defaultMarginsLayout3;
                break;
        }
        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImageView.setVisibility(View.VISIBLE);

        BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                fitImageToScreen(v, bitmap);
            }
        });

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getFirstCartItem(), bgParams);

        actionButton.setText(getString(AppResources.StringIds.pcu_action_screen_3));
    }

    /**
     * Layout 2 chooses rects by region and device. An image banner is loaded into
     * secondaryImageView, with bannerImageView also made visible. Since onCreate skips the server
     * overrides for screen 2, the button text set here is final.
     */
    private void applyLayoutType2() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadLayout2;
                layoutHeight = screenHeightPadLayout2;
                frameRect = RegionChecks.isUS() ? usPadFrameRect : padFrameRect;
                frameMargins = padFrameMargins;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhoneC;
                layoutHeight = screenHeightPhoneC;
                frameRect = RegionChecks.isUS() ? usPhoneFrameRect : phoneFrameRect;
                frameMargins = phoneFrameMargins;
                break;
            default:
                layoutWidth = screenWidthDefaultSmall;
                layoutHeight = screenHeightDefaultSmall;
                frameRect = RegionChecks.isUS() ? usDefaultFrameRect : defaultFrameRect;
                frameMargins = defaultFrameMargins;
                break;
        }

        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4) {
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if(bannerUrl.endsWith("jpg") ||
                bannerUrl.endsWith("jpeg") ||
                bannerUrl.endsWith("png")){
            bannerImageView.setVisibility(View.VISIBLE);
            secondaryImageView.setVisibility(View.VISIBLE);
            BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), secondaryImageView, -1, (imageUrl, imageView, loadedImage) -> onLoadedType2(imageUrl, imageView, loadedImage));
        }else{
            bannerImageView.setVisibility(View.GONE);
            secondaryImageView.setVisibility(View.GONE);
            loadBannerFromUrl(bannerUrl);
        }

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getDefaultCartItem(), bgParams);

        actionButton.setText(getString(AppResources.StringIds.pcu_action_screen_2));
    }

    private void onLoadedType2(String imageUrl, View imageView, Bitmap loadedImage) {
        fitImageToScreen(imageView, loadedImage);
    }

    /**
     * Sends mug tracking for welcome_page before building the page, then reuses the layout 6
     * tables. The button text is the first product's button string, or the default when the offer
     * has no products.
     */
    private void applyLayoutType10() {
        TrackingManager.getInstance().trackMug("welcome_page", new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                JSONObject result = (JSONObject) o;
                handleJson(result);
            }

            public void handleJson(JSONObject result) {
                ScreenLog.debug("trackMugs", "result = " + result);
            }

            @Override
            public void onFailure(String erMsg) {
                ScreenLog.debug("trackMugs", "result = " + erMsg);
            }

            @Override
            public void onFinish() {

            }
        });

        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadLayout6;
                layoutHeight = screenHeightPadLayout6;
                frameRect = padRectLayout6;
                frameMargins = padMarginsLayout6;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                frameRect = phoneRectLayout6;
                frameMargins = phoneMarginsLayout6;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameRect = defaultRectLayout6;
                frameMargins = defaultMarginsLayout6;
                break;
        }
        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if(bannerUrl.endsWith("jpg") ||
                bannerUrl.endsWith("jpeg") ||
                bannerUrl.endsWith("png")){
            bannerImageView.setVisibility(View.GONE);
            secondaryImageView.setVisibility(View.VISIBLE);
            BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), secondaryImageView, -1, (imageUrl, imageView, loadedImage) -> onLoadedType10(imageUrl, imageView, loadedImage));
        }else{
            bannerImageView.setVisibility(View.GONE);
            secondaryImageView.setVisibility(View.GONE);
            loadBannerFromUrl(bannerUrl);
        }

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getDefaultCartItem(), bgParams);

        List<UpsellProductFactory.ProductConfig> config = MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts();
        if(config != null && config.size() > 0) {
            actionButton.setText(config.get(0).getButton());
        } else {
            actionButton.setText(AppResources.StringIds.pcu_action_screen_10);
        }
    }

    private void onLoadedType10(String imageUrl, View imageView, Bitmap loadedImage) {
        fitImageToScreen(imageView, loadedImage);
    }

    /**
     * Same as layout 8 plus a fixed button tint. onCreate replaces that tint afterwards when the
     * first product has a non-empty button colour.
     */
    private void applyLayoutType12() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadLayout12;
                layoutHeight = screenHeightPadLayout12;
                frameRect = padRectLayout12;
                frameMargins = padMarginsLayout12;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                frameRect = phoneRectLayout12;
                frameMargins = phoneMarginsLayout12;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameRect = rectLayout12;
                frameMargins = marginsLayout12;
                break;
        }
        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if(bannerUrl.endsWith("jpg") ||
                bannerUrl.endsWith("jpeg") ||
                bannerUrl.endsWith("png")){
            bannerImageView.setVisibility(View.VISIBLE);
            BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1, (imageUrl, imageView, loadedImage) -> onLoadedType12(imageUrl, imageView, loadedImage));
        }else{
            bannerImageView.setVisibility(View.GONE);
            secondaryImageView.setVisibility(View.GONE);
            loadBannerFromUrl(bannerUrl);
        }

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getDefaultCartItem(), bgParams);

        actionButton.setText(AppResources.StringIds.pcu_action_screen_12);
        ViewCompat.setBackgroundTintList(actionButton, ContextCompat.getColorStateList(this, AppResources.ColorIds.pcu_button_screen_12));
    }

    private void onLoadedType12(String imageUrl, View imageView, Bitmap loadedImage) {
        fitImageToScreen(imageView, loadedImage);
    }

    /**
     * Same structure as layout 12, using the layout 20 tables and tint.
     */
    private void applyLayoutType20() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadLayout20;
                layoutHeight = screenHeightPadLayout20;
                frameRect = padRectLayout20;
                frameMargins = padMarginsLayout20;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                frameRect = phoneRectLayout20;
                frameMargins = phoneMarginsLayout20;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameRect = rectLayout20;
                frameMargins = marginsLayout20;
                break;
        }
        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if(bannerUrl.endsWith("jpg") ||
                bannerUrl.endsWith("jpeg") ||
                bannerUrl.endsWith("png")){
            bannerImageView.setVisibility(View.VISIBLE);
            BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1, (imageUrl, imageView, loadedImage) -> onLoadedType20(imageUrl, imageView, loadedImage));
        }else{
            bannerImageView.setVisibility(View.GONE);
            secondaryImageView.setVisibility(View.GONE);
            loadBannerFromUrl(bannerUrl);
        }

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getDefaultCartItem(), bgParams);

        actionButton.setText(AppResources.StringIds.pcu_action_screen_20);
        ViewCompat.setBackgroundTintList(actionButton, ContextCompat.getColorStateList(this, AppResources.ColorIds.pcu_button_screen_20));
    }

    private void onLoadedType20(String imageUrl, View imageView, Bitmap loadedImage) {
        fitImageToScreen(imageView, loadedImage);
    }

    /**
     * Banner always goes to secondaryImageView as an image. Pads use the shared PadA reference
     * size.
     */
    private void applyLayoutType13() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadA;
                layoutHeight = screenHeightPadA;
                frameRect = padRectLayout13;
                frameMargins = padMarginsLayout13;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                frameRect = phoneRectLayout13;
                frameMargins = phoneMarginsLayout13;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameRect = rectLayout13;
                frameMargins = marginsLayout13;
                break;
        }

        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImageView.setVisibility(View.GONE);
        secondaryImageView.setVisibility(View.VISIBLE);

        BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), secondaryImageView, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                fitImageToScreen(v, bitmap);
            }
        });

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getDefaultCartItem(), bgParams);

        actionButton.setText(AppResources.StringIds.pcu_action_screen_13);
    }

    /**
     * Same structure as layout 13, using the layout 14 tables.
     */
    private void applyLayoutType14() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadA;
                layoutHeight = screenHeightPadA;
                frameRect = padRectLayout14;
                frameMargins = padMarginsLayout14;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                frameRect = phoneRectLayout14;
                frameMargins = phoneMarginsLayout14;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameRect = rectLayout14;
                frameMargins = marginsLayout14;
                break;
        }
        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImageView.setVisibility(View.GONE);
        secondaryImageView.setVisibility(View.VISIBLE);

        BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), secondaryImageView, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                fitImageToScreen(v, bitmap);
            }
        });

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getDefaultCartItem(), bgParams);

        actionButton.setText(AppResources.StringIds.pcu_action_screen_14);
    }

    /**
     * Layout 16 shows several photos. After the artwork loads, one new CustomPhotoView per
     * photoRotations entry is added to photoContainer and filled by placeItemPhoto with
     * photoRects[i] and rotation photoRotations[i]. The single itemPhotoView stays hidden.
     */
    private void applyLayoutType16() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadA;
                layoutHeight = screenHeightPadA;
                frameMargins = padMarginsLayout16;
                photoRects = padPhotoRectsLayout16;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhoneB;
                layoutHeight = screenHeightPhoneB;
                frameMargins = phoneMarginsLayout16;
                photoRects = phonePhotoRectsLayout16;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameMargins = marginsLayout16;
                photoRects = photoRectsLayout16;
                break;
        }
        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if(bannerUrl.endsWith("jpg") ||
                bannerUrl.endsWith("jpeg") ||
                bannerUrl.endsWith("png")){
            bannerImageView.setVisibility(View.VISIBLE);
            BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1, (imageUrl, imageView, loadedImage) -> onLoadedType16(imageUrl, imageView, loadedImage));
        }else{
            bannerImageView.setVisibility(View.GONE);
            loadBannerFromUrl(bannerUrl);
        }

        final float ratio = bgParams.width * 1.0f / layoutWidth;

        itemPhotoView.setVisibility(View.GONE);
        photoContainer.setVisibility(View.VISIBLE);

        BannerLoader.getInstance().loadBannerSized(itemPhotoUrl, new ImageSize(wb, hb), bgImageView, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                for(int i = 0; i < photoRotations.length; i++) {
                    // getPreviewCartItems returns three items or none. When it returns none, the
                    // cart list is used instead, and the size check skips the slot if that is
                    // empty too. An index past the end repeats the last item.
                    List<MDCart.MDCartItem> items = getPreviewCartItems();

                    if(items == null || items.size() == 0) {
                        items = cartItems;
                    }

                    if(items.size() > 0) {
                        final MDCart.MDCartItem item = items.get(i < items.size() ? i : items.size() - 1);

                        CustomPhotoView wrapper = new CustomPhotoView(MDFullScreenImageActivity.this);
                        photoContainer.addView(wrapper);

                        UpsellProductFactory.ProductConfig config = MyDealsUpsellManager.getInstance().getCurrentOffer().getProducts().get(0);

                        placeItemPhoto(item, wrapper, ratio, photoRects[i],
                                frameMargins, photoRotations[i]);
                    }
                }
            }
        });

        actionButton.setText(AppResources.StringIds.pcu_action_screen_16);
        ViewCompat.setBackgroundTintList(actionButton, ContextCompat.getColorStateList(this, AppResources.ColorIds.pcu_button_screen_16));
    }

    private void onLoadedType16(String imageUrl, View imageView, Bitmap loadedImage) {
        fitImageToScreen(imageView, loadedImage);
    }

    // Picks three cart items for the preview, preferring two non-rectangle items and one rectangle item
    private List<MDCart.MDCartItem> getPreviewCartItems() {
        // Items are split by isSquareAspect only. Everything that is not square goes to rectangle,
        // wide items included.
        List<MDCart.MDCartItem> square = new ArrayList<>();
        List<MDCart.MDCartItem> rectangle = new ArrayList<>();

        // Copy.
        List<MDCart.MDCartItem> source = new ArrayList<>();
        source.addAll(cartItems);

        for(int i = 0; i < source.size(); i++) {
            MDCart.MDCartItem item = source.get(i);

            if(item.isSquareAspect()) {
                square.add(item);
            }
            else {
                rectangle.add(item);
            }
        }

        List<MDCart.MDCartItem> preview = new ArrayList<>();

        // Examples: one square S with rectangles R1, R2 gives S, S, R1. Three squares and no
        // rectangles give the first three squares. A single rectangle R gives R, R, R. An empty
        // cart gives an empty list.
        if(!square.isEmpty() && rectangle.isEmpty()) {
            for(int i = 0; i < 3; i++) {
                preview.add(square.get(i < square.size() ? i : (square.size() - 1)));
            }
        }
        else if(square.isEmpty() && !rectangle.isEmpty()) {
            for(int i = 0; i < 3; i++) {
                preview.add(rectangle.get(i < rectangle.size() ? i : (rectangle.size() - 1)));
            }
        }
        else if(!square.isEmpty() && !rectangle.isEmpty()) {
            for(int i = 0; i < 2; i++) {
                preview.add(square.get(i < square.size() ? i : (square.size() - 1)));
            }

            preview.add(rectangle.get(0));
        }

        return preview;
    }

    /**
     * Same as layout 13, but with photoRects, a −12 rotation offset for every device type and the
     * first cart item. Because screenSource is 15, placeItemPhoto continues into placePhotoSlots
     * after framing the photo.
     */
    private void applyLayoutType15() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadA;
                layoutHeight = screenHeightPadA;
                frameRect = padRectLayout15;
                frameMargins = padMarginsLayout15;
                photoRotationOffset = -12;
                photoRects = padPhotoRectsLayout15;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                frameRect = phoneRectLayout15;
                frameMargins = phoneMarginsLayout15;
                photoRotationOffset = -12;
                photoRects = phonePhotoRectsLayout15;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                frameRect = rectLayout15;
                frameMargins = marginsLayout15;
                photoRotationOffset = -12;
                photoRects = photoRectsLayout15;
                break;
        }
        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImageView.setVisibility(View.GONE);
        secondaryImageView.setVisibility(View.VISIBLE);

        BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), secondaryImageView, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                fitImageToScreen(v, bitmap);
            }
        });

        itemPhotoView.setVisibility(View.VISIBLE);
        loadItemPhoto(itemPhotoUrl, wb, hb, getFirstCartItem(), bgParams);

        actionButton.setText(AppResources.StringIds.pcu_action_screen_15);
    }

    /**
     * No framed photo: the artwork loads with no listener and itemPhotoView stays hidden. The
     * fixed tint can still be replaced by the server colour in onCreate.
     */
    private void applyLayoutType17() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadA;
                layoutHeight = screenHeightPadA;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                break;
        }

        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImageView.setVisibility(View.GONE);
        secondaryImageView.setVisibility(View.VISIBLE);

        BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), secondaryImageView, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                fitImageToScreen(v, bitmap);
            }
        });

        itemPhotoView.setVisibility(View.GONE);

        BannerLoader.getInstance().loadBannerSized(itemPhotoUrl, new ImageSize(wb, hb), bgImageView, -1, null);

        actionButton.setText(AppResources.StringIds.pcu_action_screen_17);
        ViewCompat.setBackgroundTintList(actionButton, ContextCompat.getColorStateList(this, AppResources.ColorIds.pcu_button_screen_17));
    }

    /**
     * Same as layout 17 but without a tint of its own.
     */
    private void applyLayoutType18() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();

        switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadA;
                layoutHeight = screenHeightPadA;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhone12;
                layoutHeight = screenHeightPhone12;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                break;
        }

        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        final int wb = layoutWidth, hb = layoutHeight;

        if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4){
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImageView.setVisibility(View.GONE);
        secondaryImageView.setVisibility(View.VISIBLE);

        BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), secondaryImageView, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                fitImageToScreen(v, bitmap);
            }
        });

        itemPhotoView.setVisibility(View.GONE);

        BannerLoader.getInstance().loadBannerSized(itemPhotoUrl, new ImageSize(wb, hb), bgImageView, -1, null);

        actionButton.setText(AppResources.StringIds.pcu_action_screen_18);
    }

    /**
     * When DynamicSettings has McRib enabled, the banner URL is the offer's background URL with
     * "_designer" replaced by "_free". For example, a name ending card_designer.png becomes
     * card_free.png. Otherwise the welcome URL is used. The artwork loads with no listener and no
     * framed photo.
     */
    private void applyLayoutType24() {
        bgImageView.setVisibility(View.VISIBLE);

        final String itemPhotoUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getTitle();
        final String rootWelcomeUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getWelcomeUrl();
        final String bannerUrl;

        if(DynamicSettings.getInstance().isMcRibEnabled()) {
            bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getBackgroundUrl().replace("_designer", "_free");
        } else {
            bannerUrl = rootWelcomeUrl;
        }

        // Device type here comes from StatusBarUtils.checkDeviceType, and its result is compared
        // with DeviceUtils.DeviceType values below.
        switch (StatusBarUtils.checkDeviceType(AppContext.getApplication())) {
            case PAD_3x4:
                layoutWidth = screenWidthPadA;
                layoutHeight = screenHeightPadA;
                break;
            case PHONE_1x2:
                layoutWidth = screenWidthPhoneB;
                layoutHeight = screenHeightPhoneB;
                break;
            default:
                layoutWidth = screenWidthPhoneDefault;
                layoutHeight = screenHeightPhoneDefault;
                break;
        }

        FrameLayout.LayoutParams bgParams;

        bgParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        bgParams.width = displayMetrics.widthPixels;
        bgParams.height = bgParams.width * layoutHeight / layoutWidth;
        bgImageView.setLayoutParams(bgParams);

        if(StatusBarUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4) {
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if(bannerUrl.endsWith("jpg") ||
                bannerUrl.endsWith("jpeg") ||
                bannerUrl.endsWith("png")){
            bannerImageView.setVisibility(View.VISIBLE);
            BannerLoader.getInstance().loadBannerSized(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1, (imageUrl, imageView, loadedImage) -> onLoadedType24(imageUrl, imageView, loadedImage));
        } else{
            bannerImageView.setVisibility(View.GONE);
            loadBannerFromUrl(bannerUrl);
        }

        final int wb = layoutWidth, hb = layoutHeight;
        itemPhotoView.setVisibility(View.GONE);
        BannerLoader.getInstance().loadBannerSized(itemPhotoUrl, new ImageSize(wb, hb), bgImageView, -1, null);
    }

    private void onLoadedType24(String imageUrl, View imageView, Bitmap loadedImage) {
        fitImageToScreen(imageView, loadedImage);
    }

    /**
     * Opens the deals list for the stored order as an upsell checkout, passing this screen's
     * PayMethod extra along.
     */
    public final void openMyDealsList() {
        // Setting the group to NORMAL_DEALS first means later calls to getGroup() return it. This
        // changes what trackPcuEvent, onBackPressed and the action button do if this activity
        // stays alive.
        MyDealsUpsellManager.getInstance().setGroup(DeeplinkUtils.NORMAL_DEALS);
        Intent intent = new Intent(this, MyDealsListActivity.class);
        intent.putExtra("INTENT_PARAM_PRODUCT", ProductType.TSHIRT);
        intent.putExtra("INTENT_PARAM_ORDER_ID", MyDealsUpsellManager.getInstance().getStoredOrderId());
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", Checkout.CheckoutWay.UPSELL);
        intent.putExtra("PayMethod", getIntent().getSerializableExtra("PayMethod"));
        // If a MyDealsListActivity already exists in the task, the activities above it, this one
        // included, are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(AppResources.AnimIds.activity_enter, AppResources.AnimIds.activity_exit);
    }

    /**
     * Loads the artwork into bgImageView at reference size and places the photo only after that
     * load completes and only when the cart item is non-null. ratio is fixed at call time, but
     * frameRect, frameMargins and photoRotationOffset are read when the callback runs.
     */
    private void loadItemPhoto(String photoUrl, int wb, int hb, final MDCart.MDCartItem item, FrameLayout.LayoutParams bgParams) {
        final float ratio = bgParams.width * 1.0f / layoutWidth;

        BannerLoader.getInstance().loadBannerSized(photoUrl, new ImageSize(wb, hb), bgImageView, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View v, Bitmap bitmap) {
                if(item != null) {
                    placeItemPhoto(item, itemPhotoView, ratio, frameRect,
                            frameMargins, photoRotationOffset);
                }
            }
        });
    }

    /**
     * In the POST_PCU_BEFORE_CHECKOUT group, both source and event type are replaced, so even an
     * ItemClick is sent as EnterScreen with source My_Deals_BC_v2. In any other group the source
     * is PCU_Welcome and the given type is kept.
     */
    public void trackPcuEvent(TrackingManager.EventType eventType, String productType, String choice) {
        String orderInfo = TrackingManager.getInstance().buildOrderInfo("pcu",
                MyDealsUpsellManager.getInstance().getStoredOrderId(), productType, choice);

        TrackingManager.TrackingSource source = TrackingManager.TrackingSource.PCU_Welcome;

        if(DeeplinkUtils.POST_PCU_BEFORE_CHECKOUT == MyDealsUpsellManager.getInstance().getGroup()) {
            source = TrackingManager.TrackingSource.My_Deals_BC_v2;
            eventType = TrackingManager.EventType.EnterScreen;
        }

        TrackingManager.getInstance().trackItemEvent(eventType, source, orderInfo, null);
    }

    /**
     * Back acts only in POST_PCU_BEFORE_CHECKOUT: it navigates back as BC_WELCOME, resets
     * DealsManager and finishes. In any other group the press does nothing here, because the
     * superclass method is not called.
     */
    @Override
    public void onBackPressed() {
        if(DeeplinkUtils.POST_PCU_BEFORE_CHECKOUT == MyDealsUpsellManager.getInstance().getGroup()) {
            AppNavigator.myDealsBack(AppNavigator.NavigationSource.BC_WELCOME, null);
            DealsManager.getInstance().resetAll();
            finish();
        }
    }

    /**
     * Reuses an existing dialog and shows it only when it is not already showing. It is not
     * cancelable, so only hideProgress closes it. Any Throwable while creating or showing it is
     * swallowed.
     */
    private void showProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }

            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getString(AppResources.StringIds.loading_message));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * The field is cleared only after an actual dismiss. A dialog that exists but is not showing
     * stays referenced and is reused by the next showProgress.
     */
    private void hideProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Returns null for a null or empty cart, and callers then skip placing a photo.
     */
    private MDCart.MDCartItem getFirstCartItem() {
        if(cartItems != null && cartItems.size() > 0) return cartItems.get(0);
        return null;
    }

    // First item that is neither rectangle nor landscape, else the first item
    private MDCart.MDCartItem getDefaultCartItem() {
        // Example: items [A not square, B square and not wide, C same as B] return B. When no item
        // qualifies, the first item is returned.
        if(cartItems != null && cartItems.size() > 0) {
            MDCart.MDCartItem itm = cartItems.get(0);

            for(MDCart.MDCartItem _itm : cartItems) {
                if(_itm.isSquareAspect() && !_itm.isWideAspect()) {
                    itm = _itm;
                    break;
                }
            }

            return itm;
        }
        return null;
    }

    /**
     * UK picks the first item that is not square; other regions pick the first wide item. Both
     * fall back to the first item, and a null or empty cart gives null.
     */
    private MDCart.MDCartItem getRegionCartItem() {
        if(cartItems != null && cartItems.size() > 0) {
            MDCart.MDCartItem itm = cartItems.get(0);

            if(RegionChecks.isUK()) {
                for(MDCart.MDCartItem _itm : cartItems) {
                    if(!_itm.isSquareAspect()) {
                        itm = _itm;
                        break;
                    }
                }
            }
            else {
                for(MDCart.MDCartItem _itm : cartItems) {
                    if(_itm.isWideAspect()) {
                        itm = _itm;
                        break;
                    }
                }
            }

            return itm;
        }
        return null;
    }
}
