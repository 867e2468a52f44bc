/*
 * Manages Android notification channels and a persisted list of received push messages. The
 * singleton's constructor creates the default channel once; static helpers create, update or
 * delete channels by id. Incoming messages are merged into a shared static list, newest first,
 * which saveNotifications writes to preferences as a string set and loadNotifications rebuilds
 * sorted by timestamp. acknowledgeNotification marks a message applied and reports it either
 * locally or through ServerApi, and willShownNotificationDialog uses these to show a stored
 * notification alert once, on the page the message targets.
 */
package com.alnoro.jallator;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.NotificationAlert;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class NotificationController {
    private static NotificationController instance;
    /**
     * Static and shared by every caller; only loadNotifications fills it from storage, so lookups
     * find stored messages only after that has run.
     */
    private static ArrayList<PushMessage> notifications = new ArrayList<>();
    public static boolean initialized = false;

    /**
     * On API 26 (Android O) and later it registers the default channel, whose id
     * getDefaultChannelId also returns; earlier versions have no channels and skip this.
     */
    private NotificationController () {
        // create the default channel
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationManager mNotificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
          CharSequence name = (CharSequence)PurpleRainApp.getLastInstance().getString(R.string.APP_DEFAULT_CHANNEL_NAME);
          final String id = "channel_type_default";
          int importance = NotificationManager.IMPORTANCE_DEFAULT;
          NotificationChannel mChannel = new NotificationChannel(id, name, importance);
          mChannel.enableLights(true);
          mChannel.setDescription("");
          mChannel.setLightColor(Color.GREEN);
          mChannel.enableVibration(true);
          // Alternating off and on durations in milliseconds, as Android vibration patterns take
          // them, starting with an off period.
          mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
          mNotificationManager.createNotificationChannel(mChannel);
      }
    }

    public static NotificationController sharedController() {
        if (instance == null) {
            instance = new NotificationController();
        }
        return instance;
    }
    /**
     * Creates the offers channel only when the system does not already have it, so an existing
     * channel is left as it is; the id is returned on every API level, including those without
     * channels.
     */
    public String ensureOffersPromotionsChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationManager mNotificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
          NotificationChannel channel = mNotificationManager.getNotificationChannel("channel_type_offers_promotions");
          if (channel == null) {
            NotificationController.createNotificationChannel(AppResources.getString(R.string.OFFERS_PROMOTIONS_TITLE),
                                                             "channel_type_offers_promotions",
                                                             "default",
                                                             AppResources.getString(R.string.OFFERS_PROMOTIONS_DESC));
          }
        }
        return "channel_type_offers_promotions";
    }

    /**
     * Returns true only on API 26 and later when no exception occurs. For an existing id it
     * compares the name exactly and the description ignoring case, and if either differs deletes
     * and recreates the channel from the same object, keeping its importance. A new channel maps
     * the level: high to default, urgent to high, medium to low, low to minimum, anything else to
     * default; for example "Medium" gives IMPORTANCE_LOW.
     */
    public static boolean createNotificationChannel(String name, String id, String importanceLevel, String description) {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel(id);
                if (mChannel != null) {
                  boolean updateChannel = false;
                  if (!name.equals(mChannel.getName())) {
                    mChannel.setName(name);
                    updateChannel = true;
                  }
                  if (description.compareToIgnoreCase(mChannel.getDescription()) != 0) {
                    mChannel.setDescription(description);
                    updateChannel = true;
                  }
                  if (updateChannel) {
                    mNotificationManager.deleteNotificationChannel(id);
                    mNotificationManager.createNotificationChannel(mChannel);
                  }
                } else {
                  int importance = NotificationManager.IMPORTANCE_DEFAULT;
                  if (importanceLevel.equalsIgnoreCase("high")) {
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                  } else if (importanceLevel.equalsIgnoreCase("urgent")) {
                    importance = NotificationManager.IMPORTANCE_HIGH;
                  } else if (importanceLevel.equalsIgnoreCase("medium")) {
                    importance = NotificationManager.IMPORTANCE_LOW;
                  } else if (importanceLevel.equalsIgnoreCase("low")) {
                    importance = NotificationManager.IMPORTANCE_MIN;
                  }
                  mChannel = new NotificationChannel(id, name, importance);
                  mChannel.setDescription(description);
                  mChannel.enableLights(true);
                  mChannel.setLightColor(Color.GREEN);
                  mChannel.enableVibration(true);
                  mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                  mNotificationManager.createNotificationChannel(mChannel);
                }
                ret = true;
            } catch (Exception e) {
              AppLogger.error(e.toString());
            }
        }
        return ret;
    }

    /**
     * Deletes each listed channel id that currently exists, including the default and offers
     * channels and one named by the app name string; a failure on one id is logged and the loop
     * goes on to the next.
     */
    public static void deleteNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // delete every known channel
          ArrayList<String> channelsToRemove = new ArrayList<String>();
          channelsToRemove.add(PurpleRainApp.getLastInstance().getString(R.string.app_name));
          channelsToRemove.add("channel_type_account_info");
          channelsToRemove.add("channel_type_order_info");
          channelsToRemove.add("channel_type_reward");
          channelsToRemove.add("channel_type_new_premade_books");
          channelsToRemove.add("channel_type_free_item_expiry");
          channelsToRemove.add("channel_type_promotions");
          channelsToRemove.add("channel_type_new_apps");
          channelsToRemove.add("channel_type_default");
          channelsToRemove.add("channel_type_shipping_and_free");
          channelsToRemove.add("channel_type_offers_promotions");
          channelsToRemove.add("channel_type_other_apps");
          for (String channelName : channelsToRemove) {
            NotificationManager mNotificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            try {
              NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelName);
              if (mChannel != null) {
                mNotificationManager.deleteNotificationChannel(mChannel.getId());
              }
            } catch (Exception e) {
              AppLogger.error(e.toString());
            }
          }


      }
    }

    /**
     * Merges by isSameMessage: an existing entry keeps applied once it is true (true stays true
     * even if the new message says false) and takes fromLastPush from the new message; otherwise
     * the message is inserted at index 0 so the list reads newest first. Every call persists the
     * whole list.
     */
    public void addNotification(PushMessage msg) {
        boolean found = false;
        for (PushMessage n : notifications) {
            if (n.isSameMessage(msg)) {
                found = true;
                if (!n.applied) {
                    n.applied = msg.applied;
                }
                n.fromLastPush = msg.fromLastPush;
                break;
            }
        }
        if (!found) {
            notifications.add(0, msg);
        }
        saveNotifications();
    }

    /**
     * Linear search by isMsgId returning the first match; an empty or null id returns null without
     * searching.
     */
    public PushMessage findNotification(String id) {
        if (TextUtils.isEmpty(id))
            return null;
        for (PushMessage n : notifications) {
            if (n.isMsgId(id)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Unlike the other lookups this does not stop at the first match: every entry with the id gets
     * feedbackSucceeded set, and the list is saved once per match.
     */
    public void markDismissed(String id) {
        if (TextUtils.isEmpty(id))
            return;

        for (PushMessage n : notifications) {
            if (n.isMsgId(id)) {
                n.feedbackSucceeded = true;
                saveNotifications();
            }
        }
    }

    /**
     * Only the first entry with the id is handled, and only if it is not yet applied. With no
     * taskId it is marked dismissed at once; with a taskId the server is told, labelled
     * PAYLOAD_PROTECTION for a message from the last push and NOTIFICATION_CENTER otherwise. The
     * list is saved even when no entry matches.
     */
    public void acknowledgeNotification(String id) {
        if (TextUtils.isEmpty(id))
            return;

        for (final PushMessage n : notifications) {
            if (n.isMsgId(id)) {
                if (!n.applied) {
                    n.applied = true;
                    if (!n.feedbackSucceeded) {
                        if (TextUtils.isEmpty(n.taskId)) {
                            NotificationController.sharedController().markDismissed(id);
                            ScreenLog.debug("payload_protection_feedback", "SUCCESS");
                        } else {
                            String source = "NOTIFICATION_CENTER";
                            if (n.fromLastPush)
                                source = "PAYLOAD_PROTECTION";
                            // Asynchronous: dismissal happens only in onSuccess, so after onError
                            // the message stays applied but undismissed, and because applied is
                            // already true a later call does not send again.
                            ServerApi.getsInstance().sendPayloadProtectionFeedback(source, n.taskId, new ServerApi.ApiCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    // Mark dismissed when server response
                                    NotificationController.sharedController().markDismissed(id);
                                    // Dismissal above happens for any successful response; result
                                    // and error only choose the log text, and a response with
                                    // neither logs nothing.
                                    if (response.optBoolean("result")) {
                                        ScreenLog.debug("payload_protection_feedback", "SUCCESS");
                                    } else if (response.optInt("error") > 0) {
                                        ScreenLog.debug("payload_protection_feedback", "failed");
                                    }
                                }

                                @Override
                                public void onError(JSONObject errorObject) {
                                    ScreenLog.debug("payload_protection_feedback", "failed");
                                }
                            });
                        }
                    }
                }

                break;
            }
        }
        saveNotifications();
    }

    /**
     * True if any stored entry matching msg by isSameMessage has been applied; the argument's own
     * applied flag is not consulted.
     */
    public boolean isAcknowledged(PushMessage msg) {
        for (PushMessage n : notifications) {
            if (n.isSameMessage(msg) && n.applied)
                return true;
        }
        return false;
    }

    // save received notifications to persistent storage
    public void saveNotifications() {
        // Iterates from the end so entries are serialized oldest first, though the string set then
        // drops that order and merges identical strings; loadNotifications restores the order by
        // sorting.
        try {
            ArrayList<String> list = new ArrayList<String>();
            for (int i = notifications.size() - 1; i >= 0; i--) {
                list.add(notifications.get(i).toJsonString());
            }

            boolean ret = false;
            HashSet<String> addedNotificationSet = new HashSet<String>();
            // An empty list writes nothing, so the previously stored set stays in preferences and
            // comes back on the next load.
            if (list.size() > 0) {
                ret = Collections.addAll(addedNotificationSet, list.toArray(new String[0]));
                if (ret) {
                    AppPreferences.instance().putStringSet("NotificationList", addedNotificationSet);
                }
            }
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }
    }

    // load recorded notifications from persistent storage
    public void loadNotifications() {

        // Replaces the in-memory list with the stored set; strings that PushMessage.fromJsonString
        // turns into null are skipped.
        Set<String> ref = AppPreferences.instance().getStringSet("NotificationList", new HashSet<String>());
        if (ref == null)
            return;

        notifications.clear();
        Iterator<String> itr = ref.iterator();
        ArrayList<String> reference = new ArrayList<String>();
        while (itr.hasNext()) {
            reference.add(itr.next());
        }
        for (int i = 0; i < reference.size(); i++) {
            String notificationListString = reference.get(i);
            PushMessage msg =PushMessage.fromJsonString(notificationListString);
            if (msg != null) {
                notifications.add(msg);
            }
        }
        if (notifications.size() > 0) {
            // Sorts newest first, matching the order addNotification keeps by inserting at the
            // front.
            Collections.sort(notifications, timeComparator);
        }
    }

    /**
     * Shows the pending alert at most once: once an alert has been started,
     * hasShownNotificationDialog blocks every later call. With a message id, a plain message that
     * did not come from the last push is acknowledged first, always when it has no target page,
     * otherwise only when the current activity's simple class name matches the target. A message
     * with a target page shows the alert only on that activity; elsewhere it returns with the
     * stored info kept, so a later call on the right page can still show it.
     */
    public static void willShownNotificationDialog(final Activity currentActivity, String notiMsgId) {
		
        boolean hasShown = AppPreferences.instance().getBoolean("hasShownNotificationDialog",false);
        if(!hasShown) {
            String notification_info = AppPreferences.instance().getString("notification_info", null);
            if(!TextUtils.isEmpty(notification_info)) {
                notification_info = AppPreferences.instance().getString("notification_info", null);
                String notiTitle = AppPreferences.instance().getString("NOTIFICATION_ALERT_TITLE", "");
                String activityPage = "";
                if (!TextUtils.isEmpty(notiMsgId)) {
                    PushMessage msg = NotificationController.sharedController().findNotification(notiMsgId);
                    if (msg != null)
                        activityPage = msg.messageShowActivity;
                    if (TextUtils.isEmpty(activityPage)) {
                        if (msg != null && !msg.fromLastPush && NotificationController.sharedController().isPlainNotification(msg)) {
                            // ack the cmsg before the alert is shown
                            NotificationController.sharedController().acknowledgeNotification(notiMsgId);
                        }
                    } else {
                            if (msg != null && !msg.fromLastPush && NotificationController.sharedController().isPlainNotification(msg) && currentActivity.getClass().getSimpleName().equalsIgnoreCase(msg.messageShowActivity)) {
                                // when target page is same with current activity, acknowledge the msg
                                NotificationController.sharedController().acknowledgeNotification(notiMsgId);
                            }
                    }
                }
                if (TextUtils.isEmpty(notification_info)) {
                    return;
                }

                // Reached with no message id, an id not in the list, or a message without a target
                // page; a message whose target page is set goes to the else branch instead.
                if (TextUtils.isEmpty(activityPage)) {
                    // show notification if there is no target page
                    Intent intentNotificationShow = new Intent(ActivityNavigator.getCurrentContext(), NotificationAlert.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("notification_info", notification_info);
                    if (!TextUtils.isEmpty(notiTitle)) {
                        bundle.putString("NOTIFICATION_ALERT_TITLE", notiTitle);
                    }
                    intentNotificationShow.putExtras(bundle);
                    intentNotificationShow.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    currentActivity.startActivity(intentNotificationShow);
                    // Setting the flag and clearing the stored info after starting the alert keeps
                    // the same alert from being shown again.
                    AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
                    AppPreferences.instance().putString("notification_info", null);
                } else {
                    // The comparison uses the simple class name and ignores case, so a target
                    // written in lower case still matches the activity class.
                    if (!currentActivity.getClass().getSimpleName().equalsIgnoreCase(activityPage))
                        return;
                    // show notification if current activity is the same one with target page
                    Intent intentNotificationShow = new Intent(ActivityNavigator.getCurrentContext(), NotificationAlert.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("notification_info", notification_info);
                    if (!TextUtils.isEmpty(notiTitle)) {
                        bundle.putString("NOTIFICATION_ALERT_TITLE", notiTitle);
                    }
                    intentNotificationShow.putExtras(bundle);
                    intentNotificationShow.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    currentActivity.startActivity(intentNotificationShow);
                    AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
                    AppPreferences.instance().putString("notification_info", null);
                }

            }
        }
    }

    /**
     * Orders newest first by timestamps parsed as longs, with an empty timestamp sorting after the
     * other one; for example "200" comes before "100". Timestamps must be numeric strings, as
     * Long.valueOf throws on anything else and that exception leaves the sort.
     */
    private Comparator<PushMessage> timeComparator = new Comparator<PushMessage>() {
        public int compare(PushMessage o1, PushMessage o2) {
            return compareByTimestamp(o1, o2);
        }

        public int compareByTimestamp(PushMessage e1, PushMessage e2) {
            if (TextUtils.isEmpty(e1.timestamp)) {
                return 1;
            }
            if (TextUtils.isEmpty(e2.timestamp)) {
                return -1;
            }
            Long long1 = Long.valueOf(e1.timestamp);
            Long long2 = Long.valueOf(e2.timestamp);
            if (long1 > long2)
                return -1;
            if (long1.equals(long2))
                return 0;
            return 1;
        }
    };

    // return false when the push message carries any extra action data
    public boolean isPlainNotification(PushMessage msg) {
        // A null message counts as plain; willShownNotificationDialog checks for null before
        // calling, so that path does not reach here.
        if (msg == null)
            return true;
        if (!TextUtils.isEmpty(msg.updateAddressUrl))
            return false;
        if (!TextUtils.isEmpty(msg.notificationPromo))
            return false;

        if (!TextUtils.isEmpty(msg.pushUri))
            return false;

        return true;
    }

    /**
     * Same id the constructor registers the default channel under.
     */
    public String getDefaultChannelId() {
        return "channel_type_default";
    }
}
