/*
 * Shows server-hosted pages in a ViewPager: the adapter keeps parallel lists of titles and URLs,
 * and here only the FAQ page is added, so the pager holds one page. Each page is a WebViewFragment
 * that gets this fragment as its PageSwitchListener, so a link tapped inside a page can call
 * selectPage back here. The starting page comes from the "SelectPage" argument set by newInstacne.
 * selectedPage is written to AppPreferences in onPause and onStop. The host must be an
 * AppCompatActivity, because onCreateView and onPageSelected cast getActivity() to it.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;

public class PrivacyTermsFragment extends FBYBaseFragment implements ActionBar.TabListener, ViewPager.OnPageChangeListener , PageSwitchListener{
  private ActionBar actionBar;
  private ActionBar.Tab actionBarTab;
  protected ViewPager viewPager;
  protected TermsPagerAdapter pagerAdapter;
  private Context context;
  private int selectedPage ;
  private int pendingPage;

  public static PrivacyTermsFragment newInstacne(Context ct,int selected) {
    PrivacyTermsFragment rFragment = new PrivacyTermsFragment();

    Bundle bundle = new Bundle();
    bundle.putInt("SelectPage",selected);
    rFragment.setArguments(bundle);
    // The context is kept only in a field, not in the arguments bundle.
    rFragment.context = ct;
    return rFragment;

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    LayoutInflater tempInflater = inflater;
    View rootView = tempInflater.inflate(R.layout.activity_privacy_terms, container, false);

    // Hides the layout's own action bar view, so only the activity's support action bar shows.
    rootView.findViewById(R.id.actionbar).setVisibility(View.GONE);

    viewPager = (ViewPager) rootView.findViewById(R.id.privacyterms_viewpager);

    AppCompatActivity parent = (AppCompatActivity) getActivity();
    actionBar = parent.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(true);
      // Hides the home button and its parent view, but only when the activity's view tree contains
      // one.
      View homeBtn = getActivity().findViewById(android.R.id.home);
      if (homeBtn != null) {
        ((View)homeBtn.getParent()).setVisibility(View.GONE);
        homeBtn.setVisibility(View.GONE);
      }
    }

    setHasOptionsMenu(true);

    pagerAdapter = new TermsPagerAdapter(getActivity(), getChildFragmentManager());
    // Only this page is added, so getCount() returns 1 and position 0 is the only page.
    pagerAdapter.addPage(getString(R.string.FAQs), ServerUrls.urlFAQ());

    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    viewPager.setAdapter(pagerAdapter);
    try{
      // If the arguments are missing, getInt throws on null, and the catch falls back to page 0
      // and logs the error.
      selectedPage = this.getArguments().getInt("SelectPage");
    }catch(Exception e){
      selectedPage = 0;
      AppLogger.error(e.toString());
    }
    viewPager.setCurrentItem(selectedPage);
    return rootView;
  }

  @Override
  public void onPause() {
    LocaleManager.sharedManager().applyLocaleToContext(getContext());
    // selectedPage is set only in onCreateView; selectPage stores into pendingPage instead, so
    // pages switched through the listener are not what gets saved here.
    AppPreferences.instance().putInt("PrivacyTerms_page_number", selectedPage);
    super.onPause();
  }

  @Override
  public void onStop() {
    AppPreferences.instance().putInt("PrivacyTerms_page_number", selectedPage);
    super.onStop();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Asks the pager to rebuild against the adapter's current lists each time the fragment becomes
    // visible.
    pagerAdapter.notifyDataSetChanged();

    // Removes the toolbar shadow on API 21 and later, but only when the host is an FBYActivity
    // that has a toolbar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getActivity() != null && getActivity() instanceof FBYActivity && ((FBYActivity)getActivity()).getToolbar() != null) {
      ((FBYActivity)getActivity()).getToolbar().setElevation(0f);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    AppPreferences.instance().getInt("PrivacyTerms_page_number", selectedPage);
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(true);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void release() {

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clears the menu so that no action items show while this fragment is visible.
    menu.clear();
  }


  @Override
  public void selectPage(int index) {
    // The index is stored even before the view exists; the pager moves only once viewPager has
    // been created.
    pendingPage = index;
    if (viewPager != null) {
      viewPager.setCurrentItem(pendingPage);
    }
  }

  // ActionBar.TabListener Listerner implement.
  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    // switch page on tab selected.
    if (tab == actionBarTab) {
      // The tab matching actionBarTab shows page 1; any other tab shows page 0.
      viewPager.setCurrentItem(1);
    }
    else {
      viewPager.setCurrentItem(0);
    }
  }

  @Override
  public void onPageScrollStateChanged(int arg0) {

  }

  @Override
  public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {

  }

  @Override
  public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {

  }

  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) {

  }

  // Implement ViewPager.OnPageChangeLister.

  @Override
  public void onPageSelected(int position) {
    // Keeps the action bar's navigation selection in step with the pager position.
    final ActionBar amBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
    amBar.setSelectedNavigationItem(position);
  }

  /**
   * pageUrls and pageTitles are parallel lists, and each addPage appends to both, so index i
   * refers to the same page in each.
   */
  private class TermsPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> pageUrls;
    private ArrayList<String> pageTitles;
    private Context hostActivity;


    public TermsPagerAdapter(Activity activity, FragmentManager fm) {
      super(fm);
      pageUrls = new ArrayList<String>();
      pageTitles = new ArrayList<String>();

      hostActivity = activity;
    }

    public void addPage(String title, String url) {
      pageUrls.add(url);
      pageTitles.add(title);
      notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment = null;

        // The three-argument factory passes hasOwnMenu = true, and each page also learns its own
        // position, which it passes back through selectPage.
        fragment = WebViewFragment.newInstacne(hostActivity, 0 , pageUrls.get(position));
        ((WebViewFragment)fragment).listener = PrivacyTermsFragment.this;
        ((WebViewFragment)fragment).pageIndex = position;

      return fragment;
    }

    @Override
    public int getCount() {
      return pageUrls.size();
    }


    @Override
    public CharSequence getPageTitle(int position) {

      // The modulo keeps the index inside the title list; with one title, any position maps to
      // index 0. The title is shown uppercased.
      String pageTitel = pageTitles.get(position % pageTitles.size());
      return pageTitel.toUpperCase();
    }
  }

}
