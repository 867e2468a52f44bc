/*
 * Shows a bottom-sheet menu of share channels (email, SMS, Facebook, Twitter) over a transparent
 * screen and closes the activity once a channel has been used or the sheet is dismissed. onCreate
 * sizes a blank overlay and sets up the Twitter SDK and a Facebook callback manager, and onResume
 * opens the sheet whenever it is not already showing. Share texts come from static helpers that
 * combine region strings, an invite rule from developer preferences and the account's invite code.
 * The Twitter path starts a background invite-and-earn request whose outcome, like Facebook share
 * errors, is posted to messageHandler. That handler updates the UI on the main thread and then
 * finishes the activity.
 */
package com.alnoro.jallator.workflow.pages.tellafriend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fptiles.ww.R;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

public class WDShareActivity extends FBYActivity {

	private BottomSheetLayout bottomSheetLayout;
	protected CallbackManager callbackManager;
	protected ShareDialog shareDialog;
	private LinearLayout layerBlank;
	/**
	 * Larger and smaller of the display's pixel width and height, measured once in onCreate;
	 * because they do not depend on orientation, later resizing of layerBlank reuses them without
	 * measuring again.
	 */
	private int longSide;
	private int shortSide;
	// flag for WDRewardsActivity
	private boolean fromRewards;

