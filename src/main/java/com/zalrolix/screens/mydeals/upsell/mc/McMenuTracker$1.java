package com.zalrolix.screens.mydeals.upsell.mc;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

/**
 * Success is logged only for a non-null response; failures log the error text.
 */
final class McMenuTracker$1 extends ApiCallback {
	@Override
	public void onSuccess(Object response) {
		if(response != null) {
			ScreenLog.info("trackEvents success", response.toString());
		}
	}
	@Override
	public void onFailure(String error) {
		ScreenLog.info("trackEvents failure", error);
	}
	@Override
	public void onFinish() {
		
	}
	
}
