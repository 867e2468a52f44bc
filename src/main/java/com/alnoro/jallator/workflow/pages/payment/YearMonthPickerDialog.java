/*
 * Shows a year and month picker dialog for an expiration date and passes the chosen pair to
 * listener. The selection lives in the fragment's arguments bundle under "year" and "month", not
 * in fields, so arguments must be set before the dialog is created. onCreateDialog reads today's
 * date, builds both pickers from the bundle and wires the Set and Cancel buttons. Each picker
 * change writes the new value back to the bundle and rebuilds the title, and Set rejects a month
 * before the current one in the current year.
 */
package com.alnoro.jallator.workflow.pages.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fptiles.ww.R;

import java.util.Calendar;

public class YearMonthPickerDialog extends DialogFragment  {
	private int year;
	
	/**
	 * Called only from the Set button, and only when the selection passes the date check; when
	 * null, the choice is dropped.
	 */
	public YearMonthSelectionListener listener = null;
	/**
	 * Calendar.MONTH is zero-based (0 is January), unlike the 1 to 12 picker values; the Set
	 * handler adds one before comparing.
	 */
	private int currentMonth;
	private int currentYear;
	private NumberPicker yearPicker;
	private NumberPicker monthPicker;

	/**
	 * Labels for month picker values 1 to 12, so value 1 shows "01".
	 */
	private String[] monthLabels={ "01","02","03","04","05","06","07","08","09","10","11","12"};
	
	private AlertDialog alertDialog = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Throws if no arguments bundle was supplied; a missing "year" key reads as 0.
		Bundle bundle=getArguments();
		year = bundle.getInt("year");
		
		Calendar calendar = Calendar.getInstance();
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth=calendar.get(Calendar.MONTH);
		
		final Activity activity = getActivity(); 
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		final LayoutInflater inflater = activity.getLayoutInflater();
		final View view =inflater.inflate(R.layout.year_month_datepicker, null);
		initYearPicker(view);
		initMonthPicker(view);
		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, RegionHelper.getString(R.string.TXT_SET), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					final int year = getYear();
					final int month = getMonth();
					// Shifts the zero-based month into the picker's 1 to 12 range. In March
					// currentMonth is 2 and this is 3, so month 2 of the current year is rejected,
					// while month 3, or month 2 of any later year, passes.
					final int currentMonthIndex = currentMonth + 1;
					if ((month < currentMonthIndex) && (year == currentYear)) {
						ToastMessage
								.makeText(ActivityNavigator.getCurrentContext(),
										RegionHelper
												.getString(R.string.DLG_TEXT_EXPIRATION_DATE_INVALID_2),
										Toast.LENGTH_SHORT).show();
						// Returns before the listener call, so a rejected date is never reported.
						return;
					}
					if (listener != null) {
						listener.onYearMonthSelected(year, month);
					}
				} catch (Exception ex) {
					// Any failure is logged, and the dialog is still dismissed below.
					AppLogger.sendExceptionToGA(ex);
				}
				dialog.dismiss();
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, RegionHelper.getString(R.string.TXT_CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		// Button colors are set on show because getButton returns null until the dialog has been
		// shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (positiveButton != null) {
					positiveButton.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
				}
				Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				if (negativeButton != null) {
					negativeButton.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
				}
			}
		});

		// Must be assigned before updateTitle, which sets the custom title on this field.
		alertDialog = dialog;
		updateTitle();
		dialog.setView(view);
		
		return dialog;
	}

	/**
	 * Inflates a fresh title view with the fixed expiration-date text and the help button hidden.
	 * It runs on create and after each picker change, and any exception is only printed.
	 */
	private void updateTitle() {
		try {
			final View titleView = View.inflate(getActivity(), R.layout.selectsize_quantity_cutomtitle, null);
			TextView title= (TextView) titleView.findViewById(R.id.view_text_title);
			if(title != null){
				title.setText(R.string.TXT_EXPIRATION_DATE);
			}
			ImageButton helpBtn = (ImageButton) titleView.findViewById(R.id.button_info);
			if (helpBtn != null) {
				helpBtn.setVisibility(View.GONE);
			}
			alertDialog.setCustomTitle(titleView);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initYearPicker(View view) {
		// Thirteen labels, from the current year to the current year plus 12, matching the min and
		// max below. NumberPicker needs at least max minus min plus one displayed values.
		String[] yearLabels={
			    	""+ (currentYear),""+ (currentYear + 1), ""+ (currentYear + 2), "" + (currentYear + 3), "" + (currentYear + 4), "" + (currentYear + 5),
			    	""+ (currentYear + 6), "" + (currentYear + 7), "" + (currentYear + 8), ""+ (currentYear + 9), ""+ (currentYear + 10), "" + (currentYear + 11), "" + (currentYear + 12)
			  };
			  
		yearPicker=(NumberPicker) view.findViewById(R.id.year_datepicker);
		// Keeps the picker's inner text field from taking focus.
		yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		LegacyUtils.setDividerColor(yearPicker, getActivity());
		yearPicker.setMinValue(currentYear);
		yearPicker.setMaxValue(currentYear + 12);
		yearPicker.setDisplayedValues(yearLabels);
		yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
	        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	        	// Writes the change to the bundle, the only place the Set button reads the
	        	// selection from.
	        	picker.requestFocus();
	        	setYear(newVal);
	        	updateTitle();
	            
	        }
	    });
		
		yearPicker.setValue(getYear());
		
		
	}
	 
	
	 
	 private void initMonthPicker(View view) {
		 monthPicker=(NumberPicker) view.findViewById(R.id.month_datepicker);
		 monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		 LegacyUtils.setDividerColor(monthPicker, getActivity());
		 monthPicker.setMinValue(1);
		 monthPicker.setMaxValue(12);
		 monthPicker.setDisplayedValues(monthLabels);
		 monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				
		        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		        	picker.requestFocus();
		        	setMonth(newVal);
		        	updateTitle();
		        }
		    });
		 
		 monthPicker.setValue(getMonth());
	}

	 /**
	  * These four accessors are the selection's only storage; they read and write the arguments
	  * bundle in place.
	  */
	 private void setYear(int year)
	    {
	    	Bundle bundle=getArguments();
	    	bundle.putInt("year", year);
	    }
	    
	    private int getYear()
	    {
	    	Bundle bundle=getArguments();
	    	return bundle.getInt("year");
	    }
	    
	    private void setMonth(int month)
	    {
	    	Bundle bundle=getArguments();
	    	bundle.putInt("month", month);
	    }
	    
	    private int getMonth()
	    {
	    	Bundle bundle=getArguments();
	    	return bundle.getInt("month");
	    }

}
