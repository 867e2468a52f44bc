/*
 * Builds a reward from one JSON perk object sent by the server and exposes it read-only to the
 * rewards screens. The fields are filled in convertRewards. There, null or missing text fields
 * become empty strings, and the integer button codes are mapped through the nested enums'
 * fromValue lookups. The "1"/"true" flags decide the derived status. Equality and hashing go by
 * name alone, so two rewards with the same name count as one in sets and map keys. isShowNew also
 * reads a per-user flag through the RewardsManager singleton.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import com.alnoro.jallator.tools.LegacyUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class Reward implements Serializable {
	/**
	 * Client-side state; convertRewards picks it from the redeemed and earned flags, and redeemed
	 * takes priority.
	 */
	public enum RewardStatus {
		AVAILABLE,
		EARNED,
		REDEEMED,
	}

	/**
	 * Action of the reward button, read from the "button_function" code in the JSON.
	 */
	public enum RewardButtonFunction {
		URI(1),
		INVITE_EARN(2);

		// We are using a int value variable to compare with the json response
		int value;

		RewardButtonFunction(int value) {
			this.value = value;
		}

		/**
		 * Linear scan over the constants that returns null for any unlisted code, e.g. 0, which is
		 * what optInt gives when "button_function" is missing or not numeric.
		 */
		public static RewardButtonFunction fromValue(int value) {
			for (RewardButtonFunction func : RewardButtonFunction.values()) {
				if (value == func.value) {
					return func;
				}
			}
			return null;
		}
	}

	public enum RewardButtonState {
		INACTIVE(0),
		ACTIVE(1),
		HIDDEN(2);

		// We are using a int value variable to compare with the json response
		int value;

		RewardButtonState(int value) {
			this.value = value;
		}

		/**
		 * Same lookup as RewardButtonFunction.fromValue; an absent "button" key reads as 0 and so
		 * maps to INACTIVE, while a code such as 3 yields null.
		 */
		public static RewardButtonState fromValue(int value) {
			for (RewardButtonState state : RewardButtonState.values()) {
				if (value == state.value) {
					return state;
				}
			}
			return null;
		}
	}

	private static final long serialVersionUID = 8381360244487938335L;

	public String getOverlayUrl() {
		return overlayUrl;
	}

	@Override
	public boolean equals(Object object) {

		if (this == object) {
			return true;
		}

		if (!(object instanceof Reward)) {
			return false;
		}

		Reward customer = (Reward) object;

		// Identity is the name only; fields such as perkId or status play no part, which keeps
		// equals in line with hashCode.
		return this.name.equals(customer.name);
	}

	@Override
	public int hashCode() {
		// Hashes the name so equal rewards hash alike; a null name hashes to 0.
		return name != null ? name.hashCode() : 0;
	}

	/**
	 * Never returns null; each text field is checked with isNull first so that a JSON null is
	 * stored as an empty string.
	 */
	public static Reward convertRewards(JSONObject rewardObject) {
		Reward reward = new Reward();
		// -1 marks a perk whose "perk_id" is missing or not an integer.
		reward.perkId = rewardObject.optInt("perk_id", -1);
		reward.name = rewardObject.isNull("name") ? "" : rewardObject.optString("name", "");
		reward.type = rewardObject.optInt("type");
		reward.value = rewardObject.isNull("val") ? "" : rewardObject.optString("val", "");
		reward.count = rewardObject.optInt("count");
		reward.startTime = rewardObject.isNull("start_time") ? "" : rewardObject.optString("start_time", "");
		reward.endTime = rewardObject.isNull("end_time") ? "" : rewardObject.optString("end_time", "");
		reward.badgeUrl = rewardObject.isNull("badge_url") ? "" : rewardObject.optString("badge_url", "");
		reward.badgeName = rewardObject.isNull("badge_name") ? "" : rewardObject.optString("badge_name", "");
		reward.wallpaper = rewardObject.isNull("wallpaper") ? "" : rewardObject.optString("wallpaper", "");
		reward.badgeDescription = rewardObject.isNull("badge_description") ? "" : rewardObject.optString("badge_description", "");
		reward.buttonState = RewardButtonState.fromValue(rewardObject.optInt("button"));
		reward.buttonFunction = RewardButtonFunction.fromValue(rewardObject.optInt("button_function"));
		reward.buttonText = rewardObject.isNull("button_text") ? "" : rewardObject.optString("button_text", "");
		reward.buttonUri = rewardObject.isNull("button_uri") ? "" : rewardObject.optString("button_uri", "");
		// A flag is true only for the strings "1" or "true"; a JSON true or 1 comes back from
		// optString as those strings, while "yes" or a missing key gives false.
		reward.showNew = "1".equals(rewardObject.optString("show_new")) || "true".equals(rewardObject.optString("show_new"));
		reward.locked = "1".equals(rewardObject.optString("is_locked")) || "true".equals(rewardObject.optString("is_locked"));
		reward.earned = "1".equals(rewardObject.optString("is_earned")) || "true".equals(rewardObject.optString("is_earned"));
		reward.redeemed = "1".equals(rewardObject.optString("is_redeemed")) || "true".equals(rewardObject.optString("is_redeemed"));
		reward.dateAccomplished = rewardObject.isNull("date_accomplished") ? "" : rewardObject.optString("date_accomplished", "");
		reward.dateRedeemed = rewardObject.isNull("date_redeemed") ? "" : rewardObject.optString("date_redeemed", "");
		reward.pushNotification = rewardObject.isNull("push_notification") ? "" : rewardObject.optString("push_notification", "");
		reward.pushUri = rewardObject.isNull("push_uri") ? "" : rewardObject.optString("push_uri", "");

		reward.overlayUrl = rewardObject.isNull("overlay_url") ? "" : rewardObject.optString("overlay_url", "");

		// Redeemed outranks earned: "is_earned" "1" with "is_redeemed" "true" yields REDEEMED, and
		// neither set yields AVAILABLE.
		if (reward.redeemed) {
			reward.status = RewardStatus.REDEEMED;
		} else if (reward.earned) {
			reward.status = RewardStatus.EARNED;
		} else {
			reward.status = RewardStatus.AVAILABLE;
		}

		// Parsed through LegacyUtils instead of the string checks above, with false as the
		// default.
		reward.inviteEarn = LegacyUtils.optBoolean(rewardObject, "is_invite_earn", false);

		reward.promoCode = rewardObject.isNull("promo_code") ? "" : rewardObject.optString("promo_code");

		return reward;
	}

	// This is the "perk_id" field.
	private int perkId;

	// This is the name of the perk.
	private String name;

	private int type;

	private String value;

	private int count;

	private String startTime;

	private String endTime;

	private String badgeUrl;

	private String badgeName;

	private String wallpaper;

	private String badgeDescription;

	private RewardButtonState buttonState;

	private RewardButtonFunction buttonFunction;

	private String buttonText;

	private String buttonUri;

	private boolean showNew;

	private boolean locked;

	private boolean earned;

	private boolean redeemed;

	private String dateAccomplished;

	private String dateRedeemed;

	private String pushNotification;

	private String pushUri;

	private String overlayUrl;

	// Answer the question if this reward is for inviting people.
	private boolean inviteEarn;

	// This is the promo code of the reward.
	private String promoCode;

	// Client-side status, derived from the earned and redeemed flags.
	private RewardStatus status = RewardStatus.AVAILABLE;

	public int getId() {
		return perkId;
	}

	public String getName() {
		return name;
	}

	public String getBadgeUrl() {
		return badgeUrl;
	}

	public String getBadgeName() {
		return badgeName;
	}

	public String getWallpaper() {
		return wallpaper;
	}

	public String getBadgeDescription() {
		return badgeDescription;
	}

	public RewardButtonState getButtonState() {
		return buttonState;
	}

	public RewardButtonFunction getButtonFunction() {
		return buttonFunction;
	}

	public String getButtonText() {
		return buttonText;
	}

	public String getButtonUri() {
		return buttonUri;
	}

	public String getDateAccomplished() {
		return dateAccomplished;
	}

	public String getDateRedeemed() {
		return dateRedeemed;
	}

	/**
	 * True only when the server marked the reward as new and the per-user flag for this name is
	 * still set; that flag defaults to true, so the reward shows as new until
	 * RewardsManager.clearNewRewardFlag is called with its name.
	 */
	public boolean isShowNew() {
		return showNew && RewardsManager.getInstance().isNewRewardFlagSet(this.getName());
	}

	public RewardStatus getStatus() {
		return status;
	}

	public String getPushUri() {
		return pushUri;
	}

	public String getPushNotification() {
		return pushNotification;
	}

	public boolean isInviteEarn() {
		return inviteEarn;
	}

	public String getPromoCode() {
		return promoCode;
	}
}
