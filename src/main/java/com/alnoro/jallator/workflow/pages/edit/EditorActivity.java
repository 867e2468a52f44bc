/*
 * Edits one tile of the current tile project. It keeps a copy of the project on entry, loads the
 * tile's photo into a touch view inside a FrameView crop frame, and lets the user pan, zoom,
 * rotate, flip, turn the photo gray, replace it, add a caption and choose a shape overlay. The
 * photo menu is the home mode; caption mode and shape mode replace it and return through
 * switchToEditMode. Edits go into tileItem, cartItem and the working caption. saveEdits commits
 * them to the cart and the project, while restoreProject puts the saved copy back. After the first
 * layout pass, showEditPhotoMenu and loadPhoto run, and applyPhotoLayout then sizes the frame, the
 * overlays and the caption view from a PhotoEditHelper. The low-resolution warning is checked
 * again after each load and each image change, and a first-run tutorial overlay can cover the
 * screen.
 */
package com.alnoro.jallator.workflow.pages.edit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SelectPhotoHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.ExperimentConfig;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTestHelper;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.project.tile.data.PTCaption;
import com.alnoro.jallator.project.tile.data.PTItem;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.view.FPTView;
import com.alnoro.jallator.workflow.pages.edit.menuview.MenuAnimator;
import com.alnoro.jallator.workflow.pages.edit.menuview.WDCaptionMenuManager;
import com.alnoro.jallator.workflow.pages.edit.menuview.WDCaptionMenuTabView;
import com.alnoro.jallator.workflow.pages.edit.menuview.WDEditPhotoMenuView;
import com.alnoro.jallator.workflow.pages.edit.menuview.WDMenuViewBase;
import com.alnoro.jallator.workflow.pages.edit.slot.TextSlotConfig;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils.DeviceType;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.screens.mydeals.upsell.menu.shapemenu.MDShapeItem;
import com.zalrolix.screens.mydeals.upsell.menu.shapemenu.MDShapeMenuTabView;
import com.zalrolix.views.ColorPaletteView;
import com.zalrolix.views.TextTouchView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tile Editing Activity
 */
public class EditorActivity extends FBYActivity implements EditCaptionHelper.CaptionEditListener, ImageTouchView.OnImageChangeListener, PhotoEditCallback, TextTouchView.TextChangeListener {
    public static final String TAG8 = "EditorActivity";

    /**
     * Inset in pixels, used as padding on every side of the crop area in applyPhotoLayout. It is
     * static, so once onCreate raises it to 120 on a 3x4 tablet it stays 120 for every later
     * editor in the same process.
     */
    private static int editMargin = 40;//unit is pixel
    //done button
    private Button saveButton = null;
    //caption keyboard
    private WDCaptionMenuManager captionMenuManager = null;
    //shape menu
    private MDShapeMenuTabView shapeMenuView = null;
    private View rootLayout;
    // keep project when enter this editor, restore if do not save
    private PTProject project;
    // current item
    private PTItem tileItem;
    /**
     * Cart entry behind tileItem. Its image size, stored meta and source drive photo loading, the
     * zoom limit and the low-resolution check. It is swapped when the photo is replaced.
     */
    private CartItem cartItem;
    /**
     * Tile type read from Price at creation. It is the key for per-product mask meta and for the
     * wallet, easel and template checks.
     */
    private String productCode;
    private ImageTouchView photoTouchView;
    private EditText captionEditText;
    private FrameView frameView;
    private FrameLayout warningFrame;
    private ImageView shapeImage;
    private TextView titleText;
    private View removeShapeButton;
    private LinearLayout contentLayout;
    private Button saveCaptionButton;
    private Button saveShapeButton;
    private LinearLayout captionContainer;
    private FrameLayout textViewContainer;
    private TextTouchView textTouchView;
    private Bitmap photoBitmap;
    /**
     * Two foreground spans shared by EditCaptionHelper's text watcher and its color changes.
     */
    private EditCaptionHelper.MyForegroundSpan[] captionSpans = new EditCaptionHelper.MyForegroundSpan[2];
    private Handler delayHandler;
    private Handler mainHandler;
    private int captionSlotState;
    // last state reported by the caption menu layout listener
    private int menuState;
    /**
     * Grid position passed in the "pt_position" extra. It picks the tile outside the multi-tile
     * workflow and is null when the intent has no extras.
     */
    private Point tilePosition;
    private Rect rectTemp = null;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ImageSize screenSize;
    private float borderWidth;
    /**
     * Working copy of the tile's first caption. Edits land here and reach tileItem only through
     * saveCaption.
     */
    private PTCaption caption;
    /**
     * Photo-frame meta snapshot of the cart. When it is non-null, saveEdits rebuilds and saves it,
     * and onPause restores the cart from it.
     */
    private JSONObject cartBackup;
    private EditCaptionHelper.CaptionTextWatcher captionWatcher;
    /**
     * Drives the save button state and whether back asks before leaving. It is set only through
     * setUnsavedChanges, which keeps the button in step with it.
     */
    private boolean unsavedChanges = false;
    /**
     * Read from preferences in onCreate (default true) and cleared when the tutorial is dismissed.
     */
    private boolean showTutorial = false;
    private FrameLayout tutorialLayout = null;
    /**
     * Read by onCreateOptionsMenu. It is false while caption or shape mode hides the help item.
     */
    private boolean optionsMenuVisible = true;
    /**
     * One-element holder for the system's permanent-menu-key flag. onCreate saves the flag here
     * before forcing it false, and onPause writes it back. The holder stays null if the reflection
     * failed, and then nothing is restored.
     */
    private boolean[] permanentMenuKeyFlag;
    /**
     * Number of 100 ms retries positionShapeOverlay has spent waiting for the frame rect. It is
     * capped at 30 and reset to 0 once the waiting stops.
     */
    int retryCount = 0;
    /**
     * Set by saveShapeState when shape mode opens. Back restores the shape from it, and the shape
     * save button clears it so the new choice sticks.
     */
    private EditorActivity.ShapeSnapshot savedShape; // cached shape menu state
    private WDEditPhotoMenuView photoMenuView = null;
    private ProgressBar loadingBar;
    /**
     * Grid drawn over the crop frame. The touch view's gesture listener fades it in and out.
     */
    private OverlayGridView gridOverlay;
    private Vibrator vibrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        cartBackup = null;
        try {
            // A copy of the current project is taken before any edit, so restoreProject can
            // reinstall it when the user discards.
            project = TileProjectManager.getInstance().getCurrentProject().copy();
            tilePosition = (extras != null) ? (Point) extras.getParcelable("pt_position") : null;
            // In the multi-tile workflow the editor works on item 0; otherwise it uses the tile at
            // tilePosition.
            if(com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()){
                tileItem = TileProjectManager.getInstance().getCurrentProject().getItem(0);
            } else {
                tileItem = TileProjectManager.getInstance().getCurrentProject().getItemAt(tilePosition);
            }
            cartItem = tileItem.getCartItem();
            productCode = Price.getInstance().getCurrentTileType();
            showTutorial = AppPreferences.instance().getBoolean("is_show_editor_tutorial", true);

        } catch (Exception ex) {
            ex.printStackTrace();
            // If setup threw, the activity closes here only when the cart is empty; otherwise it
            // falls through to the cartItem check below.
            if (Cart.getInstance().getItems().size() == 0) {
                finish();
                return;
            }
        }
        // Catches both a failed lookup and a tile without a cart item, because nothing below can
        // work without a cart item.
        if (cartItem == null) {
            finish();
            return;
        }

        setContentView(R.layout.new_editor_activity);
        setupActionBar(R.drawable.ic_action_arrow_left);
        ActivityNavigator.CommonSetActionbarIcon(this);

        DeviceType type = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
        // editMargin is static, so raising it to 120 here carries over to later editor instances.
        // Other device types keep the current value.
        if (type == DeviceType.PAD_3x4) {
            editMargin = 120;
        }

