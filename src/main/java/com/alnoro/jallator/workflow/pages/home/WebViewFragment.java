/*
 * Shows one URL in a WebView with JavaScript enabled, and shows a progress bar until the first
 * page finishes loading. Full-screen custom views from the page, such as video, are moved into a
 * separate container while the WebView is hidden. Links starting with "authorize" load in place.
 * Links carrying the privacy jump marker switch the host pager page through PageSwitchListener,
 * or, when there is no listener, set the activity title and load in place. Every other link is
 * sent to an external app. The arguments written by newInstacne are read in onCreate, before
 * onCreateView uses them.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.TLSCompatibleWebViewClient;
import com.zalrolix.fptiles.ww.R;

public class WebViewFragment extends FBYBaseFragment {
  public Context hostContext;
  public PageSwitchListener listener;
  public int pageIndex ;
  private String webUrl;
  private boolean hasOwnMenu;
  private ProgressBar progressBar;
  private FrameLayout videoContainer;
  private CustomViewChromeClient chromeClient;
  WebView webView;


  /**
   * Defaults hasOwnMenu to true, so the fragment clears the host menu.
   */
  public static WebViewFragment newInstacne(Context ct,int backgroundResourceID,String webTitle) {
    return  newInstacne(ct,backgroundResourceID,webTitle,true);
  }

  public static WebViewFragment newInstacne(Context ct,int backgroundResourceID,String webTitle,boolean hasOwnMenu) {
    WebViewFragment rFragment = new WebViewFragment();

    Bundle bundle = new Bundle();
    bundle.putInt("BackgroundResourceID", backgroundResourceID);
    // The webTitle value is stored under "WebData" and is later loaded as the page URL.
    bundle.putString("WebData", webTitle);
    bundle.putBoolean("HasOwnMenu", hasOwnMenu);
    rFragment.setArguments(bundle);
    rFragment.hostContext = ct;


    return rFragment;

  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
    progressBar = (ProgressBar)rootView.findViewById(R.id.fragemnt_webivew_indicator);
    progressBar.setVisibility(View.VISIBLE);
    webView = (WebView)rootView.findViewById(R.id.fragment_webview_web);
    videoContainer = (FrameLayout)rootView.findViewById(R.id.video_view);
    // With hasOwnMenu true, onCreateOptionsMenu runs and clears the host's menu; with false, the
    // menu is left alone.
    setHasOptionsMenu(hasOwnMenu);

    if (webView != null) {
      webView.getSettings().setJavaScriptEnabled(true);
      // An HTTPS page will not load HTTP subresources.
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

      webView.setHorizontalScrollBarEnabled(false);
      webView.setVerticalScrollBarEnabled(false);
      webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
      webView.setWebViewClient(new UrlWebViewClient());
      chromeClient = new CustomViewChromeClient();
      webView.setWebChromeClient(chromeClient);

    // webUrl is null when the fragment was created without arguments.
    webView.loadUrl(webUrl);
    }

    return rootView;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      menu.clear();
  }



  private class UrlWebViewClient extends TLSCompatibleWebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

      super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView web, String url) {
      // Returning false lets the WebView load the link itself.
      if (url.startsWith("authorize")) {
        return false;
      }

      // With a listener, asks the pager to show this fragment's own index and returns true, so the
      // WebView stays on its current page. Without a listener, sets the activity title and returns
      // false, so the link loads in place.
      if (url.contains("mobile_client_internal_jump=privacy")) {
        if(listener == null){
          try {
            getActivity().setTitle(RegionHelper.getString(R.string.TXT_TAB_PRIVACY));
          }catch (Exception e){

          }

          return  false;
        }
        listener.selectPage(pageIndex);
      }else{

        // Any other link is handed to an external app; if no app can handle it, the tap is
        // ignored. Returning true keeps the WebView on its current page.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        FragmentActivity activity = getActivity();
        if (activity != null) {
          try {
            activity.startActivity(intent);
          } catch (ActivityNotFoundException e) {
          }
        }
      }

      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // INVISIBLE hides the spinner but keeps its layout space.
      progressBar.setVisibility(View.INVISIBLE);
    }
  }

  private class CustomViewChromeClient extends WebChromeClient{
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      super.onShowCustomView(view, callback);
      // Clears the container before adding the new view, so only one custom view is shown at a
      // time.
      videoContainer.removeAllViews();
      videoContainer.addView(view);
      videoContainer.setVisibility(View.VISIBLE);
      webView.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
      super.onHideCustomView();
      videoContainer.removeAllViews();
      videoContainer.setVisibility(View.GONE);
      webView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

  }

  @Override
  public void onPause() {
    LocaleManager.sharedManager().applyLocaleToContext(getContext());
    super.onPause();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The arguments are read here because onCreate runs before onCreateView, which needs webUrl
    // and hasOwnMenu.
    Bundle arg = getArguments();
    if(arg != null){
      webUrl = arg.getString("WebData");
      hasOwnMenu = arg.getBoolean("HasOwnMenu");
    }

    super.onCreate(savedInstanceState);

  }

  @Override
  public void onStart() {
    super.onStart();

  }

  @Override
  protected void release() {

  }

  /**
   * Always returns false, so the host activity carries out its default back behavior.
   */
  public boolean handleBackPressed() {


    return false;
  }

}
