/*
 * Runs a holiday-card upsell screen that first loads prices and card templates, then walks the
 * user from a card list through personalizing a template, choosing an address design, editing a
 * returning address, an optional ink-stamp offer, and finally photo upload or checkout. onCreate
 * starts the price load and the template load side by side. The price listener and the template
 * observer each show the list only once both are ready and the list is still wanted. Each step
 * swaps a fragment into one container. onBackPressed unwinds those steps in reverse. The cart,
 * template manager, price loader and upsell manager are shared singletons, and the entry source is
 * kept in a static field.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.AppNavigator;
import com.zalrolix.dialog.DealsDialog;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.retrofit.JallaTorHolidayApi;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.controller.Session;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardPriceLoader;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Implements the price listener so that registerPriceListener can hand this activity to the price
 * loader, and onPriceReady is called back when the load finishes.
 */
public class MDHolidayCardActivity extends MDBaseUpsellActivity implements HolidayCardPriceLoader.PriceListener {
    private static final String TAG = "MDHolidayCardActivity";
    /**
     * Static, so it outlives any single instance. It starts as CHECKOUT and is only replaced when
     * the launching intent carries a source, so a launch without that extra keeps whatever source
     * an earlier launch set.
     */
    private static UpsellSource comeFrom = UpsellSource.CHECKOUT;

    /**
     * Each step fragment stays null until its step is first shown. After that it is kept, so
     * onActivityResult can forward results to every one that exists.
     */
    private MDHolidayCardFragment holidayCardFragment;
    private MDPersonalizeFragment personalizeFragment;
    private MDChooseAddressDesignFragment chooseAddressDesignFragment;
    private MDEditReturningAddressFragment editReturningAddressFragment;

    /**
     * Kept as a field so onDestroy can remove the same observer instance from the template
     * manager.
     */
    private MDHolidayCardTemplateManager.IHolidayCardTemplateObserver templateObserver;
    private ProgressDialog progressDialog;
    /**
     * True while the card list is the screen that should appear once loading ends. Every other
     * step clears it, so a late price or template callback cannot replace the step the user is on.
     */
    private boolean showHolidayCardFragment = true;
    /**
     * Created while the activity is constructed, so posted tasks run on that thread's looper. They
     * are used to delay UI work after callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Read from the launching intent. Together with the source it decides whether the deals window
     * opens in onCreate.
     */
    private boolean hasScreen0 = false;
    /**
     * Built once by showErrorDialog and then reused, so repeated load failures update one dialog
     * instead of stacking new ones.
     */
    private AlertDialog alertDialog = null;
    /**
     * Picks which last-click code handleBackOrExit records. Changing it also refreshes the list
     * fragment through setPcuShown.
     */
    private boolean pcuShown = false;

    /// - PERSONALIZE VARS
    private String editTemplateId;

    // retry mechanism for create cart
    private int cartRetryCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs before the country check, so finishing early still leaves a properly
        // created activity for onPause and onDestroy to run on.
        super.onCreate(savedInstanceState);

        // For these six countries the activity closes at once. The return skips layout, analytics,
        // cart creation and the progress dialog, which is why dismissProgress and onDestroy must
        // cope with fields that were never set.
        if (AppContext.getCountry() == Country.COUNTRY_DE ||
                AppContext.getCountry() == Country.COUNTRY_AT ||
                AppContext.getCountry() == Country.COUNTRY_FR ||
                AppContext.getCountry() == Country.COUNTRY_IT ||
                AppContext.getCountry() == Country.COUNTRY_ES ||
                AppContext.getCountry() == Country.COUNTRY_BE) {
            finish();
            return;
        }

