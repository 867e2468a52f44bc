/*
 * Spinner adapter over CountryItem entries that shows each entry's displayName, adds a down-arrow
 * drawable to the closed view and forwards touches to a listener. The closed view is cast to
 * EditText, so the item layout given to the constructor must produce an EditText. An entry whose
 * position is "999" works as a hint. In the last slot of the closed view it appears as hint text
 * with the text empty. The first time the drop-down asks for it, it is removed from the adapter.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.util.List;

public class CountrySpinnerAdapter extends ArrayAdapter {

    /**
     * One drawable is shared by every closed view this adapter returns.
     */
    private Drawable arrowDrawable;
    protected OnSpinnerTouchListener touchListener;

    /**
     * Returns the CountryItem at that index rather than a plain Object, through getCountry.
     */
    @Override
    public Object getItem(int position) {
        return getCountry(position);
    }

    public void setTouchListener(OnSpinnerTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Called from getView's touch handler when a touch on the closed view ends or is cancelled.
     */
    public interface OnSpinnerTouchListener {

        public void onEditTextTouched(EditText editText);
    }

    public CountrySpinnerAdapter(Context context, int textViewResourceId, List<CountryItem> objects, Spinner spinner) {
        super(context, textViewResourceId, objects);
        // Drop-down rows use the platform layout, whose text view is android.R.id.text1, as read
        // in getDropDownView.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrowDrawable = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
        // setCompoundDrawables draws a drawable within its own bounds, so the bounds are set here
        // to the intrinsic size.
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EditText editText = (EditText) super.getView(position, convertView, parent);
        // A new listener is set on every call, which replaces any listener left on a recycled
        // view. Returning false leaves the touch unconsumed, so the spinner still handles it.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ScreenLog.debug("test", "onTouch: " + motionEvent.getAction());
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        if (touchListener != null) {
                            touchListener.onEditTextTouched(editText);
                        }
                        break;

                    }
                }
                return false;
            }
        });
        // The last entry with id 999 is shown as a hint only
        if (position == getCount() - 1 && Integer.valueOf(getCountry(getCount() - 1).position) == 999) {
            // The text is cleared so a recycled view shows the hint and not an earlier country's
            // name.
            editText.setText("");
            editText.setHint(getCountry(getCount() - 1).displayName);
        } else {
            editText.setText(getCountry(position).displayName);
        }
        editText.setCompoundDrawables(null, null, arrowDrawable, null);
        return editText;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Removing the entry changes the adapter while rows are being built. The count drops by
        // one and later entries move up. For example, with five entries and the 999 entry at index
        // 4, getCount becomes 4 and position 4 takes the past-the-end branch below.
        if (Integer.valueOf(getCountry(position).position) == 999) {
            remove(getCountry(position));
        }
        // After a removal this position can be past the end, so the recycled view is returned
        // unchanged, or an empty row when there is none.
        if (position >= getCount()) {
            return convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        View row = super.getDropDownView(position, convertView, parent);
        TextView dropdownview;
        dropdownview = (TextView) row.findViewById(android.R.id.text1);
        if (dropdownview != null) {
            dropdownview.setText(getCountry(position).displayName);
        }
        return row;
    }

    /**
     * Every item must be a CountryItem, or this cast throws ClassCastException.
     */
    public CountryItem getCountry(int position) {
        return (CountryItem) super.getItem(position);
    }
}
