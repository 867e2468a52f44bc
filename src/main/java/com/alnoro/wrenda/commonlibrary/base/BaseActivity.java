/*
 * Gives activities shared setup. onCreate records the activity in a static weak reference,
 * registers a local receiver for language updates and builds a promo overlay receiver, which is
 * only registered when registerPromoReceiver is called. setContentView applies the locale before
 * inflating, then installs the toolbar and listens for system UI visibility changes. onResume and
 * onPause flip the static background-notification flag and resume or pause application tracking,
 * and onDestroy unregisters the language receiver before calling onCleanup. Subclasses react
 * through empty hooks: onToolbarReady, onFullscreenChanged, onBroadcastReceived and
 * onPromoOverlaySuccess.
 */
package com.alnoro.wrenda.commonlibrary.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alnoro.wrenda.commonlibrary.AppResources;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.tools.LocaleManager;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Used only by setContentView; initToolbar looks up whatever id its caller passes instead.
     */
    protected final int toolbarId = AppResources.id.toolbar;
    public final int titleId = AppResources.id.toolbarTitle;

    /**
     * Receives the promo overlay success broadcast for this activity
     */
    protected PromoOverlayReceiver promoReceiver;
    /**
     * True from the end of super.onResume until the end of onPause, so a subclass can tell whether
     * it is in the foreground.
     */
    protected boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A weak reference lets a destroyed activity be garbage-collected even while it is still
        // the last one recorded.
        if(this.isTrackedActivity()) {
            lastActivity = new WeakReference<BaseActivity>(this);
        }
        // The language receiver is registered here and unregistered in onDestroy, so it lives for
        // the whole activity.
        registerBroadcast();
        promoReceiver = new PromoOverlayReceiver(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The locale is applied before super.setContentView so that views inflated from the layout
        // resolve resources in the chosen language.
        if (AppContext.getLocaleManager() != null) {
            AppContext.getLocaleManager().applyLocaleToContext(this);
        }

        super.setContentView(layoutResID);
        // Get toolbar
        try {
            // Any exception while setting up the toolbar is caught and logged, so a layout without
            // this toolbar still loads; toolbar may then be null.
            toolbar = (Toolbar) findViewById(toolbarId);
            setSupportActionBar(toolbar);
            // The action bar title stays empty because titles are shown in the separate titleId
            // view by setTitle.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setHomeAsUpIndicator(AppResources.drawable.toolbarBackIcon);
            getSupportActionBar().getThemedContext().getTheme().applyStyle(AppResources.style.toolbarTheme, true);
        } catch (Exception e) {
            Log.e("FBYActivity", "No find Toolbar");
        }
        try {
            if (this.getWindow() != null) {
                if (this.getWindow().getDecorView() != null) {
                    this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                            new View.OnSystemUiVisibilityChangeListener() {
                                @Override
                                public void onSystemUiVisibilityChange(int visibility) {
                                    // Bit 2 of the flags is tested: visibility 0 gives visible
                                    // true, while visibility 2 gives false.
                                    boolean visible = (visibility & 2) == 0;
                                    onFullscreenChanged(visible);
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike setContentView, this sets no back icon or theme style; it only installs the toolbar,
     * clears its title and then calls onToolbarReady.
     */
    public void initToolbar(int toolbarId) {
        toolbar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        this.onToolbarReady();
    }

    public void onToolbarReady() {
    }

    /**
     * Called at the end of onDestroy() so subclasses can release their resources
     */
    protected abstract void onCleanup();

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Needs toolbar to be non-null, since the background color is set on it directly.
     */
    public void applyToolbarStyle(int bgColorTheme, boolean lightTextTheme) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            //1. top level
            ab.setDisplayHomeAsUpEnabled(true);
            // With a mask of DISPLAY_SHOW_HOME and value 0, only the show-home flag is cleared and
            // other display options are kept.
            ab.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                ab.setHomeAsUpIndicator(bgColorTheme);
            }
        }
        //2. custom toolbar setting
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(AppResources.attr.toolbarColor, outValue, true);
        // The theme attribute picked depends on lightTextTheme: toolbarLightColor when true,
        // toolbarColor otherwise.
        if(lightTextTheme){
            theme.resolveAttribute(AppResources.attr.toolbarLightColor, outValue, true);
        }else {
            theme.resolveAttribute(AppResources.attr.toolbarColor, outValue, true);
        }
        // outValue.data holds the color value resolved from the chosen attribute.
        int bgColor = outValue.data;
        toolbar.setBackgroundColor(bgColor);
    }

    public int getActionBarHeight() {
        // Returns the height in pixels, rounded by getDimensionPixelSize.
        return getResources().getDimensionPixelSize(AppResources.dimen.actionBarHeight);
    }

    /**
     * Just a shorter one
     */
    public void setTextViewText(int textViewID, CharSequence text) {
        // The view must exist in the current layout and be a TextView, otherwise this call throws.
        TextView tv = (TextView) findViewById(textViewID);
        tv.setText(text);
    }

    /**
     * Just a shorter one
     */
    public void setTextViewTextRes(int textViewID, int resId) {
        TextView tv = (TextView) findViewById(textViewID);
        tv.setText(resId);
    }

    /**
     * Shows the title in the toolbar title view
     */
    @Override
    public void setTitle(CharSequence title) {
        // Requires the layout to contain a TextView with titleId; it is made visible in case the
        // layout hides it.
        TextView tv = (TextView) findViewById(titleId);
        tv.setVisibility(View.VISIBLE);
        tv.setText(title);
    }

    /**
     * Shows the title in the toolbar title view
     */
    @Override
    public void setTitle(int resId) {
        TextView tv = (TextView) findViewById(titleId);
        tv.setVisibility(View.VISIBLE);
        tv.setText(resId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity becomes the last tracked one again on resume, so returning to an older
        // activity makes it current.
        resumed = true;
        if(this.isTrackedActivity()) {
            lastActivity = new WeakReference<BaseActivity>(this);
        }

        // The flag is static and shared by every activity; when switching activities, the new one
        // resumes after the old one pauses, so the flag ends false.
        BaseApplication.isBackgroundForNotification = false;
        ScreenLog.debug("isBackgroundForNotification" , "" + BaseApplication.isBackgroundForNotification);

        // Resume notifies the application before resuming tracking; onPause does the same two
        // steps in reverse order.
        AppContext.getApplication().onActivityResumed();
        AppContext.getApplication().resumeTracking();
    }

    @Override
    protected void onPause() {
        //toggle the flag for Push notification
        BaseApplication.isBackgroundForNotification = true;
        ScreenLog.debug("isBackgroundForNotification" , "" + BaseApplication.isBackgroundForNotification);

        // Tracking is paused before super.onPause so it stops while the activity is still shown.
        AppContext.getApplication().pauseTracking();
        AppContext.getApplication().onActivityPaused();
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped so that a failure cannot prevent onCleanup from running.
        try {
            unregisterBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
        }

        onCleanup();
    }

    /**
     * The last tracked activity that was created or resumed.
     */
    private static WeakReference<BaseActivity> lastActivity;

    /**
     * Get the last tracked activity, or null if there is none.
     */
    public static BaseActivity getLastPossibleActivity() {
        // Returns null both when nothing has been recorded and when the recorded activity has been
        // collected.
        if (lastActivity != null)
            return lastActivity.get();
        else
            return null;
    }

    /**
     * Whether this activity is remembered as the last possible activity. True by default
     */
    public boolean isTrackedActivity() {
        return true;
    }

    /**
     * Called when the system UI visibility changes; the flag is true while the navigation bar is shown
     *
     * @param visible
     */
    protected void onFullscreenChanged(boolean visible) {
    }
    ///// Register language changing broadcast receiver /////

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter only admits this action.
            if (LocaleManager.LANGUAGE_UPDATE_ACTION.equals(intent.getAction())) {
                onBroadcastReceived();
            }
        }
    };

    public void registerBroadcast() {
        // LocalBroadcastManager delivers only broadcasts sent within this app process.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
                .registerReceiver(broadcastReceiver, new IntentFilter(LocaleManager.LANGUAGE_UPDATE_ACTION));
    }

    public void unregisterBroadcast() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(broadcastReceiver);
    }

    ///////////////////

    ///// Registers the promo overlay receiver
    public void registerPromoReceiver() {
        // promoReceiver is built in onCreate, so this must only be called after onCreate.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
                .registerReceiver(promoReceiver, new IntentFilter(PromoOverlayReceiver.ACTION_GET_PROMO_OVERLAY));
    }

    public void unregisterPromoReceiver() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(promoReceiver);
    }

    /**
     * Called when the language update broadcast is received
     */
    public void onBroadcastReceived() {

    }


    /**
     * Called when the promo overlay success broadcast is received
     */
    protected void onPromoOverlaySuccess() {

    }

    // Receives the promo overlay success broadcast
    private final class PromoOverlayReceiver extends BroadcastReceiver {
        /**
         * Intent action that senders must use for this receiver to react.
         */
        public static final String ACTION_GET_PROMO_OVERLAY = "action.get.promooverlay.success";
        private Activity activity;

        public PromoOverlayReceiver(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is not null here because the registration filter only matches intents
            // with this action.
            if (action.equals(ACTION_GET_PROMO_OVERLAY)) {
                // The hook is called on the enclosing activity; the stored activity field is not
                // used for it.
                BaseActivity.this.onPromoOverlaySuccess();
            }
        }
    }
}
