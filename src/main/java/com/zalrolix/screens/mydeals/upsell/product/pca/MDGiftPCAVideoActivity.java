/*
 * Plays a gift upsell video with the player held by the PcaVideoPlayer singleton, keeping the
 * action button and "no thanks" text hidden until playback ends or fails. onCreate closes the
 * upsell unless the player, the offer and its first product all exist. It then builds the link,
 * wires both buttons, posts SEEN with the offer type and finally calls setupPlayer. onStart
 * resumes playback and onStop pauses it. onDestroy releases the shared player, and it does so even
 * after an early close.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.api.client.util.Base64;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.DeviceCategory;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.mug.LoginManager2;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;

public class MDGiftPCAVideoActivity extends MDBasePCUActivity {

	private Button actionButton;
	private TextView noThanksView;
	private PlayerView playerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.activity_gift_pca_video);

		actionButton = (Button) findViewById(AppResources.Ids.action_button);
		noThanksView = (TextView)findViewById(AppResources.Ids.no_thanks_text);
		playerView = (PlayerView)findViewById(AppResources.Ids.player_view);

		// The player is checked first, so a missing player closes the screen before anything is
		// posted.
		if(PcaVideoPlayer.getInstance().getPlayer() == null) {
			closeUpsell(true);
			return;
		}

		final MyDealsUpsellManager upsellManager = MyDealsUpsellManager.getInstance();
		final UpsellProductFactory.UpsellOffer offer = upsellManager.getCurrentOffer();
		if(offer == null) {
			closeUpsell(true);
			return;
		}

		final UpsellProductFactory.ProductConfig product = offer.getProducts().get(0);

		if(product == null) {
			closeUpsell(true);
			return;
		}

		String actionColor = product.getButtonColor();
		String cancelColor = product.getNoThanksColor();

		// The link is resolved once here: an empty one becomes the default store URL, and a link
		// without "%@" is used unchanged.
		String linkUrl = product.getExternalUrl();
		// Put the Base64-encoded user id into the link placeholder, or fall back to the default link
		if(!TextUtils.isEmpty(linkUrl) && linkUrl.contains("%@")) {
			if(!TextUtils.isEmpty(LoginManager2.getInstance().getUserInfo().userId)) {
				linkUrl = linkUrl.replace("%@", Base64.encodeBase64String(LoginManager2.getInstance().getUserInfo().userId.getBytes()));
			}
		} else if(TextUtils.isEmpty(linkUrl)) {
			linkUrl = getString(AppResources.StringIds.default_store_url);
		}

		actionButton.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(actionColor)) {
			int colorInt = DeviceUtils.colorWithHexString(actionColor);
			ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(colorInt));
		}

		if (!TextUtils.isEmpty(product.getButtonText())) {
			actionButton.setText(product.getButtonText());
		}

		// A final copy is needed because the click listener cannot capture linkUrl, which is
		// reassigned above.
		final String finalUrl = linkUrl;
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
				// The offer is read again from the manager on each tap, and its type goes with the
				// choice.
				postChoice(MyDealsUpsellManager.getInstance().getCurrentOffer().getType(), "VIEWINSTORE");
				closeUpsell(false);

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				}catch (ActivityNotFoundException error){
					ScreenLog.error(MDActivity.TAG, "openweb--->no JallaTor web found!");
				}
			}
		});

		noThanksView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		noThanksView.getPaint().setAntiAlias(true);
		if (!TextUtils.isEmpty(cancelColor)) {
			try {
				noThanksView.setTextColor(DeviceUtils.colorWithHexString(cancelColor));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		noThanksView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AmplitudeTracker.PCANoThanksButtonTapped();

				// With fromMyDeals set, the screen just finishes and no NOTHANKS choice is
				// posted.
				if(fromMyDeals) {
					MyDealsUpsellManager.getInstance().setShowing(false);
					finish();
				} else {
					postChoice(MyDealsUpsellManager.getInstance().getCurrentOffer().getType(), "NOTHANKS");
					closeUpsell(true);
				}
			}
		});

		// SEEN is posted before setupPlayer runs, so it is sent even though the buttons are hidden
		// at that point.
		postChoice(MyDealsUpsellManager.getInstance().getCurrentOffer().getType(), "SEEN");

		setupPlayer();
	}

	private void setupPlayer() {
		// This runs after the action button was made visible in onCreate, so both controls start
		// hidden while the video plays.
		actionButton.setVisibility(View.GONE);
		noThanksView.setVisibility(View.GONE);

		SimpleExoPlayer player = PcaVideoPlayer.getInstance().getPlayer();
		playerView.setPlayer(player);

		// On PAD_3x4 devices the whole video is fitted inside the view; other devices keep the
		// view's existing resize mode.
		if(AppContext.getDeviceType() == DeviceCategory.PAD_3x4) {
			playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
		}

		// The buttons appear once the video has ended or failed
		player.addListener(new Player.EventListener() {
			@Override
			public void onPlaybackStateChanged(int playbackState) {
				if(playbackState == Player.STATE_ENDED) {
					actionButton.setVisibility(View.VISIBLE);
					noThanksView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPlayerError(ExoPlaybackException error) {
				actionButton.setVisibility(View.VISIBLE);
				noThanksView.setVisibility(View.VISIBLE);
			}
		});
		// An error raised before this listener was added is not replayed to it, so the buttons are
		// shown here right away.
		if(player.getPlayerError() != null) {
			actionButton.setVisibility(View.VISIBLE);
			noThanksView.setVisibility(View.VISIBLE);
		}

		player.play();

	}

	@Override
	protected void onStart() {
		super.onStart();

		SimpleExoPlayer videoPlayer = PcaVideoPlayer.getInstance().getPlayer();
		// The identity check skips playback when onCreate returned early and the view never got
		// this player.
		if (videoPlayer != null && playerView != null && playerView.getPlayer() == videoPlayer) {
			videoPlayer.play();
		}

		final MyDealsUpsellManager upsellManager = MyDealsUpsellManager.getInstance();
		final UpsellProductFactory.UpsellOffer offer = upsellManager.getCurrentOffer();
		if (offer != null) {
			final UpsellProductFactory.ProductConfig product = offer.getProducts().get(0);
			if (product != null) {
				AmplitudeTracker.PCADisplayed("FP Video", product.getSku());
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		SimpleExoPlayer videoPlayer = PcaVideoPlayer.getInstance().getPlayer();
		if (videoPlayer != null) {
			videoPlayer.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Runs even when onCreate closed early, so the shared player is released in every case.
		PcaVideoPlayer.getInstance().release();
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}



}
