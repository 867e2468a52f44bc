/*
 * Shows the signed-in account's bonus history in a list, with unexpired entries first and then a
 * section of expired ones. onCreate binds the list view and calls loadBonusHistory. That method
 * shows a progress dialog, asks ServerApi for the history of Account.getEmail(), sorts each
 * "historyList" entry by the "expired" flag in its "raw" object, and gives both arrays to
 * BonusHistoryAdapter. The adapter lays out the unexpired rows, then one header row, then the
 * expired rows. Both server callbacks close the dialog through dismissProgressDialog.
 */
package com.alnoro.jallator.workflow.pages.tellafriend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBYBonusHistoryActivity extends FBYActivity {
	
	/**
	 * Holds this activity as the context for the progress dialog and the adapter.
	 */
	private Context context;
	
	private ListView historyListView;
	private BonusHistoryAdapter adapter;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		setContentView(R.layout.fbybonushistory_activity);
		ActivityNavigator.CommonSetActionbarIcon(this);
		
		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle(R.string.TXT_HISTORY);
		
		historyListView = (ListView) findViewById(R.id.account_bonus_history_ListView);
		
		loadBonusHistory();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TrackerHelper.sendTaplyticsView(this, "TellFriend-BonusHistory");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// This ID represents the Home or Up button.
			finish();
			return true;
		}
		// Returns true for every item, so no menu selection reaches the superclass handler.
		return true;
	}
	
	private void loadBonusHistory() {
		
		// The dialog is stored in a field so that dismissProgressDialog can close it from
		// whichever callback runs.
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
		progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
		progressDialog.show();
		
		ServerApi.getsInstance().getBonusHistory(Account.getEmail(), new ServerApi.ApiCallback() {
			@Override
			public void onSuccess(JSONObject object) {
				dismissProgressDialog();
				
				JSONArray result = object.optJSONArray("historyList");
				// If the response has no "historyList" array, no adapter is set and the list stays
				// empty.
				if (result != null) {
					JSONArray unexpiredList = new JSONArray();
					JSONArray expiredList = new JSONArray();
					for (int i = 0; i < result.length(); i++) {
						try {
							JSONObject item = (result.getJSONObject(i));
							// An entry without a "raw" object throws in getJSONObject, is caught
							// below and is left out of both lists; a missing "expired" key counts
							// as unexpired.
							boolean isExpired = LegacyUtils
									.optBoolean(item.getJSONObject("raw"), "expired", false);
							if (isExpired) {
								expiredList.put(item);
							} else {
								unexpiredList.put(item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Each array keeps the order the server sent, so rows appear in that order
					// inside each section.
					adapter = new BonusHistoryAdapter(context, unexpiredList, expiredList);
					historyListView.setAdapter(adapter);
				}
			}
			
			
			@Override
			public void onError(JSONObject object) {
				// Error
				dismissProgressDialog();
				
				// optString yields an empty toast text when the error object has no message field.
				ToastMessage
						.makeText(FBYBonusHistoryActivity.this, object.optString(HttpHelper.KEY_MESSAGE),
								Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	
	private void dismissProgressDialog() {
		// While the activity is finishing, this returns without dismissing the dialog or clearing
		// the field.
		if (isFinishing()) return;
		
		progressDialog.dismiss();
		progressDialog = null;
	}
	
	/**
	 * 取消自动旋转
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// Portrait is requested again after every configuration change; any exception is
			// logged, not rethrown.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception e) {
			AppLogger.error(e.toString());
		}
	}

	/**
	 * ListView adapter
	 */
	class BonusHistoryAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = null;
		/**
		 * Either array may be null; the count helpers treat null as zero.
		 */
		private JSONArray unexpiredItems = null;
		private JSONArray expiredItems = null;
		
		
		public BonusHistoryAdapter(Context context, JSONArray unexpiredItems, JSONArray expiredItems) {
			inflater = LayoutInflater.from(context);
			this.unexpiredItems = unexpiredItems;
			this.expiredItems = expiredItems;
		}
		
		@Override
		public int getCount() {
			// The extra row is the expired-section header. With 3 unexpired and 2 expired there
			// are 6 rows: positions 0–2 unexpired, 3 the header, 4–5 expired. With no entries the
			// count is 0 and no header is drawn. With 3 unexpired and 0 expired there are 4 rows,
			// and the header still appears.
			int ret = getUnexpiredCount() + getExpiredCount();
			if(ret!=0) ret++;
			
			return ret;
		}
		
		private int getUnexpiredCount(){
			if(unexpiredItems == null) return 0;
			return unexpiredItems.length();
		}
		
		private int getExpiredCount(){
			if(expiredItems == null) return 0;
			return expiredItems.length();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position, not the JSON entry; getView reads the arrays directly.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are not recycled: each one is filled for its own position and the section header changes the cell's size and color.
			convertView = inflater.inflate(R.layout.account_order_history_cell, parent, false);
			try {
				JSONObject item = null;
				
				// Positions below the unexpired count index unexpiredItems directly.
				if (getUnexpiredCount() > position) {
					item = unexpiredItems.getJSONObject(position);
				} else if(position == getUnexpiredCount()){
					((TextView)convertView.findViewById(R.id.order_history_time)).setText("");
					((TextView)convertView.findViewById(R.id.order_history_orderid)).setText(R.string.TXT_EXPIRED_TABLE_SECTION);
					convertView.setBackgroundColor(getResources().getColor(R.color.bg_gray));
					ViewGroup.LayoutParams params = convertView.getLayoutParams();
					// The header row is 10 dip shorter than the inflated cell and gets a gray
					// background, which sets it apart from entry rows.
					params.height -= LegacyUtils.dipToPixels(10);
					convertView.setLayoutParams(params);
					
					return convertView;
				}else{
					// The minus one skips the header row: with 3 unexpired entries, position 4
					// reads expiredItems[0].
					item = expiredItems.getJSONObject(position - getUnexpiredCount() - 1);
				}
				
				JSONObject raw = (JSONObject) item.get("raw");
				// "type"是操作类型，有REGISTRY、USED、INVITE、SHARE
				String type;
				type = "";
				// Each known type fills a localized template with the entry's "number". An unknown
				// type, or a SHARE target other than the three listed, leaves the label empty. In
				// the US region this label is not used, and the entry's "description" is shown
				// instead.
				if (raw.getString("type").equalsIgnoreCase("INVITE")) {
					type = String.format(RegionHelper.getString(R.string.TXT_INVITE), raw.getString("number"));
				} else if (raw.getString("type").equalsIgnoreCase("SHARE")) {
					if (raw.getString("target").equalsIgnoreCase("FACEBOOK")) {
						type = String.format(RegionHelper.getString(R.string.TXT_SHARE_FACEBOOK),
								raw.getString("number"));
					} else if (raw.getString("target").equalsIgnoreCase("TWITTER")) {
						type = String.format(RegionHelper.getString(R.string.TXT_SHARE_TWITTER),
								raw.getString("number"));
					} else if (raw.getString("target").equalsIgnoreCase("GOOGLE+")) {
						type = String.format(RegionHelper.getString(R.string.TXT_SHARE_GOOGLEPLUS),
								raw.getString("number"));
					}
				} else if (raw.getString("type").equalsIgnoreCase("REGISTRY")) {
					type = String.format(RegionHelper.getString(R.string.TXT_REG), raw.getString("number"));
				} else if (raw.getString("type").equalsIgnoreCase("USED")) {
					type = String.format(RegionHelper.getString(R.string.TXT_USED), raw.getString("number"));
				} else {
					type = "";
				}
				((TextView) convertView.findViewById(R.id.order_history_time)).setText("(" + item.get("date") + ")");
				
				((TextView) convertView.findViewById(R.id.order_history_orderid))
						.setText(RegionHelper.isUS() ? item.optString("description") : type);
				
				
			} catch (JSONException e) {
				// A missing field throws here; the row is still returned, filled only as far as it
				// got.
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
