/*
 * Base activity for this app's screens: it colors the status bar and toolbar with one theme color,
 * requests portrait orientation, re-applies the locale after configuration changes, caps the font
 * scale served by getResources, and offers shared toolbar, help-sheet and branding helpers. A
 * subclass sets its content and then calls initToolbar, which installs the toolbar as the support
 * action bar before onToolbarReady styles it. On each resume it sets a stable system UI layout and
 * passes any stored notification message id to the notification controller. On each pause it
 * clears the start screen's static initialized flag.
 */
package com.alnoro.jallator;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.help.HelpBottomSheetDialogFragment;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

public abstract class FBYActivity extends BaseActivity {
    /**
     * Mutable public static, used as the log tag when setContentView cannot color the toolbar.
     */
    public static String TAG = "FBYActivity";
    /**
     * Built and registered by registerImageUpdateReceiver, which onCreate calls once per activity
     * instance.
     */
    protected LocalImageObserver.ActivityHolder imageUpdateReceiver;

    @Override
    public void onCreate(Bundle bundle) {
        // Change status bar color to the theme color
        LegacyUtils.setWindowStatusBarColor(this, getThemeColor());

        super.onCreate(bundle);
        // Force portrait mode only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        PurpleRainApp.getLastInstance().reportFacebookInitFailure();

        registerImageUpdateReceiver();
    }

    /**
     * On API 26 (Android 8.0) every orientation request is dropped, including the portrait request
     * from onCreate; all other versions pass it to the framework.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        //disable only for android 8.0
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Runs after super so the locale manager sees the configuration the framework has just
        // applied.
        LocaleManager.sharedManager().initLocale();
    }

    public void registerImageUpdateReceiver() {
        imageUpdateReceiver = new LocalImageObserver.ActivityHolder(this);
        LocalImageObserver.registerLocalImageUpdateReceiver(this, imageUpdateReceiver);
    }

    @Override
    public void setContentView(int i) {
        super.setContentView(i);
        // If no toolbar has been assigned yet, the resulting exception is caught and logged, so
        // the content view is still set.
        try {
            this.toolbar.setBackgroundColor(getResources().getColor(getThemeColor()));
        } catch (Exception unused) {
            ScreenLog.error(TAG, "No find Toolbar");
        }
    }

    @Override
    public void initToolbar(int i) {
        this.toolbar = (Toolbar) findViewById(i);
        this.toolbar.setBackgroundColor(getResources().getColor(getThemeColor()));
        // Must run before getSupportActionBar on the next line and in onToolbarReady, so that both
        // return the action bar backed by this toolbar.
        setSupportActionBar(this.toolbar);
        // Hide actionbar title
        getSupportActionBar().setTitle((CharSequence) "");
        onToolbarReady();
    }

    /**
     * Sizes the branding image to a 264:42 width-to-height ratio at a height of 16dp, using the
     * FR-specific view when the region is FR.
     */
    public final void updateBrandingRewardLayout() {
        ImageView imageView = (ImageView) getToolbar().findViewById(R.id.welcome_action_bar_branding_reward);
        if (RegionHelper.isFR()) {
            imageView = (ImageView) getToolbar().findViewById(R.id.welcome_action_bar_branding_reward_fr);
        }
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        int dipToPixels = LegacyUtils.dipToPixels(16);
        // With integer math, if 16dp is 32 px then the width is 32 * 264 / 42 = 8448 / 42 = 201
        // px, with the remainder dropped.
        layoutParams.width = (dipToPixels * 264) / 42;
        layoutParams.height = dipToPixels;
        imageView.setLayoutParams(layoutParams);
        // The image is hidden only on PHONE_1x2 devices in the FR, ES, IT, DE or AT regions;
        // everywhere else it is made visible again.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2
                && (RegionHelper.isFR()
                            || RegionHelper.isES()
                            || RegionHelper.isIT()
                            || RegionHelper.isDE()
                            || RegionHelper.isAT())) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after the custom toolbar is created
     */
    @Override
    public void onToolbarReady() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // A mask of DISPLAY_SHOW_HOME with value 0 clears just that bit and leaves the other
        // display options unchanged.
        ab.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        ab.setHomeAsUpIndicator(R.drawable.ic_action_arrow_left);

