/*
 * Holds one URL per product kind for the order summary and opens the chosen one with a view
 * intent, logging an analytics event first. Callers fill URLs with setLink and wipe them with
 * clear. hasLink and hasAnyLink treat a null or empty URL as absent. openLink reads the URL
 * through getLink and does nothing when it is empty.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alnoro.jallator.utilities.networking.ServerApi;

public class OrderSummaryLinks {
	
	/**
	 * Every URL starts as an empty string, so hasLink is false for each constant until setLink
	 * stores something non-empty.
	 */
	private String tilesUrl = "";
	private String photoBoxUrl = "";
	private String calendarUrl = "";
	private String printUrl = "";
	private String inkUrl = "";
	private String giftUrl = "";

	public enum ProductType {
		FP, PB, PT, FC, INK, GIFT
	}
	
	public boolean hasAnyLink() {
		// The six checks cover every enum constant, so this is true as soon as any one URL is
		// non-empty.
		return this.hasLink(ProductType.PB) || this.hasLink(ProductType.PT) || this.hasLink(ProductType.FC) || this.hasLink(ProductType.FP)
				|| this.hasLink(ProductType.INK) || this.hasLink(ProductType.GIFT);
	}
	
	public boolean hasLink(ProductType productType) {
		
		if (productType == ProductType.FC) {
			return !TextUtils.isEmpty(calendarUrl);
		} else if (productType == ProductType.PT) {
			return !TextUtils.isEmpty(tilesUrl);
		} else if (productType == ProductType.PB) {
			return !TextUtils.isEmpty(photoBoxUrl);
		} else if (productType == ProductType.FP) {
			return !TextUtils.isEmpty(printUrl);
		} else if (productType == ProductType.INK) {
			return !TextUtils.isEmpty(inkUrl);
		} else if (productType == ProductType.GIFT) {
			return !TextUtils.isEmpty(giftUrl);
		}
		
		// Reached only for a null type, because each of the six constants returns above.
		return false;
	}
	
	/**
	 * A null url is stored as given; hasLink and openLink use TextUtils.isEmpty, which treats null
	 * the same as "".
	 */
	public void setLink(ProductType productType, String url) {
		if (productType == null) {
			return;
		}
		
		if (productType == ProductType.PB) {
			photoBoxUrl = url;
		} else if (productType == ProductType.PT) {
			tilesUrl = url;
		} else if (productType == ProductType.FC) {
			calendarUrl = url;
		} else if (productType == ProductType.FP) {
			printUrl = url;
		} else if (productType == ProductType.INK) {
			inkUrl = url;
		} else if (productType == ProductType.GIFT) {
			giftUrl = url;
		}
	}
	
	public void clear() {
		calendarUrl = "";
		tilesUrl = "";
		photoBoxUrl = "";
		printUrl = "";
		inkUrl = "";
		giftUrl = "";
	}
	
	public String getLink(ProductType productType) {
		
		if (productType == ProductType.PB) {
			return photoBoxUrl;
		} else if (productType == ProductType.PT) {
			return tilesUrl;
		} else if (productType == ProductType.FC) {
			return calendarUrl;
		} else if (productType == ProductType.FP) {
			return printUrl;
		} else if (productType == ProductType.INK) {
			return inkUrl;
		} else if (productType == ProductType.GIFT) {
			return giftUrl;
		}
		
		// Reached only for a null type.
		return "";
	}
	
	public void openLink(Context context, ProductType productType) {
		if (productType == null || context == null) {
			return;
		}
		
		String url = getLink(productType);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		
		String eventName = "";
		// productType cannot be null here because of the early return above; a switch on a null
		// enum would throw.
		switch (productType) {
		case PB:
			eventName = "click_pb_order_summary";
			break;
		case PT:
			eventName = "click_pt_order_summary";
			break;
		case FC:
			eventName = "click_fc_order_summary";
			break;
		case FP:
			eventName = "click_fp_order_summary";
			break;
		case INK:
			eventName = "click_ink_order_summary";
			break;
		case GIFT:
			eventName = "click_gift_order_summary";
			break;
		
		default:
			break;
		
		}
		
		// The default branch leaves the name empty, so no event is sent.
		if (!TextUtils.isEmpty(eventName)) {
			ServerApi.getsInstance()
					.trackMarketEvent(eventName, null, null);
		}
		
		// If the intent fails, for example when no app can handle the URL, the error is only
		// printed. The analytics event has already been sent by then.
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(url));
			// NEW_TASK lets this start from a Context that is not an Activity, such as the
			// application context.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(myIntent);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
	}

}
