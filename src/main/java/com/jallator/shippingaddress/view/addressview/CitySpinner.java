/*
 * Spinner of city names that tracks the chosen city as a string. setCityList installs a new
 * adapter and preselects the first name, and each selection event replaces it with the adapter's
 * item at that position. getData returns that name, and highlight has no effect.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.jallator.shippingaddress.ResourceIds;

import java.util.List;

public class CitySpinner extends AddressSpinner implements AdapterView.OnItemSelectedListener {

    private CityAdapter adapter;
    private String selectedCity;

    public String getData() {
        return getSelectedCity();
    }

    public CitySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemSelectedListener(this);
    }

    public void setCityList(List<String> cities) {
        // An empty list throws here before any adapter is set; before the first call,
        // getSelectedCity returns null.
        selectedCity = cities.get(0);
        adapter = new CityAdapter(getContext(), ResourceIds.LayoutIds.spinnerItem, cities);
        setAdapter(adapter);
    }

    @Override
    public void highlight() {
    }

    public String getSelectedCity() {
        return selectedCity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedCity = adapter.getItem(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    class CityAdapter extends ArrayAdapter<String> {

        public CityAdapter(Context context, int layoutId, List<String> cities) {
            super(context, layoutId, cities);
        }

    }
}