        // Passing true forces the toolbar style's attributes to override values the theme already
        // holds.
        ab.getThemedContext().getTheme().applyStyle(R.style.MyToolbarStyle, true);

        // Hide menu
        try {
            // If the layout has no drawer view, the exception from the null result is swallowed,
            // so toolbar setup still completes.
            findViewById(R.id.welcome_drawer_layout).setVisibility(View.GONE);
        } catch (Exception ex) {
        }
    }

    /**
     * This function can be called to configure the custom action bar
     */
    public void setupActionBar(int navigationIcon) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
            if (Build.VERSION.SDK_INT >= 21) {
                ab.setHomeAsUpIndicator(navigationIcon);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // hideSystemUi only sets the stable-layout flag, which keeps the layout size fixed as
        // system bars appear or disappear; it does not hide them itself.
        hideSystemUi();
        showNotificationDialog();
    }

    protected void hideSystemUi() {
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    @Override
    public void onBroadcastReceived() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The static flag is cleared whenever any subclass pauses, not only the start screen.
        StartActivity.initialized = false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        PurpleRainApp.onUserLeaveHint();
    }

    private void showNotificationDialog() {
        // Yields null when no message id is stored; the value is passed on unchanged.
        String messageId = AppPreferences.instance().getString("notification_msgid", (String) null);
        NotificationController.willShownNotificationDialog(this, messageId);
    }

    protected void addHelpMenuItem(Menu menu) {
        // Item id 10001 must match the id subclasses check when handling the click.
        menu.add(0, 10001, 0, null).setIcon(R.drawable.ic_help_livechat).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Both help-sheet entry points request the live-chat variant; this one uses the caller's
     * manager and ignores a null one.
     */
    protected void showHelpSheet(FragmentManager fm) {
        if (fm == null) {
            return;
        }

        showHelpFragment(fm, true);
    }

    protected void showDefaultHelpSheet() {
        FragmentManager fm = getSupportFragmentManager();
        showHelpFragment(fm, true);
    }

    private void showHelpFragment(FragmentManager fm, boolean showLiveChat) {
        if (fm == null) {
            return;
        }
        HelpBottomSheetDialogFragment fragment = new HelpBottomSheetDialogFragment();
        Bundle extra  = new Bundle();
        extra.putBoolean("showLiveChat", showLiveChat);
        // The runtime subclass's simple name is sent, so each screen identifies itself to the help
        // sheet.
        extra.putString("screen_name", getClass().getSimpleName());
        fragment.setArguments(extra);
        fragment.show(fm, "tag");
    }

    /**
     * Caps the font scale in place before returning resources: scales of 1.3 or more drop to 1.2,
     * and on displays with a density above 4.0 any scale above 1.0 drops to 1.0.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        try {
            Configuration configuration = resources.getConfiguration();
            // For example, a scale of 1.5 becomes 1.2 here; at a density of 4.5 the next check
            // then lowers it to 1.0.
            if (configuration.fontScale >= 1.3f) {
                resources.getConfiguration().fontScale = 1.2f;
                resources.updateConfiguration(null, null);
            }
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // On screens with a density above 4.0, cap the font scale to 1.0
                if (metrics.density > 4.0f) {
                    if (resources.getConfiguration().fontScale > 1.0f) {
                        resources.getConfiguration().fontScale = 1.0f;
                        resources.updateConfiguration(null, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resources;
    }

    @Override
    protected void onPromoOverlaySuccess() {
        // Forwards the promo overlay success to the shared overlay manager as a resume of this
        // activity.
        PromoOverlayManager.getInstance().onActivityResumed(this);
    }

    /**
     * Returns a color resource id rather than a color value; callers resolve it through
     * getResources().getColor.
     */
    public static int getThemeColor() {
        return R.color.fpt_coral;
    }

    @Override
    protected void onCleanup() {
    }

}
