/*
 * Collects Braintree device data on request and lets payment code read the resulting correlation
 * id or wait for it. All state is static and shared. collectEnabled gates every call.
 * getDeviceDataCustom clears the previous result before collecting, and its response sets
 * dataReturned and the id. getBrainTreeCorrelationId returns collect_data_off when collection is
 * off, time_out when no id has arrived, and otherwise the id.
 */
package com.zalrolix.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

public class BrainTreeDeviceData {
    private static String correlationId = null;
    private static boolean collectEnabled = false;
    /**
     * volatile so the main-thread poll in waitDeviceData sees the flag set by the collector's
     * response.
     */
    private static volatile boolean dataReturned = false;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface DeviceDataCallback{
        void onDeviceDataReady();
    }

    public static void getDeviceDataCustom(BraintreeFragment braintreeFragment) {
        if(braintreeFragment == null || !collectEnabled){
            return;
        }
        // Reset before collecting, so a waiter does not take the previous request's result as
        // ready.
        dataReturned = false;
        correlationId = null;
        final String merchantId = "YOUR_MERCHANT_ID";
        DataCollector.collectDeviceData(
                                braintreeFragment, merchantId, new BraintreeResponseListener<String>() {
            @Override
            public void onResponse(String deviceData) {
                handleCorrelationId(deviceData);
            }

            public void handleCorrelationId(String deviceData){
                dataReturned = true;
                ScreenLog.info("BrainTreeDeviceDataUtil", "dataHasReturn ");
                setBrainTreeCorrelationId(deviceData);
            }
        });
    }

    public static String getBrainTreeCorrelationId(){
        String deviceData;
        if(collectEnabled) {
            // An empty id also reads as time_out; for example, switching collection off sets the
            // id to empty, and switching it back on does not clear that.
            deviceData = TextUtils.isEmpty(correlationId) ? "time_out" : correlationId;
        }else {
            deviceData = "collect_data_off";
        }
        ScreenLog.info("BrainTreeDeviceDataUtil", "deviceData " +  deviceData);
        return deviceData;
    }


    /**
     * Calls back at once on the caller's thread when collection is off or data is already in.
     * Otherwise it polls every second on the main thread until data arrives or 10 * 1000 ms pass.
     * Finishing leaves the other callers' pending posts in place.
     */
    public static void waitDeviceData(final DeviceDataCallback deviceDataCallBack) {
        if(!collectEnabled || dataReturned){
            deviceDataCallBack.onDeviceDataReady();
        }else {
            final long startTime = System.currentTimeMillis();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (dataReturned || System.currentTimeMillis() - startTime >= 10 * 1000) {//if timeout or return
                        ScreenLog.info("BrainTreeDeviceDataUtil", "deviceDataCallBack onComplete ");
                        deviceDataCallBack.onDeviceDataReady();
                    } else {
                        // 延迟1s 重试
                        ScreenLog.info("BrainTreeDeviceDataUtil", "postDelayed ");
                        mainHandler.postDelayed(this, 1000);
                    }
                }
            });
        }
    }

    public static void setBrainTreeCorrelationId(String brainTreeCorrelationId){
        BrainTreeDeviceData.correlationId = brainTreeCorrelationId;
    }

    public static void setEnableCollectDeviceData(boolean enable) {
        collectEnabled = enable;
        // Disabling sets the id to empty rather than null and leaves dataReturned unchanged.
        if (!enable) {
            correlationId = "";
        }
    }
}
