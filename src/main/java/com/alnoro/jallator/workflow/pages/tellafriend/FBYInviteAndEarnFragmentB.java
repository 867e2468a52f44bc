/*
 * Builds the invite-and-earn screen and handles sharing an invite. onCreateView inflates the
 * layout, picks a banner for the device type and sets each view's margins as fractions of the
 * screen size. It also wires the Twitter button to the tweet composer and the share button to
 * WDShareActivity. After the composer starts, the invite is logged to the backend, and the reply
 * is posted to messageHandler. The handler closes the progress dialog, then either broadcasts a
 * refresh or shows a toast. A Facebook ShareDialog reports through callbackManager, which
 * onActivityResult must feed. The menu item shown depends on the entry point that newInstacne
 * stores in the arguments.
 */
package com.alnoro.jallator.workflow.pages.tellafriend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.ConnectivityChecker;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.fptiles.ww.R;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Also acts as a dialog cancel listener; onCancel just dismisses the cancelled dialog.
 */
public class FBYInviteAndEarnFragmentB extends FBYBaseFragment implements DialogInterface.OnCancelListener {

    /**
     * Set from getActivity() in onCreateView and null before it; the progress dialog and the
     * handler's toasts use it.
     */
    private Context context;

    /**
     * Same object as context; onConfigurationChanged uses it to lock the orientation.
     */
    private Activity activity;

    private LinearLayout shareTwitterContainer;
    private TextView textShareTwitter;
    private AppCompatButton twitterShareButton;
    private LinearLayout shareFriendsContainer;
    private TextView textShareFriends;
    private TextView textShareFriendsDetail;
    private TextView textShareFriendsMaximum;
    private TextView textEarnBonus;
    private boolean canShowShareDialog;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Fills the first format specifier of the localized Twitter template with the account's invite
     * code.
     */
    static String getTwitterInviteText() {
        return String.format(RegionHelper.getString(R.string.TXT_SHARE_INVITE_TWITTER), Account.getInviteCode());
    }

    /**
     * The rule is fetched with the flag inverted. Its first "%@" is rewritten to "%s" so
     * String.format can fill it with the invite code. For example, "Join with %@" becomes "Join
     * with %s", and then "Join with ABC" for code "ABC". Only the first occurrence is rewritten.
     */
    static String getInviteRuleText(boolean isFBCode) {
        String inviteRule = DeveloperPreferences.getInviteAndEarnRule(!isFBCode);
        if (inviteRule.contains("%@")) {
            inviteRule = inviteRule.replaceFirst("%@", "%s");
        }
        return String.format(inviteRule, Account.getInviteCode());
    }

    /**
     * The margins below are fractions of the screen, multiplied by widthPixels or heightPixels and
     * truncated to ints. For example, 0.06933333 × 1080 px = 74.88, which gives 74 px.
     */
    private float bonusHorizontalMargin = 0.06933333f;
    /**
     * Vertical fraction of the screen height; 0.022653721 × 1920 px = 43.49, which gives a 43 px
     * margin.
     */
    private float verticalMargin = 0.022653721f;
    private float containerHorizontalMargin = 0.06933333f;
    private float textHorizontalMargin = 0.04f;
    private float textVerticalMargin = 0.022653721f;
    // pad
    private float padContainerHorizontalMargin = 0.095703125f;
    /**
     * On a 1536 px wide pad this gives 0.04296875 × 1536 = 66 px.
     */
    private float padTextHorizontalMargin = 0.04296875f;

    protected ImageLoader manager = ImageLoader.getInstance();

    /**
     * Created lazily by showProgressDialog and set back to null after a dismiss, so the next show
     * builds a new dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept across recreation under STATE_SHARING: saved in onSaveInstanceState and read back in
     * onCreateView.
     */
    private boolean sharingInProgress = false;

    /**
     * Entry point read from the arguments; it decides which action item onCreateOptionsMenu adds.
     */
    private RewardsManager.RewardsEntryPoint source;

