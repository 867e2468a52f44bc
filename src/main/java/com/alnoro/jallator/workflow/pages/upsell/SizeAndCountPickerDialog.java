/*
 * Shows a dialog in which the user picks either a count from 1 to 100 or a size from a supplied
 * list, chosen by the "type" argument, and passes the pick to a listener when OK is pressed. The
 * fragment's arguments Bundle is the shared state: each picker writes its current selection into
 * "count" or "size" as it changes, and the OK handler reads both keys back from there rather than
 * from the views. The title lives in a field that is saved and restored across recreation. An
 * optional "info_btn" argument turns on an info button in the custom title that opens an overlay
 * using that value.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;

public class SizeAndCountPickerDialog extends DialogFragment {
    /**
     * Set through setTitle before the dialog is built, and restored from the saved state in
     * onCreateDialog.
     */
    private String title;

    public interface ResultListener {
        void onResult(int count, String size);
    }

    /**
     * Not saved with the fragment, so after recreation it stays null until set again, and OK then
     * only dismisses the dialog.
     */
    protected ResultListener resultListener = null;

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.year_month_datepicker, null);
        // Both setup methods read getArguments(), so the fragment must have an arguments Bundle;
        // the picker not matching "type" is hidden, and both are hidden when "type" is missing or
        // matches neither.
        setupCountPicker(layout);
        setupSizePicker(layout);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, RegionHelper.getString(R.string.TXT_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // store input and callback
                int cnt = getCount();
                String size = getSize();

                if (resultListener != null) {
                    resultListener.onResult(cnt, size);
                }

                dialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, RegionHelper.getString(R.string.TXT_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The buttons exist only once the dialog is shown, which is why the colouring
                // happens in this listener.
                Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (b != null) {
                    b.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
                }
                b = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (b != null) {
                    b.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
                }
            }
        });

        View titleView = inflater.inflate(R.layout.selectsize_quantity_cutomtitle, null);
        TextView mSizeText = (TextView) titleView.findViewById(R.id.view_text_title);
        if (mSizeText != null) {
            mSizeText.setText(title);
        }

        ImageButton btn = (ImageButton) titleView.findViewById(R.id.button_info);
        if (btn != null) {
            btn.setVisibility(View.GONE);
            // The button starts hidden and is revealed only when the info text is non-null and
            // non-empty.
            if (!TextUtils.isEmpty(getInfoText())) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        PromoOverlayDialog dialog = new PromoOverlayDialog(SizeAndCountPickerDialog.this.getActivity()) {
                            @Override
                            protected String getUrl() {
                                // Reads the arguments again at the moment the overlay asks for its
                                // URL.
                                return getInfoText();
                            }
                        };
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                });
            }
        }

        alertDialog.setCustomTitle(titleView);
        alertDialog.setView(layout);

        return alertDialog;
    }

    private void setupSizePicker(View layout) {
        NumberPicker sizePicker = (NumberPicker) layout.findViewById(R.id.year_datepicker);
        sizePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        LegacyUtils.setDividerColor(sizePicker, getActivity());
        if (!"size".equals(getArguments().getString("type"))) {
            sizePicker.setVisibility(View.GONE);
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sizePicker.getLayoutParams();
        // The width value is in dp and is converted to pixels before it is applied.
        params.width = LegacyUtils.dipToPixels(150);
        sizePicker.setLayoutParams(params);
        // Picker values are 1-based indexes into the size list; with ["S","M","L"] the range is 1
        // to 3 and value 2 displays "M".
        sizePicker.setMinValue(1);
        sizePicker.setMaxValue(getSizeList().length);
        sizePicker.setDisplayedValues(getSizeList());
        sizePicker.setLongClickable(false);
        sizePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                numberPicker.requestFocus();
                selectSizeByIndex(newVal);
            }
        });

        // Shows the stored size if it is in the list; otherwise the picker keeps its default value
        // and that shown size is stored.
        for (int i = 0; i < getSizeList().length; i++)
        {
            if (getSizeList()[i].equals(getSize())) {
                sizePicker.setValue(i + 1);
                break;
            }
        }
        // With stored size "L" the picker moves to 3 and "L" is stored again; with "XL" it stays
        // at its starting value and the size shown there replaces it.
        selectSizeByIndex(sizePicker.getValue());
    }

    private void setupCountPicker(View layout) {
        NumberPicker countPicker = (NumberPicker) layout.findViewById(R.id.month_datepicker);
        countPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        LegacyUtils.setDividerColor(countPicker, getActivity());
        if (!"count".equals(getArguments().getString("type"))) {
            countPicker.setVisibility(View.GONE);
            return;
        }

        RelativeLayout.LayoutParams countParams = (RelativeLayout.LayoutParams) countPicker.getLayoutParams();
        // Removes the left margin on the count picker; the size picker's width is only changed in
        // setupSizePicker.
        countParams.leftMargin = 0;
        countPicker.setMinValue(1);
        countPicker.setMaxValue(100);
        countPicker.setLongClickable(false);
        countPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                numberPicker.requestFocus();
                setCount(newVal);
            }
        });

        // The stored count may lie outside 1 to 100 (0 when absent), so the value the picker
        // actually holds is written back to keep the stored count equal to the one shown.
        countPicker.setValue(getCount());
        setCount(countPicker.getValue());
    }

    private void setCount(int count) {
        // Kept in the arguments so the selection is retained with the fragment when it is
        // recreated.
        getArguments().putInt("count", count);
    }

    private int getCount() {
        return getArguments().getInt("count");
    }

    private void selectSizeByIndex(int value) {
        // Converts the picker's 1-based value to an array index.
        getArguments().putString("size", getSizeList()[value - 1]);
    }

    private String getSize() {
        return getArguments().getString("size");
    }

    private String[] getSizeList() {
        // Expects an ArrayList of Strings under "size_list"; a new array is built on every call.
        ArrayList list = (ArrayList) getArguments().get("size_list");
        if (list == null) {
            // Without a list the size picker offers a single empty entry, so the range is 1 to 1.
            return new String[] { "" };
        } else {
            return (String[]) list.toArray(new String[] {});
        }
    }

    /**
     * Only affects a dialog built after the call; the title view is filled once, in
     * onCreateDialog.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
    }

    private String getInfoText() {
        return getArguments().getString("info_btn");
    }
}
