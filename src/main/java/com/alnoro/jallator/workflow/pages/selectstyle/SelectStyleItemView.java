/*
 * Builds one cell of the style chooser in one of three forms, picked by the single key of the data
 * map given to newInstance: a column of tappable style photos with a preview of the current
 * project's first tile behind them, a circle page indicator, or a details panel with name, size,
 * price, promo images and description. Each form inflates the same layout and shows only its own
 * sub-container. Photo placement converts reference-space rectangles to pixels using the static
 * ScaleParams sizes, so the caller must set those before a paging view is built. setChecked,
 * bindViewPager, getPrintType, setViewPagerListener and setTvdescVisibility each act only when
 * viewType matches their form, and otherwise do nothing or return null.
 */
package com.alnoro.jallator.workflow.pages.selectstyle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.project.tile.data.PTItem;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.view.FPTView;
import com.alnoro.jallator.view.FPTViewCache;
import com.alnoro.jallator.view.FPTViewOptions;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesActivity;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fptiles.ww.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectStyleItemView extends LinearLayout {
    public static final String LOG_TAG = SelectStyleItemView.class.getSimpleName();

    /**
     * Callback for a tap on a style photo in the paging form; it receives the tier looked up for
     * that photo's position in the price material keys.
     */
    public interface OnStyleSelectedListener {
        void onPrintTypeSelected(Cart.CartTier printType);
    }

    private Context context;
    private ImageView[] photoViews;
    private FrameLayout[] frameGroups;
    private ImageView selectedIcon;
    /**
     * Reference sheet width that layoutPhoto divides the print width by; it equals
     * STANDARD_SIZE.x.
     */
    private float refWidth = 648f;
    private float refHeight = 921f;
    private Cart.CartTier printType;
    private TextView descText;
    private CirclePageIndicator pageIndicator;
    private int styleIndex;
    private String label;
    private OnStyleSelectedListener listener;
    /**
     * Reference canvas and per-photo rectangles for the phone layout; populatePhotos indexes the
     * rectangles by photo position, so styleRes may hold at most three entries before an index
     * error ends the loop.
     */
    public static final PointF STANDARD_SIZE = new PointF(648f, 921f);
    public static final RectF[] STANDARD_RECTS = new RectF[]{
            new RectF(113f, 168f, 538f, 592f),
            new RectF(113f, 168f, 538f, 592f),
            new RectF(109f, 165f, 540f, 594f),
    };

    /**
     * Pad counterparts of the reference canvas and rectangles, chosen when padLayout is true.
     */
    public static final PointF PAD_SIZE = new PointF(375f, 230f);
    public static final RectF[] PAD_RECTS = new RectF[]{
            new RectF(88f, 47f, 283f, 191f),
            new RectF(74f, 25f, 297f, 192f),
            new RectF(57f, 12f, 332f, 218f),
    };


    private int viewType;   // 1 => paging. 2 => indicator, 3 => details content

    /**
     * Chooses the PAD_* tables and the alt preview size in populatePhotos; newInstance sets it to
     * false before any form is built.
     */
    private boolean padLayout;

    public SelectStyleItemView(Context context) {
        super(context);
    }

    public SelectStyleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectStyleItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getViewType() {
        return this.viewType;
    }

    /**
     * Only the first key from the map's iterator decides the form, so callers pass a single entry.
     * Key 1 needs an int[] of drawable ids and keys 2 and 3 need a StyleItem; a wrong type throws
     * ClassCastException here, before any try block. A null or empty map, or any other key,
     * returns an empty view with viewType 0, and then every form-gated method is a no-op.
     */
    public static SelectStyleItemView newInstance(Context context, HashMap<Integer, Object> data, String label, int index) {
        SelectStyleItemView view = new SelectStyleItemView(context);
        view.label = label;
        view.styleIndex = index;
        view.padLayout = false;
        if (data != null && data.size() > 0) {
            int key = data.keySet().iterator().next();
            switch (key) {
                case 1:
                    view.viewType = 1;
                    view.populatePhotos(context, (int[]) data.get(1));
                    break;
                case 2:
                    view.viewType = 2;
                    view.setupIndicator(context, (StyleItem) data.get(2));
                    break;
                case 3:
                    view.viewType = 3;
                    view.setupContent(context, (StyleItem) data.get(3));
                    break;
                default:
                    break;
            }
        }
        return view;
    }

    /**
     * Shortcut to the current tile project from the singleton manager.
     */
    private PTProject getProject() {
        return TileProjectManager.getInstance().getCurrentProject();
    }

    /**
     * For each style drawable, stacks a frame holding a tile preview and the full-size style
     * photo, adds it to the pager item and records both views by index. Any exception, such as too
     * few material keys or an empty project, is caught and printed here, which leaves the row
     * built only up to the failing photo.
     */
    private void populatePhotos(Context context, int[] styleRes) {
        try {
            this.context = context;
            View layout = LayoutInflater.from(context).inflate(R.layout.item_choose_your_style, this, true);
            photoViews = new ImageView[styleRes.length];
            frameGroups = new FrameLayout[styleRes.length];
            LinearLayout viewPagerItem = (LinearLayout) layout.findViewById(R.id.viewpager_item);
            viewPagerItem.setVisibility(VISIBLE);

            float leftAlignOffsetY = 0;
            RectF[] rects;
            float previewWidth = 0;
            float previewHeight = 0;
            float scaleRatio = 0;
            PointF refSize;


            float scaleHeight;
            float widthFactor;
            float heightFactor;
            float screenWidth;
            float screenHeight;
            // scaleRatio maps preview width to print width and widthFactor maps reference width to
            // preview width, so their product turns reference x values into pixels. For example,
            // preview 648 and print 324 give 0.5 and 1.0, so STANDARD_RECTS[0], 425 wide, becomes
            // a 212 px square.
            if (padLayout == false) {
                screenHeight = ScaleParams.printHeight;
                screenWidth = ScaleParams.printWidth;
                previewWidth = ScaleParams.previewWidth;
                previewHeight = ScaleParams.previewHeight;

                scaleRatio = (screenWidth / previewWidth);
                scaleHeight = (screenHeight / previewHeight);
                rects = STANDARD_RECTS;
                refSize = STANDARD_SIZE;

                widthFactor = previewWidth / refSize.x;
                heightFactor = previewHeight / refSize.y;
            } else {
                screenHeight = ScaleParams.printHeight;
                screenWidth = ScaleParams.printWidth;
                previewWidth = ScaleParams.altWidth;
                previewHeight = ScaleParams.altHeight;

                scaleRatio = (screenWidth / previewWidth);
                scaleHeight = (screenHeight / previewHeight);
                rects = PAD_RECTS;
                refSize = PAD_SIZE;

                widthFactor = previewWidth / refSize.x;
                heightFactor = previewHeight / refSize.y;
            }

            for (int i = 0; i < styleRes.length; i++) {
                // The key list is fetched again on every pass. Position i must exist in it, and
                // the tier found there is captured as final by both the tile callback and the tap
                // handler.
                ArrayList<String> productTypes = (ArrayList<String>) Price.getInstance().getMaterialKeys();
                final Cart.CartTier currentPrintType = Price.getInstance().getProductType(productTypes.get(i));
                FrameLayout frameLayout = new FrameLayout(context);
                // Zero height with weight 1 splits the pager item's height evenly among the
                // photos.
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        0, 1.0f);


                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), styleRes[i]);
                float bitmapWidth = bitmap.getWidth();
                float bitmapHeight = bitmap.getHeight();
                float scaledWidth = scaleRatio * widthFactor;
                // The preview frame is a square whose side is the rectangle's width converted to
                // pixels.
                int photoLength = (int) (rects[i].width() * scaledWidth);
                SelectLayoutViewGroup photoFrame = new SelectLayoutViewGroup(context);
                FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(photoLength, photoLength);

                // Bottom gravity means the frame is placed by its distance from the canvas bottom.
                // For example, 921 - 592 = 329 reference units, and at a combined vertical scale
                // of 0.5 that gives a 164 px bottom margin.
                frameLayoutParams.gravity = Gravity.BOTTOM;
                frameLayoutParams.leftMargin = (int) (scaledWidth * rects[i].left);
                frameLayoutParams.bottomMargin = (int) (scaleHeight * heightFactor * (refSize.y - rects[i].bottom));
                boolean needGotoSelectStyle = PTPreviewTilesActivity.needGotoSelectStyle();

                // Only the view whose styleIndex equals imageState (1 in the needGotoSelectStyle
                // flow, else 0) gets the snapshot preview. A styleIndex of 2 that does not match
                // gets a live tile view, and any other index gets no preview.
                int imageState = needGotoSelectStyle ? 1 : 0;
                if (styleIndex == imageState) {
                    try {
                        CustomPhotoView image = new CustomPhotoView(context);
                        frameLayout.addView(image);
                        // The preview always shows the first filled item; an empty list throws and
                        // is caught just below, which skips only this preview.
                        PTItem item = (PTItem) TileProjectManager.getInstance().getCurrentProject().getFilledItems().get(0);
                        final FrameLayout frameGroup = frameLayout;
                        final CustomPhotoView bitmapImage = image;
                        // The tile is rendered at twice the size of the rectangle for this view's
                        // styleIndex, not photo i. When loading completes it is snapshotted to a
                        // bitmap of the same size, and layoutPhoto places it in the outer
                        // frameLayout, not in photoFrame.
                        FPTViewCache.getInstance().getOrCreateView(
                                context, item,
                                (int) (2.0f * rects[this.styleIndex].width()), (int) (2.0f * rects[this.styleIndex].height()),
                                new FPTViewOptions.Builder().setEditable(false).setShowBorder(false).setOffset(new Point(0, 0)).build(), new FPTView.TileStateListener() {
                                    @Override
                                    public void onTileLoadStarted(FPTView view) {

                                    }

                                    @Override
                                    public void onTileLoadFailed(FPTView view) {

                                    }

                                    @Override
                                    public void onTileLoadComplete(FPTView view) {
                                        Bitmap bitmap = DeviceUtils.getCachedBmpOfView(view, (int) (2.0f * rects[styleIndex].width()),
                                                (int) (2.0f * rects[styleIndex].height()), -1);
                                        layoutPhoto(frameGroup, bitmapImage, bitmap, (int) ScaleParams.printWidth, styleIndex, currentPrintType);
                                    }
                                });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (styleIndex == 2) {
                    try {
                        PTItem item = (PTItem) TileProjectManager.getInstance().getCurrentProject().getFilledItems().get(0);
                        // For style 2 the live tile view is sized to the square frame and goes
                        // straight into photoFrame, with no snapshot.
                        View fptView = FPTViewCache.getInstance()
                                .getOrCreateView(context, item, photoLength, photoLength, new FPTViewOptions.Builder().setEditable(false).setShowBorder(false).setOffset(new Point(0, 0)).build(), new FPTView.TileStateListener() {
                                    @Override
                                    public void onTileLoadStarted(FPTView view) {

                                    }

                                    @Override
                                    public void onTileLoadFailed(FPTView view) {

                                    }

                                    @Override
                                    public void onTileLoadComplete(FPTView view) {

                                    }
                                });
                        photoFrame.addView(fptView);

                    } catch (Exception ex) {
                        ScreenLog.error(LOG_TAG + "_Error", ex.getMessage());
                        ex.printStackTrace();
                    }
                }

                ImageView imageView = new ImageView(context);
                Matrix matrix = new Matrix();

                // In the pad layout, later styles rescale from the standard preview size and shift
                // the image up by the amount the scaled preview height exceeds the print height.
                // These reassignments carry into later passes of the loop.
                if (styleIndex > 0 && padLayout) {
                    scaleRatio = ScaleParams.printWidth / ScaleParams.previewWidth;
                    scaleHeight = screenHeight / ScaleParams.previewHeight;
                    leftAlignOffsetY = (ScaleParams.previewHeight * scaleRatio) - screenHeight;
                }
                matrix.postScale(scaleRatio, scaleRatio);
                matrix.postTranslate(0, -leftAlignOffsetY);

                imageView.setImageMatrix(matrix);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(styleRes[i]);
                final ArrayList<String> productTypes1 = productTypes;
                // The handler reads the listener field when tapped, so a listener set after
                // creation through setViewPagerListener still receives this photo's tier.
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null && productTypes1 != null) {
                            listener.onPrintTypeSelected(currentPrintType);
                        }
                    }
                });

                // The preview frame is added first, so the style photo, which fills the whole
                // frame, is drawn over it.
                frameLayout.addView(photoFrame, frameLayoutParams);
                frameLayout.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                viewPagerItem.addView(frameLayout, linearLayoutParams);

                // Both arrays line up with styleRes. frameGroups holds the inner preview group,
                // not the outer FrameLayout.
                photoViews[i] = imageView;
                frameGroups[i] = photoFrame;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the indicator container and keeps the indicator for a later bindViewPager call. The
     * style's tier is stored, and on PAD_3x4 devices the free-upgrade badge is resized to 100 dp
     * square.
     */
    private void setupIndicator(Context context, StyleItem style) {
        this.context = context;
        View layout = LayoutInflater.from(context).inflate(R.layout.item_choose_your_style, this, true);
        FrameLayout indicatorItem = (FrameLayout) layout.findViewById(R.id.indicator_item);
        pageIndicator = (CirclePageIndicator) layout.findViewById(R.id.indicator);
        indicatorItem.setVisibility(VISIBLE);

        int freeUpgradeIvId = R.id.free_upgrade_1;
        this.printType = style.printType;
        ImageView freeUpgradeIv = (ImageView) layout.findViewById(freeUpgradeIvId);

        DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
        if (deviceType == DeviceUtils.DeviceType.PAD_3x4) {
            ViewGroup.LayoutParams layoutParams = freeUpgradeIv.getLayoutParams();
            layoutParams.width = LegacyUtils.dipToPixels(100);
            layoutParams.height = LegacyUtils.dipToPixels(100);
            freeUpgradeIv.setLayoutParams(layoutParams);
        }
    }

    /**
     * Because inflate with attachToRoot returns this view, layout.findViewById and findViewById
     * search the same tree.
     */
    private void setupContent(Context context, StyleItem style) {
        this.context = context;
        View layout = LayoutInflater.from(context).inflate(R.layout.item_choose_your_style, this, true);
        RelativeLayout contentItem = (RelativeLayout) layout.findViewById(R.id.content_item);
        ImageView i_confetti = (ImageView) layout.findViewById(R.id.image_confetti);
        ImageView i_promo_snipe = (ImageView) layout.findViewById(R.id.free_upgrade);
        ImageView i_promo_burst = (ImageView) layout.findViewById(R.id.free_upgrade_content);
        final ImageView i_promo_snipe_content = (ImageView) layout.findViewById(R.id.free_upgrade_content_right);
        ImageView selected = (ImageView) layout.findViewById(R.id.selected);
        LinearLayout desclayout = (LinearLayout) layout.findViewById(R.id.desclayout);
        LinearLayout countlayout = (LinearLayout) layout.findViewById(R.id.countlayout);
        LinearLayout freeupdatelayout = (LinearLayout) layout.findViewById(R.id.freeupdatelayout);
        TextView bookdiscount = (TextView) findViewById(R.id.bookdiscount);
        TextView free_upgrade_1 = (TextView) layout.findViewById(R.id.txt_free_upgrade);

        this.selectedIcon = selected;
        this.printType = style.printType;
        contentItem.setVisibility(VISIBLE);

        // A missing view or a null name or size leaves the layout's default text.
        TextView bookType = (TextView) findViewById(R.id.booktype);
        if (bookType != null && style.name != null) {
            bookType.setText(style.name);
        }

        TextView bookSize = (TextView) findViewById(R.id.booksize);
        if (bookSize != null && style.size != null) {
            bookSize.setText(style.size);
        }

        TextView bookPrice = (TextView) findViewById(R.id.bookprice);
        // All promo work (badge sizing, the right snipe, the burst, the background colour and the
        // confetti) runs only when the price view exists.
        if (bookPrice != null) {
            String priceText = style.getPriceText();
            DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
            if (deviceType == DeviceUtils.DeviceType.PAD_3x4) {
                ViewGroup.LayoutParams layoutParams = i_promo_burst.getLayoutParams();
                layoutParams.width = LegacyUtils.dipToPixels(100);
                layoutParams.height = LegacyUtils.dipToPixels(100);
                i_promo_burst.setLayoutParams(layoutParams);

                layoutParams = i_promo_snipe_content.getLayoutParams();
                layoutParams.width = LegacyUtils.dipToPixels(100);
                layoutParams.height = LegacyUtils.dipToPixels(100);
                i_promo_snipe_content.setLayoutParams(layoutParams);
            }
            // The right-side snipe shows only in the needGotoSelectStyle flow; otherwise it is
            // hidden.
            if (PTPreviewTilesActivity.needGotoSelectStyle()) {
                loadBadgeImage(i_promo_snipe_content, style);
            } else {
                i_promo_snipe_content.setVisibility(GONE);
            }
            // This edition moves the burst to the right edge by swapping the alignment rules on
            // its existing params.
            if (AppEdition.isET()) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) i_promo_burst.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            loadUpgradeImage(i_promo_burst, style);
            applyBackgroundColor(contentItem, style);
            loadConfettiImage(i_confetti, style);
            bookPrice.setText(priceText);
        }

        descText = (TextView) findViewById(R.id.bookDesc);
        if (descText != null && style.description != null) {
            descText.setText(style.description);
        }
        // The description row is hidden when its text is empty, which includes the case of a null
        // description.
        if (TextUtils.isEmpty(descText.getText().toString())) {
            desclayout.setVisibility(View.GONE);
        }
        // The struck-through original price shows only when base and original differ by more than
        // 0.001; for example, base 9.99 and original 14.99 show the regional text for 14.99
        // crossed out.
        if (Math.abs(style.basePrice - style.originalPrice) > 0.001f && bookdiscount != null) {
            bookdiscount.setVisibility(View.VISIBLE);
            String originalPriceText = style.getOriginalPriceText();
            SpannableString priceText = new SpannableString(originalPriceText);
            priceText.setSpan(new StrikethroughSpan(), 0, originalPriceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            bookdiscount.setText(priceText);
        }
    }

    /**
     * The URL is looked up by tier name. With no URL the view keeps its current visibility;
     * otherwise it is made visible before loading starts.
     */
    private void loadBadgeImage(ImageView imgView, StyleItem style) {
        if (style == null) {
            return;
        }
        final String url = Price.getInstance().getRightSnipeUrl(style.printType.name());
        if (TextUtils.isEmpty(url)) {
            return;
        }
        imgView.setVisibility(View.VISIBLE);
        BannerLoader.getInstance().loadBannerInto(url, imgView, null);
    }

    /**
     * With no burst URL the view keeps the visibility set in the layout.
     */
    private void loadUpgradeImage(ImageView imgView, StyleItem style) {
        if (style == null) {
            return;
        }
        final String url = Price.getInstance().getPromoBurstUrl(style.printType.name());
        if (TextUtils.isEmpty(url)) {
            return;
        }
        imgView.setVisibility(VISIBLE);
        BannerLoader.getInstance().loadBannerInto(url, imgView, null);
    }

    /**
     * A colour string that DeviceUtils rejects with IllegalArgumentException is ignored, so the
     * layout keeps its background.
     */
    private void applyBackgroundColor(RelativeLayout layout, StyleItem style) {
        if (style == null) {
            return;
        }
        final String color = Price.getInstance().getPromoBgColor(style.printType.name());
        if (TextUtils.isEmpty(color)) {
            return;
        }
        try {
            layout.setBackgroundColor(DeviceUtils.colorWithHexString(color));
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * The view is hidden first, so it stays invisible when no URL exists, and fitImageToView
     * reveals it only after the image has been fitted.
     */
    private void loadConfettiImage(ImageView imgView, StyleItem style) {

        if (style == null) {
            return;
        }
        imgView.setVisibility(INVISIBLE);
        if (style == null) {
            return;
        }
        final String url = Price.getInstance().getPromoBgEffectUrl(style.printType.name());
        if (TextUtils.isEmpty(url)) {
            return;
        }

        BannerLoader.getInstance().loadBannerInto(url, imgView, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                fitImageToView(imgView, loadedImage);
            }

        });
    }

    /**
     * Waits for the next layout pass, then 300 ms later scales the drawable to the view's width,
     * keeping its aspect ratio and aligning it to the top. The left offset works out to zero, and
     * height beyond the view is clipped. For example, a 720 px view with a 360x200 drawable gives
     * ratio 2 and 720x400. With no drawable, the view is simply made visible. The listener removes
     * itself, so this runs once.
     */
    private void fitImageToView(final ImageView img, final Bitmap bitmap) {
        if (img != null) {
            img.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (img != null) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                int bg_width = img.getMeasuredWidth(), bg_height = img.getMeasuredHeight();
                                Drawable tmpBg = img.getDrawable();
                                if (tmpBg != null) {
                                    int ov_width = tmpBg.getIntrinsicWidth(), ov_height = tmpBg.getIntrinsicHeight();
                                    float ratio = ((float) bg_width) / ((float) ov_width);
                                    Matrix imgMatrix = new Matrix();
                                    imgMatrix.setScale(ratio, ratio);
                                    float newWidth = (float) ov_width * ratio;
                                    float left = ((float) bg_width - newWidth) / 2.0f;
                                    float top = 0;
                                    imgMatrix.postTranslate(left, top);
                                    img.setScaleType(ImageView.ScaleType.MATRIX);
                                    img.setImageMatrix(imgMatrix);
                                }
                                img.setVisibility(VISIBLE);
                            }
                        }, 300);
                    }
                    // Below API 16 only the older removeGlobalOnLayoutListener name exists.
                    if (Build.VERSION.SDK_INT < 16) {
                        img.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        img.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Only the details form has a selection icon; a red checkbox shows when checked and an empty
     * radio icon otherwise.
     */
    public void setChecked(boolean checked) {
        if (this.viewType == 3 && selectedIcon != null) {
            selectedIcon.setImageResource(
                    checked ? R.drawable.ic_checkbox_marked_red : R.drawable.ic_toggle_radio_button_off);
        }
    }

    /**
     * Returns the bound indicator for the indicator form, and null for the others or before
     * setupIndicator has run.
     */
    public CirclePageIndicator bindViewPager(ViewPager viewPager) {
        if (this.viewType == 2 && this.pageIndicator != null) {
            this.pageIndicator.setViewPagerWithoutListener(viewPager);
            return this.pageIndicator;
        }
        return null;
    }

    public Cart.CartTier getPrintType() {
        if (this.viewType == 3) {
            return this.printType;
        }
        return null;
    }

    /**
     * Ignored unless this is the paging form, the only form whose photos have tap handlers.
     */
    public void setViewPagerListener(OnStyleSelectedListener listener) {
        if (this.viewType == 1) {
            this.listener = listener;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the description's space, so hiding it does not shift the
     * panel.
     */
    public void setTvdescVisibility(boolean isVisible) {
        if (this.viewType == 3 && this.descText != null) {
            if (!isVisible) {
                this.descText.setVisibility(INVISIBLE);
            } else {
                this.descText.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Positions the snapshot by a tier-specific reference rectangle and scales the eight frame
     * margins by the same ratio, which is sheetWidth / 648 * 3. For example, sheetWidth 216 gives
     * ratio 1, so the normal rectangle at index 0 becomes left -155, top -366 and 562x562. The
     * negative margins push the photo past the frame's top-left corner. A null bitmap leaves the
     * view untouched.
     */
    private void layoutPhoto(FrameLayout frameGroup, CustomPhotoView imageView, Bitmap bitmap,
                             int sheetWidth, int index, Cart.CartTier currentPrintType) {
        if (bitmap == null) {
            return;
        }

        float ratio = (sheetWidth / refWidth) * 3f;
        FrameLayout.LayoutParams photoLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (currentPrintType == Cart.CartTier.PREMIUM) {
            photoLayoutParams.leftMargin = (int) (FRAME_RECTS_PREMIUM[index].left * ratio);
            photoLayoutParams.topMargin = (int) (FRAME_RECTS_PREMIUM[index].top * ratio);
            photoLayoutParams.width = (int) (FRAME_RECTS_PREMIUM[index].width() * ratio);
            photoLayoutParams.height = (int) (FRAME_RECTS_PREMIUM[index].height() * ratio);
        } else {
            photoLayoutParams.leftMargin = (int) (FRAME_RECTS_NORMAL[index].left * ratio);
            photoLayoutParams.topMargin = (int) (FRAME_RECTS_NORMAL[index].top * ratio);
            photoLayoutParams.width = (int) (FRAME_RECTS_NORMAL[index].width() * ratio);
            photoLayoutParams.height = (int) (FRAME_RECTS_NORMAL[index].height() * ratio);
        }

        imageView.setLayoutParams(photoLayoutParams);
        float[] frameMargins = new float[FRAME_MARGINS[index].length];
        for (int i = 0; i < FRAME_MARGINS[index].length; i++) {
            frameMargins[i] = FRAME_MARGINS[index][i] * ratio;
        }

        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setCustomPhotoViewMode(CustomPhotoView.ViewMode.FRAME_MODE);
        imageView.setSrcRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        imageView.setDstMargins(frameMargins);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Indexed by styleIndex. Only 0 and 1 reach layoutPhoto, so index 2 is all zeros.
     */
    private static final RectF[] FRAME_RECTS_NORMAL = new RectF[]{
            new RectF(-155f, -366f, 407f, 196f),
            new RectF(-155f, -366f, 407f, 196f),
            new RectF(0f, 0f, 0f, 0f),
    };

    /**
     * The premium rectangles sit 6 reference units higher than the normal ones.
     */
    private static final RectF[] FRAME_RECTS_PREMIUM = new RectF[]{
            new RectF(-155f, -372f, 407f, 190f),
            new RectF(-155f, -372f, 407f, 190f),
            new RectF(0f, 0f, 0f, 0f),
    };

    /**
     * Eight values per style, scaled by layoutPhoto's ratio and handed to
     * CustomPhotoView.setDstMargins.
     */
    private static final int[][] FRAME_MARGINS = new int[][]{
            new int[]{0, 422, -262, 310, 0, -140, 263, 0},
            new int[]{0, 422, -262, 310, 0, -140, 263, 0},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Global mutable sizes shared by every instance. They default to 0, and float division by 0
     * then yields Infinity or NaN sizes, so the caller sets them before creating a paging view.
     */
    public static class ScaleParams {
        public static float previewWidth;
        public static float previewHeight;
        public static float altWidth;
        public static float altHeight;
        public static float printWidth;
        public static float printHeight;
    }

}
