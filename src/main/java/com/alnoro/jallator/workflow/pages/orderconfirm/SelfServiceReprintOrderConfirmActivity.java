/*
 * Shows the confirmation screen after a reprint order. onCreate reads the intent extras: dates,
 * option ids, address id, shipping method and the order as JSON. It keeps only the order's
 * reprints whose option id was selected and pairs each with a delivery date. From these it fills
 * the header, address cell, item rows and shipping text. Leaving the screen works only through the
 * Done menu item, which records a cart change and navigates home; the system back button is
 * ignored.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.RawFontLoader;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.utilities.networking.MergeApiRequest;
import com.alnoro.jallator.workflow.pages.account.OrderInfo;
import com.alnoro.jallator.workflow.pages.addressbook.AddressCellView;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfServiceReprintOrderConfirmActivity extends FBYActivity {
	
	private String addressId;
	private TextView shippingInfoView;
	private AddressCellView addressCell;
	private OrderInfo order ;
	private ArrayList<String> deliveryDates ;
	private ArrayList<String> optionIds ;
	private String shippingMethod;
	/**
	 * -1 means the extra was missing. Both values must be present before they replace the default
	 * shipping days.
	 */
	private int minDate = -1, maxDate = -1;
	private String orderId;
	private Typeface robotoTypeface = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityNavigator.CommonSetActionbarIcon(this);
		setContentView(R.layout.activity_selfservice_reprint_orderconfirm);
		
		getToolbar().setContentInsetsRelative(LegacyUtils.dipToPixels(16), 0);
		
		List<String> reqs = new ArrayList<String>();
		reqs.add("register");
		reqs.add("ab");
		reqs.add("preferences");
		reqs.add("customer");
		// This merged request for four sections is sent before the intent is checked, so it runs
		// even when the method returns early below.
		MergeApiRequest.getInstance().requestMerged(true, false, reqs, null);
		
		Intent intent = getIntent();
		if(null == intent)
			return;
		
		robotoTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_medium, true);
		this.minDate = intent.getIntExtra("minDate", -1);
		this.maxDate = intent.getIntExtra("maxDate", -1);
		orderId = intent.getStringExtra("orderid");
		this.addressId = intent.getStringExtra("addressId");
		this.optionIds = intent.getStringArrayListExtra("optionIds");
		
		// The dates come from one of two extras depending on device type. Either list is read by
		// the same index as optionIds.
		if( DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4)
		{
			this.deliveryDates = intent.getStringArrayListExtra("deliverdates");
		}
		else
		{
			this.deliveryDates = intent.getStringArrayListExtra("deliverdates_s");
		}
		
		this.shippingMethod = intent.getStringExtra("shippingMethod");
		addressCell = (AddressCellView)findViewById(R.id.address_cell);
		if( !TextUtils.isEmpty(addressId) && null != addressCell )
		{
			this.loadAddress(addressId); 
		}
		
		
		String order = intent.getStringExtra("selected_order");
		if(!TextUtils.isEmpty(order))
		{
			try {
				this.order = (OrderInfo)OrderInfo.convertObject(new JSONObject(order), "order");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		ArrayList<OrderInfo.Reprint> reprints = new ArrayList<OrderInfo.Reprint>();
		
		
		if(null != this.order && null != this.order.reprints)
		{
		// Each of the order's reprints is compared, ignoring case, with every selected option id.
		// A match at index j takes deliveryDates[j], so deliveryDates must be at least as long as
		// optionIds. Example: reprints [A, B], optionIds [b] and dates [d] give one entry B with
		// date d. An id listed twice yields two entries.
		for(int i=0;i<this.order.reprints.size();i++)
		{
			String id = this.order.reprints.get(i).optionId;
			for(int j=0;j<this.optionIds.size();j++)
			{
				if(id.equalsIgnoreCase(this.optionIds.get(j)))
				{
					//selected
					OrderInfo.Reprint r = new OrderInfo.Reprint();
					r.optionId = id;
					r.title = this.order.reprints.get(i).title;
					r.dateShipped  = this.deliveryDates.get(j);
					reprints.add(r);
				}
			}
		}
		}
		RelativeLayout purchasedItems = (RelativeLayout)findViewById(R.id.purchased_header);
		if (null != purchasedItems) {
			TextView orderId = (TextView) purchasedItems.findViewById(R.id.order_id);
			if (null != orderId) {
				// this.orderId is the String field; the local orderId here is the TextView that
				// shadows it.
				orderId.setText(this.orderId);
			}
			TextView dateView = (TextView) purchasedItems.findViewById(R.id.order_date);
			if (null != dateView && null != this.order) {
				dateView.setText(this.order.dateOrdered);
			}
		}
		// Rows are added in the order of the matched list.
		for(int j=0;j<reprints.size();j++)
		{
			this.addPurchasedItemView(reprints.get(j), j, reprints.size());
		}
		
		shippingInfoView = (TextView)this.findViewById(R.id.order_summary_shippinginfo);
		if( null != shippingInfoView && null != robotoTypeface )
		{
			shippingInfoView.setTypeface(robotoTypeface);
		}
		String shippingDayInfo;
		// Order of precedence: explicit min and max extras first, then standard defaults when
		// there is no method, then express defaults for Cart.expressShipping (case ignored),
		// otherwise standard defaults. Example: minDate 3 and maxDate 5 format as 3 and 5 whatever
		// the method.
		if( this.minDate != -1 && this.maxDate != -1 )
		{
			shippingDayInfo = String.format(RegionHelper.getString(R.string.TXT_REPRINT_STD_CONFIRM_INFO), this.minDate, this.maxDate);
		}
		else if( TextUtils.isEmpty(this.shippingMethod))
		{
			shippingDayInfo = String.format(RegionHelper.getString(R.string.TXT_REPRINT_STD_CONFIRM_INFO), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax));
		}
		else if(this.shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0)
		{
			shippingDayInfo = String.format(RegionHelper.getString(R.string.TXT_REPRINT_CONFIRM_INFO), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMin), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMax));
		}
		else
		{
			shippingDayInfo = String.format(RegionHelper.getString(R.string.TXT_REPRINT_STD_CONFIRM_INFO), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax));
		}
		
		// Only a single matched reprint whose title contains "Photo Box" swaps "photos" for "photo
		// box" in both texts. The replace is case-sensitive.
		if( reprints.size() == 1 )
		{
			String productName = reprints.get(0).title;
			if( productName.contains("Photo Box") )
			{
				// special case of photobox, for reprint, lets wording "Photo Box" instead of "Photo"
				TextView thankyou = (TextView) this.findViewById(R.id.order_confirme_thankyou);
				thankyou.setText(this.getString(R.string.TXT_MISSING_PHOTO_INFO).replace("photos", "photo box"));
				shippingDayInfo = shippingDayInfo.replace("photos", "photo box");
			}
		}
		
		shippingInfoView.setText(shippingDayInfo);
		this.setTitle(RegionHelper.getString(R.string.title_activity_orderconfirm));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		if (itemId == R.id.navigate_next) {
			// Click on Done button
			AnalyticsTracker.getInstance()
					.saveCartChange(Cart.getInstance()
									.getCartGuid(),
							AnalyticsTracker.CartChangeReason.REASON_FP_SELFSERVICE_REPRINT);
			// The cart change is saved before the back-navigation action is set and the home
			// navigation starts.
			PurpleRainApp.getLastInstance()
					.handleBackNavigation(PurpleRainApp.BackNavigationAction.BacktoHome_ResetUpsell);
			SelfServiceOrderHelper.getInstance().navigateToHome(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// do nothing when user presses the system back button
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActivityNavigator.CommonMenuCreation(menu, R.string.TXT_DONE,-1);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Looks up the id in the account's address book. The cell is hidden when setAddress returns
	 * false and shown otherwise. If the lookup throws, the error is printed and the cell keeps its
	 * current state.
	 */
	private void loadAddress(String id)
	{
		//load Address
		try
		{
			ShippingAddress address = Account.getAddressBook().getAddress(id);
			if( null != this.addressCell && null != address )
			{
				this.addressCell.setCellMode(AddressCellView.CellMode.CELL_NOTOUCH);
				if (!this.addressCell.setAddress(address)) {
					this.addressCell.setVisibility(View.GONE);
				} else {
					this.addressCell.setVisibility(View.VISIBLE);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void addPurchasedItemView(OrderInfo.Reprint reprint, int position, int total)
	{
		LinearLayout purchasedItemsView = (LinearLayout)this.findViewById(R.id.purchased_list);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		assert (inflater != null);
		
		// With a null parent the row's root layout attributes from XML are not applied, so addView
		// gives it default layout params.
		RelativeLayout line = (RelativeLayout) inflater.inflate(R.layout.fragment_myorders_list_item, null);
		if (null != line)
		{
			purchasedItemsView.addView(line);
			ProgressBar loadingProgress = (ProgressBar) line.findViewById(R.id.loading);
			TextView titleView = (TextView)line.findViewById(R.id.purchased_info_gene);
			TextView shippingDateView = (TextView)line.findViewById(R.id.purchased_info_shipping_date);
			TextView arriveDateView = (TextView)line.findViewById(R.id.purchased_info_arrive_date);
			View divView = line.findViewById(R.id.slidming_menu_div);
			// Only the first space is doubled, so "Photo Box" is shown as "Photo  Box".
			titleView.setText(reprint.title.replaceFirst(" ", "  "));
			// The same "Photo Box" title check as in onCreate chooses the manufacturing text
			// instead of the reprinting text.
			if(reprint.title.contains("Photo Box"))
			{
				shippingDateView.setText(RegionHelper.getString(R.string.TXT_MANUFACTURING));
			}
			else
			{
				shippingDateView.setText(RegionHelper.getString(R.string.TXT_REPRINTING));
			}
			arriveDateView.setText(String.format(RegionHelper.getString(R.string.TXT_ARRIVE_BY), reprint.dateShipped));
			// INVISIBLE hides the arrow but keeps its space, so the row layout stays aligned.
			line.findViewById(R.id.image_arrow).setVisibility(View.INVISIBLE);
			divView.setVisibility(View.VISIBLE);
		}
		
	}

}
