/*
 * Hosts the upsell page for one product type. onCreate reads the product type and an optional
 * deeplink product string from the intent, then picks a product fragment and a toolbar setup for
 * that type and shows it. The continue button and the toolbar actions lead to submitProduct, which
 * may save a preview bitmap before handing off to submitUpsell with the shared timeout timer. For
 * CANVAS_SHIP the deluxe flow moves between design, size and depth fragments through
 * replaceFragment, and each step rewires the continue button to the next one; onBackPressed walks
 * back through the same steps. Back handling otherwise chooses between the discard dialog, asking
 * the pop socket fragment to leave, and leaving.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;
import com.zalrolix.AppNavigator;
import com.zalrolix.common.MDCart;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductLayout;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.UpsellPageCallback;
import com.zalrolix.screens.mydeals.upsell.product.CanvasFragment;
import com.zalrolix.screens.mydeals.upsell.product.EaselFragment;
import com.zalrolix.screens.mydeals.upsell.product.GiftBoxFragment;
import com.zalrolix.screens.mydeals.upsell.product.GroceryFragment;
import com.zalrolix.screens.mydeals.upsell.product.MagnetFragment;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.BaseDesignDeluxeFragment;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.DeluxeDepthFragment;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.DeluxeSizeFragment;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeFragment;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeParam;
import com.zalrolix.screens.mydeals.upsell.product.OrnamentFragment;
import com.zalrolix.screens.mydeals.upsell.product.PhotoFrameFragment;
import com.zalrolix.screens.mydeals.upsell.product.PlateFragment;
import com.zalrolix.screens.mydeals.upsell.product.PosterFragment;
import com.zalrolix.screens.mydeals.upsell.product.PuzzleFragment;
import com.zalrolix.screens.mydeals.upsell.product.TShirtFragment;
import com.zalrolix.screens.mydeals.upsell.product.TileFragment;
import com.zalrolix.screens.mydeals.upsell.product.ToteFragment;
import com.zalrolix.screens.mydeals.upsell.product.WallFrameFragment;
import com.zalrolix.screens.mydeals.upsell.product.WoodenHeartFragment;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.page.PhotoBundleFragment;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.page.PopSocketFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Implements the page callbacks overridden below (setContinueEnabled, setSize, the deluxe step
 * methods, showDiscardDialog, submitProduct, returnToMain) and the manager's onUpsellComplete.
 */
public class MDUpsellActivity extends MDBaseUpsellActivity implements UpsellPageCallback, MyDealsUpsellManager.UpsellCallback {
    private Button continueButton;
    /**
     * Fragment picked in onCreate; in the deluxe canvas flow it holds the design fragment. It
     * stays null when no onCreate branch assigns it, and showFragment then does nothing.
     */
    private MDBaseUpsellFragment currentFragment;
    /**
     * Null until setSize is called; passed to each deluxe fragment through setTargetSize just
     * before it is shown.
     */
    protected SizeF size;
    /**
     * Created on the first visit to the size step and reused afterwards, so later visits show the
     * same instance again.
     */
    private MDBaseUpsellFragment sizeFragment;
    /**
     * Created on the first visit to the depth step and reused afterwards, like sizeFragment.
     */
    private MDBaseUpsellFragment depthFragment;
    /**
     * Shared with exitUpsell and submitUpsell, and cancelled in onDestroy.
     */
    private Timer timeoutTimer = new Timer();
    /**
     * Saved and restored under the key "TimeOutTimeStamp" across recreation; it stays 0 when
     * nothing was saved.
     */
    private long timeoutTimestamp = 0;

    /**
     * Raw string from the intent, used only when a deep-linked canvas skips straight to the design
     * step.
     */
    private String deeplinkProducts = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // At this point productType is whatever super.onCreate left; it is logged again after the
        // intent is read, so both values show up.
        ScreenLog.debug("test mydeal", " product = " + productType);

