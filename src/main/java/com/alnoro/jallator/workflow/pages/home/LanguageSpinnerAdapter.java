/*
 * Array adapter that shows LanguageOption entries in a spinner and draws the selected row as an
 * EditText with a down arrow on its right. A touch on that row that ends or is cancelled is passed
 * to an optional listener. A last entry with languageId 999 appears only as a hint in the selected
 * row, and it is removed from the adapter the first time its drop-down row is requested.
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

/**
 * Language spinner adapter
 */
public class LanguageSpinnerAdapter extends ArrayAdapter<LanguageOption> {
    private Drawable arrowDrawable;
    /**
     * Receives the row's EditText when a touch on it ends or is cancelled; it may be null, and
     * then touches are only logged.
     */
    protected CountrySpinnerAdapter.OnSpinnerTouchListener listener;

    public void setListener(CountrySpinnerAdapter.OnSpinnerTouchListener listener) {
        this.listener = listener;
    }

    public LanguageSpinnerAdapter(Context context, int textViewResourceId,
                                  List<LanguageOption> objects, Spinner countrySpinner) {
        super(context, textViewResourceId, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrowDrawable = PurpleRainApp.getLastInstance().getResources()
                .getDrawable(R.drawable.arrow_down);
        // Bounds set to the intrinsic size, because setCompoundDrawables, unlike its
        // WithIntrinsicBounds variant, draws nothing for a drawable that has no bounds.
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(),
                arrowDrawable.getIntrinsicHeight());
    }

    /**
     * Clears and refills the whole list, then tells the spinner to redraw.
     */
    public void replaceItems(List<LanguageOption> newItems) {
        clear();
        addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The cast requires the layout passed as textViewResourceId to inflate an EditText; any
        // other view throws a ClassCastException.
        final EditText editText = (EditText) super.getView(position, convertView, parent);
        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ScreenLog.debug("test", "onTouch: " + event.getAction());
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (listener != null) {
                        listener.onEditTextTouched(editText);
                    }
                }

                // Returning false leaves the touch unconsumed, so the spinner still handles it and
                // opens its drop-down.
                return false;
            }
        });
        // Example: with three items where the last has id 999, position 2 shows empty text with
        // that item's name as hint, and positions 0 and 1 show their names as text.
        if (position == getCount() - 1 && getItem(getCount() - 1).languageId == 999) {
            editText.setText("");
            editText.setHint(getItem(getCount() - 1).displayName);
        } else {
            editText.setText(getItem(position).displayName);
        }
        editText.setCompoundDrawables(null, null, arrowDrawable, null);
        return editText;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // The id 999 entry is dropped as soon as the drop-down asks for it, so it never appears as
        // a choice. remove also notifies the spinner that the data changed.
        if (getItem(position).languageId == 999) {
            remove(getItem(position));
        }
        // After that removal the position can be past the end. In that case convertView is
        // returned unchanged, or an empty row when there is none.
        if (position >= getCount()) {
            return convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        View dropDownView = super.getDropDownView(position, convertView, parent);
        TextView labelView = (TextView) dropDownView.findViewById(android.R.id.text1);
        if (labelView != null) {
            labelView.setText(getItem(position).displayName);
        }

        return dropDownView;
    }

}
