/*
 * Shows the contact-us screen with two rows: live chat at the top and email below it, with a
 * divider between them. The chat row starts greyed out with a spinner. It becomes usable only
 * after ServerApi.getLivechatGroupDetail reports "accept" as true, which also sets
 * liveChatAvailable. Tapping the chat row when available logs the screen name for analytics, opens
 * FeedbackLiveChatActivity and then closes this screen. Tapping it otherwise shows an
 * "unavailable" dialog. The email row opens FeedbackMailActivity when the screen was launched from
 * live help, and otherwise FeedbackQuestionActivity with extras copied from this screen's intent.
 * A text Close button replaces the up arrow, and finish plays a slide-down exit.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONObject;

public class FeedbackInitScreenActivity extends FBYActivity {
    /**
     * This flag is written only by the server callback and read when the chat row is tapped. It
     * stays false after an error or a refusal.
     */
    private boolean liveChatAvailable = false;
    /**
     * The flag is set from the intent in onCreate and again in onNewIntent, and it is read at tap
     * time, so a newer intent changes where the email row leads.
     */
    private boolean isPopupFromLiveHelp = false;
    /**
     * The screen name is used only for analytics, and only when it is non-empty.
     */
    private String screenName;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_init_screen);
        setupActionBar(R.drawable.ic_action_arrow_left);

        if(getIntent() != null){
            screenName = getIntent().getStringExtra("screen_name");
            isPopupFromLiveHelp = getIntent().getBooleanExtra("is_popup_from_livehelp", false);
        }
        if (getSupportActionBar() != null) {
            // The up arrow set up above is turned off here; the Close button takes over its job.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            // Hide the drawer
            View drawer = findViewById(R.id.welcome_drawer_layout) ;
            if (drawer != null) {
                drawer.setVisibility(View.INVISIBLE) ;
            }

            // Replace "close" X with "Close" text.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE) ;

            // Show close text
            Button closeButton = findViewById(R.id.begin_button);
            // The layout's begin_button is reused as the Close button.
            closeButton.setText(RegionHelper.getString(R.string.TXT_CLOSE));
            closeButton.setAllCaps(false);
            closeButton.setVisibility(View.VISIBLE);
            // Click to close
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View internalView) {
                    FeedbackInitScreenActivity.this.onBackPressed();
                }
            });
        }

        setTitle(R.string.contact_us_title);

        LinearLayout container = findViewById(R.id.list_container);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Email us
        View item = inflater.inflate(R.layout.contact_us_item, container, false);
        ImageView iconImage = item.findViewById(R.id.contactUsQuestionIcon);
        iconImage.setImageResource(R.drawable.contact_us_email_icon);
        TextView text = item.findViewById(R.id.contactUsQuestionText);
        text.setText(R.string.TXT_EMAIL_US);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View internalView) {
                ScreenLog.debug("FeedbackInitScreenActiv","onClick: ");
                if(isPopupFromLiveHelp){
                    Intent intent = new Intent(FeedbackInitScreenActivity.this, FeedbackMailActivity.class);
                    intent.putExtra("is_popup_from_livehelp", true);
                    startActivity(intent);
                }else{
                    Intent feedbackIntent = new Intent(FeedbackInitScreenActivity.this, FeedbackQuestionActivity.class);
                    // The extras come from the intent that opened this screen. When there are
                    // none, FeedbackQuestionActivity is started with no extras at all, not even
                    // the defaults. For example, if the caller passed only "title", the other
                    // extras become "Urgent", "App Problem", "inquiry", index 3 and false.
                    Bundle bundle = FeedbackInitScreenActivity.this.getIntent().getExtras();
                    if(bundle != null){
                        feedbackIntent.putExtra("title", bundle.getString("title", RegionHelper.getString(R.string.TXT_FEEDBACKQUESTION_TITLE)));
                        feedbackIntent.putExtra("priority", bundle.getString("priority", "Urgent"));
                        feedbackIntent.putExtra("subject", bundle.getString("subject", "App Problem"));
                        feedbackIntent.putExtra("type", bundle.getString("type", "inquiry"));
                        feedbackIntent.putExtra("index", bundle.getInt("index", 3));
                        feedbackIntent.putExtra("is_from_selfservice", bundle.getBoolean("is_from_selfservice",
                                false));
                        // "tag" is forwarded only when the caller supplied it.
                        if(bundle != null && bundle.containsKey("tag")){
                            feedbackIntent.putExtra("tag",bundle.getString("tag",""));
                        }
                        // The last order number is attached only when extras were present.
                        feedbackIntent.putExtra("current_order_id", Account.getLastOrderNo());
                    }
                    startActivity(feedbackIntent);
                }
            }
        });
        // The email row's background set here is later replaced by the bottom-row background once
        // the rows are added.
        item.setBackgroundResource(R.drawable.btn_default_holo_light_gray_radius);

        // Divider
        TextView divider = new TextView(this);
        divider.setHeight(LegacyUtils.dipToPixels(1));
        divider.setBackgroundColor(ContextCompat.getColor(this, R.color.contact_us_border));

        // LiveChat
        final View liveChatItem = inflater.inflate(R.layout.contact_us_item, container, false);
        final ImageView liveChatIconImage = liveChatItem.findViewById(R.id.contactUsQuestionIcon);
        liveChatIconImage.setImageResource(R.drawable.contact_us_chat_icon);
        final TextView liveChatTextView = liveChatItem.findViewById(R.id.contactUsQuestionText);
        liveChatTextView.setText(R.string.TXT_LIVE_CHAT);
        // While the status is loading, the spinner and right margin are shown in place of the
        // arrow.
        final ProgressBar progressBar = liveChatItem.findViewById(R.id.loading);
        progressBar.setVisibility(View.VISIBLE);
        final ImageView liveChatArrowImage = liveChatItem.findViewById(R.id.contactUsQuestionArrow);
        liveChatArrowImage.setVisibility(View.GONE);
        final View rightMargin = liveChatItem.findViewById(R.id.right_margin);
        rightMargin.setVisibility(View.VISIBLE);
        // Grey them out
        liveChatIconImage.setAlpha(0.3f);
        liveChatTextView.setAlpha((0.3f));

        liveChatItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View internalView) {
                // Until a successful callback sets the flag, which includes the loading, refused
                // and error cases, a tap only shows the unavailable dialog.
                if (liveChatAvailable) {
                    if(!TextUtils.isEmpty(screenName)){
                        ScreenLog.debug("FeedbackInitScreenActiv","trackLiveChatScreen---name = "+screenName);
                        // The screen name is first mapped to an index by the tracker, and that
                        // index is what gets tracked.
                        AnalyticsTracker.getInstance().trackLiveChatScreen(AnalyticsTracker.getInstance().getLiveChatScreenIndex(screenName));
                    }
                    Intent chatIntent = new Intent(FeedbackInitScreenActivity.this, FeedbackLiveChatActivity.class);
                    startActivity(chatIntent);

                    // finish is passed to the app's postRunnable rather than called inline, and
                    // the finish override then plays the slide-down exit.
                    PurpleRainApp.getLastInstance().postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackInitScreenActivity.this);
                    builder.setTitle(R.string.TXT_LIVE_CHAT_UNAVAILABLE_TITLE);
                    builder.setMessage(R.string.TXT_LIVE_CHAT_UNAVAILABLE_MSG);
                    builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // The order chat, divider, email is why the chat row gets the top background and the email
        // row the bottom one.
        container.addView(liveChatItem);
        container.addView(divider);
        container.addView(item);
        item.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
        liveChatItem.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);

        ServerApi.getsInstance().getLivechatGroupDetail(DeveloperPreferences.getPTLiveChatId(), new ServerApi.ApiCallback(){
            @Override
            public void onSuccess(JSONObject info) {
                // A missing "accept" key counts as false, which takes the unavailable path.
                boolean accepting = LegacyUtils.optBoolean(info, "accept", false);
                if (accepting) {
                    liveChatAvailable = true;

                    progressBar.setVisibility(View.GONE);
                    liveChatArrowImage.setVisibility(View.VISIBLE);
                    rightMargin.setVisibility(View.GONE);
                    // Restore color
                    liveChatIconImage.setAlpha(1.0f);
                    liveChatTextView.setAlpha((1.0f));
                } else {
                    progressBar.setVisibility(View.GONE);
                    liveChatArrowImage.setVisibility(View.VISIBLE);
                    liveChatArrowImage.setAlpha(0.3f);
                    rightMargin.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(JSONObject info) {
                progressBar.setVisibility(View.GONE);
                liveChatArrowImage.setVisibility(View.VISIBLE);
                liveChatArrowImage.setAlpha(0.3f);
                rightMargin.setVisibility(View.GONE);

                // A dialog is shown only for a non-empty server message and only if the activity
                // is not finishing. The title is optional.
                if (!TextUtils.isEmpty(info.optString("message")) && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackInitScreenActivity.this);
                    builder.setMessage(info.optString("message"));
                    if (!TextUtils.isEmpty(info.optString("title"))) {
                        builder.setTitle(info.optString("title"));
                    }
                    builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id and the TXT_CLOSE item id both go to onBackPressed and consume the event.
        int id = item.getItemId();

        // Handle taps on home button
        if (id == android.R.id.home) {
            onBackPressed(); // Use our own handler
            return true;
        }

        // Handle taps on Close button
        if (id == R.string.TXT_CLOSE) {
            onBackPressed();// Use our own handler
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every call to finish on this activity goes through this override, including the posted one
     * after opening chat, so each exit uses no_animation entering and slid_out_down leaving.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_animation,
                R.anim.slid_out_down);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the popup flag is refreshed. getIntent still returns the original intent, so the
        // email row keeps reading its extras and screenName from that intent.
        isPopupFromLiveHelp = intent.getBooleanExtra("is_popup_from_livehelp", false);
    }
}
