/*
 * Keeps the signed-in user's rewards in a process-wide singleton, split into "available" and
 * "redeemed" lists, and routes the user to the rewards or invite-and-earn screens. handleAction
 * loads the lists: a server call fills a fresh map, then a local broadcast tells screens to
 * refresh. redeemPerk triggers that reload after a successful redeem. The other server calls only
 * report or track and ignore the answer. Per-user flags live in the secure preferences under keys
 * built from the account email, and Account variant checks decide which screen opens and whether
 * the new icon shows.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.secure.preferences.SecureDatabaseHelper;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.tellafriend.FBYInviteAndEarnActivity;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the user's rewards by category (available, redeemed), performs reward actions on the server and keeps
 * the per-user reward flags.
 */
public class RewardsManager implements Serializable {
	/**
	 * Prefix of the local broadcast actions (TAG + "_do_refresh", TAG + "_new_badge") and the log
	 * tag; receivers must build the same strings.
	 */
	public static final String TAG = "d";

	/**
	 * Created eagerly in the static block, so getInstance never returns null.
	 */
	private static RewardsManager instance;
	static {
		instance = new RewardsManager();
	}

	public static RewardsManager getInstance() {
		return instance;
	};

	/**
	 * Maps "available" and "redeemed" to their lists; handleAction replaces the map as a whole and
	 * clear empties it.
	 */
	private HashMap<String, ArrayList<Reward>> rewardsByCategory = new HashMap<String, ArrayList<Reward>>();

	private RewardsManager() {}

	/**
	 * Returns a new list on each call; it is empty before any load, after clear, or when the map
	 * lacks the "redeemed" key.
	 */
	public ArrayList<Reward> getRedeemedRewards() {
		if (rewardsByCategory == null || rewardsByCategory.size() <= 0) {
			return new ArrayList<Reward>();
		}

		// Here we are getting a copy of it, so callers can't change the stored list.
		return new ArrayList<Reward>(rewardsByCategory.get("redeemed") == null ? new ArrayList<Reward>() : rewardsByCategory.get("redeemed"));
	}

	/**
	 * Same as getRedeemedRewards, for the "available" key.
	 */
	public ArrayList<Reward> getAvailableRewards() {
		if (rewardsByCategory == null || rewardsByCategory.size() <= 0) {
			return new ArrayList<Reward>();
		}

		// Here we are getting a copy of it, so callers can't change the stored list.
		return new ArrayList<Reward>(rewardsByCategory.get("available") == null ? new ArrayList<Reward>() : rewardsByCategory.get("available"));
	}

	// Clear all the data in this object.
	public void clear() {
		if (rewardsByCategory != null) {
			rewardsByCategory.clear();
		}
	}

	/**
	 * Where the rewards flow was entered; it is passed as the "from" extra and, by name, sent to
	 * the server in reportEntryPoint.
	 */
	public enum RewardsEntryPoint {
		DEEP_LINK,
		ORDER_SUMMARY,
		DRAWER,
	}

