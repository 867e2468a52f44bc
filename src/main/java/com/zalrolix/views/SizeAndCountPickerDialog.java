/*
 * Builds an AlertDialog that shows the count wheel when the "type" argument is "count" and the
 * size wheel when it is "size", hiding the other, under a custom title bar with an optional info
 * button. The fragment's arguments Bundle is the shared state: each visible picker writes its
 * value there as "count" or "size" during setup and on every change, and the OK button reads both
 * back for the ResultListener. Title and maxCount are plain fields, carried across recreation by
 * onSaveInstanceState. Arguments must be set before onCreateDialog, since the type, size list and
 * info text are read from them.
 */
package com.zalrolix.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.mydeaslib.AppResources.ColorIds;
import com.zalrolix.mydeaslib.AppResources.DrawableIds;
import com.zalrolix.mydeaslib.AppResources.Ids;
import com.zalrolix.mydeaslib.AppResources.LayoutIds;
import com.zalrolix.mydeaslib.AppResources.StringIds;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 
 * Dialog including a wheel picker for size and a wheel picker for count
 * 
 */
public class SizeAndCountPickerDialog extends DialogFragment {
	
	public interface ResultListener {
		/**
		 * Receives both stored values; for the hidden picker it gets whatever the arguments hold,
		 * which is 0 for a count or null for a size that was never stored.
		 */
		public void onResult(int count, String size);
	}

	protected ResultListener listener = null;
	
	private String title;
	/**
	 * Upper bound of the count picker and the number of count labels built.
	 */
	private int maxCount = 100;
	/**
	 * While this is 0, buildCountLabels returns nothing and the count picker shows plain numbers.
	 */
	private int countPluralRes;
	
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	
	public void setResultListener(ResultListener listener) {
		this.listener = listener;		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		final Activity activity = getActivity();
		// Fields do not survive recreation, so they are read back from the state saved in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			maxCount = savedInstanceState.getInt("maxCount");
		}
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		
		final View dlgView = activity.getLayoutInflater().inflate(LayoutIds.dialog_size_count_picker, null);
		// The pickers are set up before any button exists; each stores its initial value, so OK
		// returns the shown values even if the user never scrolls.
		setupCountPicker(dlgView);
		setupSizePicker(dlgView);
		
