/*
 * Main contact-us fragment, with five topic rows and an emergency banner read from preferences.
 * Rows 0 and 1 need a signed-in account: row 0 opens FeedbackQuestionTempActivity and row 1 opens
 * OrderHistoryActivity, and without login both go to SigninActivity naming the intended page. Rows
 * 2 to 4 open FeedbackQuestionActivity, or FeedbackInitScreenActivity when live chat is enabled
 * and the host was not opened from the live-help popup, with a subject and priority per row.
 * onConfigurationChanged rewrites the labels of rows 2 and 3 on rotation, relying on the
 * container's child order. The banner is reloaded on every resume.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.account.OrderHistoryActivity;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackQuestionTempFragment extends FBYBaseFragment {
	private String[] questions = null;
	private int[] icons = { R.drawable.icon_change_order, R.drawable.icon_late_order, R.drawable.icon_order_problem,
			R.drawable.icon_app_problem, R.drawable.icon_suggestion };

	private LiveText liveText;
	/**
	 * Read from the host activity's intent. When true, rows 2 to 4 keep using
	 * FeedbackQuestionActivity even if live chat is on.
	 */
	private boolean isPopupFromLiveHelp = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intent intentData = getActivity().getIntent();
		if (intentData != null) {
			isPopupFromLiveHelp = getActivity().getIntent().getBooleanExtra("is_popup_from_livehelp", false);
		}
		// Rebuilt on every view creation. The five entries must line up one-to-one with icons.
		questions = new String[] {
				RegionHelper.getString(R.string.CONTACT_US_CHANGE_ORDER), 
				RegionHelper.getString(R.string.CONTACT_US_ORDER_LATE), 
				RegionHelper.getString(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM),
				RegionHelper.getString(R.string.CONTACT_US_APP_PROBLEM),
				RegionHelper.getString(R.string.CONTACT_US_HAVE_SUGGESTION) 
		};
		View view = inflater.inflate(R.layout.fragment_feedbackquestiontemp,
				container, false);
		liveText = (LiveText)view.findViewById(R.id.liveText);
		LinearLayout questionContainer = (LinearLayout) view.findViewById(R.id.contactUsQuestionContainer);
		if (questionContainer != null) {
			for (int i = 0; i < questions.length; i++) {
				LinearLayout qItem = (LinearLayout) View.inflate(
						getActivity(), R.layout.contact_us_item, null);
				if (qItem != null) {
					qItem.setTag(questions[i]);
					qItem.setOnClickListener(new ContactItemClickListener(i));
					bindItem(qItem, i);
					questionContainer.addView(qItem);
					// Child order in the container is row 0, divider, row 1, divider, row 2,
					// divider, row 3, divider, row 4. Rows sit at even child indices 0 to 8, and
					// onConfigurationChanged depends on this order.
					if (i == 0) {
						qItem.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
						addDivider(questionContainer);
					} else if (i == questions.length - 1) {
						qItem.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
					} else {
						addDivider(questionContainer);
					}
				}

			}
		}

		return view;
	}

	private void bindItem(LinearLayout qItem, int i) {
		ImageView qIcon = (ImageView) qItem
				.findViewById(R.id.contactUsQuestionIcon);
		qIcon.setImageResource(icons[i]);
		TextView qText = (TextView) qItem
				.findViewById(R.id.contactUsQuestionText);
		qText.setText(qItem.getTag().toString());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		View view = getView();
		if (view != null) {
			try {

				// children alternate item / divider, so 4 and 6 are the third and fourth items
				LinearLayout questionContainer = (LinearLayout) view.findViewById(R.id.contactUsQuestionContainer);
				// In landscape, line breaks in the labels of rows 2 and 3 become spaces so each
				// label runs on one line. Portrait restores the original text.
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					LinearLayout qItem = (LinearLayout) questionContainer.getChildAt(4);
					TextView qText = (TextView) qItem.findViewById(R.id.contactUsQuestionText);
					qText.setText(questions[2].replace("\n", " "));

					qItem = (LinearLayout) questionContainer.getChildAt(6);
					qText = (TextView) qItem.findViewById(R.id.contactUsQuestionText);
					qText.setText(questions[3].replace("\n", " "));
				}
				if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					LinearLayout qItem = (LinearLayout) questionContainer.getChildAt(4);
					TextView qText = (TextView) qItem.findViewById(R.id.contactUsQuestionText);
					qText.setText(questions[2]);

					qItem = (LinearLayout) questionContainer.getChildAt(6);
					qText = (TextView) qItem.findViewById(R.id.contactUsQuestionText);
					qText.setText(questions[3]);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				ScreenLog.debug(this.getClass().getSimpleName(), ex.getLocalizedMessage());
			}
		}
	}


	private void addDivider(LinearLayout linearLayout) {
		TextView emptyView = new TextView(getActivity());
		emptyView.setHeight(LegacyUtils.dipToPixels(1));
		emptyView.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.contact_us_border));
		linearLayout.addView(emptyView);
	}

	private final class ContactItemClickListener implements View.OnClickListener {
		private int position;

		public ContactItemClickListener(int i) {
			position = i;
		}

		@Override
		public void onClick(View arg0) {
			// Both stay empty for any row that the branches below do not assign.
			String subject = "", priority = "";
			if (position == 0) {
				if (Account.hasLogin()) {
					Intent intent = new Intent(getActivity(), FeedbackQuestionTempActivity.class);;
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fade_in,R.anim.no_animation);
				} else {
					Intent intent = new Intent(getActivity(),SigninActivity.class);
					// Without a login, sign-in opens with ForwardPage naming the screen that this
					// row would otherwise open.
					intent.putExtra("ForwardPage", "FeedbackQuestionTempActivity");
					intent.putExtra("SelectPage", 1);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.no_animation);
				}
			} else if (position == 1) {
				if (Account.hasLogin()) {
					Intent intent = new Intent(getActivity(), OrderHistoryActivity.class);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("subject", "Order Status");
					intent.putExtra("select_order_state", "reprint");
					intent.putExtra("from_where", "from_contact_us");
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
				} else {
					Intent intent = new Intent(getActivity(), SigninActivity.class);
					intent.putExtra("ForwardPage", "OrderHistoryActivity");
					intent.putExtra("SelectPage", 1);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fade_in,R.anim.no_animation);
				}
			} else {

				Intent intent = new Intent(getActivity(),FeedbackQuestionActivity.class);
				// The live-chat start screen replaces the question screen only when the flag is on
				// and this page was not itself reached from the live-help popup.
				if (DeveloperPreferences.liveChatEnabled && !isPopupFromLiveHelp) {
					intent = new Intent(getActivity(),FeedbackInitScreenActivity.class);
				}
				intent.putExtra("title", RegionHelper.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
				if (position == 1) {
					//set tag :WISMO
					intent.putExtra("tag", "WISMO");
					//set current_order_id
					intent.putExtra("current_order_id", Account.getLastOrderNo());
				} else if (position == 2) {
					subject = "Order Problem";
					priority = "High";
					// An order problem also carries the last order number, so the ticket can refer
					// to it.
					intent.putExtra("current_order_id", Account.getLastOrderNo());
				} else if (position == 3) {
					subject = "App Problem";
					priority = "Urgent";
				} else if (position == 4) {
					subject = "Suggestion";
					priority = "Low";
				}
				// For example, position 3 sends subject "App Problem", priority "Urgent", type
				// "New" and index 3.
				intent.putExtra("priority", priority);
				intent.putExtra("subject", subject);

				intent.putExtra("type", "New");
				intent.putExtra("index", position);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				getActivity().startActivity(intent);
				// The animation depends only on the live-chat flag, so a popup-launched page with
				// live chat on slides down even though it opens FeedbackQuestionActivity.
				if (DeveloperPreferences.liveChatEnabled) {
					getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
				} else {
					getActivity().overridePendingTransition(R.anim.fade_in,R.anim.no_animation);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume picks up a banner stored while this page was in the background.
		loadBanner();
	}

	/**
	 * Reads the stored banner JSON and shows its "emergency_banner" content, then returns. A
	 * missing preference or JSON that fails to parse falls through and hides the banner.
	 */
	public void loadBanner() {
		if (liveText == null) {
			return;
		}
		AppPreferences prefs = AppPreferences.instance();
		String banners = prefs.getString("banners_on_contact_page", (String) null);
		if (banners != null) {
			try {
				JSONObject bannerJson = new JSONObject(banners);
				liveText.setContent(bannerJson, "emergency_banner");
				liveText.setVisibility(View.VISIBLE);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		// hide the banner when there is none or it cannot be parsed
		liveText.setVisibility(View.GONE);
	}

	@Override
	protected void release() {
	}
}