	/**
	 * On success the rewards are reloaded through handleAction so the redeemed perk shows in its
	 * new list; on error only the response is logged and the stored lists stay as they were.
	 */
	public void redeemPerk(int perkId, RewardsActionListener listener) {
		ServerApi.getsInstance().redeemReward(perkId, new ServerApi.ApiCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				handleAction(listener);
			}

			@Override
			public void onError(JSONObject jsonObject) {
				ScreenLog.error(TAG, jsonObject.toString());
			}
		});
	}

	/**
	 * Fire-and-forget: the enum's name is sent and both outcomes are ignored.
	 */
	public void reportEntryPoint(RewardsEntryPoint rewardsEntryPoint) {
		ServerApi.getsInstance().registerModule(rewardsEntryPoint.toString(), new ServerApi.ApiCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject) {

			}

			@Override
			public void onError(JSONObject jsonObject) {

			}
		});
	}

	/**
	 * Tracking call only; success and failure are both ignored, as in the two tracking methods
	 * below.
	 */
	public void trackRewardViewed(int perkId) {
		ServerApi.getsInstance().trackCustomerViewed(perkId, new ServerApi.ApiCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject) {}

			@Override
			public void onError(JSONObject jsonObject) {}
		});
	}

	public void trackInviteAndEarnViewed(String uiGroup) {
		ServerApi.getsInstance().trackInviteAndEarnViewed(uiGroup, new ServerApi.ApiCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject) {}

			@Override
			public void onError(JSONObject jsonObject) {}
		});
	}

	public void trackCustomerTypeInviteAndEarn(String uiGroup) {
		ServerApi.getsInstance().trackCustomerTypeInviteAndEarn(uiGroup, new ServerApi.ApiCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject) {}

			@Override
			public void onError(JSONObject jsonObject) {}
		});
	}

	/**
	 * The file's parent directory is handed to SavedOrderManager.recursionDeleteFile only after a
	 * successful upload, so a failed upload leaves the file in place.
	 */
	public void uploadImage(String perkName, String description, File file) {
		ServerApi.getsInstance().uploadAvatar(perkName, description, file, new ServerApi.ApiCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				SavedOrderManager.recursionDeleteFile(file.getParentFile());
			}

			@Override
			public void onError(JSONObject jsonObject) {}
		});
	}

	/**
	 * Reloads the rewards of the signed-in account: the server answers the categories ("available",
	 * "redeemed") as lists of perks. The screens showing rewards are told by the local broadcast
	 * TAG + "_do_refresh".
	 */
	public void handleAction(RewardsActionListener listener) {
		ServerApi.getsInstance().registerModule("", new ServerApi.ApiCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				// A new map is built and only then assigned, so the old lists stay until both
				// categories are parsed; a missing category array yields an empty list and
				// non-object entries are skipped.
				HashMap<String, ArrayList<Reward>> loaded = new HashMap<String, ArrayList<Reward>>();
				for (String category : new String[] {"available", "redeemed"}) {
					ArrayList<Reward> list = new ArrayList<Reward>();
					JSONArray perks = jsonObject.optJSONArray(category);
					for (int i = 0; perks != null && i < perks.length(); i++) {
						if (perks.optJSONObject(i) != null) {
							list.add(Reward.convertRewards(perks.optJSONObject(i)));
						}
					}
					loaded.put(category, list);
				}
				rewardsByCategory = loaded;
				// Sent after the map is swapped, so receivers that read the lists on refresh get
				// the new data.
				LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(new Intent(TAG + "_do_refresh"));
			}

			@Override
			public void onError(JSONObject jsonObject) {
				ScreenLog.error(TAG, String.valueOf(jsonObject));
			}
		});
	}

	/**
	 * Receivers read the count from the "new_earned_count" extra; onEarnFlagCleared sends 1 to
	 * show the badge and -1 to hide it.
	 */
	public void broadcastNewBadgeCount(int earnCount) {
		final String EVENT_RECEIVED = TAG + "_new_badge";
		Intent intent = new Intent();
		intent.setAction(EVENT_RECEIVED);
		intent.putExtra("new_earned_count", earnCount);
		LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
	}

	public interface RewardsActionListener {

	}

	public void setStatusBarStyle(FBYActivity activity, boolean forReward) {
		if (forReward) {
			LegacyUtils.setWindowStatusBarColor(activity, R.color.reward_color_status_bar);
			activity.getToolbar().setBackgroundResource(R.color.reward_color_primary);
		} else {
			LegacyUtils.setWindowStatusBarColor(activity, android.R.color.transparent);
			activity.getToolbar().setBackgroundResource(R.color.primary_color);
		}
	}

	// Per-user flags, stored in the secure preferences and keyed by the account email.
	@Deprecated
	public void clearNewRewardFlag(String rewardName) {
		// get preferences
		SecureDatabaseHelper preferencesSecure = PurpleRainApp.getLastInstance().getSecurePreferences("AccountInfo");
		// The key joins the account email, "#$#" and the reward name; writing false is what turns
		// isNewRewardFlagSet off for that name.
		preferencesSecure.putBoolean(Account.getEmail() + "#$#" + rewardName, false);
	}

	@Deprecated
	public boolean isNewRewardFlagSet(String rewardName) {
		// get preferences
		SecureDatabaseHelper preferencesSecure = PurpleRainApp.getLastInstance().getSecurePreferences("AccountInfo");
		// Defaults to true, so a name that was never cleared counts as new.
		return preferencesSecure.getBoolean(Account.getEmail() + "#$#" + rewardName, true);
	}

	public void onEarnFlagCleared(String inviteCode) {
		// get preferences
		SecureDatabaseHelper preferencesSecure = PurpleRainApp.getLastInstance().getSecurePreferences("AccountInfo");
		// Earn flags put "#$#Earn#" in the key, which keeps them apart from the new-reward flags
		// of the same name.
		preferencesSecure.putBoolean(Account.getEmail() + "#$#Earn#" + inviteCode, false);
		if (rewardsByCategory == null)
			return;

		ArrayList<Reward> list = rewardsByCategory.get("available");
		if (list == null)
			return;
		// Counts earned rewards in the available list whose earn flag is still set, looked up by
		// reward name; e.g. two earned rewards, one of them already cleared, give 1.
		int newCount = 0;
		for (int i = 0; i < list.size(); i++) {
			Reward rw = list.get(i);
			if (rw.getStatus() == Reward.RewardStatus.EARNED && isEarnFlagSet(rw.getName())) {
				newCount++;
			}
		}

		// The badge shows (1) when the new icon is enabled or some earned reward is unseen,
		// provided the available list is not empty; every other case hides it (-1).
		if (shouldShowNewIcon() || newCount > 0) {
			if (list.size() > 0) {
				broadcastNewBadgeCount(1);
			} else {
				broadcastNewBadgeCount(-1);
			}
		} else {
			broadcastNewBadgeCount(-1);
		}
	}

	public boolean isEarnFlagSet(String inviteCode) {
		// get preferences
		SecureDatabaseHelper preferencesSecure = PurpleRainApp.getLastInstance().getSecurePreferences("AccountInfo");
		// Defaults to true until onEarnFlagCleared writes false for the same code.
		return preferencesSecure.getBoolean(Account.getEmail() + "#$#Earn#" + inviteCode, true);
	}

	// Whether the rewards welcome screen should still be shown for this account.
	public boolean isRewardsScreenEnabled() {
		// Kept in AppPreferences rather than the secure store, under a key that ends in a literal
		// 0; with a different suffix no stored value would be found and the welcome screen would
		// show again.
		return AppPreferences.instance().getBoolean(Account.getEmail() + "#$#" + "enableShowRewardsScreen" + 0, true);
	}

	public void disableRewardsScreen() {
		AppPreferences.instance().putBoolean(Account.getEmail() + "#$#" + "enableShowRewardsScreen" + 0, false);
	}

	public boolean isRewardsVariantEnabled() {
		// The rewards variant is on for any account outside the "reward" baseline.
		boolean baseline = Account.isVariationBaseline("reward");
		return !baseline;
	}

	public boolean isRewardsPopUpEnabled() {
		// Used only by the ORDER_SUMMARY entry, which checks this popup test instead of the
		// rewards variant.
		boolean baseline = Account.isPopUpVariationBaseline("reward_popup");
		return !baseline;
	}

	// Entry point logic
	public void openRewards(Activity parent, RewardsEntryPoint appActivity, String perkName) {
		// Each entry opens the welcome screen while isRewardsScreenEnabled is true, otherwise
		// MyRewardsActivity, or invite-and-earn in the baseline; the welcome screen uses no
		// history so Back skips it, and an unmatched entry point such as null opens nothing.
		Intent intent = null;
		if (appActivity == RewardsEntryPoint.DEEP_LINK) {
			// if in variation, then first enter welcome screen, and then my rewards, or enter my rewards
			if (getInstance().isRewardsVariantEnabled()) {
				if (getInstance().isRewardsScreenEnabled()) {
					intent = new Intent(parent, MyRewardsWelcomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				} else {
					intent = new Intent(parent, MyRewardsActivity.class);
				}
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("from", RewardsEntryPoint.DEEP_LINK);
				intent.putExtra("perk_name", perkName);
				// Only this path waits for a result, with MyLockedRewardsFragment.resultDone as
				// the request code.
				parent.startActivityForResult(intent, MyLockedRewardsFragment.resultDone);
				parent.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			} else {
				// Otherwise (as base line) launch Invite and Earn
				intent = new Intent(parent, FBYInviteAndEarnActivity.class);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("from", RewardsEntryPoint.DEEP_LINK);
				parent.startActivity(intent);
				parent.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			}
		} else if (appActivity == RewardsEntryPoint.DRAWER) {
			if (getInstance().isRewardsVariantEnabled()) {
				if (getInstance().isRewardsScreenEnabled()) {
					intent = new Intent(parent, MyRewardsWelcomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				} else {
					intent = new Intent(parent, MyRewardsActivity.class);
				}
			} else {
				// Otherwise (as base line) launch Invite and Earn
				intent = new Intent(parent, FBYInviteAndEarnActivity.class);
			}

			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("from", RewardsEntryPoint.DRAWER);
			intent.putExtra("perk_name", perkName);
			parent.startActivity(intent);
			parent.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} else if (appActivity == RewardsEntryPoint.ORDER_SUMMARY) {
			if (getInstance().isRewardsPopUpEnabled()) {
				// if in variation, then first enter welcome screen, and then my rewards, or enter my
				// rewards
				if (getInstance().isRewardsScreenEnabled()) {
					intent = new Intent(parent, MyRewardsWelcomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				} else {
					intent = new Intent(parent, MyRewardsActivity.class);
				}
			} else {
				// Otherwise (as base line) launch Invite and Earn
				intent = new Intent(parent, FBYInviteAndEarnActivity.class);
			}
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("from", RewardsEntryPoint.ORDER_SUMMARY);
			intent.putExtra("perk_name", perkName);

			parent.startActivity(intent);
			parent.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		}
	}

	/**
	 * All three entry points open the same invite-and-earn screen and differ only in the "from"
	 * extra; null opens nothing.
	 */
	public void openInviteAndEarn(Activity parent, RewardsEntryPoint appActivity) {
		Intent intent = null;
		if (appActivity == RewardsEntryPoint.DEEP_LINK) {
			intent = new Intent(parent, FBYInviteAndEarnActivity.class);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("from", RewardsEntryPoint.DEEP_LINK);
			parent.startActivity(intent);
			parent.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} else if (appActivity == RewardsEntryPoint.DRAWER) {
			intent = new Intent(parent, FBYInviteAndEarnActivity.class);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("from", RewardsEntryPoint.DRAWER);
			parent.startActivity(intent);
			parent.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} else if (appActivity == RewardsEntryPoint.ORDER_SUMMARY) {
			intent = new Intent(parent, FBYInviteAndEarnActivity.class);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("from", RewardsEntryPoint.ORDER_SUMMARY);

			parent.startActivity(intent);
			parent.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

		}
	}

	public boolean shouldShowNewIcon() {
		// Baseline users never see the icon, whatever the stored flag says.
		if (!this.isRewardsVariantEnabled()) {
			return false; // base case, do not show any icon
		}
		SecureDatabaseHelper preferencesSecure = PurpleRainApp.getLastInstance().getSecurePreferences("AccountInfo");
		// Unlike the reward flags, this key has no email part, so its value is shared by every
		// account on the device.
		return preferencesSecure.getBoolean("enableShowNewIcon", true);
	}

	// For AB test to disable/enable showing new icon.

	public void setShowNewIcon(boolean enable) {
		// Ignored in the baseline, so the stored flag changes only for variant users.
		if (this.isRewardsVariantEnabled()) {
			SecureDatabaseHelper preferencesSecure = PurpleRainApp.getLastInstance().getSecurePreferences("AccountInfo");
			preferencesSecure.putBoolean("enableShowNewIcon", enable);
		}
	}

	// Update the drawer icon according to if user clicked reward drawer.
	public void updateDrawerIcon(ImageView icon) {
		boolean hasDrawerRewardIconClicked = AppPreferences.instance().getBoolean("is_drawer_reward_clicked", false);
		// Shows the new icon until markDrawerRewardClicked stores true; this flag is device-wide,
		// not per account.
		icon.setImageResource(!hasDrawerRewardIconClicked ? R.drawable.mydeals_drawer_new_icon : R.drawable.ic_drawer_myrewards);
	}

	public void markDrawerRewardClicked() {
		AppPreferences.instance().putBoolean("is_drawer_reward_clicked", true);
	}

}
