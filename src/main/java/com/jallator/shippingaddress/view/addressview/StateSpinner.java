/*
 * A state picker whose first entry is a placeholder that shows the hint in the closed spinner. The
 * placeholder is a State whose code equals the hint string. isValid rejects it, and getView draws
 * it as a hint, shown bold and in the required colour after markRequired. getDropDownView removes
 * it the first time the list opens. The selected code is kept in the state field through
 * onItemSelected and setData, and getData returns it.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.entity.State;
import com.jallator.shippingaddress.view.AddressRepository;

import java.util.List;

public class StateSpinner extends AddressSpinner implements AdapterView.OnItemSelectedListener {

    private List<State> states;
    /**
     * Hint text from resources; it is also the placeholder's code and name, and the marker for
     * whether the placeholder is still in the list.
     */
    private String defaultStateName;
    private StateAdapter adapter;
    /**
     * Set by markRequired and cleared by clearError; read by getView when it draws the
     * placeholder.
     */
    private boolean hintEmphasized = false;
    /**
     * Code of the current selection; null until an item is selected or setData finds a match.
     */
    private String state;
    
    public StateSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        defaultStateName = context.getString(ResourceIds.string.stateHint);
    
        states = AddressRepository.getInstance().getStateList();
        // the first entry is a placeholder that shows the hint
        if (states != null && states.size() > 0) {
            // Skips the insert when the list already starts with a placeholder, so there is never
            // a second one; a null or empty list gets none.
            if (!defaultStateName.equals(states.get(0).code)) {
                states.add(0, new State(defaultStateName, defaultStateName, null));
            }
        }
        // ArrayAdapter keeps the list it is given, so the adapter and states share one list and
        // the later remove() also shortens states.
        adapter = new StateAdapter(getContext(), ResourceIds.layout.stateSpinnerItem, states);
        setAdapter(adapter);
        setOnItemSelectedListener(this);
    }
    
    public List<State> getStateList(){
        return states;
    }
    
    public String getData(){
        return getState();
    }
    
    @Override
    public boolean isValid(){
        State selectedItem = (State) getSelectedItem();
        // Once the placeholder is gone, no item has the hint as its code, so any selection passes
        // this part of the check.
        return super.isValid() && !defaultStateName.equals(selectedItem.code);
    }
    
    @Override
    public void markRequired(){
        hintEmphasized = true;
        // Redraws the closed spinner so the placeholder shows the emphasized hint.
        adapter.notifyDataSetChanged();
    }
    
    public void clearError(){
        hintEmphasized = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Matches by code; an unknown code changes neither the selection nor the stored state.
     */
    public void setData(String data){
        for(int i = 0 ; i < states.size(); i++){
            State s = states.get(i);
            if(s.code.equals(data)){
                // The code is stored directly rather than left to the selection callback.
                setState(data);
                setSelection(i);
                return;
            }
        }
    }
    
    public void setState(String state){
        this.state = state;
    }
    
    public String getState(){
        return state;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // While the placeholder is present, selecting position 0 stores the hint string as the
        // state.
        setState(states.get(position).code);
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    
    }
    
    class StateAdapter extends ArrayAdapter<State> {
        
        public StateAdapter(Context context, int resource, List<State> list) {
            super(context, resource, list);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        
        @Override
        public int getCount() {
            // Counts come from states itself; a null list gives zero rows.
            if (states == null) {
                return 0;
            } else {
                return states.size();
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView label = (TextView) super.getView(position, convertView, parent);
            // The placeholder is drawn as empty text with a hint; any other position shows the
            // state's name.
            if (position == 0 && defaultStateName.equals(states.get(0).code)) {
                label.setText("");
                label.setHint(states.get(0).name);
                if (hintEmphasized) {
                    label.setHintTextColor(label.getResources().getColor(ResourceIds.color.requiredHint));
                    // Wraps the hint in bold tags and parses them, e.g. the hint "State" is shown
                    // as a bold "State" in the required-hint colour.
                    label.setHint(Html.fromHtml("<b>" + label.getHint() + "</b>"));
                }
            } else {
                label.setText(states.get(position).name);
            }
            return label;
        }
        
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The placeholder is removed before the drop-down shows, so it can never be picked
            // from the list. Every later index shifts down by one, so the selection moves with its
            // state (from the placeholder to the first state) and is reported as selected.
            if (defaultStateName.equals(states.get(0).code)) {
                remove(getItem(0));
                // Position 0, the placeholder, maps to 0, the first real state; position 5 maps to
                // 4, the same state one index lower.
                int selected = Math.max(getSelectedItemPosition() - 1, 0);
                setSelection(selected);
                getOnItemSelectedListener().onItemSelected(StateSpinner.this, null, selected, selected);
            }
            // A position past the shortened list returns the recycled view unchanged, or an empty
            // one when there is none.
            if (position >= getCount()) {
                return convertView != null ? convertView : new View(getContext());
            }
            // The platform's drop-down row is reused and only its text1 label is rewritten.
            View v = super.getDropDownView(position, convertView, parent);
            TextView t = (TextView) v.findViewById(android.R.id.text1);
            if (t != null) {
                State s = states.get(position);
                // Rows read "name - code", e.g. a state named "Ohio" with code "OH" shows "Ohio -
                // OH".
                t.setText(s.name + " - " + s.code);
            }
            return v;
        }
    }
}
