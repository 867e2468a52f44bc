/*
 * Runs the multi-step upsell designer for several product types by swapping one fragment at a time
 * into a single container. The screens are a template view pager, a design screen, and optional
 * item, size, text-edit and gift-blanket screens. onCreate reads the product type, loads that
 * product's param from its manager and picks the first screen. Each show method creates its
 * fragment on first use, reuses it afterwards, retitles the toolbar and hands it to showFragment,
 * which hides every other fragment. onBackPressed checks which of those fragments is visible, in a
 * fixed order, to decide where back leads. Leaving ends in addToCart, skipUpsell or exitUpsell;
 * the first two pass the shared timeout timer on to base-class methods.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.alnoro.wrenda.commonlibrary.tools.color.ColorUtils;
import com.zalrolix.AppNavigator;
import com.zalrolix.common.MDCart;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.mydeaslib.AppResources.Animations;
import com.zalrolix.mydeaslib.AppResources.Colors;
import com.zalrolix.mydeaslib.AppResources.Ids;
import com.zalrolix.mydeaslib.AppResources.LayoutIds;
import com.zalrolix.mydeaslib.AppResources.StringIds;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.MDBaseFragment;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCache;
import com.zalrolix.screens.mydeals.upsell.mc.McManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketItemFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketParam;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyParam;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.DynamicProductDesign;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicGiftBlanketPOFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicSizeFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicTextEditFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.journal.page.JournalFragment;
import com.zalrolix.screens.mydeals.upsell.product.journal.page.JournalTextEditFragment;
import com.zalrolix.screens.mydeals.upsell.product.journal.page.JournalViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplateRepository;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.McMaskManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.McMaskParam;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaptionManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.page.MaskFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.page.MaskTextEditFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.page.MaskViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.McShamRockParam;
import com.zalrolix.screens.mydeals.upsell.product.mug.McShamrockManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.template.MugTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugShamrockFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugTextEditFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.McDreamyFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.PillowFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.PillowTextEditFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.PillowViewPagerFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Also receives upsell callbacks from MyDealsUpsellManager, but its onUpsellClosed does nothing.
 * The one-fragment-per-role fields below are what onBackPressed inspects, so each show method must
 * store its fragment in the matching field for back navigation to work.
 */
public class MDUpsellTemplateActivity extends MDBaseUpsellActivity implements MyDealsUpsellManager.UpsellCallback {
    /**
     * The show methods for the pager, design, text-edit and gift-blanket screens hide this button,
     * and nothing in this class makes it visible again. getNextButton returns it, and
     * setNextButtonEnabled styles it for the enabled and disabled states.
     */
    private Button nextButton;
    /**
     * The design screen. Its concrete class is fixed by the first showDesignFragment call for the
     * current product type. Later calls only retarget that same instance, so the casts in
     * showDesignFragment and onBackPressed rely on the type chosen then.
     */
    private MDBaseUpsellFragment upsellFragment;
    /**
     * Each of these role fields holds at most one fragment for the life of the activity. Each is
     * created lazily by its show method and stays null for product types that the method's switch
     * does not handle.
     */
    private MDBaseFragment viewPagerFragment;
    private MDBaseFragment itemFragment;
    private MDBaseDesignFragment sizeFragment;
    private MDBaseFragment textEditFragment;
    private MDBaseFragment giftBlanketFragment;

    // Hidden View to lose keyboard focus
    private View focusView;
    /**
     * Read from the "isFromUploading" extra. When true, onCreate skips template selection and
     * opens the design screen at the DynamicTemplateManager entry point.
     */
    private boolean fromUploading;
    private String templateId;

    /**
     * Used by onBackPressed to reopen the design or item screen for the template currently being
     * worked on.
     */
    public String getTemplateId() {
        return templateId;
    }

    /**
     * Besides storing the id, records it in TemplateCache as the last edited template, so every
     * call also updates that cache.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        TemplateCache.getInstance().saveLastEditTemplateId(templateId);

    }

    //===================================================================================
    // Timer
    private Timer timeOutTimer = new Timer();
    /**
     * Zero unless onCreate finds a "TimeOutTimeStamp" entry in the saved state. The timer declared
     * above is handed to proceedToCart and proceedWithoutAdding, and is cancelled in onDestroy.
     */
    private long timeOutTimestamp = 0;

    // param
    private McDreamyParam pillowParam = null;   // dreamy
    /**
     * onCreate loads each of these params from its product manager, and at most one is set,
     * matching productType. shamrockParam is the only one read later, in showDesignFragment, to
     * choose the shamrock mug variant.
     */
    private McBlanketParam blanketParam = null; // blanket
    private McShamRockParam shamrockParam = null; //mc shamrock
    private McMaskParam maskParam = null;