        mainHandler = new Handler();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.action_bar_butterfly);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setNavigationMode(0);
            actionBar.setDisplayShowTitleEnabled(false);
            // Mask 8 is ActionBar.DISPLAY_SHOW_TITLE, so this clears only the title flag. The
            // layout's own title text shows the current mode instead.
            actionBar.setDisplayOptions(0, 8);
            saveButton = (Button) findViewById(R.id.editor_save_button);
            saveCaptionButton = (Button) findViewById(R.id.Btn_save_caption);
            saveShapeButton = (Button) findViewById(R.id.Btn_save_shape);
            // The save button starts disabled and turns on only after the first change.
            setUnsavedChanges(false);
            if (saveButton != null) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Commits the edits, clears the flag so nothing prompts again, and returns
                        // RESULT_OK to the caller.
                        saveEdits();
                        setUnsavedChanges(false);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
            if (saveCaptionButton != null) {
                saveCaptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        finishCaptionEdit();
                    }
                });
            }
            titleText = (TextView) findViewById(R.id.editor_bar_title);
            titleText.setText(R.string.TXT_EDIT_TILE);
            if (saveShapeButton != null) {
                saveShapeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Accepting the shape drops the snapshot, so a later back press cannot
                        // roll the shape back.
                        switchToEditMode();
                        savedShape = null;
                        setUnsavedChanges(true);
                    }
                });
            }
        }
        DisplayMetrics me = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(me);

        // line width in DIP is 1.5, convert it to pixel
        borderWidth = me.density * 1.5f;
        screenSize = new ImageSize(me.widthPixels, me.heightPixels);
        rootLayout = findViewById(R.id.root_layout);
        frameView = (FrameView) findViewById(R.id.image_frame);

        gridOverlay = (OverlayGridView) findViewById(R.id.overlay);
        shapeImage = (ImageView) findViewById(R.id.image_shape);
        captionEditText = (EditText) findViewById(R.id.etEditCaption);
        removeShapeButton = findViewById(R.id.btn_remove_shape);
        removeShapeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Clears the tile's shape and resets the retry budget so positionShapeOverlay can
                // poll again. The overlay is then laid out again and hidden, because the tile has
                // no shape URL, and the menu is synced.
                if (tileItem != null) {
                    tileItem.clearShape();
                    retryCount = 0;
                    positionShapeOverlay();
                    refreshShapeMenu();
                    removeShapeButton.setVisibility(View.GONE);
                }
            }
        });
        warningFrame = (FrameLayout) findViewById(R.id.warning_frame);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        captionContainer = (LinearLayout) findViewById(R.id.Et_container);
        final EditorActivity activity = this;
        // The warning icon opens the explanation dialog.
        warningFrame.findViewById(R.id.warningButton).setOnClickListener(v -> activity.showSmallPhotoWarning(v));
        // Use the alternate warning icon while the experiment is running.
        if (ExperimentConfig.getInstance().isFeatureEnabled("SelectSizeAlerts")
                && warningFrame.findViewById(R.id.warningButton) != null) {
            warningFrame.findViewById(R.id.warningButton).setBackground(ContextCompat.getDrawable(this, R.drawable.btn_low_resolution_warn_d));
        }
        photoTouchView = (ImageTouchView) findViewById(R.id.image);
        photoTouchView.setImageChangeListener(this);
        // The grid shows while a gesture reports true and fades out when it reports false.
        photoTouchView.setGestureListener(result -> activity.setGridVisible(result));
        photoTouchView.setScaleType(ImageView.ScaleType.MATRIX);
        photoTouchView.attachTouchListener();
        double maxZoom = 1631.25;
        // The zoom cap is the photo's short side divided by 1631.25, never above 3. A 4000x3000
        // photo gives 3000/1631.25 ≈ 1.84, and any short side from 4893.75 up hits the 3.0 cap.
        // Photos with a short side under 1631.25 get a cap below 1.
        double ratio = Math.min(cartItem.getImageWidth(), cartItem.getImageHeight()) / maxZoom;
        photoTouchView.setMaxZoom((float)Math.min(3.0, ratio));
        textViewContainer = (FrameLayout) findViewById(R.id.text_view_container);
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Uses reflection on ViewConfiguration's private sHasPermanentMenuKey. The old value
            // is kept in permanentMenuKeyFlag and the field is forced false, so the action bar
            // shows an overflow menu even on devices with a hardware menu key. onPause puts the
            // old value back.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                boolean hasPermenantetMenuKey = menuKeyField.getBoolean(config);
                menuKeyField.setBoolean(config, false);
                permanentMenuKeyFlag = new boolean[1];
                permanentMenuKeyFlag[0] = hasPermenantetMenuKey;
            }
        } catch (Exception ex) {
            // If the field is missing or cannot be accessed, the flag holder stays null and
            // onPause skips the restore.
            ex.printStackTrace();
        }

        // check the resolution warning after a short delay
        Handler handler = new Handler();
        // Runs 300 ms after creation, usually before the photo has loaded, so it judges from the
        // cart item's stored meta.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.checkInitialResolution();
            }
        }, 300);


        // One-shot listener. It removes itself first because global layout fires on every pass,
        // then waits for that first pass so the views have sizes before the menu and the photo
        // layout are set up.
        ViewTreeObserver.OnGlobalLayoutListener rootLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showEditPhotoMenu(true);
                loadPhoto();
            }
        };
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(rootLayoutListener);

        retryCount = 0;
    }

    /**
     * Opens a one-button dialog that explains the low-resolution icon. Its OK button only
     * dismisses it.
     */
    private void showSmallPhotoWarning(View warningIcon) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String title = getResources().getString(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
        final String message = getResources().getString(R.string.low_resolution_message);
        DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dismissDialog(dialog, which);
            }
        };
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.TXT_OK, dialogButtonListener);
        builder.show();
    }

    private static void dismissDialog(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    /**
     * Showing is instant (duration 0) while hiding fades over 500 ms, so the grid appears at once
     * when a gesture starts and lingers briefly after it ends.
     */
    private void setGridVisible(boolean isVisible) {
        if (isVisible) {
            gridOverlay.animate().alpha(1.0f).setDuration(0).start();
        } else {
            gridOverlay.animate().alpha(0).setDuration(500).start();
        }
    }

    private void checkInitialResolution() {
        // Passes null meta, so isLowResolution falls back to the cart item's stored meta for this
        // product.
        updateLowResolutionWarning(productCode, cartItem, null);
    }

    private void updateLowResolutionWarning(String productId, CartItem currentItem, PhotoEditHelper.ImageMeta meta) {
        boolean resolutionTooLow = isLowResolution(productId, currentItem, meta);
        ViewGroup warningLayout = (ViewGroup) warningFrame.findViewById(R.id.lowresolution_warning_Layout);
        if (warningLayout != null) {
            // Switches only between VISIBLE and INVISIBLE, so the warning layout keeps its space.
            // Nothing happens if the layout is absent.
            warningLayout.setVisibility(((resolutionTooLow) ? View.VISIBLE : View.INVISIBLE));
        }
    }


    /**
     * Returns true when the photo is too small for the tile at the current zoom. Each early exit
     * and any exception count as not low. The threshold per side is 8 units × 120 × zoom; in the
     * multi-tile workflow the 8 is multiplied by the template's column count for width and row
     * count for height.
     */
    private boolean isLowResolution(String productId, CartItem currentItem, PhotoEditHelper.ImageMeta meta) {
        boolean result = false;
        try {
            // Dropbox photos, like the Instagram ones below, are never flagged.
            if (currentItem.getSelectedPhoto().source == Source.Dropbox) {
                return false;
            }
            // disable low resolution warning for Instagram
            if (currentItem.getSelectedPhoto().source == Source.Instagram) {
                return false;
            }
            // An empty product code leaves no size to judge against.
            if (productId.isEmpty()) {
                return false;
            }

            boolean hasRotation = false;
            float scaleFactor = 1.0f;
            int w = 0, h = 0;
            // Meta passed by the caller, such as the live mask, wins. Otherwise the stored meta
            // for this product is used, and without either the zoom stays 1 and rotation stays
            // false.
            if (meta == null) {
                meta = currentItem.getExifMeta(productId);
            }
            if (meta != null) {
                // Any rotation beyond 0.01 counts and switches to the rotated test below.
                hasRotation = (Math.abs(meta.rotate - 0) < 0.01f) ? false : true;
                scaleFactor = meta.zoom;
            }

            w = currentItem.getImageWidth();
            h = currentItem.getImageHeight();
            // An unknown or zero image size is treated as fine rather than as too small.
            if (w == 0 || h == 0 || w < 1 || h < 1) {
                return false;
            }

            // No size entries for this product means there is nothing to check against.
            if (currentItem.getSizeCount(productId) <= 0) {
                return false;
            }
            int min, max;
            min = Math.min(w, h);
            max = Math.max(w, h);
            double tileW = Double.valueOf(8);
            double tileH = Double.valueOf(8);

            if(com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()){
                LayoutManager layoutIns = LayoutManager.getInstance();
                LayoutTemplate templateItem = layoutIns.getTemplate(TileProjectManager.getInstance().getCurrentProject().getProductCode());
                if(templateItem != null){
                    tileW = tileW*templateItem.getColumnCount();
                    tileH = tileH*templateItem.getRowCount();
                }
            }

            // For a single tile at zoom 1, both thresholds are 8×120 = 960, and zoom 1.5 raises
            // them to 1440. A 3-column, 2-row template gives 24×120 = 2880 for minShortSide and
            // 16×120 = 1920 for min_long_side at zoom 1.
            int minShortSide = (int) (tileW * 120.0d * scaleFactor);
            int min_long_side = (int) (tileH * 120.0d * scaleFactor);
            // A square photo at zoom 1 checks only its side, so 900×900 against 960 is flagged. A
            // rotated crop compares its short side with min_long_side. Otherwise the short side
            // must reach minShortSide and the long side min_long_side, so 1200×800 at zoom 1 fails
            // because 800 < 960.
            if (currentItem.getImageWidth() == currentItem.getImageHeight() && Math.abs(scaleFactor - 1) < 0.01) {
                if (min < minShortSide) {
                    result = true;
                }
            } else if (hasRotation) {
                if (min < min_long_side) {
                    result = true;
                }
            } else {
                if (min < minShortSide || max < min_long_side) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            // Errors are reported and treated as no warning.
            AppLogger.sendExceptionToGA(ex);
            return false;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The help item is added only in normal edit mode. Caption and shape modes hide it through
        // setOptionsMenuVisible.
        if (optionsMenuVisible) {
            addHelpMenuItem(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed, so it gets the same mode exits and unsaved-changes
        // prompt. Item 10001 opens the help sheet, and every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == 10001) {
            showDefaultHelpSheet();
        }
        return true;
    }

    private void setOptionsMenuVisible(boolean visible) {
        // Stores the flag and asks the system to rebuild the options menu, which calls
        // onCreateOptionsMenu again.
        optionsMenuVisible = visible;
        supportInvalidateOptionsMenu();
    }

    /**
     * Returns true when it showed the unsaved-changes dialog; in that case the action runs later
     * on the main handler after either button. Returns false, with no dialog, when nothing
     * changed, and the caller must then act itself.
     */
    private boolean confirmDiscardChanges(final Runnable action) {
        boolean result = false;
        if (unsavedChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(RegionHelper.getString(R.string.DLG_TITLE_UNSAVED_CHANGES));
            builder.setMessage(R.string.strSaveEdit)
                    .setNegativeButton(R.string.strDonotSave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // "Don't save" reinstalls the project copy taken in onCreate before
                            // the action runs.
                            restoreProject();
                            if (mainHandler != null) {
                                mainHandler.post(action);
                            }
                        }
                    })
                    .setPositiveButton(R.string.TXT_SAVE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // "Save" commits the same way the save button does before the action
                            // runs.
                            saveEdits();
                            setUnsavedChanges(false);
                            if (mainHandler != null) {
                                mainHandler.post(action);
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            result = true;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves caption or shape mode, returning to edit mode and undoing any shape
        // change not yet accepted. Only in edit mode does back leave the activity.
        if (captionMenuManager != null && captionMenuManager.isMenuShowing()) {
            switchToEditMode();
            restoreShapeState();
            return;
        }

        if (shapeMenuView != null && shapeMenuView.getVisibility() == View.VISIBLE) {
            switchToEditMode();
            restoreShapeState();
            return;
        }

        // Both paths end with RESULT_OK: directly when nothing is unsaved, or from the dialog
        // after a save or a discard.
        if (!confirmDiscardChanges(new Runnable() {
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

    /**
     * Switch back to normal editing mode for tile
     */
    private void switchToEditMode() {
        // Restores edit mode. The keyboard and caption watcher go away, the edit title returns,
        // only the main save button shows, the help item comes back, and touch handling returns to
        // the photo and caption views.
        hideKeyboard();

        removeCaptionWatcher();
        titleText.setText(RegionHelper.getString(R.string.TXT_EDIT_TILE));
        saveCaptionButton.setVisibility(View.GONE);
        saveShapeButton.setVisibility(View.GONE);
        removeShapeButton.setVisibility(View.GONE);
        captionContainer.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        setOptionsMenuVisible(true);

        photoTouchView.attachTouchListener();

        if (textTouchView != null) {
            textTouchView.enableTouch();
        }

        if (captionMenuManager != null) {
            captionMenuManager.hideMenu(false);
        }
        if (shapeMenuView != null) {
            shapeMenuView.hideMenu(false);
        }

        // Shows the photo menu again. When the caption menu last reported state 1 or 2, message 3
        // is sent to delayHandler.
        photoMenuView.attach(this, true);
        if (menuState == 1 || menuState == 2) {
            delayHandler.sendEmptyMessage(3);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling delayHandler makes handleKeyboardState ignore menu layout reports that arrive
        // after the activity is destroyed.
        delayHandler = null;
        if (contentLayout != null) {
            contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Picks the photo source. A bitmap already in memory is laid out again, a Google Drive item
     * goes through the local cache, and anything else loads its preview path. With no cart item it
     * returns without scheduling the warning check.
     */
    private void loadPhoto() {
        invalidateOptionsMenu();

        if(photoBitmap != null) {
            applyPhotoLayout(photoBitmap, null);
        } else if(cartItem != null) {
            if(photoTouchView != null) {
                // Clears the old image so the previous photo does not show during the load.
                photoTouchView.setImageBitmap(null);
            }
            if (cartItem.source == Source.GoogleDrive) {
                loadGoogleDrivePhoto();
            } else {
                loadPhotoFromUrl(cartItem.getPreviewPath());
            }
        } else {
            return;
        }

        // The warning is checked again 300 ms later from stored meta, whether or not the load has
        // finished by then.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLowResolutionWarning(productCode, cartItem, null);
            }
        }, 300);
    }

    private void loadPhotoFromUrl(String url) {
        // Loads toward screen size with in-sample integer scaling into ARGB_8888. file: URLs skip
        // the disk cache because they are already local.
        ImageOptions options = new ImageOptions.Builder().setCacheInMemory(true).setCacheOnDisk(!url.startsWith("file:")).setSampleMode(ImageScaleType.IN_SAMPLE_INT).setBitmapConfig(Bitmap.Config.ARGB_8888).setDisplayer(new BitmapDisplayer()).build();
        BannerLoader.getInstance().loadImageWithOptions(url, screenSize, options, null, new ImageLoadingListener2() {
            @Override
            public void onLoadingComplete(String url, View target, Bitmap loadedImage) {
                if(loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
                // Keeps the bitmap in photoBitmap and passes the touch view's current mask meta,
                // if any, so a reload keeps the user's crop. With no mask, applyPhotoLayout reads
                // the stored meta instead.
                photoBitmap = loadedImage;
                PhotoEditHelper.ImageMeta meta = null;
                if(photoTouchView != null && photoTouchView.getMaskHelper() != null) {
                    meta = photoTouchView.getMaskHelper().toRelativeMeta();
                }
                applyPhotoLayout(photoBitmap, meta);
            }

            @Override
            public void onLoadingStarted(String url, final View container) {
                super.onLoadingStarted(url, container);
                if(loadingBar != null) {
                    // The spinner is brought to the front so it shows over the photo and frame.
                    // Failure and cancel only hide it, leaving the image empty.
                    loadingBar.setVisibility(View.VISIBLE);
                    loadingBar.bringToFront();
                }
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                if(loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);
                if(loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds the crop setup for a loaded bitmap. A PhotoEditHelper is sized to the space left
     * under the menus and seeded with the given or stored meta. The frame, grid, warning, shape
     * overlay and caption are then sized to the resulting frame rect, and the helper is handed to
     * the touch view.
     */
    private void applyPhotoLayout(Bitmap bitmap, PhotoEditHelper.ImageMeta metaInfo) {
        photoTouchView.setImageBitmap(bitmap);
        if (!SizeCatalog.isWalletType(productCode)) {
            PhotoEditHelper.isAlmostSquareBitmap(bitmap);
        }
        float photoWidth = bitmap.getWidth();
        float photoHeight = bitmap.getHeight();
        int screenWidth = DeviceUtils.getScreenWidth(this);
        int screenHeight = DeviceUtils.getScreenHeight(this);

        int totalMenuHeight;
        // main menu height and sub menu height
        if(com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()){
            // Subtracts the space the bars take. The multi-tile workflow counts one photo-menu
            // height plus the toolbar and status bar; the single-tile workflow counts two menu
            // heights. With a 150 px menu, a 168 px toolbar and a 72 px status bar, that takes 390
            // px or 540 px off the screen height.
            totalMenuHeight = getResources().getDimensionPixelSize(R.dimen.edit_photo_menu_height)
                    + getResources().getDimensionPixelSize(R.dimen.toolbar_height);
            totalMenuHeight = totalMenuHeight + DeviceUtils.getStatusHeight(this);
        } else {
            totalMenuHeight = getResources().getDimensionPixelSize(R.dimen.edit_photo_menu_height) * 2
                    + getResources().getDimensionPixelSize(R.dimen.toolbar_height);
            totalMenuHeight = totalMenuHeight + DeviceUtils.getStatusHeight(this);
        }
        screenHeight = screenHeight - totalMenuHeight;

        // crop area size is determined by this class
        PhotoEditHelper mask = new PhotoEditHelper();
        RectF margins = new RectF(editMargin, editMargin, editMargin, editMargin);
        float frameSpecWidth = 8;
        // In the multi-tile workflow the frame spec is the template's columns × rows (8 × 8
        // without a template) and the cart item builds the helper. frameSpecWidth keeps that width
        // for the easel bleed below.
        if(com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()){
            float frameSpecHeight = 8;
            LayoutManager layoutIns = LayoutManager.getInstance();
            LayoutTemplate templateItem = layoutIns.getTemplate(productCode);
            if(templateItem != null){
                frameSpecWidth = (float) templateItem.getColumnCount();
                frameSpecHeight = (float) templateItem.getRowCount();
            }
            mask = cartItem.createEditHelper(productCode, new SizeF(frameSpecWidth, frameSpecHeight),
                    new SizeF(screenWidth, screenHeight),
                    new PhotoEditHelper.ImageSize((int) photoWidth, (int) photoHeight),
                    false);
        }else {
            // in single mode the frame spec is 8x8
            mask.setViewSize(new SizeF(8.0f, 8.0f));
            mask.setFrameName(productCode);
            mask.setBitmapSize(new PhotoEditHelper.ImageSize((int) photoWidth, (int) photoHeight));
        }

        // Container size and padding are set after either branch, so the multi-tile helper gets
        // them too. setFromCartItem runs before any meta is applied.
        mask.setContainerSize(new SizeF(screenWidth, screenHeight));
        mask.setPadding(margins);
        mask.setFromCartItem(cartItem);

        // use previous mask if found
        if (metaInfo == null) {
            metaInfo = cartItem.getExifMeta(productCode);
            if(metaInfo == null) {
                mask.resetMeta();
            } else {
                mask.applyRelativeMeta(metaInfo);
            }
        } else {
            mask.applyRelativeMeta(metaInfo);
        }

        // Bleed is computed for a square whose side is the shorter side of the fit rect, then
        // added outward on each side. The frame's content rect is the fit rect plus that bleed.
        RectF fitRect = mask.getFitRect();
        float frameSize = fitRect.width();
        if (frameSize > fitRect.height()) {
            frameSize = fitRect.height();
        }
        RectF borderRect = FPTView.generateBleeding(frameSize, frameSize);
        fitRect.left -= borderRect.left;
        fitRect.top -= borderRect.top;
        fitRect.right += borderRect.right;
        fitRect.bottom += borderRect.bottom;
        frameView.setContentRect(fitRect);
        if(com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()){
            LayoutManager layoutIns = LayoutManager.getInstance();
            LayoutTemplate templateItem = layoutIns.getTemplate(productCode);
            // With a template, the frame draws the rows and columns itself and the separate grid
            // overlay is hidden.
            if(templateItem != null){
                frameView.setRow(templateItem.getRowCount());
                frameView.setColumn(templateItem.getColumnCount());
                gridOverlay.setVisibility(View.GONE);
            }
        }
        // A photo frame uses the helper's thickness and color; otherwise the frame draws a thin
        // white outline of borderWidth.
        if (mask.hasFrame()) {
            mask.applyFrame(true);
            frameView.setHasPhotoFrameFlag(true);
            frameView.setBorderWidth(mask.getFrameThickness());
            frameView.setBorderColor(PhotoEditHelper.noFilter);
        } else {
            mask.applyFrame(false);
            frameView.setHasPhotoFrameFlag(false);
            frameView.setBorderWidth(borderWidth);
            frameView.setBorderColor(Color.argb(255, 255, 255, 255));
        }
        // A 50% black mask dims the photo outside the frame.
        frameView.setMaskColor(Color.argb(128, 0, 0, 0));
        // Easel bleed per side is the frame width × 0.25 (US) or × 0.236 (the listed regions),
        // halved and then divided by the spec width. An 800 px frame in single mode gives
        // 800×0.25/2/8 = 12.5 px, or 11.8 px at 0.236. Other regions and non-easel products draw
        // no bleed.
        if (SizeCatalog.isEaselType(productCode)) {
            if(RegionHelper.isUS()) {
                float bleeding_value = mask.getFrameRect().width() * 0.25f;
                bleeding_value = bleeding_value / 2.0f / frameSpecWidth;
                frameView.setNeedEaselBleeding(true);
                frameView.setEaselBleeding(bleeding_value);
            } else if(RegionHelper.isUK() || RegionHelper.isIE() ||
                    RegionHelper.isBE() ||
                    RegionHelper.isFI() ||
                    RegionHelper.isNL() ||
                    RegionHelper.isPL() ) {
                float bleeding_value = mask.getFrameRect().width() * 0.236f;
                bleeding_value = bleeding_value / 2.0f / frameSpecWidth;
                frameView.setNeedEaselBleeding(true);
                frameView.setEaselBleeding(bleeding_value);
            } else {
                frameView.setNeedEaselBleeding(false);
            }
        } else {
            frameView.setNeedEaselBleeding(false);
        }
        // The frame rects must be computed before getFrameRect is read below.
        frameView.computeFrameRects();
        frameView.invalidate();

        // position the frame view
        RectF mainRect = frameView.getFrameRect();
        // One set of params at the frame rect is shared by the grid overlay and the warning frame,
        // so both cover the frame exactly.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) mainRect.width(), (int) mainRect.height());
        params.leftMargin = (int) mainRect.left;
        params.topMargin = (int) mainRect.top;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        gridOverlay.setLayoutParams(params);
        gridOverlay.bringToFront();
        gridOverlay.invalidate();


        // These params are taken from the remove-shape button, and their height is set to the
        // space above the frame. positionShapeOverlay then gives the shape image new params fitted
        // to the frame.
        FrameLayout.LayoutParams shapeShortcut = (FrameLayout.LayoutParams) removeShapeButton.getLayoutParams();
        shapeShortcut.height = (int) fitRect.top;
        shapeImage.setLayoutParams(shapeShortcut);
        positionShapeOverlay();

        //layout Warning frame
        warningFrame.setLayoutParams(params);

        // The helper is handed over last, after the frame is placed. Caption init, the caption
        // container layout and the custom text view all read the frame rect set above.
        photoTouchView.setInitialMaskHelper(mask);
        initCaption(false);
        layoutCaptionContainer(params);
        showCustomText();
    }


    private void saveEdits() {
        // Commit order: pending cart changes first, then the crop meta snapped to the corner and
        // stored under this product, then the photo-frame backup if one is held, then the caption,
        // and last the project save, so the saved project includes all of them.
        Cart.getInstance().applyPendingChanges();
        if(cartItem!= null && photoTouchView != null && photoTouchView.getMaskHelper() != null) {
            photoTouchView.getMaskHelper().alignToCorner();
            cartItem.addExifMeta(productCode, photoTouchView.getMaskHelper().toRelativeMeta());
        }
        if (cartBackup != null) {
            cartBackup = Cart.getInstance().buildItemMetaJson();
            Cart.getInstance().savePhotoFrames(cartBackup);
            cartBackup = null;
        }
        saveCaption(caption);
        TileProjectManager.getInstance().getCurrentProject().save();

    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Puts back the menu-key flag changed in onCreate. If a cart backup is still held, the
            // cart's photo-frame meta is restored from it. The keyboard is hidden whether or not
            // this step throws.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null && permanentMenuKeyFlag != null && permanentMenuKeyFlag.length > 0) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, permanentMenuKeyFlag[0]);
            }
            // If this editor does not save, restore to original state
            if (cartBackup != null) {
                Cart.getInstance().restorePhotoFrameMeta(cartBackup);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        hideKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Editor");
        // Reports an A/B "view" event only outside the multi-tile workflow. Both callbacks ignore
        // the result.
        if(!com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()){
            ServerApi.getsInstance().trackAbResult("custom_text_workflow",
                    FPABTestHelper.getVariationValue("custom_text_workflow"),"view", new ServerApi.ApiCallback() {

                        @Override
                        public void onSuccess(JSONObject result) {
                        }

                        @Override
                        public void onError(JSONObject errorInfo) {
                        }
                    });
        }
    }

    @Override
    public void imageChanged(View view) {
        // Called by the touch view when the image changes. It marks the tile dirty and reruns the
        // warning with the live mask meta, so zooming in raises the thresholds at once.
        setUnsavedChanges(true);
        if(cartItem != null && photoTouchView != null && photoTouchView.getMaskHelper() != null) {
            updateLowResolutionWarning(productCode, cartItem, photoTouchView.getMaskHelper().toRelativeMeta());
        }
    }

    private void setUnsavedChanges(boolean unsavedChanges) {
        try {
            this.unsavedChanges = unsavedChanges;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The finally block keeps the save button matched to the flag on every call.
            updateSaveButton(this.unsavedChanges);
        }
    }

    private void updateSaveButton(boolean enable) {
        // When enabled the button has white text; when disabled it uses the disabled color.
        // Nothing happens before the button has been found.
        if (enable) {
            if(saveButton != null) {
                saveButton.setEnabled(true);
                saveButton.setTextColor(Color.WHITE);
            }
        } else {
            if(saveButton != null) {
                saveButton.setEnabled(false);
                saveButton.setTextColor(ContextCompat.getColor(this, R.color.radio_button_disable_color));
            }
        }
    }

    private String getGoogleDriveCachePath(final String url) {
        // Maps a source URI to <cache dir>/gdrive/<hash of URI>.jpg, so the same URI always leads
        // to the same file.
        String dir = String.format("%s/%s", StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive");
        return dir + File.separator + HashUtils.getStringHash(url) + ".jpg";
    }

    private void loadGoogleDrivePhoto() {
        String localPath = getGoogleDriveCachePath(cartItem.getUri());
        // A cached copy is loaded as a file URL through loadPhotoFromUrl. Otherwise the preview is
        // loaded with exact scaling and laid out with stored meta, without the spinner or failure
        // handling of loadPhotoFromUrl.
        if(new File(localPath).exists()) {
            loadPhotoFromUrl(ImageScheme.FILE.wrap(localPath));
        } else {
            ImageOptions options = new ImageOptions.Builder().setCacheInMemory(true).setSampleMode(ImageScaleType.EXACTLY).setBitmapConfig(Bitmap.Config.ARGB_8888).setDisplayer(new BitmapDisplayer()).build();
            BannerLoader.getInstance().loadImageWithOptions(cartItem.getPreviewPath(), screenSize, options, null, new ImageLoadingListener2() {
                @Override
                public void onLoadingComplete(String url, View target, Bitmap loadedImage) {
                    photoBitmap = loadedImage;
                    applyPhotoLayout(photoBitmap, null);
                }
            });
        }
    }

    public void showEditPhotoMenu(boolean animated) {
        // The photo menu is created once and kept. Each call re-themes it and then either attaches
        // it with animation or hides it.
        if (photoMenuView == null) {
            // The palette's minimum height, in dp, becomes the portrait content height of the
            // shape and caption tab views, so the menus line up. A value that is not positive
            // leaves them unchanged.
            final int minHeight = StorageUtils.px2dip(ColorPaletteView.getMinHeight());
            if (minHeight > 0) {
                if (MDShapeMenuTabView.contentHeightPortrait != minHeight) {
                    MDShapeMenuTabView.contentHeightPortrait = minHeight;
                }
                if (WDCaptionMenuTabView.portraitContentDp != minHeight) {
                    WDCaptionMenuTabView.portraitContentDp = minHeight;
                }
            }
            photoMenuView = WDEditPhotoMenuView.createInstance(this, new WDEditPhotoMenuView.MenuActionListener() {
                @Override
                public void onShapeSelected() {
                    // Shape state is snapshotted before the menu opens, so back can undo it.
                    saveShapeState();
                    showShapeMenu();
                    setOptionsMenuVisible(false);
                }

                @Override
                public void onRotateSelected() {
                    // Rotate, both flips and grayscale need a loaded bitmap, and each marks the
                    // tile dirty.
                    if (photoTouchView != null && photoBitmap != null) {
                        photoTouchView.rotateClockwise();
                        setUnsavedChanges(true);
                    }
                }

                @Override
                public void onReplaceSelected() {
                    PhotoPicker.show(EditorActivity.this, PhotoPicker.SelectMode.MODE_SINGLECHOICE_NODUPLICATE, "", false, false,true, new PhotoPicker.PhotoPickerCallback() {

                        @Override
                        public PhotoPicker.SelectItemResult getSelectResult(Photo data) {
                            // Picker rules, checked in order. A size above 52428800 is refused.
                            // When selection is locked, which is the multi-tile workflow, a photo
                            // id already in the cart is refused. A photo whose path matches a cart
                            // item's URI or preview path, ignoring case, is refused. The shared
                            // CANNOT_SELECT_DIALOG value gets its hints just before it is
                            // returned.
                            if (!TextUtils.isEmpty(data.size) && Long.valueOf(data.size) > 52428800L) {
                                PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG.setHints(RegionHelper.getString(R.string.TXT_FILE_TOO_LARGE_TITLE), RegionHelper.getString(R.string.TXT_FILE_TOO_LARGE_INFO));
                                return PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG;
                            }

                            if(getInitialSelection().contains(data.id) && isSelectionLocked())
                            {
                                PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG.setHints(RegionHelper.getString(R.string.TXT_DLG_TITLE_ALREADY_SELECTED), RegionHelper.getString(R.string.TXT_DLG_MESSAGE_ALREADY_SELECTED_MULTI));
                                return PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG;
                            }
                            if(isPhotoInCart(data)) {
                                PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG.setHints(RegionHelper.getString(R.string.TXT_PHOTO_ALREADY_SELECTED_TITLE), RegionHelper.getString(R.string.TXT_PHOTO_ALREADY_SELECTED_MESSAGE));
                                return PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG;
                            }

                            return PhotoPicker.SelectItemResult.CAN_SELECT;
                        }

                        // Returns true on the first match. An exception while scanning counts as
                        // not found.
                        private boolean isPhotoInCart(Photo data) {
                            boolean result = false;
                            try {
                                Iterator<CartItem> iter = Cart.getInstance().getItems().iterator();
                                while (iter.hasNext()) {
                                    CartItem item = iter.next();
                                    if (item.getUri().equalsIgnoreCase(data.path) || item.getPreviewPath().equalsIgnoreCase(data.path)) {
                                        return true;
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            return result;
                        }

                        @Override
                        public PhotoPicker.SelectItemResult getConfirmResult() {
                            return PhotoPicker.SelectItemResult.CAN_SELECT;
                        }

                        @Override
                        public void onSelectionFinished(Context context) {
                            PhotoPicker.removeSelectPhotoPickerListener();
                        }

                        @Override
                        public void onSourceOpened(Activity activity, Source from) {
                            // Opening the app's own photo source starts the login flow.
                            if (from == Source.JallaTor) {
                                Account.LaunchLoginViewWithinFlowEvent(activity, from);
                            }
                        }

                        @Override
                        public void onPhotoSelected(String tag, Photo data, Album source, WDFaceResult faceInfo) {
                            // Local photos use their full path as the source; other photos use the
                            // low-resolution path.
                            String sourcePath = data.from == Source.Local ? data.path : data.lowResPath;
                            if (tileItem != null && tileItem.getCartItem() != null) {
                                PTItem newItem = TileProjectManager.getInstance().getCurrentProject().replacePhoto(tileItem.getCartItem().itemId, tileItem.getCartItem().noneBleedArea, data.path, data.pathFallBack, sourcePath, data, true,
                                        tileItem.getPosition(), faceInfo);
                                // On success, the caption is carried over in the single-tile
                                // workflow, and the cached bitmap and mask are dropped so
                                // loadPhoto fetches and frames the new photo afresh. The tile is
                                // then marked dirty.
                                if (newItem != null) {
                                    if (isShowCustomTextWorkflow() && caption != null) {
                                        // reserve the caption editing state
                                        newItem.setCaption(caption);
                                    }
                                    photoBitmap = null;
                                    tileItem = newItem;
                                    cartItem = tileItem.getCartItem();
                                    if(photoTouchView != null) {
                                        photoTouchView.clearMaskHelper();
                                        photoTouchView.rotateClockwise();
                                        photoTouchView.setImageBitmap(null);
                                    }
                                    loadPhoto();
                                    setUnsavedChanges(true);
                                }
                            }
                        }

                        @Override
                        public ArrayList<String> getInitialSelection() {
                            // Collects each distinct non-empty photo id in the cart. The list
                            // serves as the picker's initial selection and for the lock check
                            // above.
                            ArrayList<String> prohibitIds = new ArrayList<String>();
                            Iterator<CartItem> iter = Cart.getInstance().getItems().iterator();
                            while (iter.hasNext()) {
                                CartItem item = iter.next();
                                String id = item.getPhotoId();
                                if (!TextUtils.isEmpty(id) && !prohibitIds.contains(id)) {
                                    prohibitIds.add(id);
                                }
                            }
                            return prohibitIds;
                        }

                        @Override
                        public boolean isSelectionLocked() {
                            // Selection is locked only in the multi-tile workflow.
                            return com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow();
                        }

                        @Override
                        public void onPhotoDeselected(Photo data) {
                        }

                        @Override
                        public void onActivityClosed(Activity activity) {
                        }

                        @Override
                        public String getSelectCountText(PhotoPicker.SelectMode mode, int maxChoice) {
                            return SelectPhotoHelper.getSelectPhotoTitle(mode, maxChoice);
                        }

                        @Override
                        public void onConfirmRequested(Fragment fragment) {
                            SelectPhotoHelper.ProcessingNextOperation((SelectPhotoMainFragment) fragment);
                        }

                        @Override
                        public void onSelectionChanged() {
                        }
                    });
                }

                @Override
                public void onHorizontalFlipSelected() {
                    if (photoTouchView != null && photoBitmap != null) {
                        photoTouchView.flipHorizontal();
                        setUnsavedChanges(true);
                    }
                }

                @Override
                public void onVerticalFlipSelected() {
                    if (photoTouchView != null && photoBitmap != null) {
                        photoTouchView.flipVertical();
                        setUnsavedChanges(true);
                    }
                }

                @Override
                public void onFilterSelected() {
                    if (photoTouchView != null && photoBitmap != null) {
                        photoTouchView.toggleGrayscale();
                        setUnsavedChanges(true);
                    }
                }

                @Override
                public void onCaptionSelected() {
                    // Caption mode needs a tile to attach the caption to.
                    if (tileItem == null) {
                        return;
                    }
                    startCaptionEdit();
                    setOptionsMenuVisible(false);
                }
            });
        }
        if (photoMenuView.findViewById(R.id.main_layout) != null) {
            photoMenuView.findViewById(R.id.main_layout).setBackgroundResource((FBYActivity.getThemeColor()));
        }
        // After the animated attach ends, a pending tutorial is shown 100 ms later, once the menu
        // buttons have reached their final places.
        if (animated) {
            MenuAnimator.MenuAnimationListener listener = new MenuAnimator.MenuAnimationListener() {
                @Override
                public void onMenuTransitionStart(WDMenuViewBase menuView, int from, int to) {
                }

                @Override
                public void onMenuTransitionEnd(WDMenuViewBase menuView, int from, int to) {

                    if (showTutorial && photoMenuView != null) {
                        photoMenuView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showTutorialOverlay(false);
                            }
                        }, 100);
                    }
                }
            };
            photoMenuView.attach(this, true, listener);
        } else {
            // When not animated, the menu is hidden instead of attached.
            photoMenuView.hideMenu(true);
        }
    }

    private void restoreProject() {
        // Drops pending cart changes, reinstalls the copy taken in onCreate, unlinks it from the
        // cart and saves it, so the stored project matches its state before editing.
        Cart.getInstance().discardPendingChanges();
        TileProjectManager.getInstance().setCurrentProject(project);
        TileProjectManager.getInstance().getCurrentProject().unlinkFromCart();
        TileProjectManager.getInstance().getCurrentProject().save();
    }

    private void layoutCaptionContainer(FrameLayout.LayoutParams params) {
        // Places the caption editor in the band above the frame, where params.topMargin is the
        // frame's top. Multi-line: the height is min(top − 10 dp, 100 dp), centred vertically; at
        // density 3 with top 300 px that gives min(270, 300) = 270 px at y 15. Single line: the
        // height is min(top, max(top/3, 35 dp)) and y is min(top/6, (top − height)/2); with top
        // 300 px that gives 105 px at y 50.
        TextSlotConfig slot = DeveloperPreferences.getPTCaptionSlot();
        if(slot.isMultiLine()){
            int captionHeight = Math.min(params.topMargin - StorageUtils.dipToPixels(10), StorageUtils.dipToPixels(100));
            FrameLayout.LayoutParams canvas = new FrameLayout.LayoutParams(params.width,  captionHeight);
            canvas.leftMargin = params.leftMargin;
            canvas.topMargin = (params.topMargin - captionHeight) / 2;
            captionContainer.setLayoutParams(canvas);
        } else {
            int containerHeight = (int) Math.min(params.topMargin, Math.max(params.topMargin / 3.0f, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 35)));
            FrameLayout.LayoutParams canvas = new FrameLayout.LayoutParams(params.width, containerHeight);
            canvas.leftMargin = params.leftMargin;
            canvas.topMargin = (int) Math.min(params.topMargin / 6.0f, (params.topMargin - containerHeight) / 2.0f);
            captionContainer.setLayoutParams(canvas);
        }
    }

    private void startCaptionEdit() {
        // Switches to caption mode. Photo touch is turned off, any earlier text watcher is removed
        // so only one stays attached, and a new watcher is bound to the working caption and slot
        // config.
        titleText.setText(RegionHelper.getString(R.string.TXT_CAPTION_ADD));
        saveButton.setVisibility(View.GONE);
        saveCaptionButton.setVisibility(View.VISIBLE);
        captionContainer.setVisibility(View.VISIBLE);
        photoTouchView.setOnTouchListener(null);
        removeCaptionWatcher();
        TextSlotConfig slot = DeveloperPreferences.getPTCaptionSlot();
        captionWatcher = new EditCaptionHelper.CaptionTextWatcher(this, caption, captionEditText, slot, captionSpans, this);
        EditCaptionHelper.addEditText(captionEditText, caption, slot.isMultiLine(), captionWatcher, this);
        if (photoMenuView != null) {
            photoMenuView.hideMenu(false);
        }
        if (captionMenuManager != null) {
            captionMenuManager.hideMenu(false);
        }
        // A new caption menu manager is built on each entry, after the old one is hidden. Its
        // layout-state reports go to handleKeyboardState.
        if(tileItem != null){
            captionMenuManager = new WDCaptionMenuManager(this, null, this);
        }
        final EditorActivity activity = this;
        captionMenuManager.setLayoutChangedListener(state -> activity.handleKeyboardState(state));
        captionMenuManager.attach(this, true, null);
        DeviceUtils.showSoftKeyboard(this, captionEditText);

        // Reports an A/B "click" event in either workflow. The callbacks ignore the result.
        ServerApi.getsInstance().trackAbResult("custom_text_workflow",
                FPABTestHelper.getVariationValue("custom_text_workflow"),"click", new ServerApi.ApiCallback() {

                    @Override
                    public void onSuccess(JSONObject result) {
                    }

                    @Override
                    public void onError(JSONObject errorInfo) {
                    }
                });
    }

    private void handleKeyboardState(int state) {
        // Stores the state for switchToEditMode and schedules delayHandler messages. State 0 sends
        // message 0 after 800 ms when captionSlotState is 0, or else after 300 ms but only while
        // the caption container is on screen. Any other state sends message 2 after 100 ms.
        if(delayHandler == null) {
            return;
        }
        menuState = state;
        if (menuState == 0) {
            if (captionSlotState != 0) {
                if (captionContainer.isShown()) {
                    delayHandler.sendEmptyMessageDelayed(0, 300);
                }
            } else {
                delayHandler.sendEmptyMessageDelayed(0, 800);
            }
        } else {
            delayHandler.sendEmptyMessageDelayed(2, 100);
        }
    }

    @Override
    public void onEditStart() {
        captionEditText.requestFocus();
        DeviceUtils.showSoftKeyboard(this, getCurrentFocus());
    }

    @Override
    public void setTemplates(FontStyle cp, FontStyle wdt) {
        // Line spacing is rescaled for the new font before the text view gets the font; then the
        // edit text and the caption are restyled.
        if (textTouchView != null) {
            applyFontScale(cp);
            textTouchView.setWdFont(cp);
            textTouchView.setMyLetterSpacing(cp.getLetterSpacing());
        }
        EditCaptionHelper.changeTextFont(this, captionEditText, wdt, cp, caption, captionMenuManager, this);
    }

    @Override
    public void setTextColor(String colorString) {
        // One hex string colors both the on-tile text view and the edit text spans.
        int color = DeviceUtils.colorWithHexString(colorString);
        if (textTouchView != null) {
            textTouchView.setTextColor(color);
        }
        EditCaptionHelper.changeTextColor(captionEditText, caption, colorString, captionSpans, this);
    }

    @Override
    public void hideKeyboard() {
        DeviceUtils.hideSoftKeyboard(this, getCurrentFocus());
    }

    @Override
    public String getTextColor() {
        // Falls back to "#f0edd9" when there is no caption yet.
        if (caption == null) {
            return "#f0edd9";
        } else {
            return caption.getColor();
        }
    }

    @Override
    public FontStyle getTemplate() {
        // Expects caption to be set; initCaption sets it during photo layout.
        return caption.getTemplate();
    }

    @Override
    public void onEdited() {
        setUnsavedChanges(true);
    }

    @Override
    public void onFocused() {
        // Focus in the edit text selects the caption menu's first item.
        if(captionMenuManager != null){
            captionMenuManager.onMenuItemSelected(null, 0);
        }
    }

    @Override
    public void onDone(boolean touchDone) {
        // Only leaves caption mode, while onImeDone below commits the caption first.
        switchToEditMode();
    }

    @Override
    public void onImeDone() {
        finishCaptionEdit();
    }

    @Override
    public void onCaptionProcessed(PTCaption caption, EditCaptionHelper.CaptionTag command, Editable editable) {
        // Works on the caption passed in, not the field. The text view shows only when the
        // accepted text is non-empty.
        caption.setText2(command.acceptedText);
        if (textTouchView != null) {
            textTouchView.setVisibility(!TextUtils.isEmpty(caption.getText2()) ? View.VISIBLE : View.INVISIBLE);
        }
    }


    private void initCaption(boolean isEmpty) {
        // Loads the working caption. If the tile has a caption and isEmpty is false, the caption
        // is a duplicate of the tile's first one, so edits do not touch the tile until
        // saveCaption. Otherwise it gets the slot config's defaults, reusing the current caption
        // object if there is one.
        PTCaption targetText = tileItem.getCaption(0);
        if (targetText == null || isEmpty) {
            if (caption == null) {
                caption = new PTCaption(tileItem);
            }
            try {
                TextSlotConfig slot = DeveloperPreferences.getPTCaptionSlot();
                caption.setFont(slot.defaultFont);
                caption.setX(slot.x);
                caption.setY(slot.y);
                caption.setWidth(slot.width);
                caption.setHeight(slot.height);
                caption.setMaxHeight(slot.maxHeight);
                caption.setStyle(slot.defaultStyle);
                caption.setAlignment(slot.defaultAlignment);
                caption.setFontSize(slot.defaultFontSize);
                caption.setOriginalFontSize(slot.defaultFontSize);
                caption.setLineSpacing(slot.defaultLineSpacing);
                caption.setMaxLines(slot.defaultMaxLines);
                caption.setOriginalLineSpacing(slot.defaultLineSpacing);
                caption.setLetterSpacing(slot.defaultLetterSpacing);
                caption.setPlaceholder(slot.defaultText);
                caption.setHighlightColor("#A6C449");
                caption.setDefaultHeight(slot.defaultFontSize);
                caption.setTextLeading(slot.lineSpacing);
                caption.setTopSpacing(slot.verticalOffset);
                caption.setHorizonPadding(PTCaption.defaultPadding);

            } catch (JSONException e) {
                // A JSON error leaves the remaining defaults unset.
                e.printStackTrace();
            }
        } else {
            caption = targetText.duplicate();
        }

        // Whatever its source, the caption is fitted to the current frame rect and its line
        // spacing is rescaled for its font. Its original rect and selected rect are then reset
        // from the slot and from its origin and size.
        caption.setArea(new RectF(frameView.getFrameRect()));
        FontStyle font = caption.getTemplate();
        if (font != null) {
            applyFontScale(font);
        }
        caption.setOriginalRect(new RectF(caption.getSlotRect()));
        caption.setSelectArea(new RectF(caption.getOrigin().x, caption.getOrigin().y,
                caption.getOrigin().x + caption.getSize().x,
                caption.getOrigin().y + caption.getSize().y), false);
    }

    private void applyFontScale(FontStyle cp) {
        // Line spacing is the line height × the font's scale, truncated, so 40 px × 1.2 gives 48
        // px. With no positive scale, spacing is 10 dp.
        if (cp.getLineHeightScale() > 0 ) {
            float lineHeight = caption.getLineHeight();
            caption.setLineSpacing((int) (lineHeight * cp.getLineHeightScale()));
        } else {
            caption.setLineSpacing(StorageUtils.dipToPixels(10));
        }
    }

    private void showCustomText() {
        // Rebuilds the on-tile caption view from the working caption. The old view is removed, a
        // new TextTouchView is set up with the slot, metrics and font, and it is added at the
        // caption's padded origin and size.
        if (!isShowCustomTextWorkflow()) {
            return;
        }
        // Already finish edit, or there is no caption to display
        if (caption == null) {
            return;
        }
        textViewContainer.removeAllViews();
        textTouchView = new TextTouchView(this);
        textTouchView.setEditCaption(caption);
        textTouchView.setSlot(DeveloperPreferences.getPTCaptionSlot());
        textTouchView.setLineHeight(caption.getLineHeight());
        textTouchView.setSlotHeight(caption.getSlotHeight());
        textTouchView.setLineBreaks(caption.getLineBreaks());
        FontStyle cp = caption.getTemplate();
        textTouchView.setWdFont(cp);
        textTouchView.setMyLetterSpacing(cp != null ? cp.getLetterSpacing() : 0);
        textTouchView.enableTouch();
        // Dragging stays inside the bounds, and hitting them vibrates.
        textTouchView.setLimitOutOfBounds(true);
        textTouchView.setTextChangeListener(this);
        setupTouchBoundsVibration();

        // A caption not yet placed is centred horizontally on its last text rect, or on its slot
        // when there is no last rect, keeping its origin y and height. A centre of 500 with a 300
        // px text gives a left of 350. It is then marked placed, so later calls keep the user's
        // position.
        if (!caption.isPositioned()) {
            float newH = caption.getSize().y;
            float newX = caption.getOrigin().x;
            float newTop =  caption.getOrigin().y;
            float newW = textTouchView.measureText().width;
            float newLeft;
            if(caption.getLastTextRect() != null && !caption.getLastTextRect().isEmpty()){
                 newLeft = Math.round(caption.getLastTextRect().centerX() - newW / 2.f);
            } else {
                 newLeft = Math.round(caption.getSlotRect().centerX() - newW / 2.f);
            }
            caption.setSelectArea(new RectF(newLeft, newTop, newW + newLeft, newH + newTop), true);
            try {
                caption.setPositioned(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(caption.getPaddedSize().x, caption.getPaddedSize().y);
        params.leftMargin = caption.getPaddedOrigin().x;
        params.topMargin = caption.getPaddedOrigin().y;
        textViewContainer.addView(textTouchView, params);
        textTouchView.setRotation(caption.getRotation());
        if (!TextUtils.isEmpty(caption.getColor())) {
            int color = DeviceUtils.colorWithHexString(caption.getColor());
            textTouchView.setTextColor(color);
        }
        textTouchView.measureText();
        // An empty text leaves the view invisible but still in the container, which saveCaption
        // checks.
        textTouchView.setVisibility(!TextUtils.isEmpty(caption.getText2()) ? View.VISIBLE : View.INVISIBLE);
        textTouchView.setBackgroundResource(R.color.custom_text_view_background);
    }

    public TextTouchView getTextTouchView() {
        return textTouchView;
    }

    private void setupTouchBoundsVibration() {
        // The vibrator is looked up once and reused; each bounds hit vibrates for 100 ms.
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        textTouchView.setTouchBoundsListener(new TextTouchView.TouchBoundsListener() {
            @Override
            public void onTouchBounds() {
                vibrator.vibrate(100);
            }
        });
    }

    @Override
    public void textChanged(View view) {
        // Moving or resizing the text view marks the tile dirty.
        setUnsavedChanges(true);
    }

    private void showShapeMenu() {
        // Switches to shape mode. Photo and text touches are turned off, the photo menu hides and
        // the shape menu is attached. The remove button shows when the tile has a shape.
        titleText.setText(R.string.title_edit_shape);
        saveButton.setVisibility(View.GONE);
        saveShapeButton.setVisibility(View.VISIBLE);
        photoTouchView.setOnTouchListener(null);
        if (textTouchView != null) {
            textTouchView.setOnTouchListener(null);
        }
        if (photoMenuView != null) {
            photoMenuView.hideMenu(false);
        }
        if (shapeMenuView != null) {
            shapeMenuView.hideMenu(false);
        }
        if (shapeMenuView == null) {
            // The first opening creates the menu with its change listener and loads the shape
            // list. If the tile has no shape and a default exists, the default's name and mask are
            // applied, and its color only when the tile has none. Later openings just reset the
            // selected index to 0.
            shapeMenuView = MDShapeMenuTabView.createInstance(this, MDShapeMenuTabView.contentHeightPortrait , new MDShapeMenuTabView.ShapeChangeListener() {

                @Override
                public void onShapeStyleChanged(String color) {
                    // A style change tints the overlay only for a non-empty color, but stores the
                    // color on the tile either way.
                    if (!TextUtils.isEmpty(color)) {
                        tintImage(shapeImage, color);
                    }
                    if (tileItem != null) {
                        tileItem.setShapeColor(color);
                    }
                }

                @Override
                public void onShapeChanged(String shapeName, String imageUrl, String color) {
                    if (tileItem != null) {
                        removeShapeButton.setVisibility(View.VISIBLE);
                        // Picking the current shape again returns early and leaves the overlay as
                        // it is. A new shape keeps an existing color and takes the shape's color
                        // only when none is set.
                        if (shapeName != null && shapeName.equals(tileItem.getShapeName())) {
                            return;
                        }
                        tileItem.setShapeName(shapeName);
                        tileItem.setShapeUrl(imageUrl);
                        if (TextUtils.isEmpty(tileItem.getShapeColor())) {
                            tileItem.setShapeColor(color);
                        }
                    }
                    positionShapeOverlay();
                    refreshShapeMenu();
                }

            });
            shapeMenuView.setShapeList2(DeveloperPreferences.getShapeModelList());
            if (tileItem != null && TextUtils.isEmpty(tileItem.getShapeName())) {
                if(MDShapeItem.getDefaultModel() != null) {
                    tileItem.setShapeName(MDShapeItem.getDefaultModel().name);
                    tileItem.setShapeUrl(MDShapeItem.getDefaultModel().maskLayer);
                    if(TextUtils.isEmpty(tileItem.getShapeColor())) {
                        tileItem.setShapeColor(MDShapeItem.getDefaultModel().defaultColor);
                    }
                    positionShapeOverlay();
                }
            }
            refreshShapeMenu();
        } else {
            shapeMenuView.setSelectedIndex(0);
        }
        shapeMenuView.attach(EditorActivity.this, true, null);
        if(!TextUtils.isEmpty(tileItem.getShapeName())) {
            removeShapeButton.setVisibility(View.VISIBLE);
        }
    }

    private void saveShapeState() {
        // Captures name, URL and color before shape mode opens. restoreShapeState writes them
        // back, clears the snapshot and lays out and syncs the overlay again; with no snapshot it
        // does nothing.
        if(tileItem != null) {
            savedShape = new EditorActivity.ShapeSnapshot(tileItem.getShapeName(), tileItem.getShapeUrl(), tileItem.getShapeColor());
        }
    }

    private void restoreShapeState() {
        if (savedShape != null) {
            if(tileItem != null) {
                tileItem.setShapeName(savedShape.shapeStyle);
                tileItem.setShapeUrl(savedShape.imageUrl);
                tileItem.setShapeColor(savedShape.color);
            }
            savedShape = null;
            positionShapeOverlay();
            refreshShapeMenu();
        }
    }

    private void refreshShapeMenu() {
        // Syncs the menu's selection and color with the tile. Nothing happens before the menu
        // exists.
        if (shapeMenuView != null) {
            shapeMenuView.setCurrentShapeStyle(tileItem.getShapeName());
            shapeMenuView.setColorMenuColor(DeviceUtils.colorWithHexString(tileItem.getShapeColor()));
        }
    }

    private void finishCaptionEdit() {
        // An empty caption is reset to slot defaults before committing. Then the helper finalizes
        // it, it is saved to the tile, the on-tile view is rebuilt and the tile is marked dirty.
        if (TextUtils.isEmpty(caption.getText2())) {
            // put fresh caption info to edit text
            initCaption(true);
        }
        EditCaptionHelper.onClickDone(tileItem, caption, captionEditText, this, this);
        saveCaption(caption);

        showCustomText();
        setUnsavedChanges(true);
    }

    private void removeCaptionWatcher() {
        // Detaches and forgets the current watcher; does nothing when none is attached.
        if (captionWatcher != null) {
            captionEditText.removeTextChangedListener(captionWatcher);
            captionWatcher = null;
        }
    }

    // save caption to tileItem
    private void saveCaption(PTCaption destCaption) {
        // Stores destCaption on the tile only when the working caption has text and the container
        // holds a caption view. Otherwise the tile's first caption is removed, so an emptied
        // caption is deleted rather than saved blank.
        if (tileItem == null) {
            return;
        }
        // Caption edit is not removed, and is added to text view
        if (caption != null && !TextUtils.isEmpty(caption.getText2()) && textViewContainer.getChildCount() > 0) {
            tileItem.setCaption(destCaption);
        } else {
            if (!tileItem.getCaptions().isEmpty()) {
                tileItem.getCaptions().remove(0);
            }
        }
    }

    public static boolean isShowCustomTextWorkflow() {

        // This and needShowShapeMenu are true exactly when the multi-tile workflow is not active.
        return !com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow();
    }

    public static boolean needShowShapeMenu() {
        return !com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow();
    }

    public void showTutorialOverlay(boolean userClick) {
        // Builds the first-run help overlay over the whole content. It runs when the tutorial is
        // pending or the user asked for it, and showing it clears the preference so it does not
        // appear on its own again.
        if (!showTutorial && !userClick) {
            return;
        }

        if (tutorialLayout == null) {
            // The overlay takes every touch and closes on the first finger-up, so nothing
            // underneath reacts while it is shown.
            tutorialLayout = new FrameLayout(this) {

                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismissTutorial();
                    }
                    return true;
                }

                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    return true;
                }
            };
        }
        // Only show the tutorial the first time they work with the app.
        AppPreferences.instance().putBoolean("is_show_editor_tutorial", false);
        int resId1 = R.drawable.tutorial_editor_normal_1;
        int resId2 = R.drawable.tutorial_editor_normal_2;
        int resId3 = R.drawable.tutorial_editor_normal_3;
        int resId4 = R.drawable.tutorial_editor_normal_4;
        int resId5 = R.drawable.tutorial_editor_normal_5;
        int resId6 = R.drawable.tutorial_editor_normal_6;
        int screenWidth = DeviceUtils.getScreenWidth(this);
        int screenHeight = DeviceUtils.getScreenHeight(this);

        // Images are scaled by the screen width over the width they were drawn for: 1080 px for
        // normal phones, 1440 for PHONE_1x2 and 1536 for 3x4 tablets. A 720 px screen gives 0.667,
        // so a 300×150 image becomes 200×100.
        float scale = screenWidth / 1080f;
        final DeviceType type = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
        if (type == DeviceType.PHONE_1x2) {
            resId1 = R.drawable.tutorial_editor_s8_1;
            resId2 = R.drawable.tutorial_editor_s8_2;
            resId3 = R.drawable.tutorial_editor_s8_3;
            resId4 = R.drawable.tutorial_editor_s8_4;
            resId5 = R.drawable.tutorial_editor_s8_5;
            resId6 = R.drawable.tutorial_editor_s8_6;

            scale = screenWidth / 1440f;
        } else if (type == DeviceType.PAD_3x4) {
            resId1 = R.drawable.tutorial_editor_pad_1;
            resId2 = R.drawable.tutorial_editor_pad_2;
            resId3 = R.drawable.tutorial_editor_pad_3;
            resId4 = R.drawable.tutorial_editor_pad_4;
            resId5 = R.drawable.tutorial_editor_pad_5;
            resId6 = R.drawable.tutorial_editor_pad_6;

            scale = screenWidth / 1536f;
        }

        // The multi-tile workflow swaps the first four images for its own set per device type.
        // Images 5 and 6 serve only the shape hint, which that workflow does not show.
        if (com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            resId1 = R.drawable.tutorial_editor_normal_1_shutterstock;
            resId2 = R.drawable.tutorial_editor_normal_2_shutterstock;
            resId3 = R.drawable.tutorial_editor_normal_3_shutterstock;
            resId4 = R.drawable.tutorial_editor_normal_4_shutterstock;

            if (type == DeviceType.PHONE_1x2) {
                resId1 = R.drawable.tutorial_editor_s8_1_shutterstock;
                resId2 = R.drawable.tutorial_editor_s8_2_shutterstock;
                resId3 = R.drawable.tutorial_editor_s8_3_shutterstock;
                resId4 = R.drawable.tutorial_editor_s8_4_shutterstock;

                scale = screenWidth / 1440f;
            } else if (type == DeviceType.PAD_3x4) {
                resId1 = R.drawable.tutorial_editor_pad_1_shutterstock;
                resId2 = R.drawable.tutorial_editor_pad_2_shutterstock;
                resId3 = R.drawable.tutorial_editor_pad_3_shutterstock;
                resId4 = R.drawable.tutorial_editor_pad_4_shutterstock;

                scale = screenWidth / 1536f;
            }
        }

        // caption menu button image (menu index 2)
        FrameLayout.LayoutParams captionMenuButtonShow = getMenuButtonParams(2);
        // Hide the caption menu button when shutterstock selector comes.
        if (!com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            addTutorialIcon(2, captionMenuButtonShow);
        }

        // caption text desc
        FrameLayout.LayoutParams captionTextDesc = getMenuDescParams(2);
        TextView desc = (TextView) LayoutInflater.from(this).inflate(R.layout.wd_menu_view_desc, null);
        desc.setText(R.string.strCaption);
        if (!com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            tutorialLayout.addView(desc, captionTextDesc);
        }

        if(needShowShapeMenu()) {
            // shape menu button image (menu index 0)
            FrameLayout.LayoutParams shapeShowItem = getMenuButtonParams(0);
            addTutorialIcon(0, shapeShowItem);
            //shape menu text desc
            FrameLayout.LayoutParams shapeDescItem = getMenuDescParams(0);
            TextView desc2 = (TextView) LayoutInflater.from(this).inflate(R.layout.wd_menu_view_desc, null);
            desc2.setText(R.string.TXT_MENU_SHAPE);
            tutorialLayout.addView(desc2, shapeDescItem);

            // shape  cursor item image
            int[] originalSize5 = DeviceUtils.getImageSize(this, resId5);
            int imageWidth5 = (int) (originalSize5[0] * scale);
            int imageHeight5 = (int) (originalSize5[1] * scale);
            FrameLayout.LayoutParams shapeCursorItem = new FrameLayout.LayoutParams(imageWidth5, imageHeight5);
            shapeCursorItem.bottomMargin = screenHeight - captionMenuButtonShow.topMargin - StorageUtils.dipToPixels(30);
            shapeCursorItem.leftMargin = shapeShowItem.leftMargin - shapeCursorItem.width - StorageUtils.dipToPixels(10);

            if (type == DeviceType.PAD_3x4) {
                shapeCursorItem.bottomMargin += StorageUtils.dipToPixels(8);
                shapeCursorItem.leftMargin += StorageUtils.dipToPixels(10);
            }

            shapeCursorItem.gravity = Gravity.BOTTOM | Gravity.LEFT;
            addTutorialImage(resId5, shapeCursorItem);

            int[] originalSize6 = DeviceUtils.getImageSize(this, resId6);
            int imageWidth6 = (int) (originalSize6[0] * scale);
            int imageHeight6 = (int) (originalSize6[1] * scale);
            FrameLayout.LayoutParams shapeCursorPic = new FrameLayout.LayoutParams(imageWidth6, imageHeight6);
            shapeCursorPic.bottomMargin = shapeCursorItem.bottomMargin + shapeCursorItem.height;
            shapeCursorPic.leftMargin = shapeCursorItem.leftMargin - shapeCursorItem.width;
            if(RegionHelper.isDE() || RegionHelper.isFR() || RegionHelper.isIT()) {
                shapeCursorPic.bottomMargin = shapeCursorPic.bottomMargin - StorageUtils.dipToPixels(10);
                shapeCursorPic.leftMargin = shapeCursorPic.leftMargin - StorageUtils.dipToPixels(28);
            }
            shapeCursorPic.gravity = Gravity.BOTTOM | Gravity.LEFT;
            addTutorialImage(resId6, shapeCursorPic);
        }

        // first caption item image
        int[] originalSize1 = DeviceUtils.getImageSize(this, resId1);
        int imageWidth1 = (int) (originalSize1[0] * scale);
        int imageHeight1 = (int) (originalSize1[1] * scale);
        FrameLayout.LayoutParams captionCursorItem = new FrameLayout.LayoutParams(imageWidth1, imageHeight1);
        // The first caption image is centred 30 dp from the top, or 45 dp on 3x4 tablets. The
        // second goes 35 dp below it, moves up 20 dp for some regions when the shape hint shows,
        // and moves down 50 dp on the larger device types when it does not.
        captionCursorItem.topMargin = StorageUtils.dipToPixels(30);
        if (type == DeviceType.PAD_3x4) {
            captionCursorItem.topMargin += StorageUtils.dipToPixels(15);
        }

        captionCursorItem.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        addTutorialImage(resId1, captionCursorItem);

        // second caption item image
        int[] originalSize2 = DeviceUtils.getImageSize(this, resId2);
        int imageWidth2 = (int) (originalSize2[0] * scale);
        int imageHeight2 = (int) (originalSize2[1] * scale);
        FrameLayout.LayoutParams tutorialCaptionItem = new FrameLayout.LayoutParams(imageWidth2, imageHeight2);
        tutorialCaptionItem.topMargin = captionCursorItem.topMargin + captionCursorItem.height + StorageUtils.dipToPixels(35);
        if (needShowShapeMenu()) {
            if (RegionHelper.isES() || RegionHelper.isNL() || RegionHelper.isFR() || RegionHelper.isIT() || RegionHelper.isDE()
                    || RegionHelper.isPL()) {
                tutorialCaptionItem.topMargin = tutorialCaptionItem.topMargin - StorageUtils.dipToPixels(20);
            }
        } else if (type == DeviceType.PHONE_1x2 || type == DeviceType.PAD_3x4) {
            tutorialCaptionItem.topMargin += StorageUtils.dipToPixels(50);
        }

        tutorialCaptionItem.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        addTutorialImage(resId2, tutorialCaptionItem);

        // second caption cursor item image
        int[] originalSize4 = DeviceUtils.getImageSize(this, resId4);
        int imageWidth4 = (int) (originalSize4[0] * scale);
        int imageHeight4 = (int) (originalSize4[1] * scale);
        FrameLayout.LayoutParams tutorialCaptionCursorItem = new FrameLayout.LayoutParams(imageWidth4, imageHeight4);

        // With the shape hint, the caption pointer's bottom is 16 dp above the caption button's
        // top and it starts 22 dp right of the button. Without the hint in the single-tile
        // workflow, it rests on the button's top 8 dp to the right. The multi-tile workflow
        // anchors it bottom-right, 23 dp from the right edge, placed from the second caption
        // image.
        if (needShowShapeMenu()) {
            tutorialCaptionCursorItem.bottomMargin = screenHeight - captionMenuButtonShow.topMargin + StorageUtils.dipToPixels(16);
            tutorialCaptionCursorItem.leftMargin = captionMenuButtonShow.leftMargin + captionMenuButtonShow.width + StorageUtils.dipToPixels(22);

            if (type == DeviceType.PAD_3x4 || type == DeviceType.PHONE_1x2) {
                tutorialCaptionCursorItem.leftMargin += StorageUtils.dipToPixels(6);
            }

        } else if (!com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            tutorialCaptionCursorItem.bottomMargin = screenHeight - captionMenuButtonShow.topMargin;
            tutorialCaptionCursorItem.leftMargin = captionMenuButtonShow.leftMargin + captionMenuButtonShow.width + StorageUtils.dipToPixels(8);
            if (RegionHelper.isES() || RegionHelper.isNL() || RegionHelper.isFR() || RegionHelper.isIT() || RegionHelper.isDE()
                    || RegionHelper.isPL()) {
                tutorialCaptionCursorItem.bottomMargin -= DeviceUtils.getStatusHeight(this);

                if (type == DeviceType.PAD_3x4 || type == DeviceType.PHONE_1x2) {
                    tutorialCaptionCursorItem.leftMargin += StorageUtils.dipToPixels(10);
                }

            }
        } else {
            tutorialCaptionCursorItem.bottomMargin = screenHeight - tutorialCaptionItem.topMargin - tutorialCaptionItem.width - StorageUtils.dipToPixels(23) * 3;
            tutorialCaptionCursorItem.rightMargin = StorageUtils.dipToPixels(23);
        }
        tutorialCaptionCursorItem.gravity = Gravity.BOTTOM | Gravity.LEFT;
        if (com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            tutorialCaptionCursorItem.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        }
        addTutorialImage(resId4, tutorialCaptionCursorItem);

        //caption cursor picture
        int[] originalSize3 = DeviceUtils.getImageSize(this, resId3);
        int imageWidth3 = (int) (originalSize3[0] * scale);
        int imageHeight3 = (int) (originalSize3[1] * scale);
        FrameLayout.LayoutParams captionCursorPic = new FrameLayout.LayoutParams(imageWidth3, imageHeight3);
        // The caption label image is placed from that pointer when the shape hint shows. Without
        // the hint in the single-tile workflow it is placed over the caption button, with
        // per-region offsets. The multi-tile workflow places it from the second caption image.
        if (needShowShapeMenu()) {
            captionCursorPic.bottomMargin = tutorialCaptionCursorItem.bottomMargin + tutorialCaptionCursorItem.height + StorageUtils.dipToPixels(32);
            captionCursorPic.leftMargin = tutorialCaptionCursorItem.leftMargin + tutorialCaptionCursorItem.width - imageWidth3 + StorageUtils.dipToPixels(12);
            if (type == DeviceType.PAD_3x4 || type == DeviceType.PHONE_1x2) {
                captionCursorPic.leftMargin += StorageUtils.dipToPixels(10);
            }
        } else if (!com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            captionCursorPic.bottomMargin = screenHeight - captionMenuButtonShow.topMargin + StorageUtils.dipToPixels(23);
            captionCursorPic.leftMargin = (int) (captionMenuButtonShow.leftMargin + captionMenuButtonShow.width / 2.0f - imageWidth3);
            if (RegionHelper.isES() || RegionHelper.isNL() || RegionHelper.isFR() || RegionHelper.isPL()) {
                captionCursorPic.leftMargin = tutorialCaptionCursorItem.leftMargin + tutorialCaptionCursorItem.width - imageWidth3;
                captionCursorPic.bottomMargin = (int) (tutorialCaptionCursorItem.bottomMargin + tutorialCaptionCursorItem.height - captionCursorPic.height * 0.3f);
                captionCursorPic.bottomMargin += StorageUtils.dipToPixels(10);
            } else if (RegionHelper.isIT()) {
                captionCursorPic.leftMargin = tutorialCaptionCursorItem.leftMargin + tutorialCaptionCursorItem.width - imageWidth3;
                captionCursorPic.bottomMargin = tutorialCaptionCursorItem.bottomMargin + tutorialCaptionCursorItem.height + StorageUtils.dipToPixels(10);
            } else if (RegionHelper.isDE()) {
                captionCursorPic.leftMargin = tutorialCaptionCursorItem.leftMargin - imageWidth3;
                captionCursorPic.bottomMargin = (int) (tutorialCaptionCursorItem.bottomMargin + tutorialCaptionCursorItem.height - captionCursorPic.height * 0.2f);
                captionCursorPic.bottomMargin += StorageUtils.dipToPixels(10);
            }
        } else {
            captionCursorPic.bottomMargin = screenHeight - tutorialCaptionItem.topMargin - tutorialCaptionItem.width + StorageUtils.dipToPixels(23);
            captionCursorPic.leftMargin = (int) (captionMenuButtonShow.leftMargin + captionMenuButtonShow.width / 2.0f - imageWidth3);
        }

        captionCursorPic.gravity = Gravity.BOTTOM | Gravity.LEFT;
        if (com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            captionCursorPic.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        }
        addTutorialImage(resId3, captionCursorPic);


        tutorialLayout.setBackgroundResource(R.color.background_tutorial);
        tutorialLayout.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The overlay is added to the content view once. Later calls reuse it, reset its params
        // and bring it to the front, and the images inside are matched by tag so they are moved,
        // not added again.
        if (tutorialLayout.getParent() == null) {
            addContentView(tutorialLayout, frameParams);
        } else {
            tutorialLayout.setLayoutParams(frameParams);
            tutorialLayout.bringToFront();
        }
    }

    private FrameLayout.LayoutParams getMenuDescParams(int id) {
        // Returns params that put a view over menu item id's label. The label's drawing rect is
        // converted into the coordinates of android.R.id.content, the parent the overlay is added
        // to, and the width wraps content.
        View menuItem =  getMenuItemView(id);
        View desc = menuItem.findViewById(R.id.descText);
        Rect rect = new Rect();
        desc.getDrawingRect(rect);
        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        parent.offsetDescendantRectToMyCoords(desc, rect);
        int leftMargin = rect.left;
        int topMargin = rect.top;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, desc.getHeight());
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        return params;
    }

    private FrameLayout.LayoutParams getMenuButtonParams(int id) {
        // Same as getMenuDescParams for the item's main button, but it also copies the button's
        // width and height.
        View menuItem =  getMenuItemView(id);
        View mainButton = menuItem.findViewById(R.id.mainButton);
        Rect rect = new Rect();
        mainButton.getDrawingRect(rect);
        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        parent.offsetDescendantRectToMyCoords(mainButton, rect);
        int leftMargin = rect.left;
        int topMargin = rect.top;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mainButton.getWidth(), mainButton.getHeight());
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        return params;
    }

    private View getMenuItemView(int id) {
        return photoMenuView.getChildView(id);
    }

    private void addTutorialIcon(int tag, FrameLayout.LayoutParams params) {
        // Maps menu index 2 to the text icon and index 0 to the shape icon; other indices add
        // nothing. The resource id doubles as the view tag, so a later showing re-shows the same
        // view with new params.
        int resId = -1;
        switch (tag) {
            case 2: // caption menu
                resId = R.drawable.menu_icon_text;
                break;
            case 0: // shape menu
                resId = R.drawable.menu_icon_shape;
                break;

            default:
                break;
        }
        if (resId != -1) {
            ImageView image = (ImageView) tutorialLayout.findViewWithTag(resId);
            if (image == null) {
                image = new ImageView(this);
                image.setImageResource(resId);
                image.setTag(resId);
                tutorialLayout.addView(image, params);
            } else {
                image.setVisibility(View.VISIBLE);
                tutorialLayout.updateViewLayout(image, params);
            }
        }
    }

    private void dismissTutorial() {
        // Removes the overlay from its parent and clears the pending flag. The view object is kept
        // for reuse.
        if (tutorialLayout != null && tutorialLayout.getParent() != null) {
            ((ViewGroup) tutorialLayout.getParent()).removeView(tutorialLayout);
            showTutorial = false;
        }
    }

    private View addTutorialImage(int resId, FrameLayout.LayoutParams params) {
        // Uses the same tag reuse as addTutorialIcon. Images stretch to the given size with
        // FIT_XY.
        ImageView image = (ImageView) tutorialLayout.findViewWithTag(resId);
        if (image == null) {
            image = new ImageView(this);
            image.setImageResource(resId);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setTag(resId);
            tutorialLayout.addView(image, params);
        } else {
            tutorialLayout.updateViewLayout(image, params);
        }
        return image;
    }

    /**
     * Holds the shape name, mask URL and color as plain values so restoreShapeState can write them
     * back as they were.
     */
    static class ShapeSnapshot {
        String shapeStyle;
        String imageUrl;
        String color;

        public ShapeSnapshot(String shapeStyle, String imageUrl, String color) {
            this.shapeStyle = shapeStyle;
            this.imageUrl = imageUrl;
            this.color = color;
        }
    }

    private void tintImage(ImageView imageView, String color) {
        try {
            // SRC_ATOP colors only the opaque pixels of the shape mask and keeps its transparency.
            // A bad color string is caught and leaves the image as it was.
            int dstColor = DeviceUtils.colorWithHexString(color);
            imageView.setColorFilter(dstColor, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void positionShapeOverlay() {
        // The frame rect may not exist yet, so this re-posts itself every 100 ms, up to 30 times
        // (about 3 s), counting in retryCount. When the rect appears it lays out the overlay and
        // resets the count; after the 30th try it gives up without a layout.
        if (frameView.getFrameRect() == null && retryCount < 30) {
            final EditorActivity activity = this;
            frameView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.positionShapeOverlay();
                }
            }, 100);
            retryCount++;
        } else {
            retryCount = 0;
            if (frameView.getFrameRect() == null) {
                return;
            }
            layoutShapeOverlay();
        }
    }

    private void layoutShapeOverlay() {
        // Fits the overlay inside the frame's outline: its size is the frame size minus
        // borderWidth, rounded up, and it is offset by 0.75 × borderWidth. With borderWidth 3 px
        // and a 600×600 frame at (40, 100), that gives 597×597 at (42, 102).
        RectF mainRect = frameView.getFrameRect();
        FrameLayout.LayoutParams shapeShortcut = new FrameLayout.LayoutParams((int) Math.ceil(mainRect.width() - borderWidth),
                (int) Math.ceil(mainRect.height() - borderWidth));
        shapeShortcut.leftMargin = (int) (mainRect.left + borderWidth * 0.75);
        shapeShortcut.topMargin = (int) (mainRect.top + borderWidth * 0.75);
        shapeShortcut.gravity = Gravity.TOP | Gravity.LEFT;
        shapeImage.setLayoutParams(shapeShortcut);
        shapeImage.invalidate();
        if(tileItem == null){
            return;
        }
        final String shapeUrl = tileItem.getShapeUrl();
        // With no shape URL the overlay is hidden. Otherwise the mask loads, with the disk cache
        // off for file: URLs, and is tinted with the tile's color once it arrives.
        if (TextUtils.isEmpty(shapeUrl)) {
            shapeImage.setVisibility(View.GONE);
        } else {
            shapeImage.setVisibility(View.VISIBLE);
            ImageOptions options = new ImageOptions.Builder().setCacheOnDisk(!shapeUrl.startsWith("file:")).setSampleMode(ImageScaleType.IN_SAMPLE_INT).setDisplayer(new BitmapDisplayer()).build();
            BannerLoader.getInstance().loadImageWithOptions(shapeUrl, screenSize, options, shapeImage, new ImageLoadingListener2() {
                @Override
                public void onLoadingComplete(String shapeUrl, View view, Bitmap originalBitmap) {
                    shapeImage.setImageBitmap(originalBitmap);
                    String shapeColor = tileItem.getShapeColor();
                    if (!TextUtils.isEmpty(shapeColor)) {
                        tintImage(shapeImage, shapeColor);
                    }
                }
            });
        }
    }
}
