/*
 * Shows a screen for adding to an existing self-service order. An info icon opens an overlay
 * dialog whose URL is read from a JSON string in the app preferences. The update button passes the
 * order identifiers from the launching intent to the shopping-cart helper. Each time the screen
 * resumes, a display event is sent to analytics.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMagicLevelActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_magic_level);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.ADD_MAGIC_TITLE));
        }
        // The action bar's live-chat view is reused as an info button: its icon is swapped and it
        // is forced visible before the click handler is attached.
        ImageView actionBarLiveChatBtn = (ImageView) findViewById(R.id.welcome_action_bar_live_chat);
        actionBarLiveChatBtn.setImageResource(R.drawable.icon_info_white);
        actionBarLiveChatBtn.setVisibility(View.VISIBLE);

        actionBarLiveChatBtn.setOnClickListener(this::showInfoDialog);
        View sendBtn = findViewById(R.id.btnUpdateOrder);

        sendBtn.setOnClickListener(this::sendActionForOrder);
    }

    private void showInfoDialog(View view) {
        // The dialog asks for its URL through getUrl, so the preference is read when the dialog
        // requests it, not when the activity is created.
        PromoOverlayDialog promoOverlayDialog = new PromoOverlayDialog(this, false) {
            @Override
            protected String getUrl() {
                return getDescriptionUrl();
            }

            @Override
            public void onCloseClicked() {

            }
        };
        promoOverlayDialog.show();
    }

    private void sendActionForOrder(View view) {

        // Either extra is null if the launching intent did not set it; both values are passed to
        // openShoppingCart unchecked.
        String actionId = getIntent().getStringExtra("actionId");
        String pssOrderId = getIntent().getStringExtra("pssOrderId");

        SelfServiceOrderHelper.getInstance().openShoppingCart(this, actionId, pssOrderId);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        // Returning true for every item consumes all menu selections here, and only the up arrow
        // triggers an action, which is back navigation.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs in onResume, the event fires again whenever the screen returns to the
        // foreground, not just on first creation.
        AnalyticsTracker.AddMagicLevelDisplayed();
    }

    private static String getDescriptionUrl() {
        // Returns the "description_url" value from the stored JSON. For example,
        // {"description_url":"u"} gives "u". A missing preference, a missing or JSON-null key, or
        // unparseable text each give null.
        String text = AppPreferences.instance().getString("none_bleed_option", (String) null);
        if (text == null) {
            return null;
        }

        try {
            JSONObject o = new JSONObject(text);
            if (!o.isNull("description_url")) {
                return o.getString("description_url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
