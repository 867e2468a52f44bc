/*
 * Shows a credit card expiration month and year as a one-row spinner whose row is an EditText with
 * a down arrow. A touch on the row or a click calls performClick, which opens
 * YearMonthPickerDialog seeded from the year and month kept in AppPreferences, or from the current
 * date. The dialog calls back onYearMonthSelected on this view. That method rebuilds the single
 * row as the picked date, saves year and month back to the preferences and tells the listener.
 * clearDate puts the hint row back and stores -1 for both values, so the next dialog starts from
 * today.
 */
package com.alnoro.jallator.payment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.workflow.pages.payment.ExpirationDateChangeListener;
import com.alnoro.jallator.workflow.pages.payment.YearMonthPickerDialog;
import com.alnoro.jallator.workflow.pages.payment.YearMonthSelectionListener;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SpinnerDatePicker extends AppCompatSpinner implements YearMonthSelectionListener {
    private Context context;
    protected Spinner spinner = null;
    /**
     * Rows shown by the adapter. The methods here keep one entry in it, either the hint text or
     * the chosen date, and the adapter is rebuilt from it after each change.
     */
    protected java.util.List<String> dateItems = new ArrayList<>();
    protected ArrayAdapter<String> adapter;
    public String date;
    /**
     * Last year and month read from preferences or picked in the dialog; -1 means none.
     */
    public int expirationYear = -1, expirationMonth = -1;
    public ExpirationDateChangeListener listener = null;
    /**
     * Row text size in pixels. The default -1 keeps the size from the row layout, since getView
     * applies this only when it is above 0.
     */
    private float textSize = -1f;
    private Drawable arrowDrawable;

    public SpinnerDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        spinner = this;
        init();
    }

    public SpinnerDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        spinner = this;
        init();
    }

    /**
     * Shows the given text as the only row and sets date to it, without touching expirationYear,
     * expirationMonth or the stored preferences.
     */
    public void setSpinnerDate(String dateString) {
        dateItems.clear();
        dateItems.add(dateString);
        rebuildAdapter(dateItems.toArray(new String[dateItems.size()]));
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getCount() - 1);
        date = dateString;
    }


    /**
     * Initialization
     */
    protected void init() {
        //add tips for date spinner in first row
        dateItems.add(RegionHelper.getString(R.string.TXT_EXPIRATION_DATE));
        // Called from both constructors after spinner is set to this. The hint becomes the one
        // row, and the selection is 0 (count 1 minus 1).
        rebuildAdapter(dateItems.toArray(new String[dateItems.size()]));
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getCount() - 1);
        arrowDrawable = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
        // setCompoundDrawables draws a drawable only within its bounds, so they are set once here
        // to the intrinsic size for every row that shares it.
        arrowDrawable.setBounds(0,0,arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());

    }

    /**
     * Reads the saved values on each open, so a date picked earlier, or the -1 left by clearDate,
     * decides where the dialog starts.
     */
    @Override
    public boolean performClick() {    //用户在模拟器或设备上选择此组件时
        try {
            //弹出选择日期的界面供用户选择
            Calendar c = Calendar.getInstance();
            expirationYear = AppPreferences.instance().getInt("credit_expiration_year", -1);
            expirationMonth = AppPreferences.instance().getInt("credit_expiration_month", -1);
            // Fall back to the current date when no valid date is stored
            int month = expirationMonth < 0 || expirationMonth > 12 ? c.get(Calendar.MONTH) + 1 : expirationMonth;
            // Calendar.MONTH counts from 0, hence the +1. A stored month of -1 becomes the current
            // month, and any stored year before the current one, -1 included, becomes the current
            // year.
            int year = expirationYear < c.get(Calendar.YEAR) ? c.get(Calendar.YEAR) : expirationYear;

            YearMonthPickerDialog yearMonthPickerDialog = new YearMonthPickerDialog();
            Bundle arg = new Bundle();
            arg.putInt("year", year);
            arg.putInt("month", month);
            yearMonthPickerDialog.listener = this;
            yearMonthPickerDialog.setArguments(arg);
            // A context that is not a FragmentActivity throws on this cast and ends in the catch
            // block, so no dialog shows.
            yearMonthPickerDialog.show(((FragmentActivity) context).getSupportFragmentManager(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false in every case, also after the dialog has been shown.
        return false;
    }

    /**
     * Called by the dialog through the listener set in performClick. Months below 10 get a leading
     * zero in the row text, so month 3 shows as 03/ followed by the year, while date keeps the
     * unpadded form 3/ and the year.
     */
    @Override
    public void onYearMonthSelected(int expirationYear, int expirationMonth) {
        String strDate = null;
        if (spinner != null) {
            if (expirationMonth < 10) {
                strDate = String.format("0%d/%d", expirationMonth, expirationYear);
            } else {
                strDate = String.format("%d/%d", expirationMonth, expirationYear);
            }
            this.expirationYear = expirationYear;
            this.expirationMonth = expirationMonth;

            AppLogger.log(strDate);
            dateItems.clear();
            dateItems.add(strDate);
            rebuildAdapter(dateItems.toArray(new String[dateItems.size()]));
            spinner.setAdapter(adapter);
            spinner.setSelection(adapter.getCount() - 1);
        }
        date = String.format("%s/%s", expirationMonth, expirationYear);
        // Persisting both values lets the next performClick start the dialog from this choice.
        AppPreferences.instance().putInt("credit_expiration_year", expirationYear);
        AppPreferences.instance().putInt("credit_expiration_month", expirationMonth);
        if (listener != null)
            listener.onExpirationDateChanged(expirationYear, expirationMonth);
    }

    /**
     * notifyDataSetChanged makes the adapter call getView again, which applies the new size to the
     * row.
     */
    public void setTextSize(float size){
        this.textSize = size;
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    public void clearDate() {

        dateItems.clear();
        //add tips for date spinner in first row
        dateItems.add(RegionHelper.getString(R.string.TXT_EXPIRATION_DATE));
        rebuildAdapter(dateItems.toArray(new String[dateItems.size()]));
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getCount() - 1);
        // date becomes an empty string, and the stored -1 values make performClick fall back to
        // the current month and year.
        date = "";
        AppPreferences.instance().putInt("credit_expiration_year", -1);
        AppPreferences.instance().putInt("credit_expiration_month", -1);
    }

    /**
     * Each change builds a new adapter, which the callers then set on the spinner before selecting
     * its last row.
     */
    private void rebuildAdapter(String[] arrayList){
        adapter = new ArrayAdapter<String>(getContext(), R.layout.sp_item_edit_text,
                arrayList) {

            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                // The cast needs the root view of R.layout.sp_item_edit_text to be an EditText.
                EditText v = (EditText)super.getView( position, convertView, parent);
                v.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                if(textSize > 0) {
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                // The EditText row takes the touch itself, so its release (ACTION_UP) opens the
                // dialog through performClick. Returning false lets the EditText go on handling
                // the event.
                v.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            ScreenLog.debug("SpinnerDatePicker clicked",
                                    "onTouch: ");
                            performClick();
                        }
                        return false;
                    }
                });
                v.setCompoundDrawables(null, null, arrowDrawable, null);
                return v;
            }

        };
    }
}
