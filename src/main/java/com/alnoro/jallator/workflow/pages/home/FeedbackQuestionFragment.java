/*
 * Shows a fixed eight-row feedback topic list and opens FeedbackQuestionActivity with a subject,
 * priority and type picked by the tapped row. onCreateView fills items from string resources, and
 * FeedbackQuestionAdapter renders rows 0 and 5 as non-clickable section headers and the rest as
 * topics. The click listener skips the headers and passes the row to startFeedbackQuestion, which
 * shades the row, launches the activity and remembers the row in selectedView. onResume turns that
 * row white again when the user comes back. Row indices in items, the adapter, the click filter
 * and the switch must stay in step.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.workflow.pages.account.ErrorDialogFragment;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;

public class FeedbackQuestionFragment extends FBYBaseFragment implements ErrorDialogFragment.DialogActionListener
{

	private ListView priorityList;
	private static FeedbackQuestionFragment instance;
	private Context context;
	private ArrayList<String> items = new ArrayList<String>();
	
	/**
	 * Last row tapped; kept so onResume can undo the shading that startFeedbackQuestion applies.
	 */
	private View selectedView = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cleared first so that a recreated view does not add a second copy of the eight strings.
		items.clear();
		View view = inflater.inflate(R.layout.fragment_feedbackquestion, container, false);
		priorityList = (ListView)view.findViewById(R.id.feedback_priority_list);
		
		// add items
		items.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_NEED_HELP));
		// The order is fixed: index 0 is a header, 1 to 4 are inquiry topics, 5 is a header and 6
		// to 7 are suggestions; the switch in startFeedbackQuestion is keyed by these indices.
		items.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_ORDER_STATUE_DES));
		items.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_ORDER_PROBLEM_DES));
		items.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_APP_PROBLEM_DES));
		items.add(getResources().getString(R.string.TXT_OTHER));
		items.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION));
		items.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_APP));
		items.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_PRINTS));

		priorityList.setAdapter(new FeedbackQuestionAdapter());
		priorityList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// positions 0 and 5 are section headers
				if ((0 == position) || (5 == position)) return;
				startFeedbackQuestion(v,position);
			}
		});
		// The built-in divider is turned off, and non-header rows carry their own separator views
		// in their layout.
		priorityList.setDividerHeight(0);
		// The adapter's getView inflates rows with this context.
		context = getActivity();
		return view;
	}

	@Override
	public void onResume() 
	{
		// Keeps the soft keyboard hidden when this screen comes back into view.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Undoes the shading on the row last tapped, so it no longer looks selected after
		// returning from the feedback screen.
		if (null != selectedView)
		{
			selectedView.setBackgroundColor(getResources().getColor(R.color.clrWhite));
		}
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void release() 
	{	
	}

	@Override
	public void onDismissRequested(DialogFragment dialog) {
		dialog.dismiss();
	}	

	/**
	 * Maps a row index to extras: for example, index 2 gives subject "Problem with the order",
	 * priority "High" and type "inquiry". Any index the switch does not list keeps the defaults of
	 * an empty subject, "Low" and "suggestion".
	 */
	private void startFeedbackQuestion(View view, int index)
	{
		if (null == view)
		{
			return;
		}
		view.setBackgroundColor(getResources().getColor(R.color.clr_white_smoke));
		// The row is disabled while the intent is built and launched, and enabled again at the end
		// of this same call.
		view.setEnabled(false);

		Intent intent = new Intent(getActivity(),FeedbackQuestionActivity.class);
		intent.putExtra("title", getResources().getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
		String subject = "";
		String priority = "Low";
		String from = "suggestion";
		switch (index)
		{
		case 1: 
			subject = "Order Status"; 
			priority = "Medium";
			from = "inquiry";
			break;
		case 2:
			subject = "Problem with the order";
			priority = "High";
			from = "inquiry";
			break;
		case 3:
			subject = "Problem with the app";
			priority = "Urgent";
			from = "inquiry";
			break;
		case 4: 
			subject = "Other"; 
			priority = "Low";
			from = "inquiry";
			break;
		case 6: 
			subject = "Suggestion for the app"; 
			priority = "Low";
			from = "suggestion";
			break;
		case 7: 
			subject = "Suggestion for the prints"; 
			priority = "Low";
			from = "suggestion";
			break;			
		default:
			break;
		}
		intent.putExtra("priority","" + priority );
		intent.putExtra("subject", subject);
		intent.putExtra("type", from);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		getActivity().startActivity(intent);		
		// Fades the new screen in over this one, with no exit animation for the current screen.
		getActivity().overridePendingTransition(R.anim.fade_in,R.anim.no_animation);

		view.setEnabled(true);
		selectedView = view;
	}
	


	/**
	 * Builds each row straight from items by position. getItem returns null, so the click handling
	 * works from the position alone.
	 */
	private class FeedbackQuestionAdapter extends BaseAdapter
	{
	
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			TextView item;
			// The list has only eight rows, so each row is built from its own layout rather than
			// from a recycled view.
			convertView = null;
			if (convertView == null)
			{
				// Header rows use the header layout with small bold text and are marked
				// non-clickable; rows 0 and 5 get identical styling.
				if (0 == position)
				{
					convertView = LayoutInflater.from(context).inflate(R.layout.fragment_fq_header_list_item, parent, false);
					item = (TextView)convertView.findViewById(R.id.fq_list_header);
					item.setText(items.get(position));
					convertView.setClickable(false);
					item.setClickable(false);
					item.setTextAppearance(getActivity(), android.R.style.TextAppearance_Holo_Small);
					item.setTypeface(null, Typeface.BOLD);
					item.setTextColor(getResources().getColor(R.color.clr_text_discount));
				}else if(5==position)
				{
					convertView = LayoutInflater.from(context).inflate(R.layout.fragment_fq_header_list_item, parent, false);
					item = (TextView)convertView.findViewById(R.id.fq_list_header);
					item.setText(items.get(position));
					convertView.setClickable(false);
					item.setClickable(false);
					item.setTextAppearance(getActivity(), android.R.style.TextAppearance_Holo_Small);
					item.setTypeface(null, Typeface.BOLD);
					item.setTextColor(getResources().getColor(R.color.clr_text_discount));
				}				
				else
				{
					convertView = LayoutInflater.from(context).inflate(R.layout.fragment_fq_list_item, parent, false);
					item = (TextView)convertView.findViewById(R.id.fq_item);

					View v = convertView.findViewById(R.id.fq_item_deliver);
					// hide the first deliver
					if ((4 == position) || (7 == position))
					{
						// Rows 4 and 7 are the last rows of their sections, so they hide the first
						// separator and show the second one instead.
						v.setVisibility(View.INVISIBLE);
						// show the second deliver
						v = convertView.findViewById(R.id.fq_item_deliver2);
						v.setVisibility(View.VISIBLE);
					}
					
					// add the item text
					item.setText(items.get(position));
					convertView.setTag(position);

					item.setTag(position);
					// Topic rows use the medium text style, which sets them apart from the small
					// bold headers.
					item.setTextAppearance(getActivity(), android.R.style.TextAppearance_Holo_Medium);
				}
			}
			return convertView;
		}
	
	}	
}
