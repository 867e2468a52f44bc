/*
 * Contact-us screen that offers two order changes, changing the shipping address and cancelling an
 * order. Tapping either opens OrderHistoryActivity with a select_order_state chosen by the row
 * index. The questions and icons arrays are parallel and indexed by row. onCreate fills questions,
 * inflates one contact_us_item per question, binds its icon and text, and adds row backgrounds and
 * dividers. The up arrow acts as back.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.account.OrderHistoryActivity;
import com.zalrolix.fptiles.ww.R;

public class FeedbackQuestionTempActivity extends FBYActivity {
	/**
	 * Filled in onCreate. Its length must not exceed icons.length, because bindItem indexes icons
	 * with the same row number.
	 */
	private String[] questions = null;
	private int[] icons = {R.drawable.icon_change_shipping_address, R.drawable.icon_cancel_order };
	
	private LinearLayout questionContainer;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedbackquestiontemp);
		if (questions==null) {
			questions = new String[]{
					getResources().getString(R.string.CONTACT_US_CHANGE_ADDRESS), 
					getResources().getString(R.string.CONTACT_US_CANCEL_ORDER)
			};
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			this.setTitle(R.string.contact_us);
		}

		View contentView = findViewById(R.id.activity_feedbackcontent);
		TextView titleTextView = (TextView)contentView.findViewById(R.id.contactUsQuestionTitle);
		titleTextView.setText(getResources().getString(R.string.CONTACT_US_WHAT_CHANGE));
		
		questionContainer = (LinearLayout)contentView.findViewById(R.id.contactUsQuestionContainer);
		if (questionContainer != null) {
			// Layout rule: the first row gets the top background followed by a divider, the last
			// row gets the bottom background, and middle rows get a divider. With two questions
			// this gives row 0 (top), a divider, then row 1 (bottom), with no trailing divider.
			for (int i = 0; i < questions.length; i++) {
				LinearLayout qItem = (LinearLayout) View.inflate(this, R.layout.contact_us_item, null);
				if (qItem != null) {
					qItem.setTag(questions[i]);
					qItem.setOnClickListener(new ContactOptionClickListener(i));
					bindItem(qItem, i);
					questionContainer.addView(qItem);
					if (i == 0) {
						qItem.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);					
						addDivider(questionContainer);
					} else if (i == questions.length-1) {						
						qItem.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
					} else {
						addDivider(questionContainer);
					}
				}
			}
		}
	}

	private void bindItem(LinearLayout qItem, int i) {
		ImageView qIcon = (ImageView) qItem.findViewById(R.id.contactUsQuestionIcon);
		qIcon.setImageResource(icons[i]);
		TextView qText = (TextView) qItem.findViewById(R.id.contactUsQuestionText);
		// The text comes back from the tag set in onCreate, so the tag and the label always match.
		qText.setText(qItem.getTag().toString());
	}

	/**
	 * A one-dip-high coloured TextView serves as the separator line between rows.
	 */
	private void addDivider(LinearLayout linearLayout) {
		TextView emptyView= new TextView(this);
		emptyView.setHeight(LegacyUtils.dipToPixels(1));
		emptyView.setBackgroundColor(ContextCompat.getColor(this, R.color.contact_us_border));
		linearLayout.addView(emptyView);
	}

	/**
	 * Holds the row index for its click. Index 0 asks the order history to select for a
	 * shipping-address change and index 1 for a cancel; any other index sends no
	 * select_order_state. Both cases mark the source as contact us.
	 */
	private final class ContactOptionClickListener implements View.OnClickListener {
		private int i;
		
		public ContactOptionClickListener(int i) {
			this.i = i;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FeedbackQuestionTempActivity.this, OrderHistoryActivity.class);;
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (i == 0) {
				intent.putExtra("select_order_state", "shippingaddress");
			} else if (i == 1) {
				intent.putExtra("select_order_state", "cancel");
			}
			intent.putExtra("from_where", "from_contact_us");
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves like the back button, and the base class still handles the item
				// afterwards.
				super.onBackPressed();
				break;
			default:
				break;

		}
		return super.onOptionsItemSelected(item);
	}

}
