/*
 * Edits how one cart item's photo sits inside the upsell product picked by the intent's
 * select_sku_key extra, and stores the result on that item. onCreate resolves the product, the
 * selected cart item and the tile type, wires the save button, the low-resolution warning, the
 * touch view and the edit menu, then waits for the first layout before refresh loads the photo.
 * Google Drive items go through a local file cache. setPreviewBitmap then sizes the frame, grid
 * and warning over the photo with a PhotoEditHelper. Touch and menu edits set the shared modified
 * flag, saveEdit writes the touch view's relative meta under the upsell type label, and onPause
 * puts back the menu-key flag that onCreate hid.
 */
package com.alnoro.jallator.workflow.pages.upsell.tileset;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SelectPhotoHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.ExperimentConfig;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.utilities.networking.UploadManager;
import com.alnoro.jallator.view.FPTView;
import com.alnoro.jallator.workflow.pages.edit.FrameView;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.edit.OverlayGridView;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.edit.menuview.WDEditPhotoMenuView;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry.UpsellProduct;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Editor for one upsell cart item: shows the photo inside the selected product's frame, lets the
 * user pan, zoom, flip, filter or replace it, and stores the result as the item's upsell image
 * meta, keyed by the upsell's product type (the key TileSetFragment reads).
 */
