/*
 * A postal-code field that checks and reformats input for a country, and in the UK suggests
 * delivery points. The country comes from setCountryCode, or from RegionUtils when none is set.
 * isValid, afterTextChanged and the filter all resolve the country the same way and pass it to
 * PostalCodeValidator. afterTextChanged rewrites the text to the validator's format. In the UK the
 * filter looks up the formatted code through AddressRepository and stores the result in
 * craftyData, which the rows and getCraftyData read.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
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
import com.jallator.shippingaddress.entity.Crafty;
import com.jallator.shippingaddress.validation.PostalCodeValidator;
import com.jallator.shippingaddress.view.AddressRepository;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

public class ZipCodeAutoCompleteTextView extends AddressAutoCompleteTextView {
    /**
     * Last lookup result, written by the filter's publishResults and read by the adapter and
     * getCraftyData; null when the last lookup found nothing usable.
     */
    private Crafty craftyData;
    /**
     * Compared with lower-case "lu" in afterTextChanged; null means the device region's code is
     * used instead.
     */
    private String countryCode;
    
    public ZipCodeAutoCompleteTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    
    /**
     * Left empty, so the superclass's handling of this callback does not run for this field.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    /**
     * Also empty; only afterTextChanged reacts to edits.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){
    }

    /**
     * Disabling removes only the adapter; focus and click listeners set by an earlier enable stay
     * in place.
     */
    public void setAutoCompleteEnable(boolean enabled){
        if (!enabled) {
            input.setAdapter(null);
        } else {
            input.setAdapter(new ZipCodeAdapter(getContext(), ResourceIds.layout.autoCompleteItem));
            // reset cursor position
            input.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Editable textInput = input.getText();
                    input.setText(textInput);
                    input.setSelection(textInput.length());
                }
            });
            // reset cursor position
            input.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editable textInput = input.getText();
                    input.setText(textInput);
                    input.setSelection(textInput.length());
                }
            });
        }
    }
    
    public Crafty getCraftyData(){
        return craftyData;
    }
    
    public void setCountryCode(String country){
        this.countryCode = country;
    }
    
    @Override
    public void setHint(CharSequence hint){
        // Sets the hint on this view and on the inner input; the null check covers calls made
        // while the input is not yet set.
        super.setHint(hint);
        if(input != null){
            input.setHint(hint);
        }
    }
    
    @Override
    public boolean isValid(){
        String apiSupportedCountry = countryCode;
        // With no country set, the device region's code is used.
        if(apiSupportedCountry == null){
            apiSupportedCountry = RegionUtils.getCountryCode();
        }

        PostalCodeValidator postalCodeValidator = new PostalCodeValidator();

        boolean isValidPostalCodeLength = postalCodeValidator.matchesLength(getData(), apiSupportedCountry);
        boolean isValidPostalCodeFormat = postalCodeValidator.matchesPattern(getData(), apiSupportedCountry);

        // All three must pass; the length and pattern checks run on the value returned by
        // getData().
        return super.isValid() && isValidPostalCodeLength && isValidPostalCodeFormat;

    }
    
    @Override
    public void afterTextChanged(Editable editable){
        super.afterTextChanged(editable);
        // The watcher is detached while the text is rewritten, so setText below does not call this
        // method again; it is attached again at the end.
        input.removeTextChangedListener(this);
        // For Luxembourg, fewer than three characters resets the field to the "LU-" prefix with
        // the cursor after it, e.g. deleting down to "LU" gives "LU-" again.
        if("lu".equals(countryCode) && editable.length() < 3){
            input.setText("LU-");
            input.setSelection(3);
        } else {

            String apiSupportedCountry = countryCode;
            if(apiSupportedCountry == null){
                apiSupportedCountry = RegionUtils.getCountryCode();
            }

            PostalCodeValidator postalCodeValidator = new PostalCodeValidator();
            String formatZipCode = postalCodeValidator.formatZipCode(editable.toString(), apiSupportedCountry);
            // Text is replaced only when the formatted form differs, so an already formatted entry
            // keeps its cursor; a replacement puts the cursor at the end.
            if (!formatZipCode.equals(editable.toString())) {
                input.setText(formatZipCode);
                input.setSelection(formatZipCode.length());
            }
        }
        input.addTextChangedListener(this);
    }
    
    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        // These regions get a text keyboard with forced upper case; all others get the phone keypad.
        if(RegionUtils.isUK() || RegionUtils.isIE() || RegionUtils.isNL()){
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        } else {
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        // Suggestions are turned on only for the UK; other regions get no adapter.
        setAutoCompleteEnable(RegionUtils.isUK());
    }
    
    private class ZipCodeAdapter extends ArrayAdapter implements Filterable {
        
        /**
         * One filter instance for the adapter's lifetime, returned by every getFilter call.
         */
        private ZipCodeFilter filter = new ZipCodeFilter();
    
        public ZipCodeAdapter(Context context, int layout){
            super(context, layout);
        }
        
        @Override
        public Object getItem(int position){
            return getPostcode(position);
        }
        
        public String getPostcode(int position){
            return craftyData.postcode;
        }
        
        @Override
        public int getCount(){
	        // The row count is the lookup's delivery_point_count, while the rows read
	        // delivery_points by position.
	        if (craftyData == null) {
		        return 0;
	        } else {
		        return craftyData.delivery_point_count;
	        }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View view = convertView;
            // A view inflated here is tagged with itself; a recycled view without a tag is
            // replaced with a fresh one.
            if(view == null || view.getTag() == null){
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(ResourceIds.layout.autoCompleteItem, parent, false);
                view.setTag(view);
            }
            View firstLine = view.findViewById(ResourceIds.id.separator);
            // No separator above the first row.
            if(position == 0){
                firstLine.setVisibility(View.GONE);
            } else {
                firstLine.setVisibility(View.VISIBLE);
            }
            TextView textView = (TextView)view.findViewById(ResourceIds.id.addressText);
            Crafty.DeliverPoint point = craftyData.delivery_points.get(position);
            textView.setText(formatDeliveryPoint(point));
            return view;
        }
        
        private String formatDeliveryPoint(Crafty.DeliverPoint point){
            StringBuilder formattedAddress = new StringBuilder();
            if(!TextUtils.isEmpty(point.organisation_name)){
                formattedAddress.append(point.organisation_name);
            }
            if(!TextUtils.isEmpty(point.department_name)){
                formattedAddress.append(TextUtils.isEmpty(formattedAddress.toString()) ? "" : " ");
                formattedAddress.append(point.department_name);
            }
            if(!TextUtils.isEmpty(point.line_1)){
                formattedAddress.append(TextUtils.isEmpty(formattedAddress.toString()) ? "" : "，");
                formattedAddress.append(point.line_1);
            }
            if(!TextUtils.isEmpty(point.line_2)){
                formattedAddress.append(TextUtils.isEmpty(formattedAddress.toString()) ? "" : "， ");
                formattedAddress.append(point.line_2);
            }
            if(!TextUtils.isEmpty(craftyData.town)){
                formattedAddress.append(TextUtils.isEmpty(formattedAddress.toString()) ? "" : "， ");
                formattedAddress.append(craftyData.town);
            }
            return formattedAddress.toString();
        }
        
        @Override
        public Filter getFilter(){
            return filter;
        }
    
        public class ZipCodeFilter extends Filter {
        
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread, so the repository lookup stays off the UI
                // thread.
                Filter.FilterResults filterResults = new Filter.FilterResults();
                
                String apiSupportedCountry = countryCode;
                if(apiSupportedCountry == null){
                    apiSupportedCountry = RegionUtils.getCountryCode();
                }

                PostalCodeValidator postalCodeValidator = new PostalCodeValidator();
                // The constraint is formatted first, so the length and pattern checks and the
                // lookup all use the formatted code.
                String formatZipCode = postalCodeValidator.formatZipCode(constraint.toString(), apiSupportedCountry);

                boolean isValidPostalCodeLength = postalCodeValidator.matchesLength(formatZipCode, apiSupportedCountry);
                boolean isValidPostalCodeFormat = postalCodeValidator.matchesPattern(formatZipCode, apiSupportedCountry);

                if(!TextUtils.isEmpty(constraint) && isValidPostalCodeLength && isValidPostalCodeFormat ) {
                    String postcode = formatZipCode;
                    Crafty data = AddressRepository.getInstance().getCraftyInfo(postcode);
                    // A result is kept only with a town and at least one delivery point; otherwise
                    // values stay null and the count stays zero.
                    if(data != null && !TextUtils.isEmpty(data.town) && data.delivery_points.size() > 0){
                        filterResults.values = data;
                        filterResults.count = data.delivery_points.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // A null result clears craftyData, so getCount returns 0.
                if(results.values != null){
                    craftyData = (Crafty)results.values;
                } else {
                    craftyData = null;
                }
                if (results.count > 0) {
                    ZipCodeAdapter.this.notifyDataSetChanged();
                } else {
                    ZipCodeAdapter.this.notifyDataSetInvalidated();
                }
            }
        }
    }
}