    /**
     * Order matters here: productType must be settled before the param loading and the choice of
     * first screen. The layout must be inflated before nextButton is looked up and any fragment is
     * shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so text-edit fields above
        // it stay reachable instead of being covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        fromUploading = getIntent().getBooleanExtra("isFromUploading", false);
        // On a deeplink the product type is not read from this intent and keeps the value already
        // held by the base class. Otherwise a bad or missing extra is printed and ignored, leaving
        // productType as it was.
        if(!fromDeeplink) {
            try{
                Serializable serializable = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
                if (serializable != null) {
                    productType = (ProductType) serializable;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        ScreenLog.debug("test mydeal", " product = " + productType);
        // Reports the design page view. A success response is only logged, and a failure is
        // ignored.
        TrackingManager.getInstance().trackMug("design_page", new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                logResponse((JSONObject) result);
            }

            @Override
            public void onFailure(String error) {}

            @Override
            public void onFinish() {}

            public void logResponse(JSONObject jsonObject) {
                ScreenLog.debug("urlTrackMugs", jsonObject != null ? jsonObject.toString() : "");
            }
        });

        setContentView(LayoutIds.activity_upsell_template);
        // initialize UI Elements
        focusView = findViewById(Ids.fragment_container);

        nextButton = (Button)findViewById(Ids.next_button);
        nextButton.setText(StringIds.button_next);
        // The click is ignored unless a design fragment exists and reports selected photos, so the
        // pager and item screens cannot add to the cart.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (upsellFragment != null && upsellFragment.hasSelectedPhotos()) {
                    addToCart();
                }
            }
        });

        // param
        if (productType == ProductType.BLANKET) {
            // Blanket and pillow also start fetching every SKU's info. Mask clears its manager
            // state so that a previous session does not carry over.
            blanketParam = McBlanketManager.getInstance().getBlanketParam();
            McBlanketManager.getInstance().getAllSkuInfos();
        } else if (productType ==  ProductType.PILLOW) {
            pillowParam = DreamyManager.getInstance().getDeeplinkParam();
            DreamyManager.getInstance().getAllSkuInfos();
        } else if (productType ==  ProductType.MASK) {
            maskParam = McMaskManager.getInstance().getParam();
            McMaskManager.getInstance().clearState();
        } else if (productType ==  ProductType.MUG) {
            shamrockParam = McShamrockManager.getInstance().getParam();
        }

        //show screen
        if (productType != null) {
            // Picks the first screen. Uploading goes straight to the design screen at the entry
            // point. A template menu shows the pager. Otherwise the first sorted key is designed,
            // so keys ["b","a"] sorted to ["a","b"] would open "a". A null or empty key list shows
            // nothing.
            if (fromUploading) {
                showDesignFragment(DynamicTemplateManager.getInstance().getEntryPoint());
            } else if(DynamicTemplateManager.getInstance().isSelectTemplateAvailable()){
                showViewPager();
            } else {
                ArrayList<String> list = DynamicTemplateManager.getInstance().getSortedKeys();
                if (list != null && list.size() > 0) {
                    showDesignFragment(list.get(0));
                }
            }

        }

        // A non-null bundle means the activity is being recreated, so the timeout timestamp saved
        // earlier is restored rather than left at 0.
        if (savedInstanceState != null) {//null when the activity is starting fresh.
            ScreenLog.debug("UpsellActivity", "onCreate--->savedInstanceState != null");
            if (savedInstanceState.containsKey("TimeOutTimeStamp")) {
                timeOutTimestamp = savedInstanceState.getLong("TimeOutTimeStamp");
            }
        }
        // Runs on every onCreate, including recreation after a configuration change.
        MyDealsUpsellManager.getInstance().markOrderPendingUpsell();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the design fragment receives activity results, for example from a photo picker; the
        // other role fragments never see them.
        MDBaseUpsellFragment currentFragment = upsellFragment;
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled java.util.Timer cannot schedule tasks again, so it must only be cancelled
        // here when the activity is done.
        timeOutTimer.cancel();
        ScreenLog.debug("==================", "timer.cancel");
    }

    public Button getNextButton() {
        return nextButton;
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before any screen swap, so it does not remain open over a screen
        // that has no text field.
        DeviceUtils.hideSoftKeyboard(this, focusView);

        // size screen
        if (sizeFragment != null && sizeFragment.isVisible()) {
            // Back from the size screen returns DYNAMIC to its design screen for the current
            // template; every other type goes to the pager.
            switch (productType) {
                case DYNAMIC:
                    showDesignFragment(getTemplateId());
                    break;
                default:
                    showViewPager();
                    break;
            }
            return;
        }

        // design screen
        if (upsellFragment != null && upsellFragment.isVisible()) {
            // MASK goes back to the view pager without resetting its position. BLANKET
            // returns to item selection.
            switch (productType) {
                case MASK:
                    ((MaskFragment) upsellFragment).backToViewPager();
                    return;
                // Without a template menu, this case breaks instead of returning. It then falls
                // through the later checks down to the exit logic, whose condition holds because
                // no menu is available.
                case DYNAMIC:
                    if (DynamicTemplateManager.getInstance().isSelectTemplateAvailable()) { // has menu
                        showViewPager();
                        return;
                    }
                    break;
                case BLANKET:
                    // back to item select screen
                    showItemFragment(getTemplateId());
                    return;
                default:
                    showViewPager();
                    return;
            }
        }

        // item screen
        if ((itemFragment != null) && itemFragment.isVisible()) {
            // back from itemSelector to upsell VPage
            showViewPager();
            return;
        }

        // for text edit screen
        if ((textEditFragment != null) && textEditFragment.isVisible()) {
            // Most text-edit fragments close themselves and decide where to go next. A
            // JournalTextEditFragment, or any other type, falls to the else branch and returns to
            // the design screen.
            if (textEditFragment instanceof MugTextEditFragment) {
                ((MugTextEditFragment)textEditFragment).finishEditing();
            } else if (textEditFragment instanceof PillowTextEditFragment) {
                ((PillowTextEditFragment)textEditFragment).finishEditing();
            } else if (textEditFragment instanceof MaskTextEditFragment) {
                ((MaskTextEditFragment)textEditFragment).finishEditing();
            } else if (textEditFragment instanceof DynamicTextEditFragment) {
                ((DynamicTextEditFragment)textEditFragment).dismissMenuAndRefresh();
            } else {
                // back to design screen
                showDesignFragment(getTemplateId());
            }
            return;
        }

        // for gift blanket
        if ((giftBlanketFragment != null) && giftBlanketFragment.isVisible()) {
            ((DynamicGiftBlanketPOFragment)giftBlanketFragment).scheduleReload();
            // Back on the gift-blanket screen only asks that fragment to reload; it never leaves
            // the screen from here.
            return;
        }

        // The exit flow runs when the pager is showing, or on any remaining screen when there is
        // no template menu to go back to. It always consumes the back press.
        if((viewPagerFragment != null && viewPagerFragment.isVisible()) || !DynamicTemplateManager.getInstance().isSelectTemplateAvailable()) {
            // mask upsell
            // ===========================================
            if (productType == ProductType.MASK) {
                ((MaskViewPagerFragment)viewPagerFragment).onPurchaseClicked();
                return;
            }

            //third, deeplink upsell page without product
            // ===========================================
            if (fromDeeplink) {
                // Acts only when the current upsell is not the expedited-shipping one. Otherwise
                // nothing happens and back is still consumed.
                if (!MyDealsUpsellManager.getInstance().isCurrentUpsellExpShipping(productType)) {
                    // Flag P is cleared on any deeplink exit attempt, before checking whether the
                    // user has unsaved work.
                    MyDealsUpsellManager.getInstance().setFlagP(false);
                    if (upsellFragment != null && upsellFragment.selectedCartItem != null) {//detect if current is processing with upsell
                        showExitConfirmDialog();
                    } else {
                        // Checks the cart for items of this product type; with a null productType
                        // the list stays empty, so hasItems is false.
                        boolean hasItems = false;
                        List<MDCart.MDCartItem> cartItems = new ArrayList<>();
                        if (productType != null) {
                            cartItems = MDCart.getInstance().getItemsForType(productType);
                        }
                        if (cartItems != null && cartItems.size() != 0 ) {
                            hasItems = true;
                        }
                        // With nothing in the cart, an Mc-style upsell has its selections cleared
                        // and is skipped. super.onBackPressed still runs afterwards for every
                        // type.
                        if (!hasItems) {
                            // Mc upsell
                            if (McManager.isMcUI(productType)) {
                                if (productType != null) {
                                    MDCart.getInstance().clearUpsellSelections(productType);
                                }
                                skipUpsell();
                            }
                            super.onBackPressed();
                        }else{
                            showExitConfirmDialog();
                        }
                    }
                }
            } else {//if not viewPagerPage should show exit dialog
                // Outside deeplinks, back on the pager only acts for DYNAMIC, where it is the
                // first upsell page; for other types it does nothing. Back from a non-pager screen
                // shows the exit dialog.
                if (viewPagerFragment != null && viewPagerFragment.isVisible()) {
                    if (productType == ProductType.DYNAMIC) {//exit from first upsell page
                        final UpsellProductFactory.ProductConfig upsellConfig;
                        // With no current cart item and no designed items, there is nothing to
                        // lose. The first product config then picks the route: a PCA config exits
                        // the upsell, and any other config skips it, with no dialog.
                        if ((MyDealsUpsellManager.getInstance().getCurrentCartItem() == null)
                                && DynamicItemManager.getInstance().getDisplayItems().size() <= 0) {
                            upsellConfig = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProductConfigs().get(0);
                            if (upsellConfig != null && upsellConfig.isPca()) {
                                exitUpsell();
                            } else {//exit MC
                                skipUpsell();
                            }
                        } else {//show dialog
                            showExitConfirmDialog();
                        }
                    }
                } else {
                    showExitConfirmDialog();
                }
            }
            return;
        }

        // Reached only when no upsell screen claimed the press, for example while a fragment is
        // still being added.
        super.onBackPressed();
    }

    //for show back arrow in toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow goes through the same back logic, and the item is still passed to
        // super afterwards.
        if (id == android.R.id.home) {
            // back pressed
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows one fragment in the container while keeping the others added but hidden, so their
     * state survives switching back. A null fragment, such as a role the current product type does
     * not support, is silently ignored.
     */
    private void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        // Flushes earlier commits so that getFragments and isAdded reflect them. Without this, two
        // quick show calls could add the same fragment twice.
        manager.executePendingTransactions();
        FragmentTransaction transaction = manager.beginTransaction();