	// flag for drawer layout
	private boolean fromDrawer;
	/**
	 * Created lazily by showProgress and reset to null by hideProgress after dismissal, so the
	 * next showProgress builds a new dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Whenever the sheet is dismissed, the activity closes.
	 */
	OnSheetDismissedListener sheetDismissListener = new OnSheetDismissedListener() {

		@Override
		public void onDismissed(BottomSheetLayout bottomSheetLayout) {
			WDShareActivity.this.finish();

		}
	};

	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the
	 * activity; the background thread in inviteAndEarnAsync posts here so the results run on the
	 * UI thread. Codes: 0 starts the Twitter invite, 1 and 5 toast the "exception" string, 2
	 * reports success, 3 toasts the account's fail reason, and 4 shows progress and starts the
	 * Facebook invite.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			int what = message.what;
			switch (what) {
				case 0:// twitter
					inviteAndEarnAsync("TWITTER");
					break;
				case 1:
					hideProgress();
					// When onError had no message, no bundle was set; getData() then returns an
					// empty bundle and exception is null.
					Bundle bundle = message.getData();
					String exception = bundle.getString("exception");
					ToastMessage.makeText(WDShareActivity.this, exception, Toast.LENGTH_SHORT).show();
					break;
				case 3:
					hideProgress();
					String failReason = Account.getFailReason();
					if (failReason != null) {
						ToastMessage.makeText(WDShareActivity.this, failReason, Toast.LENGTH_LONG).show();
					}
					break;
				case 2:
					hideProgress();
					Intent intent = new Intent();
					intent.setAction("refresh_remain_count");
					// Success tells local listeners to refresh their remaining count, and
					// RewardsManager then handles a null action.
					LocalBroadcastManager.getInstance(WDShareActivity.this).sendBroadcast(intent);
					RewardsManager.getInstance().handleAction(null);
					break;
				case 5:
					hideProgress();
					Bundle data = message.getData();
					String exceptionMessage = data.getString("exception");
					ToastMessage.makeText(WDShareActivity.this, exceptionMessage, Toast.LENGTH_SHORT).show();
					break;
				case 4:
					showProgress();
					inviteAndEarnAsync("FACEBOOK");
					break;
			}
			// Runs for every code, including unlisted ones, so one handled message always closes
			// the activity.
			finish();
		}
	};

	/**
	 * Example: rule "Use code %@" and invite code ABC give "Use code ABC", which then fills the
	 * format slot of TXT_SHARE_SMS_EMAIL. The rule is requested with the negation of fromRewards.
	 */
	static String buildSmsEmailText(boolean fromRewards) {
		String sharedText = RegionHelper.getString(R.string.TXT_SHARE_SMS_EMAIL);
		String defaultInviteAndEarnRule = DeveloperPreferences.getInviteAndEarnRule(!fromRewards);
		// The rule may mark the invite code with "%@"; the first one is turned into "%s"
		// so that String.format() can insert the invite code.
		String inviteAndEarnRule = defaultInviteAndEarnRule;
		if (defaultInviteAndEarnRule.contains("%@"))
			inviteAndEarnRule = defaultInviteAndEarnRule.replaceFirst("%@", "%s");

		inviteAndEarnRule = String.format(inviteAndEarnRule, Account.getInviteCode());
		return String.format(sharedText, inviteAndEarnRule);

	}

	/**
	 * Same rule substitution without the SMS/email wrapper. The result is used as a link for both
	 * the tweet and the Facebook content, so a rule that is not a valid URL makes shareTweet fall
	 * back to text only.
	 */
	static String buildInviteText(boolean fromRewards) {
		String inviteAndEarnRule = DeveloperPreferences.getInviteAndEarnRule(!fromRewards);
		if (inviteAndEarnRule.contains("%@"))
			inviteAndEarnRule = inviteAndEarnRule.replaceFirst("%@", "%s");

		return String.format(inviteAndEarnRule, Account.getInviteCode());

	}

	// Invite text used for Facebook
	static String getFacebookInviteText() {
		return RegionHelper.getString(R.string.TXT_SHARE_INVITE_FACEBOOK);

	}

	/**
	 * Invite text used only for Twitter.
	 */
	static String getTwitterInviteText() {
		return String.format(RegionHelper.getString(R.string.TXT_SHARE_INVITE_TWITTER), Account.getInviteCode());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_transparent);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		fromRewards = getIntent().getBooleanExtra("from_rewards", false);
		fromDrawer = getIntent().getBooleanExtra("from_drawer", false);
		// Example: a portrait 1080x1920 display gives longSide 1920 and shortSide 1080; landscape
		// 1920x1080 gives the same pair.
		if (dm.widthPixels > dm.heightPixels) {
			longSide = dm.widthPixels;
			shortSide = dm.heightPixels;
		} else {
			longSide = dm.heightPixels;
			shortSide = dm.widthPixels;
		}

		bottomSheetLayout = (BottomSheetLayout) findViewById(R.id.bottomsheet);
		layerBlank = (LinearLayout) findViewById(R.id.layer_blank);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layerBlank.getLayoutParams();
		// The overlay gets the dimensions of the opposite orientation: portrait 1080x1920 sizes it
		// 1920 wide by 1080 high, and landscape 1920x1080 sizes it 1080 by 1920.
		if (dm.widthPixels > dm.heightPixels) {
			layoutParams.width = shortSide;
			layoutParams.height = longSide;
		} else {
			layoutParams.width = longSide;
			layoutParams.height = shortSide;
		}

		layerBlank.setLayoutParams(layoutParams);
		if (layerBlank != null) {
			// Tapping the blank area outside the sheet closes the activity.
			layerBlank.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WDShareActivity.this.finish();

				}
			});
		}

		// Runs before any share path so that callbackManager exists for Facebook callback
		// registration and for forwarding in onActivityResult.
		initSdks(this);

	}

	@Override
	protected void onFullscreenChanged(boolean isFlscreen) {
		refreshLayerSize();
		// A NullPointerException while re-expanding the sheet is ignored.
		try {
			bottomSheetLayout.expandSheet();
		}catch (NullPointerException ex){
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Calls the overridden finish so the no-animation exit transition is applied.
		finish();
	}

	/**
	 * Every menu choice ends with dismissSheet, which triggers sheetDismissListener and finishes
	 * the activity. Twitter removes the listener first, so the activity stays open while the
	 * composer runs and the invite result reaches messageHandler, which finishes it later.
	 */
	public void showShareSheet(final MenuSheetView.MenuType mode) {

		refreshLayerSize();
		MenuSheetView menuSheetView =
				new MenuSheetView(this, mode, getResources().getString(R.string.navigate_share),
						new MenuSheetView.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {
									case R.id.share_email:
										shareByEmail();
										break;
									case R.id.share_sms:
										shareBySms();
										break;
									case R.id.share_facebook:
										shareOnFacebook();
										break;
									case R.id.share_twitter:
										shareOnTwitter();
										bottomSheetLayout.removeOnSheetDismissedListener(sheetDismissListener);
										break;
								}

								bottomSheetLayout.dismissSheet();

								return true;
							}
						});

		// The baseline of the "invite_ui" variation, and any launch from rewards or the drawer,
		// gets share_menu; every other launch gets share_menu_inviteearn.
		if(Account.isVariationBaseline("invite_ui")) {
			menuSheetView.inflateMenu(R.menu.share_menu);
		}else {
			if (fromRewards || fromDrawer) {
				menuSheetView.inflateMenu(R.menu.share_menu);
			} else {
				menuSheetView.inflateMenu(R.menu.share_menu_inviteearn);
			}
		}
		styleMenuBackground(menuSheetView);
		menuSheetView.setMenuItemBackgroundColor(getResources().getColor(R.color.primary_color));
		bottomSheetLayout.setShouldDimContentView(false);
		bottomSheetLayout.showWithSheetView(menuSheetView);
		// Added after the sheet is shown; showShareSheet is the only place that adds it, and each
		// caller that re-shows the sheet has removed it or has no sheet showing.
		bottomSheetLayout.addOnSheetDismissedListener(sheetDismissListener);

	}

	/**
	 * If the sheet's only child is a LinearLayout, that child is colored; otherwise the sheet
	 * itself is colored.
	 */
	private void styleMenuBackground(MenuSheetView sheetView) {
		View view = sheetView.getChildAt(0);

		if (view instanceof LinearLayout && sheetView.getChildCount() == 1)
			view.setBackgroundColor(getResources().getColor(R.color.fpt_coral));
		else
			sheetView.setBackgroundColor(getResources().getColor(R.color.fpt_coral));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (bottomSheetLayout.isSheetShowing()) {
			bottomSheetLayout.removeOnSheetDismissedListener(sheetDismissListener);
			bottomSheetLayout.dismissSheet();
			showShareSheet(MenuSheetView.MenuType.GRID);
		}
	}

	/**
	 * Both branches set width to longSide and height to shortSide. For example, 1080x1920 sizes
	 * the overlay 1920 by 1080 in either orientation, unlike the swapped sizing in onCreate.
	 */
	private void refreshLayerSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layerBlank.getLayoutParams();
		if (dm.widthPixels > dm.heightPixels) {
			layoutParams.width = longSide;
			layoutParams.height = shortSide;
		} else {
			layoutParams.width = longSide;
			layoutParams.height = shortSide;
		}

		layerBlank.setLayoutParams(layoutParams);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ScreenLog.i("Twitter", "onNewIntent");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Opens the sheet on the first resume, and again when the activity returns to the
		// foreground while still open with no sheet, such as after the tweet composer.
		if (!bottomSheetLayout.isSheetShowing()) {
			showShareSheet(MenuSheetView.MenuType.GRID);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Keys come from the app's TwitterConfig. Any failure is printed and leaves callbackManager
	 * null.
	 */
	public void initSdks(Context context) {
		try {
			TwitterConfig config = new TwitterConfig.Builder(this).twitterAuthConfig(
					new TwitterAuthConfig(com.alnoro.jallator.info.TwitterConfig.getTwitterAappKey(), com.alnoro.jallator.info.TwitterConfig
							.getTwitterAppSecret()))
					.build();
			Twitter.initialize(config);
			callbackManager = CallbackManager.Factory.create();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param type
	 *            share channel, e.g. "TWITTER" or "FACEBOOK"
	 */
	private void inviteAndEarnAsync(final String type) {
		// Runs the blocking account request off the UI thread. Afterwards, an earned count above
		// zero posts code 2; zero or less posts 3. For example, a count of 0 leads to the
		// fail-reason toast.
		new Thread() {

			@Override
			public void run() {
				Account.inviteAndEarnWithEmailSync(Account.getEmail(), type);
				int msgType = 2;
				if (Account.getEarnedFreedCount() <= 0) {
					msgType = 3;
				}
				messageHandler.sendMessage(messageHandler.obtainMessage(msgType));

			}
		}.start();
	}

	/*
	 * Click share on twitter Send current content to twitter
	 */
	private void shareTweet(String message) {
		Intent intent = null;
		try {
			intent = new TweetComposer.Builder(this).text(message).url(new URL(buildInviteText(fromRewards)))
					.createIntent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			intent = new TweetComposer.Builder(this).text(message).createIntent();
		}
		startActivityForResult(intent, 100);

		inviteAndEarnAsync("TWITTER");

	}

	/**
	 * show loading dialog
	 */
	private void showProgress() {
		// Any exception while building or showing the dialog is printed and ignored.
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(WDShareActivity.this);
			}
			progressDialog.setTitle(RegionHelper.getString(R.string.TXT_LOADING) + "...");
			progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
			progressDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * hide loading dialog
	 */
	private void hideProgress() {
		// The dialog is dropped only if it was showing; a dialog that was never shown is kept for
		// reuse.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {
			AppLogger.log("WDShareActivity", ex.toString());
		}
	}

	/**
	 * ACTION_SENDTO with a bare "mailto:" targets email apps and leaves the recipient to the user.
	 * Exceptions are swallowed, for example when no app handles the intent, and finally always
	 * closes the activity.
	 */
	private void shareByEmail() {
		try {
			String uriText = "mailto:";
			Uri uri = Uri.parse(uriText);

			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT,
					RegionHelper.getString(R.string.TXT_SHARE_SMS_EMAIL_SUBJECT));
			sendIntent.putExtra(Intent.EXTRA_TEXT, buildSmsEmailText(fromRewards));
			startActivity(sendIntent);
		} catch (Exception ex) {
		} finally {
			finish();
		}
	}

	private void shareBySms() {
		try {
			// The "smsto:" URI with no number lets the user choose the recipient; the "sms_body"
			// extra carries the prefilled text.
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			smsIntent.putExtra("sms_body", buildSmsEmailText(fromRewards));
			startActivity(smsIntent);
		} catch (Exception ex) {

		} finally {
			finish();
		}
	}

	private void shareOnTwitter() {
		try {
			// Any exception from building or launching the tweet closes the activity at once,
			// because the dismiss listener is removed after this call.
			this.shareTweet(this.getTwitterInviteText());
		} catch (Exception ex) {
			finish();
		}

	}
	/**
	 * Show share dialog.
	 */
	private void shareOnFacebook() {
		try {
			shareDialog = new ShareDialog(this);
			// Cancel and success do nothing here. Errors post code 1, which hides progress, toasts
			// the message and finishes the activity.
			shareDialog.registerCallback(callbackManager, new FacebookCallback() {

				@Override
				public void onCancel() {

				}

				@Override
				public void onError(FacebookException e) {
					// Send handler to show error UI
					Message msg = messageHandler.obtainMessage(1);

					String exception = e.getMessage();
					if (exception != null) {
						Bundle bundleExce = new Bundle();
						bundleExce.putString("exception", exception);
						msg.setData(bundleExce);
					}
					messageHandler.sendMessage(msg);

				}

				@Override
				public void onSuccess(Object result) {
					handleResult((Sharer.Result) result);
				}

				public void handleResult(Sharer.Result result) {

				}
			});

			// If the dialog cannot show link content, nothing is shown, and the activity still
			// closes when the sheet is dismissed.
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentTitle(RegionHelper.getString(R.string.TXT_SYSTEM_SHARE_TITLE))
						.setContentDescription(
								getFacebookInviteText())
						.setContentUrl(Uri.parse(buildInviteText(fromRewards))).build();
				shareDialog.show(linkContent);
			}
		}catch (Exception ex){
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Replaces the exit transition with no_animation for both the incoming and outgoing
		// screens.
		overridePendingTransition(R.anim.no_animation, R.anim.no_animation);

	}

}
