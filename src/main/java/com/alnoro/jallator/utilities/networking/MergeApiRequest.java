/*
 * Sends one POST to the multi-data URL that bundles several kinds of data, named by the keys list
 * ("register", "ab", "preferences", "customer"), and hands each part of the reply to its handler.
 * requestMergedData filters the keys and builds client_params and the multiple_data body. It then
 * runs the call on an RxJava io thread and delivers each reply on the main thread. Static fields
 * carry state across calls: the last request time for throttling, whether a register call is
 * already pending, whether the AB timeout has passed, and whether the countdown and relaunch flags
 * still need to be sent. Only a register call made while no earlier one is pending is retried,
 * with growing waits.
 */
package com.alnoro.jallator.utilities.networking;

import android.text.TextUtils;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTestHelper;
import com.alnoro.jallator.info.PriceLoadCallback;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MergeApiRequest {

  /**
   * Set once a request containing "register" starts; a later call that sees it already true does
   * not retry.
   */
  private static boolean registerPending = false;
  /**
   * Updated only when a call passes resetTime, so throttling is measured from the last such call.
   */
  private static long lastRequestTime = 0;

  /**
   * Becomes true 4 s after the first AB attempt; from then on no request id is generated and AB
   * timing is not tracked.
   */
  private static boolean abTimeoutReached = false;
  /**
   * is_start_timeout_countdown goes out with the first request that reaches that step, and the
   * flag is then cleared.
   */
  private static boolean timeoutCountdownPending = true;

  /**
   * is_relaunch is "1" until a register reply succeeds.
   */
  private static boolean isRelaunch = true;

  private static MergeApiRequest instance = null;

  private MergeApiRequest() {}

  /**
   * The instance holds only the preferences callback; all other state is static.
   */
  public static MergeApiRequest getInstance() {
    if (instance == null) {
      synchronized (MergeApiRequest.class) {
        if (instance == null) {
          instance = new MergeApiRequest();
        }
      }
    }
    return instance;
  }

  private PriceLoadCallback preferences;

  public void setPreferences(PriceLoadCallback preferences) {
    this.preferences = preferences;
  }

  /**
   * Same as requestMergedData with isForeground false.
   */
  public void requestMerged(boolean resetTime, boolean ignoreShortTime, List<String> keys, final ServerApi.ApiCallback callBack) {
    requestMergedData(resetTime, ignoreShortTime, false, keys, callBack);

  }

  /**
   * keys is changed in place: entries are removed and the list is later trimmed to "register". It
   * must therefore be a modifiable list, and the caller sees the changes. Nothing is sent when no
   * country code is saved.
   */
  public void requestMergedData(boolean resetTime, boolean ignoreShortTime, boolean isForeground, List<String> keys, final ServerApi.ApiCallback callBack) {
    if (TextUtils.isEmpty(LocaleManager.sharedManager().getSavedCountryCode())) {
      ScreenLog.error("merge api", "cancel this request because country is empty");
      return;
    }
    long currentTimeMills = System.currentTimeMillis();
    // The call is dropped only when ignoreShortTime is set. For example, a last reset at 10000 ms
    // and now 11500 ms gives 1500 < 2000, so the call is skipped.
    if (ignoreShortTime && currentTimeMills - lastRequestTime < 2000) {
      ScreenLog.error("merge api", "neglect this request because it is too close with last request.");
      return;
    }
    DebugLog.Tracer.printStacktrace("merge api ==> Async Start");
    if (resetTime) {
      lastRequestTime = currentTimeMills;
    }
    // This snapshot is taken before the call marks register as pending. The first register call
    // therefore keeps retrying, and later ones made while it is pending do not.
    final boolean registerPending = this.registerPending;
    if (keys.contains("register")) {
      this.registerPending = true;
      if (PromoOverlayManager.requestStartTime == 0) {
        PromoOverlayManager.requestStartTime = currentTimeMills;
      }
    }
    final String url = ServerUrls.urlGetMultiData();
    final HashMap<String, String> query = ServerApi.getMethodNameQueryMap(url);
    final HashMap<String, String> data = new HashMap<>();
    ServerApi.addSessionKeyIfHave(data);
    final long startTime = System.currentTimeMillis();
    String requestId = null;
    // An upper-case UUID request id is made when "ab" was in the list on entry and the AB timeout
    // has not passed. It drives the timing records and the 4 s timeout check.
    if (keys.contains("ab")) {
      if(FPABTestHelper.updateFailed) keys.remove("ab");
      if (!abTimeoutReached) {
        requestId = UUID.randomUUID().toString().toUpperCase();
      }
    }
    final String rId = requestId;
    JSONObject clientParams = ClientParamBuilder.getClientParam(requestId, isForeground);
    // The flag is cleared only after the put succeeds.
    if (timeoutCountdownPending) {
      try {
        clientParams.put("is_start_timeout_countdown", "1");
        timeoutCountdownPending = false;
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if (keys.contains("register")) {
      try {
        clientParams.put("is_relaunch", isRelaunch ? "1" : "0");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    data.put("client_params", clientParams.toString());
    data.put("experiment_names", ClientParamBuilder.getExperimentNames(!abTimeoutReached).toString());
    // when no login and no session key skip request customer infor
    if (keys.contains("customer") && TextUtils.isEmpty(Account.getSessionKey())) {
      keys.remove("customer");
    }
    final AtomicInteger retryTime = new AtomicInteger(0);
    final AtomicBoolean result = new AtomicBoolean(false);
    boolean needRefreshPrefs = false;
    // When other keys are present, preferences are fetched by a separate delayed request instead
    // of the merged one; a lone "preferences" key is still sent here.
    if (keys.contains("preferences") && keys.size() > 1) {
      // Refresh preferences if we are not calling only the preferences
      refreshPreferences();
      keys.remove("preferences");
      needRefreshPrefs = true;
    }

    if (keys.contains("customer")){
      // Cleared again when repeating stops or on error.
      Account.isUpdating = true;
    }
    final boolean finalNeedRefreshPrefs = needRefreshPrefs;
    // Each run of this callable is one attempt; repeatUntil resubscribes to run it again, and
    // retryTime counts the attempts.
    io.reactivex.Observable<JSONObject> observable = io.reactivex.Observable.fromCallable(new Callable<JSONObject>() {
              @Override
              public JSONObject call() throws Exception {
                ScreenLog.debug("test", "call retryTime = " + retryTime.get());
                JSONObject jsonObject = null;

                try {
                  // Wait before each retry
                  if (retryTime.get() == 1) {
                    // The second attempt waits 2 s and every later one waits 30 s. Sleeping here
                    // blocks only the io scheduler thread the callable runs on.
                    Thread.sleep(2000);
                  } else if (retryTime.get() > 1) {
                    Thread.sleep(30000);
                  }
                  ScreenLog.debug("test retry", "retrytime = " + retryTime.get() + " currentTime = " + System.currentTimeMillis());
                  // If it's AB testing and this first time, let's track the start time
                  if (retryTime.get() == 0 && !TextUtils.isEmpty(rId)) {
                    ApiTimingTracker.getInstance().recordStartTiming(ServerUrls.urlGetMultiData(), startTime, rId);
                    // After 4 s the tracker is asked whether this request id was marked finished,
                    // which only the end and complete records do. The result is reported as
                    // Timeout or OK, and abTimeoutReached is set either way.
                    PurpleRainApp.getLastInstance().postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if (!ApiTimingTracker.getInstance().isRequestFinished(ServerUrls.urlGetMultiData() + "_" + rId)) {
                          ServerApi.getsInstance().trackMarketCollectResult("Timeout", null);
                        } else {
                          ServerApi.getsInstance().trackMarketCollectResult("OK", null);
                        }
                        ScreenLog.debug("Home AB timeout result", (System.currentTimeMillis() - startTime) + "");
                        abTimeoutReached = true;
                      }
                    },4000);
                  }
                  // Remove the AB key from the request if its update has failed.
                  try {
                    if (keys.contains("ab") && FPABTestHelper.updateFailed) {
                      keys.remove("ab");
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  // The session key is re-read on every attempt, so a login or logout between
                  // retries changes what is sent. Without a session, the customer part is dropped.
                  if(Account.hasLogin() && !TextUtils.isEmpty(Account.getSessionKey())) {
                    data.put(ServerUrls.sessionKeyParam, Account.getSessionKey());
                  }else {
                    data.remove(ServerUrls.sessionKeyParam);
                    if (keys != null) {
                      if (keys.contains("customer"))
                        keys.remove("customer");
                    }
                  }

                  // Rebuilt on each attempt because keys may have been trimmed since the last one.
                  data.put("multiple_data", buildRefreshParams(keys));
                  jsonObject = ServerApi.getsInstance().postSync(query, data);
                  if (jsonObject != null) {
                    // Success needs the reply's result flag to be true; a missing flag counts as
                    // failure.
                    if (LegacyUtils.optBoolean(jsonObject, HttpHelper.KEY_RESULT, false)) {
                      result.set(true);
                    }
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                } finally {
                  // Counted in finally, so an attempt that threw still advances the wait schedule
                  // and the cap.
                  retryTime.getAndIncrement();
                }
                // RxJava 2 does not accept null emissions, so when no reply arrives the object
                // from handleJsonException is emitted instead.
                return jsonObject != null ? jsonObject : HttpHelper.handleJsonException();
              }

            }

    ).repeatUntil(new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() throws Exception {
        boolean stop =false;
        synchronized (keys) {
          // Repeats only while all of these hold: this call owns the register retry, the list
          // still asks for "register", no attempt has succeeded, retryTime ≤ 21, and stopRetry is
          // false. That allows at most 22 attempts, with waits of 2 s + 20 × 30 s = 602 s.
          // Requests that do not meet these conditions run once.
          if (!(!registerPending && keys.contains("register") && !result.get() && retryTime.get() <= 21) || PurpleRainApp.stopRetry) {
            stop =true;
          }
        }
        // Preferences that were split off at the start are fetched again before each retry.
        if (!stop && finalNeedRefreshPrefs) {
          refreshPreferences();
        }
        if(stop && keys!=null){
          if (keys.contains("customer"))
            Account.isUpdating = false;
        }
        return stop;
      }
    }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    io.reactivex.disposables.CompositeDisposable disposable = new io.reactivex.disposables.CompositeDisposable();
    // Runs on the main thread for each attempt's reply.
    disposable.add(observable.subscribe(new Consumer<JSONObject>() {
      @Override
      public void accept(JSONObject jsonObject) throws Exception {
        if (result.get()) {
          // Timing and AB tracking happen only when retryTime is 1, that is, when the reply came
          // from the first attempt.
          if (retryTime.get() == 1 && !TextUtils.isEmpty(rId)) {

            long endTime = System.currentTimeMillis();
            ApiTimingTracker.getInstance().recordEndTiming(ServerUrls.urlGetMultiData(), endTime, "success", rId);
            ApiTimingTracker.getInstance().recordCompleteTiming(ServerUrls.urlGetMultiData(), "success", startTime, endTime, rId);
            if (!TextUtils.isEmpty(rId)) {
              TrackerHelper.track4in1ABTest(PurpleRainApp.getLastInstance().timeSince(startTime), PurpleRainApp.getLastInstance().getAbTestInfo(), true);

            }
          }

          if (jsonObject.optJSONObject("register") != null) {
            JSONObject json = jsonObject.optJSONObject("register");
            try {
              // The nested object receives the result flag of the whole reply before it is passed
              // on.
              json.put(HttpHelper.KEY_RESULT, true);
            } catch (Exception e) {
              e.printStackTrace();
            }
            PromoOverlayManager.getInstance().handlePromoResponse(json);
            isRelaunch = false;
          }
          if (jsonObject.optJSONObject("preferences") != null) {
            DeveloperPreferences.onUpdateSuccess(true, jsonObject.optJSONObject("preferences"), preferences);
          }
          if (jsonObject.optJSONObject("ab") != null) {
            FPABTestHelper.onUpdateSuccess(jsonObject.optJSONObject("ab"));
            FPABTestHelper.setIsReady(true);
          }
          // The customer part counts as success only with a non-empty object and a session key.
          // Otherwise it fails with that object, or with the one from handleJsonException when the
          // object is absent.
          if (keys.contains("customer")) {
            JSONObject customerObj = jsonObject.optJSONObject("customer");
            // if we received session key for customer call and we have something in customer object call onUpdateSuccess
            if (customerObj != null && customerObj.length() > 0 && !TextUtils.isEmpty(Account.getSessionKey())) {
              try {
                customerObj.put(HttpHelper.KEY_RESULT, true);
              } catch (Exception e) {
                e.printStackTrace();
              }
              Account.onUpdateSuccess(customerObj);
            } else {
              Account.onUpdateFailed(customerObj != null ? customerObj : HttpHelper.handleJsonException());
            }
          }
          ScreenLog.debug("merge api", "Async request Success");
          if (callBack != null) {
            callBack.onSuccess(jsonObject);
          }
          // Disposing ends the chain, so no further attempt runs after a success.
          disposable.dispose();
        } else {
          if (retryTime.get() == 1 && !TextUtils.isEmpty(rId)) {

            long endTime = System.currentTimeMillis();
            ApiTimingTracker.getInstance().recordEndTiming(ServerUrls.urlGetMultiData(), endTime, "fail", rId);
            ApiTimingTracker.getInstance().recordCompleteTiming(ServerUrls.urlGetMultiData(), "fail", startTime, endTime, rId);
            if (!TextUtils.isEmpty(rId)) {
              TrackerHelper.track4in1ABTest(PurpleRainApp.getLastInstance().timeSince(startTime), PurpleRainApp.getLastInstance().getAbTestInfo(), false);

            }
          }

          if (keys.contains("register")) {
            PromoOverlayManager.getInstance().handlePromoResponse(jsonObject);
          }
          if (keys.contains("preferences")) {
            DeveloperPreferences.onUpdateFailed(jsonObject);
          }
          if (keys.contains("customer")) {
            Account.onUpdateFailed(jsonObject);
          }
          if (keys.contains("ab")){
            FPABTestHelper.onUpdateFailed();
          }
          ScreenLog.error("merge api", "Async request Failed");
          // While the register retry is still allowed, the callback is held back; it gets onError
          // only once retrying ends.
          if (!registerPending && keys.contains("register") && retryTime.get() <= 21 && !PurpleRainApp.stopRetry) {
            //not stop retry register request.
          } else {
            disposable.dispose();
            if (callBack != null) {
              callBack.onError(jsonObject);
            }
          }
        }
        // After each reply, a list that still holds "register" alongside other keys is cut down to
        // "register" alone, so retries ask only for it. The lock is shared with the repeat check
        // on the io thread.
        synchronized (keys) {
          if (keys.contains("register") && keys.size() > 1) {
            keys.clear();
            keys.add("register");
          }
        }
      }
    }, new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) throws Exception {
        ScreenLog.debug("test", "onError retryTime = " + retryTime.get() + " result = " + result.get());
        throwable.printStackTrace();
        // No callback is called on this path; only the customer updating flag is cleared.
        disposable.dispose();
        if(keys!=null && keys.contains("customer")){
          Account.isUpdating = false;
        }
      }
    }, new Action() {
      @Override
      public void run() throws Exception {
        ScreenLog.debug("test", "onComplete retryTime = " + retryTime.get() + " result = " + result.get());
      }
    }));
  }

  /**
   * Posted through the app instance to run 2 s later. It requests preferences and deals info as
   * separate calls.
   */
  private void refreshPreferences() {
    PurpleRainApp.getLastInstance().postDelayed(new Runnable() {
      @Override
      public void run() {
        DeveloperPreferences.requestUpdate(preferences, null);
        UpsellManager.getInstance().requestMyDealsInfo((ServerApi.ApiCallback) null);
      }
    }, 2000);

  }

  /**
   * Each key becomes {"refresh":true}; for example, ["register","ab"] gives
   * {"register":{"refresh":true},"ab":{"refresh":true}}. A null or empty list gives "{}".
   */
  private String buildRefreshParams(List<String> keys) {
    JSONObject multiData = new JSONObject();
    if (keys != null && !keys.isEmpty()) {
      for (String key : keys) {
        JSONObject child = new JSONObject();
        try {
          child.put("refresh", true);
          multiData.put(key, child);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    return multiData.toString();
  }

}
