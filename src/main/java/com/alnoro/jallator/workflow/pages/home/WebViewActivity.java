/*
 * Hosts a single WebViewFragment in full screen. The URL comes from the "WebData" extra, the title
 * from "Title", and an optional Done action from "DoneActionBar". The home button, the Done action
 * view and the system back key all go through onBackPressed. onBackPressed first offers the
 * fragment a chance to handle back before the activity closes.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.helper.TrackerHelper;
import com.zalrolix.fptiles.ww.R;

public class WebViewActivity extends FBYActivity{
    private WebViewFragment contentFragment;
    private String webData;
    private String title;
    private boolean showDoneAction;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        ActivityNavigator.CommonSetActionbarIcon(this);
        final ActionBar amBar = getSupportActionBar();
        if (amBar != null) {
            amBar.setDisplayHomeAsUpEnabled(true);
        }

        // Without extras, webData stays null and no title is set.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            webData = bundle.getString("WebData");
            title = bundle.getString("Title");
            showDoneAction = bundle.getBoolean("DoneActionBar");
            setTitle(title);
        }

        // Passing hasOwnMenu = false keeps the fragment from clearing this activity's menu, so the
        // Done item can appear.
        contentFragment = WebViewFragment.newInstacne(this,-1,webData,false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.activity_webview_content, contentFragment).commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        LocaleManager.sharedManager().applyLocaleToContext(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                try{
                    // An IllegalStateException from going back is ignored, and the item is still
                    // reported as handled.
                    onBackPressed();
                }catch (IllegalStateException e){

                }

                break;
            // Clicks on the Done item arrive through the action view's listener set in
            // onCreateOptionsMenu, not here.
            case R.string.done_legal: {

                break;
            }

            default:
                break;
        }

        // Returns true for every item, including ones not matched above.
        return true;
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the fragment does not consume the back press.
        if (contentFragment != null && contentFragment.handleBackPressed()) {
            return;
        }

        super.onBackPressed();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view to the tracker on every resume.
        TrackerHelper.sendTaplyticsView(this, "Home-WebView-m_title");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if(showDoneAction){
            // The string resource R.string.done_legal serves as both the item id and its title.
            MenuItem menuItem = menu.add(Menu.FIRST,
                    R.string.done_legal, 0,
                    R.string.done_legal);

            LayoutInflater mInflater = LayoutInflater.from(this);
            View v=mInflater.inflate(R.layout.info_actionber,null);

            menuItem.setActionView(v);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        onBackPressed();
                    }catch (IllegalStateException e){

                    }
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }
}
