/*
 * Shows the detail page for a single reward passed as the serializable "rewardItem" extra, with
 * its entry point in "from". onCreate binds the badge and wallpaper header once and the texts,
 * dates, invite or promo code and action button through bindRewardDetails. It then clears the
 * reward's new and earned flags and records the view with RewardsManager. A local broadcast,
 * registered in onCreate and removed in onDestroy, rebinds the details when the same reward's
 * status changes. Returning to the page while the reward is still available asks RewardsManager to
 * handle the pending action. The action button redeems, opens the share screen or opens a URI,
 * depending on status, promo code and button function.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.HtmlParser;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.tellafriend.WDShareActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.text.HtmlUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.ImageSize;

import java.util.ArrayList;

public class RewardsDetailPageActivity extends FBYActivity {
    private TextView badgeNameView;
    private TextView badgeDescView;
    private AppCompatButton unlockButton;
    private ImageView unlockBorderImage;
    private ProgressBar loadingProgress;
    private Reward rewardItem;
    private TextView dateAccomplishedView;
    private ImageView headerBackImage;
    private RelativeLayout circleImageRoot;
    /**
     * True from onCreate until the first onResume, so the resume right after creation does not
     * count as coming back to the page.
     */
    private boolean ignoreNextResume;
    private LinearLayout inviteCodeLayout;
    private TextView staticInviteCodeView;
    private TextView inviteCodeTextView;
    /**
     * Entry point from the "from" extra; it is only passed on to DeepLinkManager.openUrl for URI
     * buttons.
     */
    private RewardsManager.RewardsEntryPoint pageSource;
    /**
     * Cached pixel sizes where zero means not yet computed, so the size change in
     * bindRewardDetails is applied once however often the details are rebound.
     */
    private float badgeNameTextSize;
    private float dateAccomplishedTextSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewards_detail_page);
        Intent intent = getIntent();
        pageSource = (RewardsManager.RewardsEntryPoint) intent.getSerializableExtra("from");
        // Listens for RewardsManager.TAG + "_do_refresh" for the life of the activity; onDestroy
        // unregisters the same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(RewardsManager.TAG + "_do_refresh"));

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        unlockButton = (AppCompatButton)findViewById(R.id.btnDownloadToUnlock);
        unlockBorderImage = (ImageView) findViewById(R.id.imgUnlockWhiteBorder);
        loadingProgress = (ProgressBar) findViewById(R.id.loading);
        dateAccomplishedView = findViewById(R.id.date_accomplished);
        headerBackImage = findViewById(R.id.header_back);
        circleImageRoot = findViewById(R.id.circle_image_root);
        inviteCodeLayout = findViewById(R.id.invite_code_layout);
        staticInviteCodeView = findViewById(R.id.static_invite_code);
        inviteCodeTextView = findViewById(R.id.text_invite_code);
        // Set the page name
        setTitle(R.string.TXT_REWARDS);

        updateBrandingRewardLayout();

        // Same intent as above; rewardItem stays null when there is no extras bundle, and the
        // binders and RewardsManager calls below then do nothing.
        Intent intentFromBundle = getIntent();
        if (intentFromBundle != null) {
            Bundle bundle = intentFromBundle.getExtras();
            if (bundle != null) {
                rewardItem = (Reward)bundle.getSerializable("rewardItem");
            }
        }
        bindRewardHeader(rewardItem);
        bindRewardDetails(rewardItem);
        // Set after binding so that the onResume following creation skips handleAction.
        ignoreNextResume = true;
        // Opening the page clears the "new" flag and, for an earned reward, the earn flag, both by
        // reward name; the view is then tracked by id.
        if (rewardItem != null && rewardItem.isShowNew()) {
            RewardsManager.getInstance().clearNewRewardFlag(rewardItem.getName());
        }
        if (rewardItem != null && rewardItem.getStatus() == Reward.RewardStatus.EARNED) {
            RewardsManager.getInstance().onEarnFlagCleared(rewardItem.getName());
        }
        if (rewardItem != null) {
            RewardsManager.getInstance().trackRewardViewed(rewardItem.getId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every later resume, such as a return from a screen opened by the button, a reward
        // still AVAILABLE makes RewardsManager handle its action with no listener.
        if(!ignoreNextResume && rewardItem != null && rewardItem.getStatus() == Reward.RewardStatus.AVAILABLE) {
            RewardsManager.getInstance().handleAction(null);
        }
        ignoreNextResume = false;
        // The status bar style set here is undone in onStop.
        RewardsManager.getInstance().setStatusBarStyle(this, true);
    }

    @Override
    protected void onStop() {
        RewardsManager.getInstance().setStatusBarStyle(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Searches available and then redeemed rewards for the first one with the same name
            // whose status is no longer AVAILABLE; a still-available match is skipped and the page
            // keeps its current state.
            ArrayList<Reward> allRewards = new ArrayList<>();
            allRewards.addAll(RewardsManager.getInstance().getAvailableRewards());
            allRewards.addAll(RewardsManager.getInstance().getRedeemedRewards());
            for(Reward reward : allRewards) {
                if (rewardItem != null && reward.getName().equals(rewardItem.getName()) && reward.getStatus() != Reward.RewardStatus.AVAILABLE) {
                    // Same reward
                    if (reward.getName().equals("share_twitter")) {
                        if (!TextUtils.isEmpty(reward.getPushNotification())) {
                            // This is a push message
                            ToastMessage.makeText(RewardsDetailPageActivity.this, reward.getPushNotification(), Toast.LENGTH_LONG).show();
                        }
                        if (!TextUtils.isEmpty(reward.getPushUri())) {
                            // open page for the pushURI if have
                            DeepLinkManager.sharedController().handleDeepLink(reward.getPushUri(), DeepLinkManager.DeepLinkSource.OTHERS);
                            DeepLinkManager.sharedController().openPendingUpsell(RewardsDetailPageActivity.this, UpsellManager.UpsellSource.PCU_FROM_DEEPLINK);
                            DeepLinkManager.sharedController().openDeepLink(RewardsDetailPageActivity.this, reward.getPushUri());
                        }
                    }
                    // The fresh object replaces rewardItem so later resumes use the new status;
                    // only the details are rebound, not the header.
                    rewardItem = reward;
                    bindRewardDetails(rewardItem);
                    break;
                }
            }
        }
    };

    /**
     * Loads the badge into the white border image at the border dimension and, when a wallpaper
     * URL exists, sizes and loads the header; empty URLs leave those views untouched.
     */
    private void bindRewardHeader(Reward reward) {
        if (reward == null) {
            return;
        }

        String badgeImageUrl = reward.getBadgeUrl();
        if (!TextUtils.isEmpty(badgeImageUrl)) {
            int borderSize = (int)getResources().getDimension(R.dimen.rewards_white_border_width);
            ImageSize imageSize = new ImageSize(borderSize, borderSize);
            loadImage(badgeImageUrl, unlockBorderImage, imageSize);
        }

        // Bind wallpaper
        if (!TextUtils.isEmpty(reward.getWallpaper())) {
            bindHeaderImage(reward.getWallpaper());
        }

    }

    private void bindRewardDetails(Reward reward) {
        if (reward == null) {
            return;
        }
        // Views are looked up again on each bind; the badge name is shown only when it is
        // non-empty.
        badgeNameView = findViewById(R.id.badge_name);
        if (!TextUtils.isEmpty(reward.getBadgeName())) {
            badgeNameView.setVisibility(View.VISIBLE);
            badgeNameView.setText(reward.getBadgeName());
            if (badgeNameTextSize == 0) {
                // Grows the layout's size by 3 px once: a 42 px label becomes 45 px on the first
                // bind and stays 45 px on rebinds instead of growing each time.
                badgeNameTextSize = badgeNameView.getTextSize() + 3;
            }
            badgeNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeNameTextSize);
        }

        badgeDescView = findViewById(R.id.badge_desc);
        // The app's HtmlParser is tried first; any exception falls back to HtmlUtils.fromHtml on
        // the same text.
        try {
            Spanned sp = new HtmlParser().parse(this, reward.getBadgeDescription());
            badgeDescView.setText(sp);
        }
        catch (Exception e) {
            badgeDescView.setText(HtmlUtils.fromHtml(reward.getBadgeDescription()));
        }

        unlockButton.setText(reward.getButtonText());
        // Enabled and visible are reset before the state checks because a rebind may follow an
        // INACTIVE or HIDDEN state; any other button state keeps the previous tint.
        unlockButton.setEnabled(true);
        unlockButton.setVisibility(View.VISIBLE);
        // An active button is yellow for an earned reward and the default color otherwise;
        // inactive is gray and disabled; hidden removes it from the layout.
        if (reward.getButtonState() == Reward.RewardButtonState.ACTIVE) {
            if (reward.getStatus() == Reward.RewardStatus.EARNED) {
                ViewCompat.setBackgroundTintList(unlockButton, ContextCompat.getColorStateList(this, R.color.btn_default_holo_light_yellow_color));
            } else {
                ViewCompat.setBackgroundTintList(unlockButton, ContextCompat.getColorStateList(this, R.color.btn_default_holo_light_color));
            }
        } else if (reward.getButtonState() == Reward.RewardButtonState.INACTIVE) {
            ViewCompat.setBackgroundTintList(unlockButton, ContextCompat.getColorStateList(this, R.color.btn_default_holo_gray_color));
            unlockButton.setEnabled(false);
        } else if (reward.getButtonState() == Reward.RewardButtonState.HIDDEN) {
            unlockButton.setVisibility(View.GONE);
        }

        // Redeemed rewards show the redeem date, all others the accomplished date.
        dateAccomplishedView.setText(reward.getStatus() == Reward.RewardStatus.REDEEMED ? reward.getDateRedeemed() : reward.getDateAccomplished());
        if (dateAccomplishedTextSize == 0) {
            // Same one-time change as the badge name, but 1 px smaller: 36 px becomes 35 px.
            dateAccomplishedTextSize = dateAccomplishedView.getTextSize() - 1;
        }
        dateAccomplishedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateAccomplishedTextSize);

        // The code row appears for invite-and-earn rewards, showing the account invite code, or
        // for any reward with a promo code; invite-and-earn wins when both hold.
        if (reward.isInviteEarn() || !TextUtils.isEmpty(reward.getPromoCode())) {
            inviteCodeLayout.setVisibility(View.VISIBLE);
            if (reward.isInviteEarn()) {
                staticInviteCodeView.setText(R.string.your_invite_code);
                inviteCodeTextView.setText(Account.getInviteCode());
            }
            else {
                staticInviteCodeView.setText(R.string.TXT_YOUR_PROMO_CODE);
                inviteCodeTextView.setText(reward.getPromoCode());
            }
            inviteCodeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copies whichever code is displayed, invite or promo, to the clipboard under
                    // the label "Invite Code" and confirms with a dialog.
                    ClipboardManager cm = (ClipboardManager) PurpleRainApp.getLastInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("Invite Code", inviteCodeTextView.getText()));
                    new AlertDialog.Builder(RewardsDetailPageActivity.this)
                            .setMessage(R.string.TXT_INVITE_CODE_COPY)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            });
        }
        else {
            inviteCodeLayout.setVisibility(View.GONE);
        }
        // Margins depend on whether the code row is visible, so layout runs after its visibility
        // is set.
        layoutButton(reward);
        // The listener reads the reward passed to this bind, which after a refresh is the new
        // object.
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // An earned reward without a promo code is redeemed by id with an empty listener;
               // every other case follows the button function, where INVITE_EARN opens the share
               // screen flagged from_rewards and URI opens the button URI through DeepLinkManager;
               // other functions do nothing.
               if (reward.getStatus() == Reward.RewardStatus.EARNED) {
                   if (TextUtils.isEmpty(reward.getPromoCode())) {
                       // If promo code is empty, redeem this perk
                       RewardsManager.getInstance().redeemPerk(reward.getId(), new RewardsManager.RewardsActionListener() {
                       });
                   }
                   else {
                       // Invite and earn
                       if(reward.getButtonFunction() == Reward.RewardButtonFunction.INVITE_EARN) {
                           Intent intentShareFriend = new Intent(RewardsDetailPageActivity.this, WDShareActivity.class);
                           intentShareFriend.putExtra("from_rewards", true);
                           startActivity(intentShareFriend);
                       }
                       else if (reward.getButtonFunction() == Reward.RewardButtonFunction.URI){
                           DeepLinkManager.sharedController().openUrl(RewardsDetailPageActivity.this, reward.getButtonUri(), pageSource);
                       }
                   }
               }
               else {
                   if(reward.getButtonFunction() == Reward.RewardButtonFunction.INVITE_EARN) {
                       Intent intentShareFriend = new Intent(RewardsDetailPageActivity.this, WDShareActivity.class);
                       intentShareFriend.putExtra("from_rewards", true);
                       startActivity(intentShareFriend);
                   }
                   else if(reward.getButtonFunction() == Reward.RewardButtonFunction.URI){
                       DeepLinkManager.sharedController().openUrl(RewardsDetailPageActivity.this, reward.getButtonUri(), pageSource);
                   }
               }


            }
        });
    }

    /**
     * Case-insensitive check that the text ends with a closing p or span tag; trailing whitespace
     * after the tag makes it fail.
     */
    private boolean isHtmlParagraph(String s) {
        return s.toLowerCase().endsWith("</p>") ||  s.toLowerCase().endsWith("</span>");
    }

    private void layoutButton(Reward reward) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)unlockButton.getLayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Side margins are about 11.7% of the screen width: 1080 px gives 126 px, and the
        // description gets 126 px plus 15 dp on each side.
        int sideMargin = (int)(displayMetrics.widthPixels * 0.11706349206349206);
        params.leftMargin = sideMargin;
        params.rightMargin = sideMargin;
        // For descriptions ending in a p or span tag, the block below is pulled up 16 dp: with the
        // code row visible the row moves up and the button sits 16 dp below it, otherwise the
        // button moves up. Other descriptions give both the row and the button a 16 dp top margin.
        if (isHtmlParagraph(reward.getBadgeDescription())) {
            if (inviteCodeLayout.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)inviteCodeLayout.getLayoutParams();
                params2.topMargin = LegacyUtils.dipToPixels(-16);
                inviteCodeLayout.setLayoutParams(params2);
                params.topMargin = LegacyUtils.dipToPixels(16);
            }
            else {
                params.topMargin = LegacyUtils.dipToPixels(-16);
            }
        }
        else {
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)inviteCodeLayout.getLayoutParams();
            params2.topMargin = LegacyUtils.dipToPixels(16);
            inviteCodeLayout.setLayoutParams(params2);
            params.topMargin = LegacyUtils.dipToPixels(16);
        }
        unlockButton.setLayoutParams(params);

        params = (LinearLayout.LayoutParams)badgeDescView.getLayoutParams();
        params.leftMargin = sideMargin + LegacyUtils.dipToPixels(15);
        params.rightMargin = params.leftMargin;
        badgeDescView.setLayoutParams(params);
    }

    private void bindHeaderImage(String imageUrl) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)headerBackImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        // Keeps a width-to-height ratio of about 1.85: on a 1080 px screen the header is 1080 by
        // 582 px, and the image is requested at that size.
        params.height = (int)(params.width * 0.53968257F);
        headerBackImage.setLayoutParams(params);

        ImageSize imageSize = new ImageSize(displayMetrics.widthPixels, params.height);
        loadImage(imageUrl, headerBackImage, imageSize);

        params = (LinearLayout.LayoutParams)circleImageRoot.getLayoutParams();
        // The badge circle is the screen width divided by 3.36, 321 px on a 1080 px screen, with a
        // negative top margin of half that, about 160 px, so it sits half over the bottom of the
        // header.
        params.width = (int)(displayMetrics.widthPixels * (1/3.36f));
        params.height = params.width;
        params.setMargins(0, -(int)(displayMetrics.widthPixels * (1 / 3.36f) * 0.5f), 0, 0);
        circleImageRoot.setLayoutParams(params);

        // The border image is sized to fill the circle root.
        RelativeLayout.LayoutParams paramsCircle = (RelativeLayout.LayoutParams)unlockBorderImage.getLayoutParams();
        paramsCircle.width = params.width;
        paramsCircle.height = params.width;
        unlockBorderImage.setLayoutParams(paramsCircle);
    }

    private void loadImage(String serverUrl, final ImageView targetImage, final ImageSize targetSize) {
        // INVISIBLE keeps the image's space in the layout while loading; the listener shows it and
        // hides the shared progress bar when the bitmap arrives.
        targetImage.setVisibility(View.INVISIBLE);
        if(loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
        }

        BannerLoader.getInstance().loadBanner(serverUrl, targetSize, targetImage, -1, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (loadingProgress != null) {
                    loadingProgress.setVisibility(View.GONE);
                }
                targetImage.setVisibility(View.VISIBLE);
                targetImage.setImageBitmap(loadedImage);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow acts like back; the item is still passed on to the superclass.
        if (id == android.R.id.home) {
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