		// positive
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(StringIds.ok), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dlg, int which) {
				// These read the arguments, which the picker listeners keep in step with the
				// wheels.
				int count = getCount();
				String size = getSize();
				if (listener != null) {
					listener.onResult(count, size);
				}
				dlg.dismiss();
			}
		});
		
		// negative
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(StringIds.cancel), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
			}
		});
		
		// The dialog's buttons only exist once it is shown, so their text colour is set here.
		dialog.setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button pb = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (pb != null)
					pb.setTextColor(ContextCompat.getColor(activity, ColorIds.dialog_button_text));
				Button nb = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				if (nb != null)
					nb.setTextColor(ContextCompat.getColor(activity, ColorIds.dialog_button_text));
			}
		});
		
		final View titleBar = activity.getLayoutInflater().inflate(LayoutIds.dialog_title_bar, null);
		TextView tv;
		tv = (TextView) titleBar.findViewById(Ids.title_text);
		if (tv != null)
			tv.setText(title);
		
		ImageButton infoBtn;
		infoBtn = (ImageButton) titleBar.findViewById(Ids.info_button);
		infoBtn.setImageResource(DrawableIds.ic_info);
		if (infoBtn != null) {
			infoBtn.setVisibility(View.GONE);
			// The info button appears only when the "info_btn" argument is non-empty.
			if (!TextUtils.isEmpty(getInfoText())) {
				infoBtn.setVisibility(View.VISIBLE);
				infoBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// getMessage is overridden to return the current info text.
						MessageDialog dialog = new MessageDialog(getActivity(), false) {
							
							@Override
							protected String getMessage() {
								return getInfoText();
							}
						};
						dialog.setCancelable(true);
						dialog.show();
					}
				});
			}
		}
		dialog.setCustomTitle(titleBar);
		dialog.setView(dlgView);
		
		// Return the AlertDialog object
		return dialog;
	}

	private void setupSizePicker(View parentLayout) {
		final NumberPicker sizePicker = (NumberPicker) parentLayout.findViewById(Ids.size_picker);
		sizePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		DeviceUtils.setDividerColor(sizePicker, getActivity());
		// Divider styling runs first, so a hidden picker is styled too.
		if (!"size".equals(getArguments().getString("type"))) {
			sizePicker.setVisibility(View.GONE);
			return;
		}
		
		RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) sizePicker.getLayoutParams();
		lps.width = DeviceUtils.dipToPixels(getContext(), 150.0F);
		sizePicker.setLayoutParams(lps);
		
		// Picker values are 1-based positions in the list: with ["S","M","L"] the range is 1..3,
		// and value 2 is saved as "M" through index 1.
		sizePicker.setMinValue(1);
		sizePicker.setMaxValue(getSizeList().length);
		sizePicker.setDisplayedValues(getSizeList());
		sizePicker.setLongClickable(false);
		sizePicker.setOnValueChangedListener(new OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				picker.requestFocus();
				saveSize(newVal);
			}
		});
		// If the stored "size" matches no entry, the picker stays at its minimum, the first size,
		// and that shown size is stored.
		for (int i = 0; i < getSizeList().length; i++) {
			if (getSizeList()[i].equals(getSize())) {
				sizePicker.setValue(i+1);
				break;
			}
		}
		// Saves the shown size even when no match was found, so OK never returns a stale or absent
		// size.
		saveSize(sizePicker.getValue());
		applyDividerColor(sizePicker);
	}

	private void setupCountPicker(View parentLayout) {
		final NumberPicker picker = (NumberPicker) parentLayout.findViewById(Ids.count_picker);
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		DeviceUtils.setDividerColor(picker, getActivity());
		if (!"count".equals(getArguments().getString("type"))) {
			picker.setVisibility(View.GONE);
			return;
		}
		
		RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) picker.getLayoutParams();
		lps.leftMargin = 0;
		
		// The count range 1..maxCount matches the maxCount labels one to one, which
		// setDisplayedValues needs.
		picker.setMinValue(1);
		picker.setMaxValue(maxCount);
		String[] values = buildCountLabels();
		if (values.length > 0) {
			picker.setDisplayedValues(values);
		}
		picker.setLongClickable(false);
		picker.setOnValueChangedListener(new OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				picker.requestFocus();
				saveCount(newVal);
			}
		});
		// The stored count may lie outside the range, and the picker fits it into the range; the
		// shown value is then saved, not the requested one.
		picker.setValue(getCount());
		saveCount(picker.getValue());
		applyDividerColor(picker);
	}
	
	/**
	 * Label i+1 is the number, a space and the plural string chosen for that quantity; for example
	 * index 0 gives "1 " followed by the string for one.
	 */
	private String[] buildCountLabels() {
		if (countPluralRes != 0) {
			String[] res =  new String[maxCount];
			for (int i = 0; i < maxCount; i++) {
				res[i] = (i+1) + " " + AppContext.getApplication().getResources().getQuantityString(countPluralRes, i+1);
			}
			return res;			
		} else {
			return new String[0];
		}
	}
	
	// Replaces the picker's private selection divider drawable via reflection
	private void applyDividerColor(NumberPicker picker) {
		// Searches NumberPicker's own declared fields for "mSelectionDivider"; if no such field
		// exists the loop ends without change, and a failed set is only printed.
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (Field pf : pickerFields) {
		    if (pf.getName().equals("mSelectionDivider")) {
		        pf.setAccessible(true);
		        try {
		            pf.set(picker, new ColorDrawable(getResources().getColor(ColorIds.picker_divider)));
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        break;
		    }
		}
	}

	private void saveCount(int newValue) {
		getArguments().putInt("count", newValue);
	}
	
	private int getCount() {
		return getArguments().getInt("count");
	}

	private void saveSize(int newValue) {
		// newValue is the picker's 1-based value, so it is shifted by one to index the list.
		getArguments().putString("size", getSizeList()[newValue - 1]);
	}

	private String getSize() {
		return getArguments().getString("size");
	}
	
	private String[] getSizeList() {
		// With no "size_list" argument a single empty entry is returned, so the picker still gets
		// a valid range of 1..1.
		ArrayList<String> sizes = (ArrayList<String>) getArguments().get("size_list");
		if (sizes == null) {
			return new String[]{""};
		} else {
			return sizes.toArray(new String[]{});
		}
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putInt("maxCount", maxCount);
	}

	private String getInfoText() {
		return getArguments().getString("info_btn");
	}
}