        setContentView(AppResources.LayoutIds.activityHolidayCard);
        initToolbar(AppResources.Ids.toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Paired with onScreenExit in handleBackOrExit, which every exit path through this
        // activity's own dialogs and back handling reaches.
        Session.sharedInstance().onScreenEnter();

        // Only a non-null extra overwrites the static source. Without it, the value from an
        // earlier launch, or CHECKOUT, stays in effect.
        Serializable serializable = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
        if(serializable != null) {
            comeFrom = (UpsellSource) serializable;
        }

        hasScreen0 = getIntent().getBooleanExtra("INTENT_PARAM_HAS_SCREEN_0",false);
        // Entering from checkout marks the order as having an upsell pending, which the upsell
        // manager consults later in handleBackOrExit.
        if(comeFrom!=null && comeFrom == UpsellSource.CHECKOUT)MyDealsUpsellManager.getInstance().markOrderPendingUpsell();
        /// - analytics
        MDCardCacheManager.getInstance().setPCUShown(true);
        // Records click code 4 for the current holiday on entry; handleBackOrExit later records 2
        // or 1.
        MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 4);
        MDCardCacheManager.getInstance().trackHolidayCardView(MDHolidayCardTemplateManager.getHolidayId());
        // - prepare and init fragments
        if (TextUtils.isEmpty(MDHolidayCardCart.getInstance().getGuid())
                || TextUtils.isEmpty(MDHolidayCardCart.getInstance().getCookie())) {
            // Cart creation runs asynchronously and does not block the screen. selectTemplate
            // checks the GUID and cookie again and creates the cart itself if this attempt has not
            // filled them.
            initCart();
        }
        progressDialog = new ProgressDialog(this);
        // Clears the ink-stamp card items and the selected card's internal item id, so this visit
        // starts without item ids left over from an earlier pass.
        InkStampManager.clearCardItems();
        MDHolidayCardCart.CardItem selectedCardItem = MDHolidayCardCart.getInstance().getSelectedCardItem();
        if(selectedCardItem != null)selectedCardItem.setInternalItemId(null);
        holidayCardFragment = new MDHolidayCardFragment();
        // The template observer is the completion path for the template load. On success it
        // dismisses the progress dialog. It shows the list only if prices and templates are both
        // ready and the list is still wanted. If prices are not ready yet, it leaves the decision
        // to onPriceReady.
        templateObserver = new MDHolidayCardTemplateManager.IHolidayCardTemplateObserver() {
            @Override
            public void LayoutTemplateSucceeded() {
                ScreenLog.debug("zzzzz", "HolidayCardActivity--->LayoutTemplateUpdated, TemplateReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                dismissProgress();
                if (HolidayCardPriceLoader.isReady()) {
                    if (MDHolidayCardTemplateManager.getInstance().isReady()) {
                        ScreenLog.debug("zzzzz", "HolidayCardActivity--->LayoutTemplateUpdated, TemplateReady, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        if (showHolidayCardFragment) {
                            showFragment(holidayCardFragment);
                        }
                        return;
                    }
                }
                // Reached when prices are ready but the template manager still reports not ready
                // after a success callback. Example: price ready, template not ready leads to
                // finish(), and the activity closes instead of waiting.
                if (HolidayCardPriceLoader.isReady()){
                    finish();
                }
            }

            @Override
            public void LayoutTemplateFailed(String message) {
                // Only raises the error dialog if something is still missing, so a failure
                // reported after both loads already succeeded does not interrupt the user.
                showErrorIfNotReady(message);
            }
        };
        MDHolidayCardTemplateManager.getInstance().addObserver(templateObserver);
        // The observer is registered before the cached data is reset, so any notification
        // triggered by the reset or by the reload reaches this activity.
        MDHolidayCardTemplateManager.getInstance().resetCachedData();
        // - prepare fragments data
        if (HolidayCardPriceLoader.isReady() && MDHolidayCardTemplateManager.isReady()) {
            ScreenLog.debug("zzzzz", "HolidayCardActivity--->onCreate, TemplateReady, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            showFragment(holidayCardFragment);
        } else {
            showProgress(Localizer.getString(AppResources.StringIds.loadingTitle), Localizer.getString(AppResources.StringIds.loadingMessage));
            // Only the loads that are not yet ready are started. Whichever finishes last finds
            // both ready and shows the list. Example: prices cached, templates not, so only
            // updateTemplateFromServer runs, and the observer shows the list.
            if(!HolidayCardPriceLoader.isReady()) {
                registerPriceListener();
            }
            if(!MDHolidayCardTemplateManager.isReady()) {
                updateTemplateFromServer();
            }
        }
        // The deals window opens only for a checkout entry that has no screen 0 and did not come
        // from my deals (fromMyDeals comes from the base class).
        if(comeFrom == UpsellSource.CHECKOUT && !hasScreen0 && !fromMyDeals)
        {
            DealsDialog.showWindow(this);
        }
        // notice
        if(SecurePreferences.instance().getString("holidaycard_notice",null) == null && comeFrom != UpsellSource.LEFT_DRAWER) {
            SecurePreferences.instance().putBoolean("holidaycard_notice", true);
        }
        if(comeFrom == UpsellSource.LEFT_DRAWER) {
            SecurePreferences.instance().putBoolean("holidaycard_notice", false);
        }

    }

    @Override
    protected void onDestroy() {
        // Resets the flag through setPcuShown and unhooks both load callbacks, so a template or
        // price result that arrives later does not call into a destroyed activity.
        super.onDestroy();
        setPcuShown(false);
        if (templateObserver != null) {
            MDHolidayCardTemplateManager.getInstance().removeObserver(templateObserver);
        }
        HolidayCardPriceLoader.unregListener(this);

        holidayCardFragment = null;
        personalizeFragment = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the progress dialog whenever the activity leaves the foreground. The ready
        // callbacks call dismissProgress again, so a later completion does not depend on it still
        // being open.
        dismissProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The upload activity is started from this activity with request code 0, so its result
        // arrives here. It is forwarded to every fragment that has been created, and each fragment
        // has to filter the codes itself.
        super.onActivityResult(requestCode, resultCode, data);
        if (holidayCardFragment != null) {
            holidayCardFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (personalizeFragment != null) {
            personalizeFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (chooseAddressDesignFragment != null) {
            chooseAddressDesignFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (editReturningAddressFragment != null) {
            editReturningAddressFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // showFragment uses replace, so only the fragment currently in the container reports
        // isAdded. The checks start from the deepest step: edit address goes back to choose
        // address, choose address goes back to personalize for the same template, and personalize
        // goes back to the list.
        if (editReturningAddressFragment != null && editReturningAddressFragment.isAdded()) {
            showChooseAddress(editReturningAddressFragment.getTemplateId());
        } else if (chooseAddressDesignFragment != null && chooseAddressDesignFragment.isAdded()) {
            selectTemplate(personalizeFragment.templateId);
        } else if (personalizeFragment != null && personalizeFragment.isAdded()) {
            returnToHolidayCard();
        } else {
            // On the card list itself, a checkout entry asks for confirmation first, while other
            // sources leave through handleBackOrExit straight away.
            if(comeFrom == UpsellSource.CHECKOUT){
                confirmExit();
            }else{
                handleBackOrExit();
            }
        }
    }

    /// - NAV TO HOLIDAY CARD
    public void returnToHolidayCard() {
        // Restores the list layout by hiding the action bar, hiding the title and showing the
        // logo. It also sets the flag again, so later ready callbacks may show the list too.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                actionBar.hide();
            }
        }
        showHolidayCardFragment = true;
        TextView titleView = (TextView) findViewById(titleId);
        if (titleView != null)
            titleView.setVisibility(View.GONE);
        ImageView logo_image = (ImageView) findViewById(AppResources.Ids.logoImage);
        if (logo_image != null)
            logo_image.setVisibility(View.VISIBLE);
        // show holiday card
        Handler handler = new Handler();
        // The list fragment is shown 260 ms after the chrome changes, through a handler local to
        // this method.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFragment(holidayCardFragment);
            }
        }, 260);
    }

