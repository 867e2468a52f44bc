/*
 * Activity that shows the first welcome page. It loads that page's bitmap on a background thread,
 * scaled down toward 80% of the screen width, then places a WelcomeFragment for it into
 * root_layout on the UI thread. The bitmaps list and the destroyed flag are shared by that thread
 * and onDestroy under a lock on the list, so a bitmap decoded after destruction is recycled rather
 * than shown. The activity sets welcome_done once the view is built, writes first_launch on pause,
 * stays full screen in portrait and, on back, reports RESULT_WELCOME_CLOSED unless the intent
 * asked to display the welcome.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.entry.WelcomeResources;
import com.alnoro.jallator.workflow.pages.entry.WelcomeSource;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;

public class WelcomeViewController extends FBYActivity {
    private Context context;
    private WelcomeSource welcomeResource;
    private boolean firstLaunch;

    /**
     * Holds every bitmap handed to a fragment so onDestroy can recycle it. All access locks on
     * this list.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Written under the lock in onDestroy. The UI-thread runnable reads it without the lock, but
     * it and onDestroy both run on the main thread and so cannot interleave.
     */
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initView, because the loader thread started there reads it.
        welcomeResource = WelcomeResources.createWelcomeResource();

        initView();

        // Defaults to false when there are no extras or reading them throws.
        try {
            Bundle extras = this.getIntent().getExtras();
            if (extras == null) {
                displayWelcome = false;
            } else {
                displayWelcome = extras.getBoolean("displaywelcome");
            }
        } catch (Exception exception) {
            displayWelcome = false;
            AppLogger.error(exception.toString());
        }

        // Analytics report
        TrackerHelper.sendView(this, "and_welcome");
        TrackerHelper.sendView(this, "com_welcome");
    }

    private void initView() {
        try {
            // Logs the native heap allocation in kilobytes.
            ScreenLog.info("Memory", "" + Debug.getNativeHeapAllocatedSize() / 1024);
            setContentView(R.layout.welcome_view_home);
            this.context = this;
            // The loader thread starts after setContentView, so root_layout already exists when
            // the fragment is committed. welcome_done is stored while the image may still be
            // loading.
            loadWelcomeImage();

            AppPreferences.instance().putBoolean("welcome_done", true);
        } catch (Exception exception) {
            AppLogger.sendExceptionToGA(exception);
        }
    }

    private void loadWelcomeImage() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (bitmaps) {
                    bitmaps.clear();
                }
                try {
                    WelcomeSource.WelcomePage[] welcomePages = welcomeResource.getPages();
                    // Only the first page is shown, and nothing happens when there are no pages.
                    if (welcomePages.length > 0) {
                        WelcomeSource.WelcomePage page = welcomePages[0];

                        Bitmap b = loadBitmap(context, page.resourceId);
                        if (b != null) {
                            synchronized (bitmaps) {
                                // If onDestroy has already run, its recycling loop has passed, so
                                // this late bitmap is recycled here instead of being added.
                                if (destroyed) {
                                    b.recycle();
                                    return;
                                }
                                bitmaps.add(b);
                            }
                            // commitAllowingStateLoss lets the commit go through even if the
                            // activity's state was saved before this runnable ran.
                            final WelcomeFragment fragment = WelcomeFragment.newInstacne(context, page, b);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (destroyed) {
                                        return;
                                    }
                                    getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, fragment).commitAllowingStateLoss();

                                }
                            });
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    @Override
    protected void onPause() {
        // firstLaunch is not assigned in this class, so the value written here is its default,
        // false.
        AppPreferences.instance().putBoolean("first_launch", firstLaunch);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enterFullScreen();
        LegacyUtils.hideStatusBar(this);

        TrackerHelper.sendTaplyticsView(this, "Welcome-1");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Portrait is requested again on every configuration change.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception exception) {
            AppLogger.error(exception.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // With displayWelcome false, the caller gets RESULT_WELCOME_CLOSED. Otherwise the result
        // is left as it was.
        if (!displayWelcome) {
            setResult(StartActivity.RESULT_WELCOME_CLOSED);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        try {
            synchronized (bitmaps) {
                destroyed = true;
                for (Bitmap b : bitmaps) {
                    // Recycles every bitmap added so far. Any bitmap that finishes decoding later
                    // is recycled by the loader itself.
                    b.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    public Bitmap loadBitmap(Context context, int resourceId) {
        Bitmap b = null;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only reads the image size into options, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resourceId, options);
            final int imageWidth = options.outWidth;
            final int imageHeight = options.outHeight;

            // Integer division. A 2160-wide image on a 1080 screen gives 2160/864 = 2, so it
            // decodes at 1080 wide. Any image under 864 wide gives 0, which BitmapFactory treats
            // as 1. Values that are not powers of two, such as 3, are rounded down to one, here 2.
            int widthRatio = imageWidth / (int) (screenWidth * 0.8);
            options.inSampleSize = widthRatio;
            options.inJustDecodeBounds = false;
            // again is false, so there is a single decode attempt, and a failure returns null.
            b = decodeBitmap(context, resourceId, options, false);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        return b;
    }

    private Bitmap decodeBitmap(Context context, int resourceId, BitmapFactory.Options options, boolean again) {
        Bitmap b = null;
        try {
            // A call with again true doubles inSampleSize before decoding, halving each dimension
            // once more.
            options.inSampleSize = options.inSampleSize * (again ? 2 : 1);
            b = BitmapFactory.decodeResource(getResources(), resourceId, options);
        } catch (Exception e) {
            e.printStackTrace();
            if (again) {
                decodeBitmap(context, resourceId, options, true);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Asks for garbage collection before any retry.
            System.gc();
            if (again) {
                decodeBitmap(context, resourceId, options, true);
            }
        }
        return b;
    }

    public void enterFullScreen() {
        View actionbar = findViewById(R.id.actionbar);
        // The actionbar view must exist in the layout and have LinearLayout params. Its top margin
        // is set to the status bar height so it sits below the status bar.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionbar.getLayoutParams();
        params.topMargin = LegacyUtils.getStatusHeight(this);
        actionbar.setLayoutParams(params);

        int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, sticky immersive mode lets the hidden navigation bar appear
            // only briefly on a swipe.
            flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        }
        getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    /**
     * Set in onCreate and read in onBackPressed.
     */
    private boolean displayWelcome;
}