        // The same enter and exit animations are used for both forward and pop transitions.
        transaction.setCustomAnimations(Animations.fragment_enter, Animations.fragment_exit, Animations.fragment_enter, Animations.fragment_exit);

        try {
            if (manager.getFragments() != null) {
                // if there's any in the container
                for (Fragment fragmentInContainer: manager.getFragments()) {
                    if (fragmentInContainer != null) {
                        transaction.hide(fragmentInContainer);
                    }
                }
            }
            // Reused fragments are only shown again, which keeps their views and edits; new ones
            // are added to the container.
            if (fragment.isAdded()) {
                // if the fragment exists, show it.
                transaction.show(fragment);
            } else {
                // else, add it to the container.
                transaction.add(Ids.fragment_container, fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If building the hide/show transaction throws, the container is simply replaced with
            // the target fragment.
            transaction.replace(Ids.fragment_container, fragment);
        }

        try {
            // Allowing state loss lets a screen switch made after onSaveInstanceState go through
            // instead of throwing. The switch may then be lost if the activity is later restored.
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showViewPager() {
        // The pager uses a 16dp start inset, while the other screens use -16dp to pull the title
        // toward the back arrow.
        getToolbar().setContentInsetsRelative(DeviceUtils.dipToPixels(this, 16), 0);
        if (getSupportActionBar() != null) {
            // Only masks get a home arrow on the pager.
            if(productType == ProductType.MASK) {
                //UI adjust for Masks in landscape
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

        nextButton.setVisibility(View.INVISIBLE);

        // For a null or unhandled product type no pager is created, so showFragment does nothing
        // unless one was created earlier.
        if (productType != null) {
            switch (productType) {
                case MUG:
                    if (viewPagerFragment == null) {
                        viewPagerFragment = new MugViewPagerFragment();
                    }
                    setTextViewTextRes(Ids.toolbar_title, StringIds.mug_title);
                    break;
                case PILLOW:
                    if (viewPagerFragment == null) {
                        viewPagerFragment = new PillowViewPagerFragment();
                    }
                    setTextViewTextRes(Ids.toolbar_title, StringIds.pillow_title);
                    break;
                case DYNAMIC:
                    if(viewPagerFragment == null){
                        viewPagerFragment = new DynamicViewPagerFragment();
                    }
                    // The DYNAMIC pager's toolbar follows the "select_template" design config. A
                    // visible layout sets the title and home arrow, and showSpace also applies the
                    // toolbar theme; an invisible layout hides the toolbar. With no config, the
                    // toolbar is left as it was.
                    DynamicProductDesign page = DynamicTemplateManager.getInstance().getExtraTemplate("select_template");
                    if(page != null) {
                        if (page.layout.visible) {
                            String title = page.layout.title;
                            setTextViewText(Ids.toolbar_title, title);
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(page.actionBar.homeVisible);
                            }
                            if (page.layout.showSpace) {
                                applyToolbarTheme(this, page.toolbarStyle.color);
                            }
                        } else {
                            getToolbar().setVisibility(View.GONE);
                        }
                    }
                    break;
                case BLANKET:
                    if (viewPagerFragment == null) {
                        viewPagerFragment = new McBlanketViewPagerFragment();
                    }
                    setTextViewTextRes(Ids.toolbar_title, StringIds.blanket_title);
                    break;
                case MASK:
                    if (viewPagerFragment == null) {
                        viewPagerFragment = new MaskViewPagerFragment();
                    }
                    setTextViewTextRes(Ids.toolbar_title, StringIds.mask_title);
                    break;
                case JOURNAL:
                    if (viewPagerFragment == null) {
                        viewPagerFragment = new JournalViewPagerFragment();
                    }
                    setTextViewTextRes(Ids.toolbar_title, StringIds.journal_title);
                    break;
                default:
                    setTextViewTextRes(Ids.toolbar_title, StringIds.mug_title);
                    break;
            }
        }

        showFragment(viewPagerFragment);
    }

    /**
     * Sets the status bar and toolbar background from fixed resources. The color string only tints
     * the back arrow, and an empty or null color leaves the default arrow in place.
     */
    public void applyToolbarTheme(BaseActivity activity, String color) {
        StatusBarUtils.setWindowStatusBarColor(activity, AppResources.Colors.status_bar);
        activity.getToolbar().setBackgroundResource(Colors.toolbar_background);
        if(getSupportActionBar() != null){
            if(!TextUtils.isEmpty(color)) {
                Drawable upArrow = ContextCompat.getDrawable(this, AppResources.DrawableIds.ic_arrow_back);
                // SRC_ATOP paints the parsed hex color over the arrow's opaque pixels only,
                // keeping its shape.
                upArrow.setColorFilter(ColorUtils.colorWithHexString(color), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
        }

    }

    /**
     * Has an effect only on the mask pager. It replaces that fragment's arguments with a bundle
     * holding "resetPosition", which the fragment is expected to read when it next uses its
     * arguments.
     */
    public void resetMaskPosition(boolean needReset) {
        if ((viewPagerFragment != null) && (viewPagerFragment instanceof MaskViewPagerFragment)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("resetPosition", needReset);
            viewPagerFragment.setArguments(bundle);
        }
    }

    /**
     * Only BLANKET has an item screen. For other types itemFragment stays null and nothing is
     * shown, though the toolbar is still changed. This screen does not change the next button.
     */
    public void showItemFragment(String templateId) {
        getToolbar().setContentInsetsRelative(DeviceUtils.dipToPixels(this, -16), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        switch (productType) {
            case BLANKET:
                setTextViewTextRes(Ids.toolbar_title, StringIds.blanket_title);
                if (itemFragment == null) {
                    itemFragment = new McBlanketItemFragment();
                }
                ((McBlanketItemFragment)itemFragment).setTemplateId(templateId);
                break;
            default:
                break;
        }

        showFragment(itemFragment);
    }

    /**
     * Every case reuses upsellFragment once it exists and only retargets it to templateId. For
     * unhandled product types, the previously created fragment, if any, is shown again unchanged.
     */
    public void showDesignFragment(String templateId) {
        getToolbar().setContentInsetsRelative(DeviceUtils.dipToPixels(this, -16), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        nextButton.setVisibility(View.INVISIBLE);

            switch (productType) {
                case MUG:
                    boolean shamrock = false;
                    // The shamrock mug is used only when the upsell group came from a deeplink and
                    // the param is present, enabled and valid; all three must hold.
                    if (DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup())) {
                        if ((shamrockParam != null) && shamrockParam.isEnabled() && shamrockParam.isValid()) {
                            shamrock = true;
                        }
                    }
                    if (shamrock) {
                        setTextViewTextRes(Ids.toolbar_title, StringIds.shamrock_mug_title);
                    } else {
                        // A plain mug's title depends on the template's own flag, and an unknown
                        // template id gets the standard title.
                        MugTemplate template = PriceManager.getInstance().getTemplate(templateId);
                        if (template != null && template.usesAlternateTitle()) {
                            setTextViewTextRes(Ids.toolbar_title, StringIds.mug_design_title_alternate);
                        } else {
                            setTextViewTextRes(Ids.toolbar_title, StringIds.mug_design_title);
                        }
                    }
                    if (upsellFragment == null) {
                        // The shamrock-or-plain choice is made only when the fragment is first
                        // created, and later calls keep that variant.
                        if (shamrock) {
                            upsellFragment = new MugShamrockFragment();
                        } else {
                            upsellFragment = new MugFragment();
                        }
                    }
                    ((MugFragment)upsellFragment).setTemplateId(templateId);
                    break;
                case PILLOW:
                    setTextViewTextRes(Ids.toolbar_title, StringIds.pillow_title);
                    if (upsellFragment == null) {
                        // Multi-SKU deeplinks get the McDreamy screen, which treats templateId as
                        // a design id; otherwise templateId is the pillow item key.
                        upsellFragment = (DreamyManager.getInstance().isDeeplinkMultiSku()) ? new McDreamyFragment() : new PillowFragment();
                    }

                    if (upsellFragment instanceof McDreamyFragment) {
                        ((McDreamyFragment)upsellFragment).setDesignId(templateId);
                    } else {
                        ((PillowFragment)upsellFragment).setItemKey(templateId);
                    }


                    break;
                case DYNAMIC:
                    if(upsellFragment == null){
                        upsellFragment = new DynamicFragment();
                    }
                    // Uses the same toolbar rules as the pager, read from the "designer" design
                    // config.
                    DynamicProductDesign page = DynamicTemplateManager.getInstance().getExtraTemplate("designer");
                    if(page != null){
                        if(page.layout.visible){
                            String title = page.layout.title;
                            setTextViewText(Ids.toolbar_title, title);
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(page.actionBar.homeVisible);
                            }
                            if(page.layout.showSpace) {
                                applyToolbarTheme(this, page.toolbarStyle.color);
                            }

                        } else{
                            getToolbar().setVisibility(View.GONE);
                        }
                    }
                    ((DynamicFragment) upsellFragment).setItemKey(templateId);
                    break;
                case BLANKET:
                    setTextViewTextRes(Ids.toolbar_title, StringIds.blanket_title);
                    if (upsellFragment == null) {
                        upsellFragment = new McBlanketFragment();
                    }
                    ((McBlanketFragment)upsellFragment).setTemplateId(templateId);
                    break;
                case MASK:
                    setTextViewTextRes(Ids.toolbar_title, StringIds.mask_design_title);
                    if (upsellFragment == null) {
                        // A new mask fragment receives its template through arguments, before it
                        // is added. An existing one is told to switch templates directly.
                        Bundle bundle = new Bundle();
                        bundle.putString("templateId", templateId);
                        upsellFragment = new MaskFragment();
                        upsellFragment.setArguments(bundle);
                    } else {
                        ((MaskFragment) upsellFragment).switchTemplate(templateId);
                    }
                    break;
                case JOURNAL:
                    setTextViewTextRes(Ids.toolbar_title, StringIds.journal_title);
                    if (upsellFragment == null) {
                        upsellFragment = new JournalFragment();
                    }
                    ((JournalFragment) upsellFragment).setTemplateId(templateId);
                    break;
                default:
                    break;

            }


        showFragment(upsellFragment);
    }

    /**
     * Only DYNAMIC has a size screen. The toolbar follows the "select_size" config, without the
     * showSpace theming that the pager and design screen apply.
     */
    public void showSizeFragment(String templateId) {
        getToolbar().setContentInsetsRelative(DeviceUtils.dipToPixels(this, -16), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        switch (productType) {
                case DYNAMIC:
                    if(sizeFragment == null){
                        sizeFragment = new DynamicSizeFragment();
                    }
                    DynamicProductDesign page = DynamicTemplateManager.getInstance().getExtraTemplate("select_size");
                    if(page != null){
                        if(page.layout.visible){
                            String title = page.layout.title;
                            setTextViewText(Ids.toolbar_title, title);
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(page.actionBar.homeVisible);
                            }
                        } else{
                            getToolbar().setVisibility(View.GONE);
                        }
                    }
                    ((DynamicSizeFragment) sizeFragment).setItemId(templateId);
                    break;
                default:
                    break;

            }

        showFragment(sizeFragment);
    }

    /**
     * Used when no slot name is needed; passes an empty slot name.
     */
    public void showTextEdit(String imageId, int subSurfaceId) {
        showTextEdit(imageId, subSurfaceId, "");
    }

    /**
     * The title becomes edit when text already exists and add otherwise. Only MASK is checked up
     * front: an empty slot text with a current caption of "Hi" still gives edit_text_title. Other
     * types start with add_text_title, and DYNAMIC recomputes the title below when its page is
     * visible.
     */
    public void showTextEdit(String imageId, int subSurfaceId, String slotName) {
        boolean hasText = false;
        if (productType == ProductType.MASK) {
            MaskSlot slot = MaskTemplateRepository.getMaskTemplate(imageId).getSlot();
            if (slot != null) {
                MaskCaptionManager masManager = MaskCaptionManager.getInstance();
                MaskCaption caption = masManager.getCurrentItem().getCaption();
                if (!TextUtils.isEmpty(slot.text) || (caption != null && !TextUtils.isEmpty(caption.getText()))) {
                   hasText = true;
                }
            }
        }
        int strId = hasText ? StringIds.edit_text_title : StringIds.add_text_title;
        setTextViewTextRes(Ids.toolbar_title, strId);

        Toolbar toolbar = getToolbar();
        int margin = DeviceUtils.dipToPixels(this, -16);
        toolbar.setContentInsetsRelative(margin, 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        nextButton.setVisibility(View.INVISIBLE);

            switch (productType) {
                case MUG:
                    if (textEditFragment == null) {
                        textEditFragment = new MugTextEditFragment();
                    }
                    ((MugTextEditFragment)textEditFragment).setImageId(imageId);
                    ((MugTextEditFragment)textEditFragment).setSubSurfaceId(subSurfaceId);
                    ((MugTextEditFragment)textEditFragment).setSlotName(slotName);
                    break;
                case PILLOW:
                    if (textEditFragment == null) {
                        textEditFragment = new PillowTextEditFragment();
                    }
                    ((PillowTextEditFragment)textEditFragment).setImageId(imageId);
                    ((PillowTextEditFragment)textEditFragment).setSubSurfaceId(subSurfaceId);
                    break;
                case DYNAMIC:
                    if(textEditFragment == null){
                        textEditFragment = new DynamicTextEditFragment();
                    }
                    // The DYNAMIC title comes from hasEditableText for this image rather than from
                    // the mask check above.
                    DynamicProductDesign page = DynamicTemplateManager.getInstance().getExtraTemplate("edit_text");
                    if(page != null){
                        if(page.layout.visible) {
                            int res = hasEditableText(imageId) ? StringIds.edit_text_title : StringIds.add_text_title;
                            String title = getString(res);
                            setTextViewText(Ids.toolbar_title, title);
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(page.actionBar.homeVisible);
                            }
                        }else{
                            getToolbar().setVisibility(View.GONE);
                        }
                    }
                    ((DynamicTextEditFragment) textEditFragment).setItemId(imageId);
                    ((DynamicTextEditFragment) textEditFragment).setCurrentKey(slotName);
                    break;
                case MASK:
                    if(textEditFragment == null){
                        textEditFragment = new MaskTextEditFragment();
                    }
                    ((MaskTextEditFragment)textEditFragment).setTemplateId(imageId);
                    break;
                case JOURNAL:
                    if (textEditFragment == null) {
                        textEditFragment = new JournalTextEditFragment();
                    }
                    ((JournalTextEditFragment)textEditFragment).setImageId(imageId);
                    ((JournalTextEditFragment)textEditFragment).setSubSurfaceId(subSurfaceId);
                    break;
                default:
                    break;

            }

        showFragment(textEditFragment);
    }

    /**
     * The title is cleared, and only DYNAMIC has a gift-blanket screen, so other types show
     * nothing new.
     */
    public void showGiftBlanketFragment(String itemId) {
        setTextViewText(Ids.toolbar_title, "");

        Toolbar toolbar = getToolbar();
        int margin = DeviceUtils.dipToPixels(this, -16);
        toolbar.setContentInsetsRelative(margin, 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        nextButton.setVisibility(View.INVISIBLE);

        switch (productType) {

            case DYNAMIC:
                if(giftBlanketFragment == null){
                    giftBlanketFragment = new DynamicGiftBlanketPOFragment();
                }
                ((DynamicGiftBlanketPOFragment) giftBlanketFragment).setProductId(itemId);
                break;
            default:
                break;
        }

        showFragment(giftBlanketFragment);
    }

    /**
     * Text counts as present if the item's first caption has text, or else if the layer's first
     * caption slot has default text. Only index 0 is examined: captions ["", "Hi"] fail the first
     * test and fall through to the slot check.
     */
    public boolean hasEditableText(String imageId) {
        DynamicItemManager manager = DynamicItemManager.getInstance();
        DynamicItem item = manager.getOrCreateItem(imageId);
        String templateName = item.getTemplateName();
        String layerName = item.getLayerName();
        DynamicTemplateManager templateManager = DynamicTemplateManager.getInstance();
        DynamicLayout layout = templateManager.findLayerItem(templateName, layerName);
        if(item.getCaptions().size() > 0){
            DynamicCaption caption = item.getCaptions().get(0);
            if(caption != null && !TextUtils.isEmpty(caption.getText())){
                return true;
            }
        }
        if(layout.getCaptionSlots().size() > 0){
            MaskSlot slot = layout.getCaptionSlots().get(0);
            if(slot != null && !TextUtils.isEmpty(slot.text)){
                return true;
            }
        }
        return false;
    }

    /**
     * For the InkCards and FPCards apps, the design canvas is first captured as a bitmap and saved
     * as the cart preview. Dynamic designs use their own canvas id. This relies on upsellFragment
     * and its view existing.
     */
    public void addToCart() {
        // Generate a thumbnail preview
        if ((AppContext.getAppName() == AppName.InkCards || AppContext.getAppName() == AppName.FPCards)) {
            View canvasViewGroup;
            if (upsellFragment instanceof DynamicFragment) {
                canvasViewGroup = upsellFragment.getView().findViewById(Ids.dynamic_canvas);
                Bitmap bp = upsellFragment.getViewBitmap(canvasViewGroup);
                MDCart.getInstance().savePreviewBitmap(bp);
            } else {
                canvasViewGroup = upsellFragment.getView().findViewById(Ids.design_canvas);
                Bitmap bp = upsellFragment.getViewBitmap(canvasViewGroup);
                MDCart.getInstance().savePreviewBitmap(bp);
            }
        }

        // The base class continues from here, sharing this activity's timeout timer.
        proceedToCart(timeOutTimer);
    }

    /**
     * Reports a "no_thanks" event, logging success or failure only, then continues without adding
     * anything to the cart.
     */
    public void skipUpsell() {
        // MUG TRACKING
        TrackingManager.getInstance().trackMug("no_thanks", new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                logResponse((JSONObject) result);
            }

            @Override
            public void onFailure(String error) {
                ScreenLog.debug("urlTrackMugs", error);
            }

            @Override
            public void onFinish() {}

            public void logResponse(JSONObject jsonObject) {
                ScreenLog.debug("urlTrackMugs", jsonObject != null ? jsonObject.toString() : "");
            }
        });

        proceedWithoutAdding(timeOutTimer);
    }

    /**
     * A deeplink upsell just closes the activity. Otherwise it moves to the next upsell when flag
     * N is set and upsells are enabled, or navigates back with the PCA source. Upsell state is
     * reset afterwards in every case.
     */
    public void exitUpsell() {
        if (fromDeeplink) {
            MyDealsUpsellManager.getInstance().setFlagP(false);
            finish();
        } else {
            if (MyDealsUpsellManager.getInstance().isFlagN() && MyDealsUpsellManager.getInstance().isUpsellEnabled()) {
                continueToNextUpsell();
            } else {
                AppNavigator.myDealsBack(AppNavigator.NavigationSource.PCA, null);
            }
        }
        MyDealsUpsellManager.getInstance().resetUpsellState();
    }

    /**
     * Any exception, such as a missing current upsell, is printed, and no dialog is shown.
     */
    public void showExitConfirmDialog() {
        try {
            // Prompt the user and handle.
            final UpsellProductFactory.ProductConfig upsellConfig = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProductConfigs().get(0);
            // Uses the manager's product type rather than this activity's field. Dynamic work that
            // is queued and not PCA gets the three-button dialog, which also offers to add to the
            // cart.
            if (ProductType.DYNAMIC == MyDealsUpsellManager.getInstance().getProductType()
                    && DynamicItemManager.getInstance().getDisplayItems().size() > 0
                    && (upsellConfig == null || !upsellConfig.isPca())) {//dynamic upsell page and user has items in queue
                showDynamicConfirmDialog();
            } else {//exit when there is no items not added to basket.

                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(StringIds.exit_dialog_title)
                        .setMessage(StringIds.exit_dialog_message)
                        .setPositiveButton(StringIds.exit_dialog_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming an exit discards this type's upsell selections. Masks
                                // also lose any mask items already in the cart and their captions.
                                dialog.dismiss();
                                if (productType != null) {
                                    MDCart.getInstance().clearUpsellSelections(productType);
                                }
                                if (ProductType.MASK == productType) {
                                    MDCart.getInstance().removeItemsOfType(ProductType.MASK);
                                    MaskCaptionManager.getInstance().reset();
                                }

                                //非PCA，跳过
                                if (upsellConfig != null && upsellConfig.isPca()){
                                    exitUpsell();
                                }else {
                                    skipUpsell();
                                }
                            }
                        })
                        .setNegativeButton(StringIds.exit_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                // Buttons are colored in the show listener because AlertDialog only reliably
                // returns its buttons once the dialog is shown.
                dialog.setOnShowListener(dialog1 -> setDialogButtonColors(dialog, dialog1));
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Gives both buttons of the two-button exit dialog the same text color.
     */
    private void setDialogButtonColors(AlertDialog dialog1, DialogInterface dialog2) {
        dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(Colors.dialog_button_text));
        dialog1.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(Colors.dialog_button_text));
    }

    /**
     * A missing config gives an empty product name. The name fills both placeholders of the
     * message, so a singular name of "mug" appears twice.
     */
    public void showDynamicConfirmDialog() {

        DynamicTemplateManager.ProductConfig selectedConfig = DynamicTemplateManager.getInstance().getCurrentConfig();
        final String productName;
        if (selectedConfig != null) {
            productName = selectedConfig.productNameSingular;
        } else {
            productName = "";
        }
        final String message = String.format(getString(StringIds.dynamic_exit_dialog_message), productName, productName);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringIds.exit_dialog_title);
        builder.setMessage(message);
        builder.setPositiveButton(StringIds.dynamic_exit_dialog_skip, (dialog, which) -> onSkipConfirmed(dialog, which));
        builder.setNegativeButton(StringIds.dynamic_exit_dialog_cancel, (dialog, which) -> onCancelDialog(dialog, which));
        builder.setNeutralButton(StringIds.dynamic_exit_dialog_add_to_cart, (dialog, which) -> onSaveConfirmed(dialog, which));
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> setConfirmDialogColors(dialog, dialog1));
        dialog.show();

    }

    /**
     * Clears selections for the current upsell's own product type, not this activity's field,
     * before skipping.
     */
    private void onSkipConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        MDCart.getInstance().clearUpsellSelections(MyDealsUpsellManager.getInstance().getCurrentUpsell().getProductType());
        skipUpsell();
    }

    private static void onCancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Adding from the dialog goes through the same addToCart path as the next button, including
     * the preview capture.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        addToCart();
    }

    private void setConfirmDialogColors(AlertDialog dialog, DialogInterface dialog1) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.Colors.dialog_button_text));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.Colors.dialog_button_text));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(AppResources.Colors.dialog_button_text));
    }

    /**
     * Does nothing if called before onCreate has found the button.
     */
    @Override
    public void setNextButtonEnabled(boolean enabled) {
        if (nextButton != null) {
            if (enabled) {
                nextButton.setEnabled(true);
                // 0xFFFFFFFF is fully opaque white in ARGB.
                nextButton.setTextColor(0xFFFFFFFF);
            } else {
                nextButton.setEnabled(false);
                nextButton.setTextColor(ContextCompat.getColor(this, Colors.next_button_disabled));
            }
        }
    }

    /**
     * Only the pager is told about fullscreen changes; the other screens are not notified.
     */
    @Override
    protected void onFullscreenChanged(boolean isFullScreen) {
        super.onFullscreenChanged(isFullScreen);

        if(viewPagerFragment != null) {
            viewPagerFragment.onUserVisibilityChanged(isFullScreen);
        }
    }

    @Override
    public void onUpsellClosed() {
    }

    /**
     * For every photo of every displayed item, sets that photo's cart entry to an upsell count of
     * 1 under the item's key. For example, item "A" with photos p1 and p2 marks both for "A", and
     * a photo shared by items "A" and "B" is marked under each key. Photos with no cart entry are
     * skipped.
     */
    public void updateCartPhotos(){
        Map<String, DynamicItem> itemMap = DynamicItemManager.getInstance().getDisplayItems();
        for(Map.Entry<String, DynamicItem> entry: itemMap.entrySet()){
            DynamicItem item = entry.getValue();
            List<DynamicPhoto> photos = item.getPhotos();
            for(DynamicPhoto photo: photos){
                MDCart.MDCartItem cartItem = MDCart.getInstance().findItemById(photo.getId());
                if(cartItem != null){
                    cartItem.setUpsellCount(item.getKey(), 1);
                }
            }
        }
    }
}
