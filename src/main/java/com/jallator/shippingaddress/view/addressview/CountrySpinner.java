/*
 * Spinner of countries taken from AddressRepository at construction; it shows each option's value
 * but reads and matches by its label. With exactly one country it is greyed and disabled, and no
 * selection listener is attached, so a CountrySelectedListener set later is never called.
 * Otherwise each selection passes the chosen AddressOption to the listener. setData picks the
 * first option whose label matches ignoring case, and getData returns the label at the current
 * position.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.entity.AddressOption;
import com.jallator.shippingaddress.view.AddressRepository;

import java.util.List;

public class CountrySpinner extends AddressSpinner implements AdapterView.OnItemSelectedListener {

    public interface CountrySelectedListener {
        void onCountrySelected(AddressOption country);
    }

    /**
     * Shared with the adapter; every lookup by position reads this list.
     */
    private List<AddressOption> countries;
    private CountryAdapter adapter;
    private CountrySelectedListener listener;

    public String getData() {
        return getSelectedLabel();
    }

    public CountrySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        countries = AddressRepository.getInstance().getCountryList();
        adapter = new CountryAdapter(context, ResourceIds.LayoutIds.spinnerItem, countries);
        setAdapter(adapter);
        // A single country cannot be changed, so the spinner is shown disabled
        if (countries != null && countries.size() == 1) {
            setBackgroundColor(getResources().getColor(ResourceIds.ColorIds.disabledBackground));
            setEnabled(false);
        } else {
            setOnItemSelectedListener(this);
        }
    }

    @Override
    public void highlight() {

    }

    public void setData(String country) {
        // A country with no matching label leaves the selection unchanged.
        for (int i = 0; i < countries.size(); i++) {
            AddressOption o = countries.get(i);
            if (o.label.equalsIgnoreCase(country)) {
                setSelection(i);
                break;
            }
        }
    }

    public String getSelectedLabel() {
        // With no countries the selected position is -1 and get throws.
        return countries.get(getSelectedItemPosition()).label;
    }

    public void setOnCountrySelectedListener(CountrySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onCountrySelected(countries.get(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    class CountryAdapter extends ArrayAdapter<AddressOption> {

        public CountryAdapter(Context context, int layoutId, List<AddressOption> countries) {
            super(context, layoutId, countries);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public int getCount() {
            // Counts from the outer list, so a null list gives an empty spinner instead of a
            // failure.
            return countries == null ? 0 : countries.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            // The closed spinner shows value, not the label that getData returns.
            view.setText(countries.get(position).value);
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Positions past the end reuse the given view unchanged.
            if (position >= getCount()) {
                return convertView;
            }
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            view.setText(countries.get(position).value);
            return view;
        }

    }
}