        // A bad extra, for example a Serializable that is not a ProductType, throws here and is
        // only printed, so productType keeps its earlier value.
        try {
            Serializable product = this.getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
            // A missing extra keeps the productType already set.
            if (product != null) {
                productType = (ProductType) product;
            }

            if (this.getIntent().hasExtra("INTENT_PARAM_DEEPLINK_PRODUCTS")) {
                this.deeplinkProducts = this.getIntent().getStringExtra("INTENT_PARAM_DEEPLINK_PRODUCTS");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        ScreenLog.debug("test mydeal", " product = " + productType);

        // The layout must be set before the toolbar and the buttons below are looked up.
        setContentView(AppResources.LayoutIds.activityUpsell);
        initToolbar(AppResources.Ids.toolbar);

        findViewById(AppResources.Ids.fragmentContainer);

        continueButton = (Button) findViewById(AppResources.Ids.continueButton);
        // The first listener only; showDesignFragment, showSizeFragment and showDepthFragment
        // replace it during the deluxe flow.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProduct();
            }
        });

        // Each branch sets the toolbar visibility and usually a fragment; a type with no matching
        // branch leaves currentFragment null.
        if (productType == ProductType.GIFTBOX) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new GiftBoxFragment();

        } else if (productType == ProductType.EASEL) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new EaselFragment();

        } else if (productType == ProductType.CANVAS_SHIP) {

            // May be null, which the check below treats as "do not skip".
            McRibDeluxeParam deluxeParam = McRibDeluxeManager.getInstance().getDeluxeParam();


            // All four must hold: the group comes from a deeplink, the param exists, canvas is
            // available and a deluxe selection exists. For example, a deeplink with no deluxe
            // selection falls through to CanvasFragment.
            boolean skipCanvasInDeeplink = DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup()) &&
                    deluxeParam != null &&
                    deluxeParam.isCanvasAvailable() &&
                    deluxeParam.hasDeluxeSelection();

            // A deeplink with a complete selection goes straight to the design screen
            if (skipCanvasInDeeplink) {
                continueButton.setText(AppResources.StringIds.nextStep);
                getToolbar().setVisibility(View.VISIBLE);

                // currentFragment is still null here, so showDesignFragment creates a
                // McRibDeluxeFragment after the skus from the deeplink string are loaded.
                McRibDeluxeManager.getInstance().loadSkus(deeplinkProducts);
                showDesignFragment();

            } else {
                getToolbar().setVisibility(View.GONE);
                currentFragment = new CanvasFragment();
            }

        } else if (productType == ProductType.TSHIRT) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new TShirtFragment();

        } else if (productType == ProductType.PLATE) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new PlateFragment();

        } else if (productType == ProductType.WALLFRAME) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new WallFrameFragment();

        } else if (productType == ProductType.POSTER) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new PosterFragment();

        } else if (productType == ProductType.TOTE) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new ToteFragment();

        } else if (productType == ProductType.FRAME) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new PhotoFrameFragment();
        } else if (productType == ProductType.ACRYLIC) {
            // Only the toolbar is hidden; no fragment is assigned, so showFragment below receives
            // whatever currentFragment holds, which is null on a fresh start.
            getToolbar().setVisibility(View.GONE);

        } else if (productType == ProductType.ORNAMENT) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new OrnamentFragment();
        } else if (productType == ProductType.GROCERY) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new GroceryFragment();
        } else if (productType == ProductType.PUZZLE) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new PuzzleFragment();
        } else if (productType == ProductType.MAGNET) {
            // In the POST_PCU_BEFORE_CHECKOUT group the toolbar is shown with a title and its own
            // continue button hidden; otherwise the toolbar is hidden.
            if (DeeplinkUtils.POST_PCU_BEFORE_CHECKOUT == MyDealsUpsellManager.getInstance().getGroup()) {
                getToolbar().setVisibility(View.VISIBLE);
                getToolbar().findViewById(AppResources.Ids.continueButton).setVisibility(View.GONE);
                setTextViewText(AppResources.Ids.toolbarTitle, AppContext.getApplication().getString(AppResources.StringIds.toolbarAction));
            } else {
                getToolbar().setVisibility(View.GONE);
            }
            currentFragment = new MagnetFragment();
        } else if (productType == ProductType.TILE) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new TileFragment();
        } else if (productType == ProductType.WOODENHEART) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new WoodenHeartFragment();
        } else if (productType == ProductType.PHOTOBUNDLE) {
            getToolbar().setVisibility(View.GONE);
            currentFragment = new PhotoBundleFragment();
        } else if (productType == ProductType.POPSOCKET) {
            // The toolbar is always shown with a title and its continue button hidden, and the
            // start inset of 16dp is converted to pixels.
            Toolbar toolbar = getToolbar();
            toolbar.setVisibility(View.VISIBLE);
            toolbar.findViewById(AppResources.Ids.continueButton).setVisibility(View.GONE);

            setTextViewText(AppResources.Ids.toolbarTitle, AppContext.getApplication().getString(AppResources.StringIds.toolbarAction));

            getToolbar().setContentInsetsRelative(StorageUtils.dipToPixels(16.0f), 0);
            // Resetting the manager first means the new PopSocketFragment starts without any
            // earlier design.
            PopSocketManager.getInstance().reset();
            currentFragment = new PopSocketFragment();
        }


        // The photo bundle page shows neither the up arrow nor the home icon in the action bar.
        if (productType == ProductType.PHOTOBUNDLE) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Returns early when no fragment was chosen.
        showFragment(currentFragment);

        if (savedInstanceState != null) {
            ScreenLog.debug("UpsellActivity", "onCreate--->savedInstanceState != null");
            // Only a saved state with the key restores the timestamp; otherwise it stays 0.
            if (savedInstanceState.containsKey("TimeOutTimeStamp")) {
                timeoutTimestamp = savedInstanceState.getLong("TimeOutTimeStamp");
            }
        }

        // The order is marked as having a pending upsell only after the page and its fragment are set up.
        MyDealsUpsellManager.getInstance().markOrderPendingUpsell();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer discards its scheduled tasks, so none run after the activity is
        // gone.
        timeoutTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // Pairs with the restore in onCreate.
        outstate.putLong("TimeOutTimeStamp", timeoutTimestamp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through the same back logic as the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        } else if (item.getItemId() == AppResources.StringIds.submitAction || item.getItemId() == AppResources.StringIds.continueAction
                || item.getItemId() == AppResources.StringIds.doneAction) {

            submitProduct();

        }
        // True is returned for every item, including ids that matched neither branch.
        return true;
    }

    @Override
    public void onBackPressed() {

        // In this group back always navigates back and finishes, before the deluxe or deeplink
        // checks run.
        if (MyDealsUpsellManager.getInstance().getGroup() == DeeplinkUtils.POST_PCU_BEFORE_CHECKOUT) {
            AppNavigator.myDealsBack(null, null);
            finish();
            return;
        }

        // Step back through the deluxe canvas screens before leaving the page
        if (McRibDeluxeManager.getInstance().shouldShowDeluxe()) {
            if (sizeFragment != null && sizeFragment.isVisible()) {
                showDesignFragment();
                return;
            }

            if (depthFragment != null && depthFragment.isVisible()) {
                if (McRibDeluxeManager.getInstance().shouldSkipSize()) {
                    showDesignFragment();
                    return;
                }
                showSizeFragment();
                return;
            }
        }

        // deeplinkFlow comes from the base class; this branch always returns, so the non-deeplink
        // rules below never apply to it.
        if (deeplinkFlow) {
            // Only a false result, meaning the manager did not handle back itself, leads to the
            // local handling below.
            if (!MyDealsUpsellManager.getInstance().handleBackPressed(productType)) {

                MyDealsUpsellManager.getInstance().setFlagP(false);

                // For these types, a fragment with a selected cart item gets the discard dialog
                // instead of leaving.
                if (currentFragment != null && currentFragment.selectedCartItem != null && (productType == ProductType.TSHIRT ||
                        productType == ProductType.PILLOW ||
                        productType == ProductType.PLATE ||
                        productType == ProductType.WALLFRAME ||
                        productType == ProductType.POSTER ||
                        productType == ProductType.CANVAS_SHIP ||
                        productType == ProductType.EASEL ||
                        productType == ProductType.ACRYLIC ||
                        productType == ProductType.ORNAMENT ||
                        productType == ProductType.WOODENHEART ||
                        productType == ProductType.GROCERY ||
                        productType == ProductType.PUZZLE ||
                        productType == ProductType.BLANKET ||
                        productType == ProductType.MAGNET ||
                        productType == ProductType.TOTE ||
                        productType == ProductType.TILE)) {

                    showDiscardDialog();
                } else if (productType == ProductType.POPSOCKET) {
                    // The cast relies on onCreate having set a PopSocketFragment for this type;
                    // the fragment decides how to leave.
                    PopSocketFragment fragment = (PopSocketFragment) currentFragment;
                    fragment.requestLeave();
                } else {
                    // Any other type looks up its cart items; an empty or null list leaves the
                    // page, while existing items trigger the discard dialog.
                    List<MDCart.MDCartItem> items = new ArrayList<>();
                    if (productType != null) {
                        items = MDCart.getInstance().getItemsForType(productType);
                    }
                    if (items == null || items.size() == 0) {
                        // The group value is compared to "deeplink" ignoring case; a deep-linked
                        // canvas also drops its cart items and exits through returnToMain.
                        if ("deeplink".equalsIgnoreCase(MyDealsUpsellManager.getInstance().getGroup().getValue()) &&
                                ProductType.CANVAS_SHIP == productType) {
                            MDCart.getInstance().removeItemsOfType(productType);
                            returnToMain();
                        }

                        // Runs even after returnToMain in the deep-linked canvas case.
                        super.onBackPressed();
                    } else {
                        showDiscardDialog();
                    }
                }
            }
            return;
        }

        // Outside the deeplink flow, back does nothing for the listed types. POPSOCKET defers to
        // its fragment, and every other type gets the discard dialog.
        if (productType != ProductType.TSHIRT &&
                productType != ProductType.PILLOW &&
                productType != ProductType.PLATE &&
                productType != ProductType.CANVAS_SHIP &&
                productType != ProductType.EASEL &&
                productType != ProductType.WALLFRAME &&
                productType != ProductType.POSTER &&
                productType != ProductType.ACRYLIC &&
                productType != ProductType.ORNAMENT &&
                productType != ProductType.WOODENHEART &&
                productType != ProductType.GROCERY &&
                productType != ProductType.PUZZLE &&
                productType != ProductType.MAGNET &&
                productType != ProductType.BLANKET &&
                productType != ProductType.MASK &&
                productType != ProductType.TOTE &&
                productType != ProductType.TILE) {
            if (productType == ProductType.POPSOCKET) {
                PopSocketFragment fragment = (PopSocketFragment) currentFragment;
                fragment.requestLeave();
            } else {
                showDiscardDialog();
            }
        }
    }

    @Override
    public void returnToMain() {
        // Leaves through the base class, passing the shared timer.
        exitUpsell(timeoutTimer);
    }

    private void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // An already added fragment is shown; otherwise it replaces whatever is in the container.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragment.isAdded()) {
            ft.show(fragment);
        } else {
            ft.replace(AppResources.Ids.fragmentContainer, fragment);
        }
        try {
            // commit throws IllegalStateException after the state has been saved; the fallback
            // commits anyway and accepts that the change may be lost.
            ft.commit();
        } catch (IllegalStateException e) {
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void submitProduct() {
        // For these two app names, the fragment's productPreview view is captured into the cart
        // before submitting, which needs currentFragment and its view to exist.
        if (AppContext.getAppName() == AppName.InkCards || AppContext.getAppName() == AppName.FPCards) {
            Bitmap bmp = currentFragment.getViewBitmap(currentFragment.getView().findViewById(AppResources.Ids.productPreview));
            MDCart.getInstance().savePreviewBitmap(bmp);
        }

        // Hands off to the base class with the shared timer.
        submitUpsell(timeoutTimer);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null) {
            // Forwarded so that requests started from the page fragment reach it.
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void showDiscardDialog() {
        try {
            // Confirming removes every cart item of this type and exits; cancelling only closes
            // the dialog. Any exception while building or showing it is only printed.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(AppResources.StringIds.discardTitle)
                    .setMessage(AppResources.StringIds.discardMessage)
                    .setPositiveButton(AppResources.StringIds.discardConfirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (productType != null) {
                                MDCart.getInstance().removeItemsOfType(productType);
                            }
                            returnToMain();

                        }
                    }).setNegativeButton(AppResources.StringIds.discardCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            // The buttons are colored in the show listener, once the dialog has created them.
            dialog.setOnShowListener(dialogInterface -> styleDialogButtons(dialog, dialogInterface));
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives both dialog buttons the same color; used by the discard dialog and the design tip
     * dialog.
     */
    private void styleDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.ColorIds.dialogButton));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.ColorIds.dialogButton));
    }


    @Override
    public void setContinueEnabled(boolean enabled) {
        // Does nothing when called before onCreate assigns the button.
        if (continueButton != null) {
            if (enabled) {
                continueButton.setEnabled(true);
                // Enabled text is white, and disabled text uses the disabled color resource.
                continueButton.setTextColor(Color.WHITE);
            } else {
                continueButton.setEnabled(false);
                continueButton.setTextColor(ContextCompat.getColor(this, AppResources.ColorIds.disabledText));
            }
        }
    }

    /**
     * Replace the main contents of the page
     */
    private void replaceFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Running pending transactions first makes getFragments include fragments from earlier
        // commits, so the loop below hides all of them.
        fragmentManager.executePendingTransactions();
        FragmentTransaction ft = fragmentManager.beginTransaction();


        //animation
        ft.setCustomAnimations(AppResources.AnimIds.fragmentEnter, AppResources.AnimIds.fragmentExit,
                AppResources.AnimIds.fragmentEnter, AppResources.AnimIds.fragmentExit);

        try {

            // Every fragment is hidden and only the target is shown or added, so earlier steps
            // stay added and can be shown again through the isAdded check.
            if (fragmentManager.getFragments() != null) {
                for (Fragment iFragment : fragmentManager.getFragments()) {
                    if (iFragment != null) {
                        ft.hide(iFragment);
                    }
                }
            }
            if (fragment.isAdded()) {
                ft.show(fragment);
            } else {
                ft.add(AppResources.Ids.fragmentContainer, fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // When hiding or adding fails, the target replaces the container's contents instead.
            ft.replace(AppResources.Ids.fragmentContainer, fragment);
        }
        try {
            // Allowing state loss lets a step change go through even after the state has been
            // saved; a failure is only printed.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * For CANVAS_SHIP this sets the title, creates the design fragment if needed and rewires
     * continue. The cast after the switch expects currentFragment to be a
     * BaseDesignDeluxeFragment, as it is in that case.
     */
    public void showDesignFragment() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        switch (productType) {
            case CANVAS_SHIP:
                setTextViewTextRes(AppResources.Ids.toolbarTitle, AppResources.StringIds.designTitle);
                if (currentFragment == null) {
                    currentFragment = new McRibDeluxeFragment();
                }
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skipping both steps submits from the design step, skipping only size
                        // goes to depth, and otherwise size comes next. For example, with size
                        // skipped and depth not skipped, the path is design, then depth, then
                        // submit.
                        if (McRibDeluxeManager.getInstance().shouldSkipSizeAndDepth()) {
                            ((McRibDeluxeFragment) currentFragment).submitSelection();

                        } else if (McRibDeluxeManager.getInstance().shouldSkipSize()) {
                            showDepthFragment();
                        } else {
                            showSizeFragment();
                        }
                    }
                });
                break;

            default:
                break;
        }
        ((BaseDesignDeluxeFragment) currentFragment).setTargetSize(size);
        replaceFragment(currentFragment);
    }

    @Override
    public void showSizeFragment() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        switch (productType) {
            case CANVAS_SHIP:
                DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup());

                setTextViewTextRes(AppResources.Ids.toolbarTitle, AppResources.StringIds.sizeTitle);
                if (sizeFragment == null) {
                    sizeFragment = DeluxeSizeFragment.newInstance(
                            McRibDeluxeManager.getInstance().getSizes(ProductLayout.THIN));
                }
                continueButton.setOnClickListener(this::onSizeContinueClicked);
                break;
            default:
                break;
        }
        ((BaseDesignDeluxeFragment) sizeFragment).setTargetSize(size);
        replaceFragment(sizeFragment);
    }

    private void onSizeContinueClicked(View view) {
        // With depth skipped the size step is the last one and submits; otherwise depth follows.
        if (McRibDeluxeManager.getInstance().shouldSkipDepth()) {
            ((DeluxeSizeFragment) sizeFragment).submitSelection();

        } else {
            showDepthFragment();
        }
    }

    @Override
    public void showDepthFragment() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        switch (productType) {
            case CANVAS_SHIP:
                setTextViewTextRes(AppResources.Ids.toolbarTitle, AppResources.StringIds.depthTitle);
                if (depthFragment == null) {
                    depthFragment = DeluxeDepthFragment.newInstance(
                            McRibDeluxeManager.getInstance().getDepths());
                }
                continueButton.setOnClickListener(this::onDepthContinueClicked);
                break;
            default:
                break;
        }
        ((BaseDesignDeluxeFragment) depthFragment).setTargetSize(size);
        replaceFragment(depthFragment);
    }

    /**
     * Depth is always the final step, so continue submits the selection.
     */
    private void onDepthContinueClicked(View view) {
        ((DeluxeDepthFragment) depthFragment).submitSelection();
    }

    @Override
    public void setSize(SizeF info) {
        // Only stored; a deluxe fragment receives it the next time one of the step methods shows
        // it.
        size = info;
    }

    /**
     * The pop socket page is left with a photo that is not added yet: leaving drops the design,
     * the other answer keeps designing.
     */
    public void showDesignIncompleteTip() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(com.zalrolix.mydeaslib.R.string.text_confirm)
                .setMessage(com.zalrolix.mydeaslib.R.string.text_pop_socket_no_product_customize)
                .setPositiveButton(com.zalrolix.mydeaslib.R.string.text_yes, (d, which) -> {
                    d.dismiss();
                    // The design is cleared before skipping, so the dropped photo is not carried
                    // into a later pop socket page.
                    PopSocketManager.getInstance().reset();
                    skipUpsell();
                })
                .setNegativeButton(com.zalrolix.mydeaslib.R.string.text_no, (d, which) -> d.dismiss())
                .create();
        dialog.setOnShowListener(dialogInterface -> styleDialogButtons(dialog, dialogInterface));
        dialog.show();
    }

    @Override
    public void onUpsellComplete() {
    }
}