    /**
     * The entry point is stored under "from". onCreateView reads that key straight from
     * getArguments(), so the fragment has to be created through this method.
     */
    public static FBYInviteAndEarnFragmentB newInstacne(RewardsManager.RewardsEntryPoint from) {
        FBYInviteAndEarnFragmentB fragment = new FBYInviteAndEarnFragmentB();

        Bundle args = new Bundle();
        args.putSerializable("from", from);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Throws if the fragment has no arguments bundle.
        source = (RewardsManager.RewardsEntryPoint) args.getSerializable("from");

        if (savedInstanceState != null) {
            // Falls back to false when the saved state has no entry for the key.
            sharingInProgress = savedInstanceState.getBoolean(STATE_SHARING, false);
        }

        // The manager must exist before the dialog registers its callback, because
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager, shareCallback);
        canShowShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        context = getActivity();
        activity = getActivity();

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would never be called
        // for this fragment.
        setHasOptionsMenu(true);

        // Get display size
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Set margin
        View contentView = inflater.inflate(R.layout.fbyinviteandearn_fragment_b, container, false);

        ImageView imageNavigatin = (ImageView) contentView.findViewById(R.id.image_navigation);
        // Phone factors by default. They are only replaced in the PAD_3x4 branch, which runs only
        // when the banner view exists.
        float containerHorizontalFactor = containerHorizontalMargin;
        float textHorizontalFactor = textHorizontalMargin;
        if (imageNavigatin != null) {
            // PAD_3x4 changes both the banner and the margin factors. PHONE_1x2 and every other
            // type change only the banner.
            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4: {
                    imageNavigatin.setImageResource(R.drawable.banner_invite_and_earn_pad);
                    containerHorizontalFactor = padContainerHorizontalMargin;
                    textHorizontalFactor = padTextHorizontalMargin;
                }
                break;
                case PHONE_1x2: {
                    imageNavigatin.setImageResource(R.drawable.banner_invite_and_earn_spect_ratio_2);
                }
                break;
                default: {
                    imageNavigatin.setImageResource(R.drawable.banner_invite_and_earn);
                }
                break;
            }
        }
        textEarnBonus = (TextView) contentView.findViewById(R.id.text_earn_bonus);
        if (textEarnBonus != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textEarnBonus.getLayoutParams();
            // The same left and right margin is used on both sides, so the text is centred with
            // equal insets.
            int leftMargin = (int) (metrics.widthPixels * bonusHorizontalMargin);
            int topMargin = (int) (metrics.heightPixels * verticalMargin);
            params.setMargins(leftMargin, topMargin, leftMargin, topMargin);
            textEarnBonus.setLayoutParams(params);
        }
        shareTwitterContainer = (LinearLayout) contentView.findViewById(R.id.share_twitter_container);
        if (shareTwitterContainer != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) shareTwitterContainer.getLayoutParams();
            // Both share containers use the container factor, while the texts and buttons inside
            // them use the smaller text factor.
            int leftMargin = (int) (metrics.widthPixels * containerHorizontalFactor);
            int bottomMargin = (int) (metrics.heightPixels * verticalMargin);
            params.setMargins(leftMargin, 0, leftMargin, bottomMargin);
            shareTwitterContainer.setLayoutParams(params);
        }
        textShareTwitter = (TextView) contentView.findViewById(R.id.text_share_twitter);
        if (textShareTwitter != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textShareTwitter.getLayoutParams();
            int leftMargin = (int) (metrics.widthPixels * textHorizontalFactor);
            int bottomMargin = (int) (metrics.heightPixels * textVerticalMargin);
            params.setMargins(leftMargin, bottomMargin, leftMargin, bottomMargin);
            textShareTwitter.setLayoutParams(params);
        }

        twitterShareButton = (AppCompatButton) contentView.findViewById(R.id.btnTwitterShare);
        if (twitterShareButton != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) twitterShareButton.getLayoutParams();
            int leftMargin = (int) (metrics.widthPixels * textHorizontalFactor);
            int bottomMargin = (int) (metrics.heightPixels * textVerticalMargin);
            params.setMargins(leftMargin, 0, leftMargin, bottomMargin);
            twitterShareButton.setLayoutParams(params);
            // A tap builds the localized invite text and hands it to shareOnTwitter.
            twitterShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareOnTwitter(getTwitterInviteText());
                }
            });
        }

        shareFriendsContainer = (LinearLayout) contentView.findViewById(R.id.share_friends_container);
        if (shareFriendsContainer != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) shareFriendsContainer.getLayoutParams();
            int leftMargin = (int) (metrics.widthPixels * containerHorizontalFactor);
            int bottomMargin = (int) (metrics.heightPixels * verticalMargin);
            params.setMargins(leftMargin, 0, leftMargin, bottomMargin);
            shareFriendsContainer.setLayoutParams(params);
        }
        textShareFriends = (TextView) contentView.findViewById(R.id.text_share_friends);
        if (textShareFriends != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textShareFriends.getLayoutParams();
            int leftMargin = (int) (metrics.widthPixels * textHorizontalFactor);
            int bottomMargin = (int) (metrics.heightPixels * textVerticalMargin);
            params.setMargins(leftMargin, bottomMargin, leftMargin, bottomMargin);
            textShareFriends.setLayoutParams(params);
        }
        textShareFriendsDetail = (TextView) contentView.findViewById(R.id.text_share_friends_detail);
        if (textShareFriendsDetail != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textShareFriendsDetail.getLayoutParams();
            int leftMargin = (int) (metrics.widthPixels * textHorizontalFactor);
            int bottomMargin = (int) (metrics.heightPixels * textVerticalMargin);
            params.setMargins(leftMargin, 0, leftMargin, bottomMargin);
            textShareFriendsDetail.setLayoutParams(params);
        }
        textShareFriendsMaximum = (TextView) contentView.findViewById(R.id.text_share_friends_maximum);
        if (textShareFriendsMaximum != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textShareFriendsMaximum.getLayoutParams();
            int leftMargin = (int) (metrics.widthPixels * textHorizontalFactor);
            int bottmMargin = (int) (metrics.heightPixels * textVerticalMargin);
            params.setMargins(leftMargin, 0, leftMargin, bottmMargin);
            textShareFriendsMaximum.setLayoutParams(params);
            // setTextSize(float) takes scaled pixels: 12 on PAD_3x4, 10 on PHONE_1x2 and 8
            // everywhere else.
            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4: {
                    textShareFriendsMaximum.setTextSize(12.0f);
                }
                break;
                case PHONE_1x2: {
                    textShareFriendsMaximum.setTextSize(10.0f);
                }
                break;
                default: {
                    textShareFriendsMaximum.setTextSize(8.0f);
                }
                break;
            }
        }
        Button btnShareFriends = (Button)contentView.findViewById(R.id.btnShare);
        if (btnShareFriends != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnShareFriends.getLayoutParams();
            int leftMargin = (int) (metrics.widthPixels * textHorizontalFactor);
            int bottmMargin = (int) (metrics.heightPixels * textVerticalMargin);
            params.setMargins(leftMargin, 0, leftMargin, bottmMargin);
            btnShareFriends.setLayoutParams(params);
            btnShareFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share is tracked only for a logged-in account. The variant label sent is
                    // "A" for the baseline of the "invite_ui" test, otherwise "B".
                    if(Account.hasLogin()){
                        RewardsManager.getInstance().trackCustomerTypeInviteAndEarn(Account.isVariationBaseline("invite_ui") ? "A" : "B");
                    }
                    // Friend sharing goes to a separate activity, which slides in from the right
                    // while this screen stays still.
                    Intent intent = new Intent(getContext(), WDShareActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            });
        }

        // Opening this screen reports the invite-and-earn view for the same test variant, but only
        // when logged in.
        if (Account.hasLogin()) {
            RewardsManager.getInstance().trackInviteAndEarnViewed(Account.isVariationBaseline("invite_ui") ? "A" : "B");
        }

        // Sent every time the view is created, including after recreation.
        TrackerHelper.sendView(getActivity(), "FBYInviteAndEarnFragment");

        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The history item is shown only when opened from the drawer; any other or missing entry
        // point gets a home item. The string resource IDs double as item IDs, which
        // onOptionsItemSelected matches.
        if (source != null && source == RewardsManager.RewardsEntryPoint.DRAWER) {
            MenuItem item = menu.add(Menu.NONE, R.string.history, Menu.NONE, R.string.history);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem item = menu.add(Menu.NONE, R.string.navigate_home, Menu.NONE, R.string.navigate_home);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up button closes the hosting activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }

        if (item.getItemId() == R.string.history) {
            // When the network check fails, no activity is started, but the item still counts as
            // handled.
            if (ConnectivityChecker.checkNetworkAvailableAndAlert(getActivity())) {
                Intent intentHost = new Intent(getActivity(), FBYBonusHistoryActivity.class);
                intentHost.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().startActivity(intentHost);
                getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
            }
            return true;
        }

        // Going home records a cart-change reason, resets the back-navigation state and sends an
        // analytics event. It then reopens StartActivity with FLAG_ACTIVITY_CLEAR_TOP and the
        // BACKTOHOME extra, and finishes this activity.
        if (item.getItemId() == R.string.navigate_home) {
            // track cart change reason for Home navigation in Invite Earn pages
            AnalyticsTracker
                    .getInstance()
                    .saveCartChange(Cart.getInstance().getCartGuid(),
                            AnalyticsTracker.CartChangeReason.REASON_FP_INVITEEARN_BACK_TO_HOME);

            ((PurpleRainApp) getActivity().getApplication()).handleBackNavigation(PurpleRainApp.BackNavigationAction.BacktoHome_ResetUpsell);
            TrackerHelper.doGADimensionByEvent(TrackerHelper.DimensionValue.Returning, "Dimension", "Home Shown", "Returning", 1L);
            Intent intentHost = new Intent(getActivity(), StartActivity.class);
            intentHost.addCategory(Intent.CATEGORY_DEFAULT);
            // CLEAR_TOP removes the activities above an existing StartActivity in the task instead
            // of stacking a new one on top.
            intentHost.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentHost.putExtra("BACKTOHOME", true);
            getActivity().startActivity(intentHost);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            getActivity().finish();
            return true;
        }
        // Returning false lets the activity or other fragments handle items not matched here.
        return false;
    }

    /**
     * Nothing is released here; the views are simply dropped with the fragment.
     */
    @Override
    protected void release() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void shareOnTwitter(String text) {
        // The tweet URL is the invite rule text built with false. A value that does not parse as a
        // URL leaves the link out of the tweet.
        Intent intent = null;
        try {
            intent = new TweetComposer.Builder(getActivity())
                    .text(text)
                    .url(new URL(getInviteRuleText(false)))
                    .createIntent();
        } catch(MalformedURLException ex){
            ex.printStackTrace();
            intent = new TweetComposer.Builder(getActivity()).text(text).createIntent();
        }

        // Request code 100 is what onActivityResult checks to hide the keyboard after a successful
        // tweet.
        startActivityForResult(intent, 100);

        // send invite and earn track to backend
        inviteAndEarn("TWITTER");
    }

    /**
     *  Sends the invite and earn log for the given channel to the backend.
     * @param channel share channel, e.g. "TWITTER" or "FACEBOOK"
     */
    private void inviteAndEarn(String channel) {
        // On success, the earned count picks the handler code. With a count of 0 or less, code 3
        // shows the fail reason; with a count of 1 or more, code 2 broadcasts a count refresh.
        Account.inviteAndEarnWithEmail(Account.getEmail(), channel, new Account.AccountCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                int msg = - 1;
                if (Account.getEarnedFreedCount() <= 0) {
                    msg = 3;
                } else {
                    msg = 2;
                }
                // The reply is posted to the handler, so dialog and broadcast work runs on that
                // handler's looper thread.
                messageHandler.sendMessage(messageHandler.obtainMessage(msg));
            }

            @Override
            public void onFailure(JSONObject error) {
                // The toast text is the error's KEY_MESSAGE field, or an empty string if the field
                // is absent.
                ToastMessage
                        .makeText(getActivity(),
                                error.optString(HttpHelper.KEY_MESSAGE),
                                Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reuses the existing dialog if there is one and resets its title and message before showing.
     * Any exception while showing is printed, not thrown.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
            }

            progressDialog
                    .setTitle(RegionHelper.getString(R.string.TXT_LOADING)
                            + "...");
            progressDialog.setMessage(RegionHelper
                    .getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDialog() {
        // A dialog that exists but is not showing keeps its reference and is reused by the next
        // showProgressDialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Built with no looper argument, so the handler binds to the looper of the thread that
     * constructed the fragment. The message codes are: 0 and 4 start a Twitter or Facebook log
     * with a progress dialog; 1 and 5 show an error; 2 means earned; 3 means the invite could not
     * earn.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// twitter
                {
                    showProgressDialog();
                    inviteAndEarn("TWITTER");
                    break;
                }
                case 1: // Error!
                {
                    dismissProgressDialog();

                    // getData() gives an empty bundle when none was attached, so getString returns
                    // null if no "exception" text was set.
                    Bundle data = msg.getData();
                    String exception = data.getString("exception");
                    ToastMessage
                            .makeText(context, exception, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                case 2: // Earned
                {
                    dismissProgressDialog();
                    // refresh remain item count after previous API call
                    Intent iRefreshButton = new Intent();
                    // Sent through LocalBroadcastManager, so only receivers in this process
                    // registered for "refresh_remain_count" get it.
                    iRefreshButton.setAction("refresh_remain_count");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(iRefreshButton);
                    break;
                }
                case 3: // Cannot earn
                {
                    dismissProgressDialog();
                    // With no fail reason stored, the dialog closes and nothing else is shown.
                    if (Account.getFailReason() != null) {
                        ToastMessage.makeText(context,
                                Account.getFailReason(), Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                }
                case 4: // Facebook
                {
                    showProgressDialog();
                    inviteAndEarn("FACEBOOK");
                    break;
                }
                case 5: // Error! : Facebook
                {
                    dismissProgressDialog();

                    Bundle data = msg.getData();
                    String exception = data.getString("exception");
                    ToastMessage
                            .makeText(context, exception, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
            }
        }
    };

    /**
     * Bundle key shared by onSaveInstanceState and onCreateView for sharingInProgress.
     */
    private static final String STATE_SHARING = "STATE_SHARING";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Called after the superclass has saved its own state, so both end up in the same bundle.
        outState.putBoolean(STATE_SHARING, sharingInProgress);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }



    /**
     * Only errors are acted on: the localized message is posted as handler code 5 under
     * "exception". Cancel and success do nothing here.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            try {
                Message msg = messageHandler.obtainMessage(5);
                String errorMsg = error.getLocalizedMessage();
                // When the error has no message, the bundle is left out and the handler gets null
                // for "exception".
                if (errorMsg != null) {
                    Bundle data = new Bundle();
                    data.putString("exception", errorMsg);
                    msg.setData(data);
                }
                // Any exception while building or sending the message is printed and swallowed.
                messageHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSuccess(Sharer.Result sharerResult) {

        }
    };

    /**
     * If no view has focus, a new View is used for its window token. The window is also set to
     * keep the soft keyboard hidden. Any exception is ignored.
     */
    public void hideSoftInput(Activity activity) {
        try {
            InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focus = activity.getCurrentFocus();
            if (null == focus) {
                focus = new View(activity);
            }
            m.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            // This uses the fragment's own activity rather than the activity parameter.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request 100, the tweet composer, is handled here; RESULT_OK hides the keyboard and
        // a cancel does nothing.
        switch (requestCode) {
            case 100: {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        hideSoftInput(getActivity());
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                }
                break;
            }
        }

        // For FB callback
        if(callbackManager!=null) {
            // Every result is forwarded, whatever its request code, so the Facebook dialog's
            // result can reach shareCallback.
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfiguration) {
        try {
            super.onConfigurationChanged(newConfiguration);
            // Every configuration change forces portrait again. Any failure, such as activity
            // still being null, is logged instead of thrown.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }
    }

    @Override
    public void onResume() {
        // The view event is sent before super.onResume on every resume, not just the first.
        TrackerHelper.sendTaplyticsView(getActivity(), "TellFriend-InviteAndEarn");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Only delegates; all setup happens in onCreateView, so the fields are rebuilt whenever
        // the view is recreated.
        super.onCreate(savedInstanceState);
    }
}