public class PCUEditorActivity extends FBYActivity implements ImageTouchView.OnImageChangeListener {
    /**
     * Shared cart; in this class it is read only to decide whether to close when the startup
     * lookups throw.
     */
    private Cart cart = Cart.getInstance();
    private ProgressDialog progressDialog;
    /**
     * True after any change since the last save or discard; it drives the save button state and
     * whether back asks to save.
     */
    private boolean modified = false;
    /**
     * Stays null when the support action bar is missing, because it is looked up only inside that
     * branch.
     */
    private Button saveButton = null;
    /**
     * Starts as UpsellManager's selected item and is replaced by the new item when the user picks
     * another photo, so every later load and save uses the replacement.
     */
    private CartItem cartItem;
    private ActionBar actionBar;
    private View rootLayout;
    /**
     * Last preview delivered by the image loader; the rotate, flip and filter actions do nothing
     * while it is null.
     */
    private Bitmap bitmap;
    private AlertDialog dialog;
    private ImageTouchView imageTouchView;
    private Handler handler;
    private ImageView placeholderView = null;
    private AsyncTask<String, Void, Boolean> downloadTask = null;
    private OverlayGridView overlayGrid;
    private TextView titleView;
    private WDEditPhotoMenuView menuView = null;
    /**
     * Full display size in pixels, passed to the image loader as the target size for every preview
     * load.
     */
    private ImageSize screenSize;
    private FrameView frameView;
    private FrameLayout warningFrame;
    /**
     * First upsell product whose key equals select_sku_key; it stays null when the extra is empty
     * or nothing matches, and setPreviewBitmap reads its size, row and column.
     */
    private UpsellProduct upsellProduct;
    /**
     * Border drawn when the helper reports no photo frame: 2 dp in pixels, e.g. 6 px at density 3.
     */
    private float borderWidth;
    /**
     * Key from the select_sku_key extra used to find upsellProduct.
     */
    private String selectSkuKey;
    /**
     * Setup runs in a fixed order: data lookups, action bar, views and listeners, then a one-shot
     * layout listener that loads the photo only once rootLayout has a size, because
     * setPreviewBitmap uses that size as the container.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().getExtras();
        // Cleared so that onPause has no photo frame meta to restore unless one is assigned later.
        photoFrameMeta = null;
        progressDialog = new ProgressDialog(this);
        try {
            selectSkuKey = getIntent().getStringExtra("select_sku_key");
            // Linear scan that stops at the first key match; with no match the loop ends and
            // upsellProduct keeps its null value.
            if (!TextUtils.isEmpty(selectSkuKey)) {
                for (UpsellProduct product : UpsellManager.getInstance().getUpsellProduct().getProducts()) {
                    if (TextUtils.equals(selectSkuKey, product.getKey())) {
                        upsellProduct = product;
                        break;
                    }
                }
            }
            cartItem = UpsellManager.getInstance().getSelectedCartItem();
            currentTileType = Price.getInstance().getCurrentTileType();
        } catch (Exception e) {
            e.printStackTrace();
            ScreenLog.e("test", "EditorActivity::getItemByItemID--->failed!");
            if (cart.getItems().size() == 0) {
                finish();
                return;
            }
        }
        setContentView(R.layout.new_editor_activity);
        setupActionBar(R.drawable.ic_action_arrow_left);
        ActivityNavigator.CommonSetActionbarIcon(this);
        handler = new Handler();
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.action_bar_butterfly);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setNavigationMode(0);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayOptions(0, 8);
            saveButton = findViewById(R.id.editor_save_button);
            // Runs before saveButton is looked up, so at this point only the flag is reset; the
            // button state is set by later setModified calls.
            setModified(false);
            if (saveButton != null) {
                // Saving stores the edit, clears the flag, reports RESULT_OK and closes without
                // the save prompt that back would show.
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PCUEditorActivity.this != null) {
                            saveEdit();
                            setModified(false);
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
            }
            titleView = findViewById(R.id.editor_bar_title);
            titleView.setText(R.string.TXT_EDIT);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Multiplying by density turns 2 dp into pixels for the plain border.
        borderWidth = 2 * displayMetrics.density;
        screenSize = new ImageSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Applies only on API level 18, where the decor view is given no layer; a failure there is
        // logged and setup continues.
        if (android.os.Build.VERSION.SDK_INT == 18) {
            try {
                getWindow().getDecorView().setLayerType(View.LAYER_TYPE_NONE, null);
            } catch (Exception e) {
                ScreenLog.e(PCUEditorActivity.class.getSimpleName(), "turn off hardware acceleration failed!");
            }
        }
        rootLayout = findViewById(R.id.root_layout);
        frameView = findViewById(R.id.image_frame);
        overlayGrid = findViewById(R.id.overlay);
        warningFrame = findViewById(R.id.warning_frame);
        // The warning button opens a plain dialog with the low-resolution title and message and a
        // single OK button that dismisses it.
        warningFrame
                .findViewById(R.id.warningButton)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(PCUEditorActivity.this);
                                String title = getResources().getString(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
                                String message = getResources().getString(R.string.low_resolution_message);
                                builder
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton(
                                                R.string.TXT_OK,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                builder.show();
                            }
                        });
        // When the SelectSizeAlerts experiment is overridden, the warning button gets a different
        // background drawable.
        if (ExperimentConfig.getInstance().isOverridden("SelectSizeAlerts") && warningFrame.findViewById(R.id.warningButton) != null) {
            warningFrame.findViewById(R.id.warningButton)
                    .setBackground(ContextCompat.getDrawable(this, R.drawable.btn_low_resolution_warn_d));
        }
        imageTouchView = findViewById(R.id.image);
        imageTouchView.setImageChangeListener(this);
        // The grid shows at once when a gesture starts and fades out over 500 ms when it ends, so
        // it is only seen while the photo is moved.
        imageTouchView.setGestureListener(
                new ImageTouchView.OnImageGestureListener() {
                    @Override
                    public void onImageGestureChanged(boolean inGesture) {
                        if (inGesture) {
                            overlayGrid.animate().alpha(1).setDuration(0L).start();
                        } else {
                            overlayGrid.animate().alpha(0).setDuration(500L).start();
                        }
                    }
                });

        // Matrix scale type lets the touch view place the bitmap itself from its pan and zoom
        // state.
        imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);
        imageTouchView.setBackgroundColor(Color.BLACK);
        imageTouchView.attachTouchListener();
        // Removes itself on the first call so later layout passes do not reload the photo and
        // reset the view; it then shows the menu and calls refresh.
        ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // API 16 and later use the renamed removal method; older levels use the earlier
                // name.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                showMenu(true);
                refresh();
            }
        };
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(l);
        // Hide the permanent menu key flag while editing; the original value is restored in onPause
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKey != null) {
                menuKey.setAccessible(true);
                boolean hasMenuKey = menuKey.getBoolean(config);
                menuKey.setBoolean(config, false);
                // A one-element array holds the flag value read here; if reflection fails before
                // this line the array stays null and onPause restores nothing.
                this.hasPermanentMenuKeyState = new boolean[1];
                hasPermanentMenuKeyState[0] = hasMenuKey;
            }
        } catch (Exception ignored) {
        }
        // Checks resolution 300 ms after setup, passing no meta so isResolutionTooLow reads the
        // item's exif meta for the tile type.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLowResWarning(currentTileType, cartItem, null);
            }
        }, 300);
        // showMenu creates the menu only while menuView is null, so this call and the one in the
        // layout listener share one instance.
        showMenu(true);
    }
    /**
     * Null unless the reflection in onCreate read the menu-key flag; index 0 holds the value to
     * put back in onPause.
     */
    private boolean[] hasPermanentMenuKeyState;
    /**
     * Meta restored to the cart in onPause when set; onCreate clears it.
     */
    private JSONObject photoFrameMeta;
    /**
     * INVISIBLE rather than GONE keeps the warning group's space, so hiding it does not move the
     * layout around it.
     */
    private void updateLowResWarning(String productType, CartItem item, PhotoEditHelper.ImageMeta imageMeta) {
        boolean tooLow = isResolutionTooLow(productType, item, imageMeta);
        ViewGroup warnGroup = warningFrame.findViewById(R.id.lowresolution_warning_Layout);
        if (warnGroup != null) {
            warnGroup.setVisibility(tooLow ? View.VISIBLE : View.INVISIBLE);
        }
    }
    /**
     * Returns true only when the photo has too few pixels for the product type. Dropbox and
     * Instagram photos, an empty type, missing image size, no sizes for the type and any exception
     * all give false. The type is read as an optional prefix up to the first underscore followed
     * by WxH, and each side is multiplied by 120 and by the zoom. For type a_8x10 at zoom 1 the
     * required figures are 960 and 1200.
     */
    private boolean isResolutionTooLow(String productType, CartItem item, PhotoEditHelper.ImageMeta imageMeta) {
        try {
            if (item.getSelectedPhoto().source == Source.Dropbox) {
                return false;
            }
            if (item.getSelectedPhoto().source == Source.Instagram) {
                return false;
            }
            // A null type throws here and reaches the catch, which also returns false.
            if (productType.isEmpty()) {
                return false;
            }
            if (imageMeta == null) {
                // With no live meta, the meta stored for this type is used, so an unchanged zoom
                // still counts.
                imageMeta = item.getExifMeta(productType);
            }
            boolean rotated = false;
            // With no meta at all the photo is treated as unrotated at zoom 1.
            float zoomRatio = 1;
            if (imageMeta != null) {
                // A rotation within 0.01 of zero counts as not rotated.
                rotated = !(Math.abs(imageMeta.rotate - 0) < 0.01f);
                zoomRatio = imageMeta.zoom;
            }
            int imageWidth = item.getImageWidth();
            int imageHeight = item.getImageHeight();
            if (imageWidth == 0 || imageHeight == 0 || imageWidth < 1 || imageHeight < 1) {
                return false;
            }
            float dpiRequired = 120;
            // A type with no size entries on the item never shows the warning.
            if (item.getSizeCount(productType) <= 0) {
                return false;
            }
            int smallSide = Math.min(imageWidth, imageHeight);
            int longSide = Math.max(imageWidth, imageHeight);
            // Only the first underscore counts, so x_y_8x10 becomes y_8x10 and then fails to
            // parse, ending in false.
            if (productType.contains("_")) {
                productType = productType.substring(productType.indexOf("_") + 1);
            }
            int width = Integer.valueOf(productType.substring(0, productType.indexOf("x")));
            int height = Integer.valueOf(productType.substring(productType.indexOf("x") + 1, productType.length()));
            // Zoom scales the requirement: at zoom 2 the 8x10 figures double to 1920 and 2400,
            // since zooming in uses fewer source pixels.
            int portraitWidth = (int) (width * dpiRequired * zoomRatio);
            int portraitHeight = (int) (height * dpiRequired * zoomRatio);
            // An exactly square photo at zoom within 0.01 of 1 is checked on one side only, e.g.
            // 900x900 against 960 for 8x10 warns.
            if (item.getImageWidth() == item.getImageHeight() && Math.abs(zoomRatio - 1) < 0.01) {
                return smallSide < portraitWidth;
            }
            // A rotated photo is checked only on its short side against the larger figure.
            // Otherwise both sides are checked: with the numbers above, a 1000x1500 photo warns
            // because 1000 < 1440.
            if (rotated) {
                return smallSide < portraitHeight;
            } else {
                return smallSide < portraitWidth || longSide < portraitHeight;
            }
        } catch (Exception ex) {
            // Any parse or lookup failure is reported and treated as enough resolution, so the
            // warning stays hidden.
            AppLogger.sendExceptionToGA(ex);
            return false;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home behaves like back, including the save prompt, and item id 10001 opens the help
        // sheet; every item is reported as handled by returning true.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == 10001) {
            showDefaultHelpSheet();
        }
        return true;
    }
    /**
     * Returns true when it showed the prompt, in which case the caller must not act and the action
     * runs later through the handler after either button; returns false when nothing changed so
     * the caller acts at once. Cancelling the dialog runs neither button, so the screen stays
     * open.
     */
    private boolean confirmSaveBeforeExit(final Runnable action) {
        if (modified) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setMessage(R.string.strSaveEdit)
                    .setNegativeButton(
                            R.string.strDonotSave,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Discarding rolls back pending cart changes and project edits
                                    // before the action closes the screen.
                                    discardEdit();
                                    if (handler != null) {
                                        handler.post(action);
                                    }
                                }
                            })
                    .setPositiveButton(
                            R.string.TXT_SAVE,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clearing the flag after saving keeps a second back press
                                    // from asking again.
                                    saveEdit();
                                    setModified(false);
                                    if (handler != null) {
                                        handler.post(action);
                                    }
                                }
                            });
            // The dialog is kept in a field so it stays reachable after show.
            dialog = builder.create();
            dialog.show();
            return true;
        } else {
            return false;
        }
    }
    @Override
    public void onBackPressed() {
        // Both paths end with RESULT_OK, whether the edit was saved, discarded or never changed.
        if (!confirmSaveBeforeExit(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        })) {
            setResult(RESULT_OK);
            finish();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Reloads the photo for cartItem, which may have just been replaced by a picked photo. The old
     * bitmap is cleared first so it is not shown while the new one loads, and the resolution check
     * runs again after 300 ms. Without an item it logs and stops before loading.
     */
    private void refresh() {
        ScreenLog.d(TAG, "refresh: bitmap = " + bitmap);
        // Before API 11 the support method rebuilds the menu; later levels use the framework
        // method.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            supportInvalidateOptionsMenu();
        } else {
            invalidateOptionsMenu();
        }
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (cartItem == null) {
            ScreenLog.e(PCUEditorActivity.class.getSimpleName(), "refresh--->item is null!");
            return;
        }
        if (imageTouchView != null) {
            imageTouchView.setImageBitmap(null);
        }
        // Google Drive items are loaded from a local cached file when one exists, as
        // loadGDriveImage does; every other source loads its preview address directly.
        if (cartItem.getSource() == Source.GoogleDrive) {
            loadGDriveImage();
        } else {
            ScreenLog.d(TAG, "refresh: item preview = " + cartItem.getPreview() + " uri = " + cartItem.getUri());
            loadImage(cartItem.getPreview(), imageLoader);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLowResWarning(currentTileType, cartItem, null);
            }
        }, 300);
    }
    /**
     * Loads with disk caching and ARGB_8888 bitmaps; center cropping is turned off for file:
     * addresses so local files keep their full frame. A failure is only logged and the view stays
     * empty.
     */
    private void loadImage(String imageUrl, ImageLoader imageLoader) {
        ImageOptions options =
                new ImageOptions.Builder()
                        .setCacheOnDisk(true)
                        .setPreview(true)
                        .setCenterCrop(!imageUrl.startsWith("file:"))
                        .setSampleMode(ImageScaleType.IN_SAMPLE_INT)
                        .setBitmapConfig(android.graphics.Bitmap.Config.ARGB_8888)
                        .setDisplayer(new BitmapDisplayer())
                        .build();
        ImageLoader.getInstance()
                .loadBitmap(
                        imageUrl,
                        screenSize,
                        options,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                                ScreenLog.d(TAG, "onLoadingFailed: ");
                            }
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                ScreenLog.d(TAG, "onLoadingComplete: ");
                                bitmap = loadedImage;
                                // Reads the meta stored under the upsell type label, the same key
                                // saveEdit writes, so reopening the editor shows the saved
                                // placement.
                                PhotoEditHelper.ImageMeta imageMeta = cartItem.getEditMeta(UpsellManager.getInstance().getUpsellProduct().getType().getLabel());
                                setPreviewBitmap(bitmap, imageMeta);
                            }
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }
                        });
    }
    /**
     * Lays out the frame, grid and warning for the loaded photo and hands the placement helper to
     * the touch view. The frame size comes from the upsell product's width and height, turned to
     * match the photo's orientation, and the shown area grows by bleeding based on the fit rect's
     * shorter side. Requires upsellProduct and a laid-out rootLayout.
     */
    private void setPreviewBitmap(Bitmap loadedImage, PhotoEditHelper.ImageMeta imageMeta) {
        imageTouchView.setImageBitmap(loadedImage);
        // A 20 by 30 product gives area 600 and whole sides 20 and 30; the 20x30 text and 105 are
        // passed as they stand.
        SizeCatalog.SizeDescription sizeDescription =
                SizeCatalog.createSizeDescription(
                        "20x30",
                        (int)
                                (Float.valueOf(upsellProduct.getWidth())
                                        * Float.valueOf(upsellProduct.getHeight())),
                        Math.round(Float.valueOf(upsellProduct.getWidth())),
                        Math.round(Float.valueOf(upsellProduct.getHeight())),
                        Float.valueOf(upsellProduct.getWidth()),
                        Float.valueOf(upsellProduct.getHeight()),
                        105);
        float landscape_width = sizeDescription.width;
        float landscape_height = sizeDescription.height;
        float width = landscape_width;
        float height = landscape_height;
        // The frame is turned when it does not match the photo: a portrait frame with a landscape
        // or nearly square photo, or a landscape frame with a portrait photo. A 3000x2000 photo on
        // a 20x30 frame gives width 30 and height 20.
        if ((PhotoEditHelper.isAlmostSquareBitmap(loadedImage) && width < height)
                || (loadedImage.getWidth() > loadedImage.getHeight() && width < height)
                || (loadedImage.getWidth() < loadedImage.getHeight() && width > height)) {
            height = width;
            width = landscape_height;
        }
        // 32 px of space on each side between the container edge and the fitted frame.
        RectF margins = new RectF(32, 32, 32, 32);
        PhotoEditHelper helper = new PhotoEditHelper();
        // The root layout's size is the container, which is why the load waits for the first
        // layout pass.
        helper.setContainerSize(new SizeF(rootLayout.getWidth(), rootLayout.getHeight()));
        helper.setPadding(margins);
        helper.setViewSize(new SizeF(width, height));
        helper.setFrameName(currentTileType);
        helper.setBitmapSize(new PhotoEditHelper.ImageSize(loadedImage.getWidth(), loadedImage.getHeight()));
        helper.setFromCartItem(cartItem);
        // A meta passed in wins; otherwise the meta saved under the upsell label is applied, and
        // with neither the helper resets to its default placement.
        if (imageMeta == null) {
            imageMeta = cartItem.getEditMeta(UpsellManager.getInstance().getUpsellProduct().getType().getLabel());
            if (imageMeta == null) {
                helper.resetMeta();
            } else {
                helper.applyRelativeMeta(imageMeta);
            }
        } else {
            helper.applyRelativeMeta(imageMeta);
        }
        RectF content = helper.getFitRect();
        // The shorter side of the fit rect sizes the bleeding, e.g. a 600x900 fit rect asks for
        // bleeding on a 600x600 square.
        float minSide = content.width();
        if (minSide > content.height()) {
            minSide = content.height();
        }
        // Each side of the content rect moves outward by its own bleeding value, so the framed
        // area is larger than the fit rect.
        RectF bld = FPTView.generateBleeding(minSide, minSide);
        content.left = content.left - bld.left;
        content.top -= bld.top;
        content.right += bld.right;
        content.bottom += bld.bottom;
        frameView.setContentRect(content);
        frameView.setRow(upsellProduct.getRow());
        frameView.setColumn(upsellProduct.getColumn());
        // With a photo frame the border uses the helper's frame thickness and
        // PhotoEditHelper.noFilter as its color; without one it is a 2 dp white line.
        if (helper.hasFrame()) {
            helper.applyFrame(true);
            frameView.setHasPhotoFrameFlag(true);
            frameView.setBorderWidth(helper.getFrameThickness());
            frameView.setBorderColor(PhotoEditHelper.noFilter);
        } else {
            helper.applyFrame(false);
            frameView.setHasPhotoFrameFlag(false);
            frameView.setBorderWidth(borderWidth);
            frameView.setBorderColor(Color.argb(255, 255, 255, 255));
        }
        // Alpha 128 of 255 dims the area outside the frame by about half.
        frameView.setMaskColor(Color.argb(128, 0, 0, 0));
        // Easel types get side bleeding that depends on region: the helper frame width times 0.25
        // in the US or 0.236 in the listed regions, halved and divided by the view width. A frame
        // rect 800 wide with view width 20 gives 800 * 0.25 / 2 / 20 = 5. Other regions and other
        // types get none.
        if (SizeCatalog.isEaselType(currentTileType)) {
            if (RegionHelper.isUS()) {
                float eb = helper.getFrameRect().width() * 0.25f / 2 / width;
                frameView.setNeedEaselBleeding(true);
                frameView.setEaselBleeding(eb);
            } else if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isBE() || RegionHelper.isFI() || RegionHelper.isNL() || RegionHelper.isPL()) {
                float eb = helper.getFrameRect().width() * 0.236f / 2 / width;
                frameView.setNeedEaselBleeding(true);
                frameView.setEaselBleeding(eb);
            } else {
                frameView.setNeedEaselBleeding(false);
            }
        } else {
            frameView.setNeedEaselBleeding(false);
        }
        // Frame rects must be computed before getFrameRect is read just below.
        frameView.computeFrameRects();
        frameView.invalidate();
        RectF framerect = frameView.getFrameRect();
        // The grid and the warning frame share these params, so both sit exactly over the frame
        // rect.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) framerect.width(), (int) framerect.height());
        lp.leftMargin = (int) framerect.left;
        lp.topMargin = (int) framerect.top;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        overlayGrid.setLayoutParams(lp);
        overlayGrid.bringToFront();
        overlayGrid.invalidate();
        // Transparent but visible, so the gesture listener can fade it in and out with alpha
        // alone.
        overlayGrid.setAlpha(0);
        overlayGrid.setVisibility(View.VISIBLE);
        warningFrame.setLayoutParams(lp);
        // saveEdit and imageChanged read the placement back from the touch view's mask helper.
        imageTouchView.setInitialMaskHelper(helper);
    }
    /**
     * Pending cart changes are applied first, even with no item. The placement is stored only when
     * a mask helper exists, which happens once a bitmap has been laid out; it is aligned to the
     * corner, written under the upsell type label, and the edited item becomes the selected upsell
     * item again.
     */
    private void saveEdit() {
        Cart.getInstance().applyPendingChanges();
        if (cartItem != null) {
            if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
                imageTouchView.getMaskHelper().alignToCorner();
                cartItem.setEditMeta(UpsellManager.getInstance().getUpsellProduct().getType().getLabel(), imageTouchView.getMaskHelper().toRelativeMeta());
                // Needed when a picked photo replaced the item, so UpsellManager hands out the new
                // item.
                UpsellManager.getInstance().setSelectedCartItem(cartItem);
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception exc) {
            AppLogger.error(exc.toString());
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKey != null) {
                if (hasPermanentMenuKeyState != null && hasPermanentMenuKeyState.length > 0) {
                    menuKey.setAccessible(true);
                    menuKey.setBoolean(config, hasPermanentMenuKeyState[0]);
                }
            }
            if (photoFrameMeta != null) {
                Cart.getInstance().restorePhotoFrameMeta(photoFrameMeta);
            }
        } catch (Exception ignored) {
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Editor");
    }
    /**
     * Inner dialog with the change-finish message whose set and cancel buttons do nothing beyond
     * closing it.
     */
    public class ChangeFinishDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setMessage(R.string.strChangeFinish)
                    .setPositiveButton(
                            R.string.strSet,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                    .setNegativeButton(
                            R.string.TXT_CANCEL,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            return builder.create();
        }
    }
    @Override
    public void imageChanged(View v) {
        setModified(true);
        if (cartItem != null) {
            if (imageTouchView != null && imageTouchView.getMaskHelper() != null){
                updateLowResWarning(currentTileType, cartItem, imageTouchView.getMaskHelper().toRelativeMeta());
            }
        }
    }
    /**
     * Any exception from the flag or button update is printed and swallowed.
     */
    private void setModified(boolean m) {
        try {
            modified = m;
            updateSaveButton(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Enabled with white text when changed; disabled with the disabled radio button color
     * otherwise.
     */
    private void updateSaveButton(boolean modified) {
        if (modified) {
            if (saveButton != null) {
                saveButton.setEnabled(true);
                saveButton.setTextColor(Color.WHITE);
            }
        } else {
            if (saveButton != null) {
                saveButton.setEnabled(false);
                saveButton.setTextColor(ContextCompat.getColor(this, R.color.radio_button_disable_color));
            }
        }
    }
    /**
     * Tile type read from Price in onCreate; used as the warning's product type, the helper's
     * frame name and the easel check.
     */
    @Deprecated
    private String currentTileType;
    /**
     * Builds cache/gdrive/<hash>.jpg from the location's hash, so the same location always maps to
     * the same file and a finished download is reused.
     */
    private String getGDriveCachePath(String gdriveLocation) {
        String strDir = String.format("%s/%s", StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive");
        return strDir + File.separator + HashUtils.getStringHash(gdriveLocation) + ".jpg";
    }
    /**
     * Holds a GDriveDownloadTask instance when one is assigned.
     */
    private GDriveDownloadTask gDriveTask = null;
    /**
     * Downloads a Google Drive location into the file cache in the background and loads the
     * resulting file on the main thread, using its activity field for the context and the load.
     */
    private class GDriveDownloadTask extends AsyncTask<String, Void, String> {
        PCUEditorActivity activity;
        @Override
        protected String doInBackground(String... params) {
            return downloadFromGDrive(params);
        }
        @Override
        protected void onPostExecute(String result) {
            onDownloaded(result);
        }
        /**
         * Returns at once if the cache file exists. Otherwise it makes up to 3 attempts, each into
         * a new temp file; an IOException or a false pull moves on to the next attempt. After
         * success it renames to the cache path, or returns the temp path if renaming fails. A null
         * location or three failures give null.
         */
        protected String downloadFromGDrive(String... params) {
            String gdriveLocation = params[0];
            if (gdriveLocation != null) {
                String strDir = String.format("%s/%s", StorageUtils.getCacheDirectory(activity.getApplicationContext()).getAbsolutePath(), "gdrive");
                String filePath = activity.getGDriveCachePath(gdriveLocation);
                if (new File(filePath).exists()) {
                    return filePath;
                }
                new File(strDir).mkdirs();
                int retry = 3;
                for (int i = 0; i < retry; ++i) {
                    try {
                        // The temp file sits in the same folder, so the cache path only appears
                        // through the rename after pull reports success.
                        File temp = File.createTempFile("source", ".jpg", new File(strDir));
                        boolean result = HttpHelper.pull(gdriveLocation, temp.getAbsolutePath());
                        if (result) {
                            if (temp.renameTo(new File(filePath))) {
                                return filePath;
                            } else {
                                return temp.getAbsolutePath();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
        /**
         * A null path loads nothing, leaving the view empty.
         */
        protected void onDownloaded(String filePath) {
            if (filePath != null) {
                activity.loadImage(ImageScheme.FILE.wrap(filePath), ImageLoader.getInstance());
            }
            super.onPostExecute(filePath);
        }
    }
    /**
     * Uses the cached Drive file when present. Otherwise it shows the item's preview with exact
     * scaling and no meta, so setPreviewBitmap falls back to the meta saved under the upsell
     * label.
     */
    private void loadGDriveImage() {
        String filePath = getGDriveCachePath(cartItem.getUri());
        if (new File(filePath).exists()) {
            loadImage(ImageScheme.FILE.wrap(filePath), ImageLoader.getInstance());
        } else {
            ImageOptions options =
                    new ImageOptions.Builder()
                            .setCacheOnDisk(true)
                            .setPreview(true)
                            .setSampleMode(ImageScaleType.EXACTLY)
                            .setBitmapConfig(android.graphics.Bitmap.Config.ARGB_8888)
                            .setDisplayer(new BitmapDisplayer())
                            .build();
            ImageLoader.getInstance()
                    .loadBitmap(
                            cartItem.getPreview(),
                            screenSize,
                            options,
                            new ImageLoadingListener2() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    bitmap = loadedImage;
                                    setPreviewBitmap(bitmap, null);
                                }
                            });
        }
    }
    /**
     * Builds the edit menu once, keeping it in menuView, and reapplies the theme background on
     * every call. True attaches the menu to this activity; false hides it.
     */
    public void showMenu(boolean animate) {
        if (menuView == null) {
            menuView =
                    WDEditPhotoMenuView.createInstance(
                            this,
                            new WDEditPhotoMenuView.MenuActionListener() {
                                @Override
                                public void onRotateSelected() {
                                    // Rotate, both flips and the filter all require a loaded
                                    // bitmap and mark the edit changed.
                                    if (imageTouchView != null && bitmap != null) {
                                        imageTouchView.rotateClockwise();
                                        setModified(true);
                                    }
                                }
                                @Override
                                public void onReplaceSelected() {
                                    // Single-choice picker; the chosen photo becomes a new cart
                                    // item and replaces the one being edited.
                                    PhotoPicker.show(
                                            PCUEditorActivity.this,
                                            PhotoPicker.SelectMode.MODE_SINGLECHOICE,
                                            "",
                                            false,
                                            true,
                                            true,
                                            new PhotoPicker.PhotoPickerCallback() {
                                                @Override
                                                public void onSourceOpened(Activity activity, Source source) {
                                                    // Opening the JallaTor source starts the login flow
                                                    // first.
                                                    if (source == Source.JallaTor) {
                                                        Account.LaunchLoginViewWithinFlowEvent(activity, source);
                                                    }
                                                }
                                                @Override
                                                public PhotoPicker.SelectItemResult getSelectResult(Photo photo) {
                                                    // A photo whose size text parses above 52428800 is
                                                    // refused with the file-too-large dialog; an empty
                                                    // size is allowed.
                                                    if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 52428800) {
                                                        PhotoPicker.SelectItemResult res = PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG;
                                                        String title = RegionHelper.getString(R.string.TXT_FILE_TOO_LARGE_TITLE);
                                                        String msg = RegionHelper.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
                                                        res.setHints(title, msg);
                                                        return res;
                                                    } else {
                                                        return PhotoPicker.SelectItemResult.CAN_SELECT;
                                                    }
                                                }
                                                @Override
                                                public PhotoPicker.SelectItemResult getConfirmResult() {
                                                    return PhotoPicker.SelectItemResult.CAN_SELECT;
                                                }
                                                @Override
                                                public void onSelectionFinished(Context activity) {
                                                    // After picking, the picker listener is removed and
                                                    // refresh reloads using the cartItem set in
                                                    // onPhotoSelected.
                                                    PhotoPicker.removeSelectPhotoPickerListener();
                                                    refresh();
                                                }
                                                @Override
                                                public void onPhotoSelected(String tag, Photo photo, Album album, WDFaceResult faceResult) {
                                                    // Local photos use their path as both original and
                                                    // preview and start no upload. Other sources get a
                                                    // remote id, tag and photo id and begin uploading at
                                                    // once. Dropbox gets no fallback path, and
                                                    // JallaTor photos use their own add method.
                                                    if (photo.from == Source.Local) {
                                                        CartItem cartItem = Cart.getInstance().addPhotoItemByTime(photo.path, null, photo.path, photo, false);
                                                        cartItem.setJustForUpsell(true);
                                                        // Marked as upsell-only. It replaces the edited
                                                        // item here; the previous item is left in the cart.
                                                        PCUEditorActivity.this.cartItem = cartItem;
                                                        setModified(true);
                                                    } else {
                                                        CartItem item;
                                                        if (photo.from == Source.JallaTor) {
                                                            item = Cart.getInstance().addJallaTorPhotoItemByTime(photo.path, null, photo.lowResPath, photo, false);
                                                        } else if (photo.from == Source.Dropbox) {
                                                            item = Cart.getInstance().addPhotoItemByTime(photo.path, null, photo.lowResPath, photo, false);
                                                        } else {
                                                            item = Cart.getInstance().addPhotoItemByTime(photo.path, photo.pathFallBack, photo.lowResPath, photo, false);
                                                        }
                                                        item.setRemoteId(tag);
                                                        item.setTag(photo.name);
                                                        item.setPhotoId(photo.id, true);
                                                        item.setJustForUpsell(true);
                                                        String itemID = item.getItemId();
                                                        // The upload starts at once by item id, so the
                                                        // replacement is sent before the user saves.
                                                        UploadManager.sharedController().startUpload(itemID);
                                                        PCUEditorActivity.this.cartItem = item;
                                                        setModified(true);
                                                    }
                                                }
                                                @Override
                                                public void onPhotoDeselected(Photo photo) {
                                                }
                                                @Override
                                                public void onSelectionChanged() {
                                                }
                                                @Override
                                                public void onConfirmRequested(Fragment message) {
                                                    // A confirm request is passed on as the picker's
                                                    // main fragment.
                                                    SelectPhotoHelper.ProcessingNextOperation(((SelectPhotoMainFragment) message));
                                                }
                                                @Override
                                                public ArrayList<String> getInitialSelection() {
                                                    // Null means the picker opens with nothing
                                                    // preselected.
                                                    return null;
                                                }
                                                @Override
                                                public boolean isSelectionLocked() {
                                                    // Selection is locked whenever the multi-tiles
                                                    // workflow says it was entered.
                                                    return PTSelectMultiActivity.enterMultiTilesWorkflow();
                                                }
                                                @Override
                                                public void onActivityClosed(Activity activity) {
                                                }
                                                @Override
                                                public String getSelectCountText(PhotoPicker.SelectMode mode, int selectCount) {
                                                    return SelectPhotoHelper.getSelectPhotoTitle(mode, selectCount);
                                                }
                                            });
                                }
                                @Override
                                public void onHorizontalFlipSelected() {
                                    if (imageTouchView != null && bitmap != null) {
                                        imageTouchView.flipHorizontal();
                                        setModified(true);
                                    }
                                }
                                @Override
                                public void onVerticalFlipSelected() {
                                    if (imageTouchView != null && bitmap != null) {
                                        imageTouchView.flipVertical();
                                        setModified(true);
                                    }
                                }
                                @Override
                                public void onFilterSelected() {
                                    if (imageTouchView != null && bitmap != null) {
                                        imageTouchView.toggleGrayscale();
                                        setModified(true);
                                    }
                                }
                                @Override
                                public void onShapeSelected() {
                                }
                                @Override
                                public void onCaptionSelected() {
                                }
                            });
        }
        // The theme color is applied to the menu and, when present, its main layout.
        menuView.setBackgroundResource(FBYActivity.getThemeColor());
        if (menuView.findViewById(R.id.main_layout) != null) {
            menuView.findViewById(R.id.main_layout).setBackgroundResource(FBYActivity.getThemeColor());
        }
        if (animate) {
            menuView.attach(this, true);
        } else {
            menuView.hideMenu(true);
        }
    }
    /**
     * Discards pending cart changes, then resets the current tile project's edits and notifies its
     * listeners so views redraw.
     */
    private void discardEdit() {
        Cart.getInstance().discardPendingChanges();
        TileProjectManager.getInstance().getCurrentProject().resetEdits();
        TileProjectManager.getInstance().getCurrentProject().notifyChanged();
    }
}
