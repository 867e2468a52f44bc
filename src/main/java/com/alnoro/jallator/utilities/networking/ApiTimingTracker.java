/*
 * Collects timing records for API calls as JSON and uploads them to the server in one batch.
 * Callers record a start entry, then an end and a complete entry for the same URL and request id.
 * Each record call also sets a finished flag, keyed by url + "_" + requestId, which
 * isRequestFinished reads. flushAnalytics uploads the three arrays and then sets them to null;
 * after that every record call returns at once, so only timings gathered before the first flush
 * are sent.
 */
package com.alnoro.jallator.utilities.networking;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiTimingTracker {
  private JSONArray completeTimings;
  private JSONArray startTimings;
  private JSONArray endTimings;
  /**
   * Keys are the url + "_" + requestId strings built by the record methods. The value is false
   * after a start record and true after an end or complete record.
   */
  private ConcurrentHashMap<String, Boolean> requestFinished;

  private ApiTimingTracker() {
    completeTimings = new JSONArray();
    startTimings = new JSONArray();
    endTimings = new JSONArray();
    requestFinished = new ConcurrentHashMap<>();
  }

  /**
   * The JVM initialises this holder class on the first getInstance call, which gives lazy,
   * thread-safe creation of the single instance without locking.
   */
  private static class InstanceHolder {

    private static final ApiTimingTracker INSTANCE = new ApiTimingTracker();
  }

  public static ApiTimingTracker getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public void recordCompleteTiming(String url, String status, long start, long end, String requestId) {
    if (completeTimings == null) {
      return;
    }
    try {
      JSONObject timing = new JSONObject();
      timing.put("method", url);
      timing.put("status", status);
      // Milliseconds become seconds with three decimals; for example, start 12345 gives "12.345".
      timing.put("begin", String.format(Locale.US, "%d.%03d", start / 1000, start % 1000));
      timing.put("end", String.format(Locale.US, "%d.%03d", end / 1000, end % 1000));
      // Without a request id the entry is still stored, but no finished flag is set, so
      // isRequestFinished cannot see this request.
      if (!TextUtils.isEmpty(requestId)) {
        timing.put("request_id", requestId);
        setRequestFinished(url + "_" + requestId, true);
      }
      if (completeTimings != null) {
        completeTimings.put(timing);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void recordStartTiming(String url, long start, String requestId) {
    if (startTimings == null) {
      return;
    }
    try {
      JSONObject timing = new JSONObject();
      timing.put("method", url);
      timing.put("begin", String.format(Locale.US, "%d.%03d", start / 1000, start % 1000));
      if (!TextUtils.isEmpty(requestId)) {
        timing.put("request_id", requestId);
        setRequestFinished(url + "_" + requestId, false);
      }
      if (startTimings != null) {
        startTimings.put(timing);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void recordEndTiming(String url, long end, String status, String requestId) {
    if (endTimings == null) {
      return;
    }
    try {
      JSONObject timing = new JSONObject();
      timing.put("method", url);
      timing.put("status", status);
      timing.put("end", String.format(Locale.US, "%d.%03d", end / 1000, end % 1000));
      if (!TextUtils.isEmpty(requestId)) {
        timing.put("request_id", requestId);
        setRequestFinished(url + "_" + requestId, true);
      }
      if (endTimings != null) {
        endTimings.put(timing);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void flushAnalytics() {
    if (completeTimings == null) {
      return;
    }
    try {
      // The arrays are serialised with an indent of 4, and the reply, whether success or error, is
      // only logged.
      ServerApi.getsInstance().trackApiAnalysisData(completeTimings.toString(4), startTimings.toString(4), endTimings.toString(4), new ServerApi.ApiCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
          ScreenLog.debug("APIAnalysisData", jsonObject == null ? "" : jsonObject.toString());
        }

        @Override
        public void onError(JSONObject jsonObject) {
          ScreenLog.debug("APIAnalysisData", jsonObject == null ? "" : jsonObject.toString());
        }
      });
    } catch (Exception e) {

    }
    // The arrays are cleared even when the upload call threw, which ends recording for the rest of
    // the instance's life.
    completeTimings = null;
    startTimings = null;
    endTimings = null;
  }

  public boolean isRequestFinished(String url) {
    try {
      // For an unknown key, get returns null and unboxing it throws NullPointerException. That
      // exception is caught below, so unknown requests count as finished.
      return requestFinished.get(url);
    } catch (Exception e) {
      e.printStackTrace();
      return true;
    }
  }

  public void setRequestFinished(String requestId, boolean value) {
    requestFinished.put(requestId, value);
  }
}
