/*
 * Shows the privacy policy and the terms as two swipeable tabs. Each tab is a WebViewFragment
 * given a static-page URL under "WebData". The starting tab comes from the "SelectPage" extra, is
 * saved to preferences on pause, and is reapplied from selectedPage on resume. Back and the home
 * button both finish with RESULT_OK.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.wrenda.commonlibrary.model.PageEntry;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;

public class PrivacyTermsActivity extends FBYActivity {
    protected Context context;
    protected ViewPager viewPager;
    protected TabPagerAdapter pagerAdapter;
    private ActionBar actionBar;
    private String forwardPage;
    private int selectedPage;

    public static String policyTermsAction = "android.intent.action.policyterms";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_terms);
        context = this;

        // Init actionbar
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(context.getResources().getString(R.string.policy_terms));
        }
        viewPager = (ViewPager) findViewById(R.id.privacyterms_viewpager);
        pagerAdapter = new TabPagerAdapter(this);

        // Each tab gets its own Bundle holding its own page URL.
        Bundle bundle = new Bundle();
        bundle.putString("WebData", ServerUrls.urlForStaticPage("privacy_policy.php"));
        pagerAdapter.addTab(RegionHelper.getString(R.string.TXT_TAB_PRIVACY), WebViewFragment.class, bundle);

        bundle = new Bundle();
        bundle.putString("WebData", ServerUrls.urlForStaticPage("terms.php"));
        pagerAdapter.addTab(RegionHelper.getString(R.string.TXT_TAB_TERMS), WebViewFragment.class, bundle);

        viewPager.setAdapter(pagerAdapter);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A missing extras bundle throws here and resets to the first tab. A bundle without
        // "SelectPage" also gives 0, through getInt's default.
        try {
            Bundle extras = getIntent().getExtras();
            selectedPage = extras.getInt("SelectPage");
        } catch (Exception e) {
            selectedPage = 0;
            AppLogger.error(e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onPause() {
        // The current tab is stored on pause, and onResume passes selectedPage to setCurrentItem,
        // so coming back to this screen keeps the same tab.
        selectedPage = viewPager.getCurrentItem();
        AppPreferences.instance().putInt("PrivacyTerms_page_number", selectedPage);
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        AppPreferences.instance().getInt("PrivacyTerms_page_number", selectedPage);
        viewPager.setCurrentItem(selectedPage);

        // Toolbar elevation is cleared only on API 21 and later, where View.setElevation exists.
        if (Build.VERSION.SDK_INT >= 21) {
            if (getToolbar() != null) {
                getToolbar().setElevation(0);
            }
        }
        TrackerHelper.sendTaplyticsView(this, "Home-PrivacyTerms");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Any other menu item goes to the shared menu handler and is always reported as handled.
        ActivityNavigator.CommangMenuOperation(this, this, 0, item);
        return true;
    }

    // Working with pages
    private class TabPagerAdapter extends FragmentPagerAdapter {

        private final ArrayList<PageEntry> tabs = new ArrayList<PageEntry>();
        private final Context context;

        public TabPagerAdapter(FragmentActivity act) {
            super(act.getSupportFragmentManager());

            this.context = act;
        }

        public void addTab(String title, Class<? extends Fragment> fragmentClass, Bundle args) {
            PageEntry data = new PageEntry(fragmentClass, args, title);
            tabs.add(data);
            // notifyDataSetChanged lets the pager see tabs added after it is attached. Here both
            // tabs are added before setAdapter.
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built from the stored class name and arguments. When forwardPage
            // is set, it is passed with the package prefix removed, so
            // "com.alnoro.jallator.X" becomes "X". Any failure yields an empty
            // Fragment, so the pager still gets a page.
            try {
                PageEntry entry = tabs.get(position);
                Fragment fragment = Fragment.instantiate(context, entry.fragmentClass.getName(), entry.args);
                if (forwardPage != null) {
                    if (fragment.getArguments() == null) {

                        fragment.setArguments(new Bundle());

                    }
                    fragment.getArguments().putString("ForwardPage", forwardPage.replace("com.alnoro.jallator.", ""));
                }
                return fragment;
            } catch (Exception e) {
                return new Fragment();
            }

        }

        @Override
        public int getCount() {

            if (tabs != null) {
                return tabs.size();
            } else {
                return 0;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position is wrapped by the tab count, so position 3 with two tabs reads tab 1.
            // Titles are shown in upper case. With no tabs the modulo throws ArithmeticException.
            int size = tabs.size();
            return tabs.get(position % size).title.toUpperCase();
        }

    }

}
