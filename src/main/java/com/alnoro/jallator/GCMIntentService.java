/*
 * Handles Firebase push traffic: received data messages are shown through MessageDisplay and, when
 * the app is in the background, posted as a system notification, while processLastPushinPO later
 * turns a stored push payload into a PushMessage and routes the user. generateNotification reads
 * the flat data map and posts under the fixed id 999, so a newer push replaces the older one.
 * processLastPushinPO writes notification_info, notification_msgid and hasShownNotificationDialog
 * to AppPreferences, registers the PushMessage with NotificationController, then builds an Intent
 * whose extras drive processNotification. processNotification finds the message through the
 * notification_msgid preference, so that key must be written before it runs.
 */
package com.alnoro.jallator;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.push.MessageDisplay;
import com.alnoro.jallator.push.PushRegistration;
import com.alnoro.jallator.analytics.PushRegistrar;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.PromoCodeController;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.account.OrderSummaryActivity;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.NotificationAlert;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.shippingaddress.FBYShippingAddressEditingOnWebActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.GsonModule;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService {

	/**
	 * Called when the server dropped pending messages; the fixed text is posted with null data,
	 * which takes the no-data defaults in generateNotification (no image, default channel,
	 * StartActivity target).
	 */
	@Override
	public void onDeletedMessages() {
		ScreenLog.i("GCMIntentService", "Received deleted messages notification");

		MessageDisplay.displayMessage(this, "server deleted pending messages!");
		generateNotification(this, null, "server deleted pending messages!");
	}

	/**
	 * Only the "message" entry becomes the notification text; the other entries are read inside
	 * generateNotification. A null or empty data map is logged and ignored.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		final Map<String, String> data = message.getData();

		if ((data == null) || (data.isEmpty())) {
			ScreenLog.d("GCMIntentService", "onMessageReceived: message is empty");
		} else {
			String msgStr = null;
			try {
				// A payload without "message" passes null on as the text.
				msgStr = data.get("message");
				ScreenLog.i("GCMIntentService", "Received message: " + msgStr);

				MessageDisplay.displayMessage(this, msgStr);
				generateNotification(this, data, msgStr);

			} catch (Exception e) {
				// Any exception from display or notification building is reported here and not
				// rethrown, so one bad payload does not escape this callback.
				AppLogger.sendExceptionToGA(e);
			}
		}
	}

	/**
	 * Send failures are only logged and displayed; nothing is retried.
	 */
	@Override
	public void onSendError(String msgId, Exception error) {
		ScreenLog.i("GCMIntentService", "Received error: " + error.getMessage());
		MessageDisplay.displayMessage(this, "error" + error.getMessage());
	}

	@Override
	public void onNewToken(String token) {
		// getToken is a blocking network call that can throw IOException, so it runs on the app's
		// background runner and not on the calling thread.
		PurpleRainApp.getLastInstance().runInBackground(new Runnable() {
			@Override
			public void run() {
				String refreshToken = null;
				try {
					refreshToken = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
				}
				catch (IOException e) {
					e.printStackTrace();
				}

				// An empty or failed token fetch still registers, through PushRegistration with an
				// empty token; a real token goes to PushRegistrar.
				if (TextUtils.isEmpty(refreshToken))
					PushRegistration.AsyncRegister(GCMIntentService.this, "", null, false);
				else {
					PushRegistrar.startRegistryFCM(GCMIntentService.this, refreshToken);
				}
			}
		});
	}

	/**
	 * Parses the optional display fields from data, creates a channel if one is named, then
	 * returns early when the app is in the foreground; otherwise it builds the tap intent and
	 * posts either a big-text or a big-picture notification.
	 */
	private void generateNotification(final Context context, final Map<String, String> data, final String message) {
		ScreenLog.i("GCMIntentService", "generateNotification: " + message);

		// 先去解析notification的相关字段
		String imgUrl = null;
		String title = null;
		String summaryText = null;
		String channelName = null;
		// An empty channelType later selects the controller's default channel id.
		String channelType = "";
		String channelLevel = "default";
		String channelDesc = "";
		String msgId = null;
		String taskId = "";
		if (data != null) {
			// One try covers all parsing, so a failure (for example a malformed "mc" string) stops
			// reading the later keys but keeps the values set so far, and the notification is
			// still built.
			try {
				msgId = (data.containsKey("msg_id")) ? data.get("msg_id") : null;
				taskId = (data.containsKey("taskId")) ? data.get("taskId") : "";

				if (data.containsKey("mc")) {
					// "mc" holds a JSON string; {"img_url":"u","title":"Sale"} gives imgUrl "u"
					// and sets both title and summaryText to "Sale".
					JSONObject json = new JSONObject(data.get("mc"));

					imgUrl = json.optString("img_url");
					// A missing title gives an empty summaryText and leaves title null.
					summaryText = json.optString("title");
					if (TextUtils.isEmpty(summaryText))
						title = null;
					else
						title = summaryText;
				} else {
					imgUrl = "";
					title = null;
					summaryText = null;
				}

				if (data.containsKey("channel_name")) {
					channelName = data.get("channel_name");
				}
				if (data.containsKey("channel_type")) {
					channelType = data.get("channel_type");
				}
				if (data.containsKey("channel_level")) {
					channelLevel = data.get("channel_level");
				}
				if (data.containsKey("channel_desc")) {
					channelDesc = data.get("channel_desc");
				}
				if (!TextUtils.isEmpty(channelName)) {
					// The channel is created only when channel_name is non-empty; the same
					// channel_type value is later passed to setChannelId.
					NotificationController.sharedController().createNotificationChannel(channelName, channelType, channelLevel, channelDesc);
				}

				if (data.containsKey("msg_title")) {
					// msg_title replaces the content title but not summaryText, which keeps the
					// "mc" title for the big-picture summary.
					title = data.get("msg_title");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			msgId = null;
			// imgUrl is "" and not null here; both values lead to the plain big-text notification
			// below.
			imgUrl = "";
			title = null;
			summaryText = null;
			channelName = null;
			channelType = "";
			channelLevel = "default";
			channelDesc = "";
		}

		ScreenLog.d("isBackgroundForNotification", "service    " + PurpleRainApp.inBackground + "\n\n\n");
		// 如果本app在前台，则不生成notification
		if (PurpleRainApp.inBackground == false) {
			return;
		}

		Intent openURLIntent = new Intent(context, StartActivity.class);
		// With ex_uri the tap opens DeepLinkWatchDogActivity with a data URI built by plain
		// concatenation: ex_uri "abc", msgId "42" and an empty taskId give "ex_uri=abc&msgId=42".
		if (data != null && data.containsKey("ex_uri")) {
			openURLIntent = new Intent(context, DeepLinkWatchDogActivity.class);
			try {
				String uriStr = "ex_uri=" + data.get("ex_uri");
				if (!TextUtils.isEmpty(msgId))
					uriStr = uriStr + "&msgId=" + msgId;
				if (!TextUtils.isEmpty(taskId))
					uriStr = uriStr + "&taskId=" + taskId;
				Uri navUri = Uri.parse(uriStr);
				openURLIntent.setData(navUri);
			} catch (Exception e) {
				AppLogger.error(e.toString());
			}
		}
		// NEW_TASK is needed to start an activity from a service context; CLEAR_TASK replaces
		// whatever task the app already had.
		openURLIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		if (!TextUtils.isEmpty(msgId)) {
			openURLIntent.putExtra("msgid_from_notification", msgId);
		}

		// With request code 0 and FLAG_UPDATE_CURRENT, a matching earlier PendingIntent is reused
		// and receives this intent's extras; a mutability flag such as FLAG_IMMUTABLE is required
		// when targeting Android 12 and later.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openURLIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		final long when = System.currentTimeMillis();
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without an image URL the notification is built and posted synchronously; otherwise
		// posting waits for the image load below.
		if (imgUrl == null || imgUrl.isEmpty()) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(R.drawable.ic_notification);
			builder.setTicker(message);
			builder.setWhen(when);
			if (!TextUtils.isEmpty(title))
				builder.setContentTitle(title);
			builder.setContentText(message);
			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.bigText(message);
			builder.setStyle(bigStyle);
			builder.setContentIntent(contentIntent);
			if (TextUtils.isEmpty(channelType)) {
				builder.setChannelId(NotificationController.sharedController().getDefaultChannelId());
			} else {
				builder.setChannelId(channelType);
			}

			builder.setPriority(NotificationCompat.PRIORITY_MAX);
			Notification notification = builder.build();
			// FLAG_AUTO_CANCEL removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Every post uses id 999, so only the latest push notification stays visible.
			nm.notify(999, notification);
		} else {
			// Copied into finals so the anonymous listener can capture them.
			final String summaryTitle = title;
			final String summary = summaryText;
			final String channelId = channelType;
			// The notification is posted once the image has loaded, or without the image when its
			// load fails.
			ImageLoader.getInstance().displayImage(imgUrl, new ImageLoadingListener2() {

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(GCMIntentService.this);
					builder.setSmallIcon(R.drawable.ic_notification);
					builder.setTicker(message);
					builder.setWhen(when);
					if (!TextUtils.isEmpty(summaryTitle))
						builder.setContentTitle(summaryTitle);
					builder.setContentText(message);

					NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
					style.bigPicture(loadedImage);
					if (!TextUtils.isEmpty(summary))
						style.setSummaryText(summary);
					if (!TextUtils.isEmpty(message))
						style.setBigContentTitle(message);
					// The picture style is applied only with a bitmap, so a failed load gives a
					// plain notification with title and text but no expanded view.
					if (loadedImage != null)
						builder.setStyle(style);
					builder.setContentIntent(contentIntent);
					if (TextUtils.isEmpty(channelId)) {
						builder.setChannelId(NotificationController.sharedController().getDefaultChannelId());
					} else {
						builder.setChannelId(channelId);
					}

					builder.setPriority(NotificationCompat.PRIORITY_MAX);
					Notification notification = builder.build();
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					nm.notify(999, notification);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
					// A failed load reuses the completion path with a null bitmap, so the
					// notification is still posted.
					onLoadingComplete(imageUri, view, null);
				}
			});
		}
	}

	/**
	 * Builds a PushMessage from a stored push payload, saves dialog state to preferences,
	 * registers the message with NotificationController, then takes exactly one routing branch;
	 * all branches but the ex_uri, promo-code and fall-through-to-none cases end in
	 * processNotification.
	 */
	public static void processLastPushinPO(Context context, JSONObject json, String message) {
		ScreenLog.i("GCMIntentService", "generateNotificationByJson: " + message);

		boolean holidayCard = false;

		PushMessage pushMessage = new PushMessage();
		pushMessage.fromLastPush = true;
		// Normalised so the stored text and every bundled notification_info are never null.
		message = (message == null ? "" : message);
		pushMessage.message = message;
		try {
			if (json.opt("ts") != null) {
				pushMessage.timestamp = json.getString("ts");
			}
			if (json.opt("dlg") != null) {
				// dlg defaults to true both when absent and when LegacyUtils cannot read it.
				pushMessage.dlg = LegacyUtils.optBoolean(json, "dlg", true);
			} else {
				pushMessage.dlg = true;
			}
			pushMessage.taskId = json.optString("task_id","");
			// optString returns "" for an absent key, so a payload without msg_id gets an empty
			// msgId, which never matches the stored msgid_from_notification.
			if (json.optString("msg_id") != null) {
				pushMessage.msgId = json.optString("msg_id");
				String msgId = AppPreferences.instance().getString("msgid_from_notification", "");
				if (!TextUtils.isEmpty(msgId) && msgId.equals(pushMessage.msgId)) {
					// A message whose id equals the one saved under msgid_from_notification is
					// marked as not coming from the last-push path; this later picks the feedback
					// source and the NotificationController.initialized value.
					pushMessage.fromLastPush = false;
				}
			}

			if (json.optString("customer_id") != null) {
				pushMessage.customerId = json.optString("customer_id");
			}

			if (json.optString("expire_time") != null) {
				pushMessage.expireTime = json.optString("expire_time");
			}

			// Dialog text is stored only for dialog pushes without ex_uri; clearing
			// hasShownNotificationDialog lets processNotification show the alert again for this
			// message.
			if (pushMessage.dlg && !json.has("ex_uri")) {
				AppPreferences.instance().putString("notification_info", message);
				String ts = pushMessage.timestamp;
				if (!TextUtils.isEmpty(ts)) {
					AppPreferences.instance().putString("notification_ts", ts);
				}
				// 清除标志位
				AppPreferences.instance().putBoolean("hasShownNotificationDialog", false);
			}

			// processNotification looks the message up by this key; if an earlier step in this try
			// throws, the key keeps the previous push's id.
			AppPreferences.instance().putString("notification_msgid", pushMessage.msgId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String orderId = "";
		String shipundleTitle = "";
		String promoCode = "";
		String pushUri = "";
		String type = "";
		String updateAddressUrl = null;
		try {
			if (json.opt("holidaycard") != null) {
				try {
					// Boolean.parseBoolean accepts "true" in any letter case and returns false for
					// anything else; a read failure leaves holidayCard false.
					holidayCard = Boolean.parseBoolean(json.getString("holidaycard"));
				} catch (Exception ex) {
				}
				pushMessage.holidayCard = holidayCard;
			}

			if (json.opt(("promo_code")) != null) {
				try {
					promoCode = json.getString("promo_code");
				} catch (Exception ex) {
				}
				pushMessage.notificationPromo = promoCode;
			}

			if(json.opt("push_uri") !=null){
				try {
					pushUri = json.getString("push_uri");
				}catch (Exception e) {
				}
				pushMessage.pushUri = pushUri;
			}

			if (json.has("type")) {
				type = json.optString("type");
				pushMessage.type = type;
				if (!TextUtils.isEmpty(type)) {
					// update_address_url is kept only when type is exactly "update_address".
					if (type.equals("update_address") && json.opt("update_address_url") != null) {
						updateAddressUrl = json.getString("update_address_url");
						pushMessage.updateAddressUrl = updateAddressUrl;
					}
				}
			}

			// Only "email_change" produces an alert title; any other type removes a stale stored
			// title, and shipundleTitle stays "".
			if (!TextUtils.isEmpty(type) && type.equals("email_change")) {
				shipundleTitle = PurpleRainApp.getLastInstance().getString(R.string.TXT_TITLE_EMAIL_VERIFICATION);
				AppPreferences.instance().putString("NOTIFICATION_ALERT_TITLE", shipundleTitle);
			} else {
				AppPreferences.instance().remove("NOTIFICATION_ALERT_TITLE");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (json.has("order_id")) {
				orderId = json.getString("order_id");
				pushMessage.orderId = orderId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String defaultTitle = context.getString(R.string.app_name);
		String richImageUrl = null;
		if (json.opt("mc") != null) {
			try {
				// A malformed "mc" is skipped silently, leaving marketingCode, richImageUrl and
				// extraText unset.
				JSONObject jsonMc = new JSONObject(json.getString("mc"));
				richImageUrl = jsonMc.optString("img_url");
				// A missing title falls back to the app name.
				defaultTitle = jsonMc.optString("title");
				if (TextUtils.isEmpty(defaultTitle))
					defaultTitle = context.getString(R.string.app_name);
				pushMessage.marketingCode = json.getString("mc");
				pushMessage.richImageUrl = richImageUrl;
				pushMessage.extraText = defaultTitle;
			} catch (Exception e) {

			}
		}
		// Registered before routing so processNotification and acknowledgeMessage can find it by
		// msgId.
		NotificationController.sharedController().addNotification(pushMessage);

		ScreenLog.d("isBackgroundForNotification", "service    " + PurpleRainApp.inBackground + "\n\n\n");
		// Branch order decides routing: ex_uri wins over every other field, and, for example, a
		// payload with both promo_code and push_uri takes only the promo branch.
		if(json.has("ex_uri")){
			acknowledgeMessage(pushMessage.msgId);
		}else if (type.equals("ShipConfirmation")) {
			Intent intent = null;

			intent = new Intent(context, StartActivity.class);
			Bundle bundle = new Bundle();

			pushMessage.messageShowActivity = OrderSummaryActivity.class.getSimpleName();
			bundle.putString("notification_info", message);
			bundle.putString("NOTIFICATION_ALERT_TITLE", shipundleTitle);
			bundle.putString("orderId", orderId);

			if (!Account.hasLogin()) {
				// "com.alnoro.jallator.workflow.pages.account.OrderSummaryActivity" becomes
				// "workflow.pages.account.OrderSummaryActivity".
				bundle.putString("ForwardPage", OrderSummaryActivity.class.getName().replace("com.alnoro.jallator.", ""));
				bundle.putInt("SelectPage", 1);
			}
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			processNotification(context, intent);
		} else if ("update_address".equals(type) && !TextUtils.isEmpty(updateAddressUrl)) {
			Intent intent = null;
			intent = new Intent(context, StartActivity.class);
			Bundle bundle = new Bundle();

			bundle.putString("notification_info", message);
			bundle.putString("NOTIFICATION_ALERT_TITLE", shipundleTitle);
			bundle.putString("update_address_url", updateAddressUrl);

			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			processNotification(context, intent);
		} else if (holidayCard) {
			Intent intent = null;
			intent = new Intent(context, StartActivity.class);
			Bundle bundle = new Bundle();

			pushMessage.messageShowActivity = MDHolidayCardActivity.class.getSimpleName();
			bundle.putString("notification_info", message);
			bundle.putString("NOTIFICATION_ALERT_TITLE", shipundleTitle);
			bundle.putBoolean("isHolidayCardNotification", true);
			pushMessage.holidayCard = true;

			if (!Account.hasLogin()) {
				bundle.putString("ForwardPage", MDHolidayCardActivity.class.getName().replace("com.alnoro.jallator.", ""));
				bundle.putInt("SelectPage", 1);
			}
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			processNotification(context, intent);
		} else if (!promoCode.isEmpty()) {
			// The promo branch starts no screen; it stores the code and reports the push as
			// handled.
			PromoCodeController.sharedController().setPromoCode(promoCode);

			final String msgId1 = pushMessage.msgId;
			// Without a task id the message is dismissed locally at once; with one it is dismissed
			// only after the server answers with result true, and the feedback source is
			// PAYLOAD_PROTECTION for last-push messages, NOTIFICATION_CENTER otherwise.
			if(TextUtils.isEmpty(pushMessage.taskId)){
				NotificationController.sharedController().markDismissed(msgId1);
				ScreenLog.d("payload_protection_feedback","SUCCESS");
			}else{
				ServerApi.getsInstance().sendPayloadProtectionFeedback(pushMessage.fromLastPush ? "PAYLOAD_PROTECTION" : "NOTIFICATION_CENTER", pushMessage.taskId, new ServerApi.ApiCallback() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response.optBoolean("result")) {
							NotificationController.sharedController().markDismissed(msgId1);
							ScreenLog.d("payload_protection_feedback","SUCCESS");
						}else if(response.optInt("error") > 0){
							ScreenLog.d("payload_protection_feedback","failed");
						}
					}

					@Override
					public void onError(JSONObject errorResponse) {
						ScreenLog.d("payload_protection_feedback","failed");
					}
				});
			}

		} else if(!TextUtils.isEmpty(pushUri)){
			Intent intent = new Intent(context, StartActivity.class);
			Bundle bundle = new Bundle();

			bundle.putString("notification_info", message);
			bundle.putString("NOTIFICATION_ALERT_TITLE", shipundleTitle);
			bundle.putString("push_uri", pushUri);

			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			processNotification(context, intent);
		} else {
			// For "campaign" (any case), getString throws when src is absent, leaving src null;
			// only a non-empty src is saved to CampaignSourceStore.
			if (type.equalsIgnoreCase("campaign")) {
				String src = null;
				try {
					src = json.getString("src");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(src != null && src.length()>0) {
					CampaignSourceStore.getInstance().saveSource(json.optString("src"), type);
				}
				pushMessage.source = src;
			}

			// The fallback intent carries only the text and title, so processNotification shows
			// the plain alert and returns.
			Intent intent = new Intent(context, StartActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("notification_info", message);
			bundle.putString("NOTIFICATION_ALERT_TITLE", shipundleTitle);
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			processNotification(context, intent);
		}
	}

	/**
	 * Uses only the extras of the given intent, never starts it; screens are launched only when
	 * the last activity is StartActivity, and each handled path acknowledges the message stored
	 * under notification_msgid. An already applied message is skipped entirely.
	 */
	public static void processNotification(final Context context, final Intent intent) {
		AppPreferences pdb = AppPreferences.instance();
		String msgId = pdb.getString("notification_msgid", null);
		PushMessage pushMessage = NotificationController.sharedController().findNotification(msgId);
		if (pushMessage != null && pushMessage.applied)
			return;

		boolean isInHomePage = false;
		if (FBYActivity.getLastPossibleActivity() != null && FBYActivity.getLastPossibleActivity() instanceof StartActivity)
			isInHomePage = true;
		final Bundle bundle = intent.getExtras();
		if (null != bundle) {
			ScreenLog.d("GCMIntentService", "processNotification--->bundle : not null");
			String msg = null;
			String title = null;
			// 处理HolidayCard 相关的 notification
			if (bundle.containsKey("isHolidayCardNotification") && Account.hasLogin()) {

				MDCardCacheManager.getInstance().setHolidaySource(MyDealsSource.push_notification);
				// Start see your new holiday card
				Intent intentMyDeals = new Intent(ActivityNavigator.getCurrentContext(), MDHolidayCardActivity.class);
				intentMyDeals.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
				if (isInHomePage) {
					context.startActivity(intentMyDeals);
				}
				msg = AppPreferences.instance().getString("notification_info", null);
				// Acknowledged and returned even when not on the home page, so the card screen is
				// then never opened for this push.
				acknowledgeMessage(msgId);
				return;
			}

			// 处理msg相关的notification
			if (bundle.containsKey("notification_info")) {
				msg = bundle.getString("notification_info");
				title = bundle.getString("NOTIFICATION_ALERT_TITLE", "");
				ScreenLog.i("GCMIntentService", "processNotification: " + msg);

				// The address editing screen opens only on the home page; the alert logic below
				// still runs.
				if (bundle.containsKey("update_address_url") && !TextUtils.isEmpty(bundle.getString("update_address_url"))) {
					Intent dIntent = new Intent(ActivityNavigator.getCurrentContext(), FBYShippingAddressEditingOnWebActivity.class);
					dIntent.putExtra("update_address_url", bundle.getString("update_address_url"));
					if (isInHomePage) {
						context.startActivity(dIntent);
					}
				}

				// The alert is shown at most once until processLastPushinPO clears the flag.
				if (!AppPreferences.instance().getBoolean("hasShownNotificationDialog", false)) {
					// Payloads with push_uri, or with orderId unless isLaunchedByNotification is
					// false, continue to the later sections; all others show the plain alert and
					// return.
					if (bundle.containsKey("push_uri")
							|| (bundle.containsKey("orderId") && (!bundle.containsKey("isLaunchedByNotification")
							|| bundle.getBoolean("isLaunchedByNotification")))) {
						// A push_uri containing "jump" gets no alert here unless it also contains
						// contact_us or account_settings; for "a/jump/home" only the deep link
						// below runs.
						if (bundle.containsKey("push_uri") && (!bundle.getString("push_uri").contains("jump") || bundle.getString("push_uri").contains("contact_us") || bundle.getString("push_uri").contains("account_settings"))) {
							if (bundle.getString("push_uri").contains("contact_us") || bundle.getString("push_uri").contains("account_settings")) {
								final String titleCopy = title;
								final String msgCopy = msg;
								// For contact_us and account_settings the alert is deferred by
								// 1000 ms through the app's postDelayed.
								PurpleRainApp.getLastInstance().postDelayed(new Runnable() {
									@Override
									public void run() {
										showNotificationAlert(context, msgId, titleCopy, msgCopy);
									}
								}, 1000L);
							} else {
								showNotificationAlert(context, msgId, title, msg);
							}
						}
					} else {
						showNotificationAlert(context, msgId, title, msg);
						return;
					}
				}
			}

			// 处理OrderId对应的Order Summary Page
			if (bundle.containsKey("orderId")) {
				String orderId = bundle.getString("orderId");
				if (orderId != null && orderId.length() > 0) {
					// Signed-in users get the order summary; others get sign-in with ForwardPage
					// and SelectPage 1. Off the home page a non-empty message is shown as an alert
					// instead.
					if (Account.hasLogin()) {
						Intent dIntent = new Intent(ActivityNavigator.getCurrentContext(), OrderSummaryActivity.class);
						if (msg != null) {
							dIntent.putExtra("notification_info", msg);
						}
						dIntent.putExtra("orderId", orderId);

						if (isInHomePage) {
							context.startActivity(dIntent);
						} else {
							if (!TextUtils.isEmpty(msg))
								showNotificationAlert(context, msgId, title, msg);
						}
					} else {
						Intent dIntent = new Intent(ActivityNavigator.getCurrentContext(), SigninActivity.class);
						Bundle b = new Bundle();
						b.putString("notification_info", msg);
						b.putString("orderId", orderId);
						b.putString("ForwardPage", OrderSummaryActivity.class.getName().replace("com.alnoro.jallator.", ""));
						b.putInt("SelectPage", 1);
						dIntent.putExtras(b);
						dIntent.addCategory(Intent.CATEGORY_DEFAULT);

						if (isInHomePage) {
							context.startActivity(dIntent);
						} else {
							if (!TextUtils.isEmpty(msg))
								showNotificationAlert(context, msgId, title, msg);
						}
					}
					// Acknowledged whether a screen opened, an alert was shown or nothing
					// happened.
					acknowledgeMessage(msgId);
				}
			}

			// 处理推送来的要跳到应用内的某个界面
			if (bundle.containsKey("push_uri") && isInHomePage) {
				String push_uri = bundle.getString("push_uri");
				DeepLinkManager.sharedController().handleDeepLink(push_uri, DeepLinkManager.DeepLinkSource.PUSH);
				DeepLinkManager.sharedController().openPendingUpsell(FBYActivity.getLastPossibleActivity(), UpsellManager.UpsellSource.PCU_FROM_DEEPLINK, isInHomePage);
				DeepLinkManager.sharedController().openDeepLink(FBYActivity.getLastPossibleActivity(), push_uri);
				acknowledgeMessage(msgId);
			}

		} else {
			ScreenLog.d("GCMIntentService", "processNotification--->bundle : null");
			// With no extras, the dialog decision is handed to NotificationController for the
			// stored message id.
			NotificationController.willShownNotificationDialog(FBYActivity.getLastPossibleActivity(), msgId);
		}
	}

	/**
	 * Sets the shown flag and acknowledges even when msg is empty, so an empty message is marked
	 * handled without any screen.
	 */
	private static void showNotificationAlert(Context context, String msgId, String title, String msg) {
		AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
		acknowledgeMessage(msgId);
		if (TextUtils.isEmpty(msg)) {
			return;
		}

		if (!TextUtils.isEmpty(msg)) {
			Intent dIntent = new Intent(ActivityNavigator.getCurrentContext(), NotificationAlert.class);
			Bundle b = new Bundle();
			b.putString("notification_info", msg);
			if (!TextUtils.isEmpty(title)) {
				b.putString("NOTIFICATION_ALERT_TITLE", title);
			}
			dIntent.putExtras(b);
			dIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(dIntent);
		}
	}

	/**
	 * Empty ids are ignored; the message is looked up before it is acknowledged, and initialized
	 * becomes true only for a found message not from the last-push path.
	 */
	private static void acknowledgeMessage(String msgId) {
		if (!TextUtils.isEmpty(msgId)) {
			PushMessage pushMessage = NotificationController.sharedController().findNotification(msgId);
			NotificationController.sharedController().acknowledgeNotification(msgId);
			NotificationController.initialized = (pushMessage != null ? !pushMessage.fromLastPush : false);
		}
	}

	/**
	 * True when any query parameter name equals ex_uri, ignoring case.
	 */
	public static boolean isExternalUrl(String url) {
		HashMap<String, String> params = GsonModule.UrlParser.urlGetParameters(url);
		for (String key : params.keySet()) {
			if (key.equalsIgnoreCase("ex_uri"))
				return true;
		}
		return false;
	}

	/**
	 * Opens ex_uri with ACTION_VIEW and reports the push as handled only after startActivity
	 * succeeds; with a task_id, dismissal waits for a server result of true.
	 */
	public static void ProcessExternalUrlJump(String url, final Activity activity, String TAG) {
		HashMap<String, String> params = GsonModule.UrlParser.urlGetParameters(url);
		String ex_uri = params.get("ex_uri");
		final String msgId = params.get("msg_id");
		String taskId = params.get("task_id");

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(ex_uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			activity.startActivity(intent);

			if(TextUtils.isEmpty(taskId)){
				NotificationController.sharedController().markDismissed(msgId);
				ScreenLog.d("payload_protection_feedback","SUCCESS");
			}else{
				ServerApi.getsInstance().sendPayloadProtectionFeedback("NOTIFICATION_CENTER", taskId, new ServerApi.ApiCallback() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response.optBoolean("result")) {
							NotificationController.sharedController().markDismissed(msgId);
							ScreenLog.d("payload_protection_feedback","SUCCESS");
						}else if(response.optInt("error") > 0){
							ScreenLog.d("payload_protection_feedback","failed");
						}
					}

					@Override
					public void onError(JSONObject errorResponse) {
						ScreenLog.d("payload_protection_feedback","failed");
					}
				});
			}
		} catch (ActivityNotFoundException e) {
			// No app can handle the URI, so the message is neither dismissed nor reported.
			ScreenLog.e(TAG, "openStore--->no market app found!");
		}
	}
}