    /// - START PERSONALIZE
    public void selectTemplate(String templateId) {
        // The id is kept in a field as well as in the cart, so the cart-error retry in
        // showCartError can call selectTemplate again with the same template.
        editTemplateId = templateId;
        MDHolidayCardCart.getInstance().setLastEditTemplateId(templateId);

        // Personalizing needs a cart. If the GUID or cookie is still empty (for example, if
        // initCart's attempts all failed), a cart is created here under a progress dialog before
        // the personalize step opens.
        if (TextUtils.isEmpty(MDHolidayCardCart.getInstance().getGuid())
                || TextUtils.isEmpty(MDHolidayCardCart.getInstance().getCookie())) {
            showProgress(Localizer.getString(AppResources.StringIds.loadingTitle), Localizer.getString(AppResources.StringIds.loadingMessage));
            JallaTorHolidayApi.getInstance().createCart(new JallaTorHolidayApi.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Only a non-null response with result true stores the cart id and cookie and
                    // moves on. A null response, or result false, shows the cart error with its
                    // retry option.
                    if (response != null) {
                        boolean result = response.optBoolean("result");
                        if (result) {
                            String cart_id = response.optString("cart_id");
                            String cart_cookie = response.optString("cart_cookie");
                            MDHolidayCardCart.getInstance().setCartGUID(cart_id, cart_cookie);

                            // Uses the field rather than the parameter, so the id is read when the
                            // response arrives.
                            showPersonalize(editTemplateId);
                            dismissProgress();
                            return;
                        }
                    }
                    dismissProgress();
                    showCartError();
                }

                @Override
                public void onFailed(JSONObject response) {
                    showCartError();
                }
            });
        } else {
            showPersonalize(templateId);
        }
    }

    private void showPersonalize(String templateId) {
        // Clearing the flag stops a late price or template callback from swapping the list back in
        // over personalize.
        showHolidayCardFragment = false;
        // The personalize fragment is created once and reused. Its template id is updated before
        // each show.
        if (personalizeFragment == null) {
            personalizeFragment = new MDPersonalizeFragment();
        }
        personalizeFragment.setTemplateId(templateId);
        showFragment(personalizeFragment);
    }

    /// - PERSONALIZE
    public void startUpsellFlow() {
        // Runs the steps after personalizing, using two server switches. If returning address is
        // on, an overlay offers it. Accepting opens the address design. Declining clears the
        // address and moves on to the stamp overlay, or straight to upload or checkout. If only
        // stamps are on, the ink stamp opens directly without an overlay. If neither is on, the
        // flow goes to upload or checkout.
        if (HolidayCardPriceLoader.isHCRAEnableSwitch()) {
            OverlayDialog dialog = new OverlayDialog(this, new OverlayDialog.OverlayListener() {
                @Override
                public String getOverlayUrl() {
                    return HolidayCardPriceLoader.getRaOverlayUrl();
                }

                @Override
                public void onResult(boolean success) {
                    if (success) {
                        showChooseAddressDesign(null);
                    } else {
                        clearReturningAddress();
                        if (HolidayCardPriceLoader.isHCStampEnableSwitch()) {
                            showStampOverlay();
                        } else {
                            goToUploadOrCheckout();
                        }
                    }
                }
            });
            dialog.show();
        } else if (HolidayCardPriceLoader.isHCStampEnableSwitch()) {
            clearReturningAddress();
            launchInkStamp();
        } else {
            goToUploadOrCheckout();
        }
    }

    public void goToUploadOrCheckout() {
        // Takes the template from the personalize fragment when it exists, otherwise from the
        // cart's selected card item.
        String templateId;
        if (personalizeFragment != null) {
            templateId = personalizeFragment.getTemplateId();
        } else {
            MDHolidayCardCart.CardItem selectedCardItem = MDHolidayCardCart.getInstance().getSelectedCardItem();
            templateId = selectedCardItem.getTemplateId();
        }
        // Upload comes first unless the cart already records an upload for this template. The
        // upload activity is started for a result with request code 0 and gets the selected card
        // item's template id as its extra. Otherwise the flow goes to checkout.
        if (!MDHolidayCardCart.getInstance().isUploadDone_CurrentTemplate(templateId)) {
            Intent go_to = new Intent();
            go_to.setClass(this, MDHolidayCardUploadActivity.class);
            MDHolidayCardCart.CardItem selectedCardItem = MDHolidayCardCart.getInstance().getSelectedCardItem();
            go_to.putExtra("templateID", selectedCardItem.getTemplateId());
            this.startActivityForResult(go_to, 0);
            overridePendingTransition(AppResources.AnimIds.enter, AppResources.AnimIds.activityExit);
        } else {
            AppNavigator.myDealsCheckOut(false);
        }
    }

    public void launchInkStamp() {
        // The stamp product type is copied from the holiday source before launch. The extras mark
        // the stamp screen as coming after a holiday card, with no screen 0 and not from my deals.
        InkStampManager.getInstance().setProductType(MDCardCacheManager.getInstance().getHolidaySource());
        Intent stamp = new Intent(this, MDSelfInkStampActivity.class);
        stamp.putExtra("INTENT_PARAM_FROM", UpsellSource.POST_HOLIDAY_CARD);
        stamp.putExtra("INTENT_PARAM_HAS_SCREEN_0", false);
        stamp.putExtra("INTENT_PARAM_FROM_MYDEALS", false);
        stamp.addCategory(Intent.CATEGORY_DEFAULT);
        // Started with startActivity, not for a result, so this activity receives nothing back
        // from the stamp screen.
        startActivity(stamp);
    }

    public void showStampOverlay() {
        // Accepting the overlay opens the ink stamp. Declining it, or the switch being off, shows
        // a proceeding dialog, sets the stamp id to "-1" (the same value clearReturningAddress
        // writes) and continues to upload or checkout.
        if (HolidayCardPriceLoader.isHCStampEnableSwitch()) {
            OverlayDialog dialog = new OverlayDialog(this, new OverlayDialog.OverlayListener() {
                @Override
                public String getOverlayUrl() {
                    return HolidayCardPriceLoader.getStampOverlayUrl();
                }

                @Override
                public void onResult(boolean success) {
                    if (success) {
                        launchInkStamp();
                    } else {
                        showProgress(Localizer.getString(AppResources.StringIds.proceedingTitle), "");
                        MDSelfInkStampCart.getInstance().setStampId("-1");
                        goToUploadOrCheckout();
                    }
                }
            });
            dialog.show();
        } else {
            showProgress(Localizer.getString(AppResources.StringIds.proceedingTitle), "");
            MDSelfInkStampCart.getInstance().setStampId("-1");
            goToUploadOrCheckout();
        }
    }

    /// - EDIT RETURN ADDRESS
    public void showChooseAddress(String templateId) {
        // Both entry points record the template being edited before moving to their step.
        editTemplateId = templateId;
        showChooseAddressDesign(templateId);
    }

    public void showEditReturningAddressFor(String templateId) {
        editTemplateId = templateId;
        showReturningAddress(templateId);
    }

    private void showReturningAddress(String templateId) {
        showHolidayCardFragment = false;
        // Unlike the other steps, this fragment is built anew on every call with the template id,
        // so the fragment from an earlier edit is replaced.
        editReturningAddressFragment = new MDEditReturningAddressFragment(templateId);
        editReturningAddressFragment.setTemplateId(templateId);
        // The edit and choose steps show a title in place of the logo. returnToHolidayCard
        // reverses this when going back to the list.
        TextView titleView = (TextView) findViewById(titleId);
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(Localizer.getString(AppResources.StringIds.editReturningAddressTitle));
        }
        ImageView logo_image = (ImageView) findViewById(AppResources.Ids.logoImage);
        if (logo_image != null)
            logo_image.setVisibility(View.GONE);
        showFragment(editReturningAddressFragment);
    }

    private void clearReturningAddress() {
        // Drops any stored returning address and resets the stamp id to "-1", for the paths that
        // skip the address offer.
        if (MDHolidayCardCart.getInstance().getReturningAddressJSON() != null) {
            MDHolidayCardCart.getInstance().putReturningAddressJSON(null);
        }
        MDSelfInkStampCart.getInstance().setStampId("-1");
    }

    private void showChooseAddressDesign(String templateId) {
        showHolidayCardFragment = false;
        // Reused across visits like the personalize fragment.
        if (chooseAddressDesignFragment == null) {
            chooseAddressDesignFragment = new MDChooseAddressDesignFragment();
        }
        TextView titleView = (TextView) findViewById(titleId);
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(Localizer.getString(AppResources.StringIds.chooseAddressDesignTitle));
        }
        ImageView logo_image = (ImageView) findViewById(AppResources.Ids.logoImage);
        if (logo_image != null)
            logo_image.setVisibility(View.GONE);
        showFragment(chooseAddressDesignFragment);
    }

    /// - UPSELL FLOW
    void handleBackOrExit() {

        // Records click code 2 for the current holiday when the PCU state is set, or 1 when it is
        // not.
        if (isPcuShown())
            MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 2);
        else
            MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 1);

        Session.sharedInstance().onScreenExit();

        // Left drawer: closes and opens the no-thanks screen. From my deals: clears the upsell
        // manager flag, then closes if more upsells are pending and enabled, otherwise opens
        // no-thanks. Any other source shows the next upsell when one is pending and enabled,
        // otherwise navigates back.
        if (MDHolidayCardActivity.this.getComeFrom() == UpsellSource.LEFT_DRAWER) {
            finish();
            AppNavigator.myDealsNoThanks(MDHolidayCardActivity.this);
        } else if (fromMyDeals) {
            MyDealsUpsellManager.getInstance().setFlagP(false);
            if (MyDealsUpsellManager.getInstance().hasPendingUpsells() && MyDealsUpsellManager.getInstance().isUpsellEnabled()) {
                finish();
            } else {
                AppNavigator.myDealsNoThanks(MDHolidayCardActivity.this);
            }
        } else {
            if (MyDealsUpsellManager.getInstance().hasPendingUpsells() && MyDealsUpsellManager.getInstance().isUpsellEnabled()) {
                showNextUpsell();
            } else {
                try {
                    // Any exception from the back navigation is caught and dropped, so the exit
                    // path itself never ends with an exception.
                    AppNavigator.myDealsBack(AppNavigator.NavigationSource.PCU, null);
                } catch (Exception localException) {
                }
            }
        }
    }

    /**
     * A null fragment is ignored. A fragment already in the container is just shown. Any other
     * fragment replaces the container's contents with enter and exit animations, which removes the
     * previous step.
     */
    private void showFragment(Fragment fragment) {
        if (fragment == null)
            return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.setCustomAnimations(AppResources.AnimIds.enter, AppResources.AnimIds.exit,
                    AppResources.AnimIds.enter, AppResources.AnimIds.exit);

            transaction.replace(AppResources.Ids.fragmentContainer, fragment);
        }
        // Load callbacks can fire after the state is saved, and commit then throws
        // IllegalStateException. It is caught and printed, so that transaction is lost rather than
        // crashing the app.
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static accessor, so other code can read the entry source without an instance.
     */
    public static UpsellSource getComeFrom() {
        return comeFrom;
    }

    @Override
    public void onPriceReady() {
        // The check is posted 300 ms later on the handler's looper, and then the progress dialog
        // is dismissed. If prices are not ready, the default error appears. If prices are ready
        // but templates are not, nothing happens here, and the template observer makes the
        // decision when templates finish.
        try {
            Runnable showFragmentTask = new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    if (HolidayCardPriceLoader.isReady()) {
                        ScreenLog.debug("zzzzz", "HolidayCardActivity--->priceReadyNow, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        if (MDHolidayCardTemplateManager.getInstance().isReady()) {
                            ScreenLog.debug("zzzzz", "HolidayCardActivity--->priceReadyNow, TemplateReady, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                            if (showHolidayCardFragment) {
                                showFragment(holidayCardFragment);
                            }
                        }
                    } else {
                        showDefaultError();
                    }
                }
            };
            handler.postDelayed(showFragmentTask, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDefaultError() {
        // A null message lets showErrorDialog pick the text based on network state.
        showErrorDialog(null);
    }

    private void showErrorIfNotReady(String message) {
        if (!HolidayCardPriceLoader.isReady() || !MDHolidayCardTemplateManager.isReady()) {
            showErrorDialog(message);
        }
    }

    private void registerPriceListener() {
        // The listener is registered before the update starts, so a load that finishes quickly
        // still reports back to this activity.
        HolidayCardPriceLoader.regListener(this);
        HolidayCardPriceLoader.update();
    }

    private void updateTemplateFromServer() {
        MDHolidayCardTemplateManager.getInstance().updateFromServer();
    }

    private void showErrorDialog(String message) {
        try {
            // An empty message is replaced by the no-network text when the network is down, or by
            // the server-error text otherwise.
            if (TextUtils.isEmpty(message)) {
                if (!DeviceUtils.isNetworkAvailable(AppContext.getApplication())) {
                    message = Localizer.getString(AppResources.StringIds.noNetworkMessage);
                } else {
                    message = Localizer.getString(AppResources.StringIds.serverErrorMessage);
                }
            }
            // The buttons are bound once when the dialog is first built. Later calls only change
            // the message, and nothing is shown again while the dialog is already on screen.
            if (alertDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(AppResources.StringIds.errorTitle)
                        .setMessage(message)
                        .setNegativeButton(AppResources.StringIds.errorExitButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleBackOrExit();
                            }
                        })
                        .setPositiveButton(AppResources.StringIds.errorRetryButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry waits 300 ms, shows progress, and restarts only the loads
                                // still missing. The observer added in onCreate and the price
                                // listener then repeat the usual completion checks.
                                Runnable retryTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(Localizer.getString(AppResources.StringIds.loadingTitle), Localizer.getString(AppResources.StringIds.loadingMessage));
                                        if (!HolidayCardPriceLoader.isReady()) {
                                            registerPriceListener();
                                        }
                                        if (!MDHolidayCardTemplateManager.getInstance().isReady()) {
                                            updateTemplateFromServer();
                                        }
                                    }
                                };
                                handler.postDelayed(retryTask, 300);

                            }
                        });
                alertDialog = builder.create();
            }
            if (!alertDialog.isShowing()) {
                alertDialog.setMessage(message);
                alertDialog.show();
            }
        } catch (Exception e) {

        }
    }

    private void showCartError() {
        // Builds a new dialog on each failure. Retry re-runs selectTemplate with the stored
        // template id, which checks the cart again and repeats creation while the GUID or cookie
        // is still empty.
        try {
            String message;
            if (!DeviceUtils.isNetworkAvailable(AppContext.getApplication())) {
                message = Localizer.getString(AppResources.StringIds.noNetworkMessage);
            } else {
                message = Localizer.getString(AppResources.StringIds.serverErrorMessage);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppResources.StringIds.errorTitle)
                    .setMessage(message)
                    .setNegativeButton(AppResources.StringIds.errorExitButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleBackOrExit();
                        }
                    })
                    .setPositiveButton(AppResources.StringIds.errorRetryButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectTemplate(editTemplateId);
                        }
                    });
            builder.create().show();
        } catch (Exception e) {
        }
    }

    public void showProgress(String title, String message) {
        // Not cancelable, so the user cannot dismiss it by hand while a load or cart request is
        // running. Exceptions from showing are swallowed.
        try {
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception ex) {
        }
    }

    public void dismissProgress() {
        try {
            // The null check covers the early-finish countries, where onCreate returns before the
            // dialog is created but onPause still calls this.
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception ex) {
        }
    }

    private void confirmExit() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Confirming runs the normal exit path. Cancelling only closes the dialog and leaves
            // the user on the card list.
            builder.setMessage(AppResources.StringIds.confirmExitMessage)
                    .setPositiveButton(AppResources.StringIds.confirmExitPositive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            handleBackOrExit();
                        }
                    })
                    .setNegativeButton(AppResources.StringIds.confirmExitNegative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCart() {
        // Resets the counter on each fresh start, so every onCreate gets its own retry budget.
        cartRetryCount = 0;
        fetchCartGuid();
    }

    private void fetchCartGuid() {
        JallaTorHolidayApi.getInstance().createCart(new JallaTorHolidayApi.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A response with result true stores the cart. A null response or result false is
                // a success callback, so neither one stores anything nor retries.
                if (response != null) {
                    boolean result = response.optBoolean("result");
                    if (result) {
                        String cart_id = response.optString("cart_id");
                        String cart_cookie = response.optString("cart_cookie");
                        MDHolidayCardCart.getInstance().setCartGUID(cart_id, cart_cookie);
                    }
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                // Retries only on the failure callback, up to three times. Example: failures at
                // counts 0, 1 and 2 each trigger another request, and a failure at count 3 stops,
                // giving at most four requests in all.
                if (cartRetryCount < 3) {
                    cartRetryCount++;
                    fetchCartGuid();
                }
            }
        });
    }

    public void showPcuDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Title and message are formatted with values from the price manager. The negative
            // button leaves through handleBackOrExit, and the positive button only closes the
            // dialog.
            builder.setTitle(getString(AppResources.StringIds.pcuDialogTitle, PriceManager.getDialogTitleForHCPCU()))
                    .setMessage(getString(AppResources.StringIds.pcuDialogMessage, PriceManager.getDialogMessageForHCPCU()))
                    .setNegativeButton(AppResources.StringIds.pcuDialogNegative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleBackOrExit();
                        }
                    })
                    .setPositiveButton(AppResources.StringIds.pcuDialogPositive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.create().show();
        } catch (Exception e) {
        }
    }

    public boolean isPcuShown() {
        return pcuShown;
    }

    public void setPcuShown(boolean pcuShown) {
        // Every change is pushed to the list fragment when it exists, so its view follows the
        // flag. onDestroy resets the flag through this method.
        this.pcuShown = pcuShown;
        if (holidayCardFragment != null) {
            holidayCardFragment.refreshPcuState();
        }
    }
}
