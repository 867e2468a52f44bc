/*
 * An address field that suggests street addresses while the user types. The adapter attached in
 * onFinishInflate hands its filter to the input. Once the text is longer than five characters, the
 * filter asks AddressRepository for matches. publishResults stores them in the outer addresses
 * field, which the adapter and getAutoCompleteList both read. Rows show street, secondary line,
 * state and city, but picking one fills in only the street line.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.entity.AutoCompleteAddress;
import com.jallator.shippingaddress.view.AddressRepository;

import java.util.Collections;
import java.util.List;

public class SmartStreetAutoCompleteTextView extends AddressAutoCompleteTextView {
    /**
     * Latest suggestion list, written by the filter and read by the adapter and callers; null
     * before any lookup and after a lookup that found nothing.
     */
    private List<AutoCompleteAddress> addresses;

    public SmartStreetAutoCompleteTextView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    /**
     * Turning suggestions off drops the adapter, so no filtering or drop-down happens; turning
     * them on creates a fresh adapter that still reads the shared addresses field.
     */
    public void setAutoCompleteEnable(boolean enabled) {
        if(!enabled){
            input.setAdapter(null);
        } else {
            input.setAdapter(new SmartStreetAdapter(getContext(), ResourceIds.layout.autoCompleteItem));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Suggestions are on by default once the inflated input exists.
        setAutoCompleteEnable(true);
    }

    public List<AutoCompleteAddress> getAutoCompleteList(){
        return addresses;
    }
    
    /**
     * The adapter keeps no list of its own: the count, the items and the rows are all read from
     * the outer addresses field.
     */
    private class SmartStreetAdapter extends ArrayAdapter implements Filterable {
      
        public SmartStreetAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public Object getItem(int i){
            return addresses.get(i).street_line;
        }

        @Override
        public int getCount(){
	        if (addresses == null) {
		        return 0;
	        } else {
		        return addresses.size();
	        }
        }

        @Override
        public View getView(int i, View view, ViewGroup parent){
            // Recycled rows are reused; only the separator and the text are rebound.
            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(ResourceIds.layout.autoCompleteItem, parent, false);
            }
            // no separator above the first entry
            view.findViewById(ResourceIds.id.separator).setVisibility(i == 0 ? GONE : VISIBLE);
            TextView textView = (TextView)view.findViewById(ResourceIds.id.addressText);
            textView.setText(formatAddress(addresses.get(i)));
            return view;
        }

        /**
         * Joins the fields with single spaces in the order street, secondary, state, city, e.g. "1
         * Main St", "Apt 2", "CA", "Springfield" gives "1 Main St Apt 2 CA Springfield".
         */
        private String formatAddress(AutoCompleteAddress address){
            StringBuilder formattedAddress = new StringBuilder();
            formattedAddress.append(address.street_line);
            formattedAddress.append(" ");
            formattedAddress.append(address.secondary);
            formattedAddress.append(" ");
            formattedAddress.append(address.state);
            formattedAddress.append(" ");
            formattedAddress.append(address.city);
            return formattedAddress.toString();
        }

        @Override
        public Filter getFilter(){
            // A new filter object is made on each call.
            return new SmartStreetFilter();
        }

        public class SmartStreetFilter extends Filter {
            
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults filterResults = new Filter.FilterResults();
                if(!TextUtils.isEmpty(constraint)) {
                    if(constraint.length() > 5){
                        String keywords = constraint.toString();
                        List<AutoCompleteAddress> addressList = AddressRepository.getInstance().autoCompleteAddress(keywords);
                        if(addressList != null && addressList.size() > 0){
                            filterResults.values = addressList;
                            filterResults.count = addressList.size();
                        } else {
                            // An empty list here makes publishResults clear the list, so getCount
                            // returns 0 and no stale suggestions remain.
                            filterResults.values = Collections.emptyList();
                        }
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Null values, from short input, keep the previous list; an empty list clears it
                // to null.
                if (results.values != null) {
                    List<AutoCompleteAddress> list = (List<AutoCompleteAddress>) results.values;
                    addresses = list.isEmpty() ? null : list;
                }
                // A positive count redraws the rows; zero marks the adapter's data as invalidated.
                if (results.count > 0) {
                    SmartStreetAdapter.this.notifyDataSetChanged();
                }
                else {
                    SmartStreetAdapter.this.notifyDataSetInvalidated();
                }
            }
        }
    }
}
