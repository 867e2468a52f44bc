/*
 * Binds a city/state address form to a ShippingAddress. initViews prefills names for a new user
 * and registers every listener, so it must run before the user interacts with the form.
 * showAddress copies a stored address into the fields, and fillAddress reads them back into the
 * object it is given. Picking a street suggestion fills the other street fields. Picking a state
 * decides whether the city comes from a city spinner or a free-text field, and fillAddress reads
 * the city from whichever of the two is visible.
 */
package com.jallator.shippingaddress.view.fragment.address;

import android.view.View;
import android.widget.AdapterView;

import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.binding.CityStateFormBinding;
import com.jallator.shippingaddress.entity.AutoCompleteAddress;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.entity.State;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAddressForm extends AddressPresenter<CityStateFormBinding> implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    public AutoCompleteAddressForm(CityStateFormBinding binding, boolean isEditing) {
        super(binding, isEditing);
    }

    @Override
    public void initViews() {
        // For a new user the name fields start with CurrentUser's names. Otherwise the phone input
        // is hidden, but fillAddress still copies its content.
        if (newUser) {
            binding.addressField3.setText(CurrentUser.getUserFirstName());
            binding.addressField4.setText(CurrentUser.getUserLastName());
        } else
            binding.phoneInput.setVisibility(View.GONE);
        binding.knowFromSpinner.setReferralVisible(newUser);
        binding.smartStreetInput.setOnItemClickListener(this);
        binding.smartStreetInput.setAutoCompleteEnable(false);

        // onItemSelected depends on this listener to switch between the city spinner and the
        // free-text city field.
        binding.stateSpinner.setOnItemSelectedListener(this);
        binding.primaryButton.setOnClickListener(this);
        binding.secondaryButton.setOnClickListener(this);
    }

    @Override
    public void showAddress(ShippingAddress address) {
        binding.addressField3.setText(address.firstName);
        binding.addressField4.setText(address.lastName);
        binding.smartStreetInput.setText(address.address1);
        binding.addressField1.setText(address.address2);
        binding.addressField2.setText(address.city);
        binding.zipCodeInput.setText(address.zipCode);
        binding.phoneInput.setText(address.phone);
        binding.stateSpinner.setData(address.state);
        binding.knowFromSpinner.setReferralVisible(newUser);
    }

    @Override
    public void fillAddress(ShippingAddress address) {
        address.firstName = binding.addressField3.getData();
        address.lastName = binding.addressField4.getData();
        address.address1 = binding.smartStreetInput.getData();
        address.address2 = binding.addressField1.getData();
        address.state = binding.stateSpinner.getData();
        address.zipCode = binding.zipCodeInput.getData();
        address.phone = binding.phoneInput.getData();
        // If neither city control is visible, address.city keeps whatever value it already had.
        if (binding.addressField2.getVisibility() == View.VISIBLE)
            address.city = binding.addressField2.getData();
        else if (binding.citySpinner.getVisibility() == View.VISIBLE)
            address.city = binding.citySpinner.getData();
        // If the spinner has no data, the referral fields are left as they were. Non-numeric data
        // makes Integer.parseInt throw NumberFormatException.
        if (binding.knowFromSpinner.getData() != null) {
            address.referredFromId = Integer.parseInt(binding.knowFromSpinner.getData());
            // Referral source 8 keeps its free text in the stored preferences
            if (address.referredFromId == 8)
                address.referredOtherText = SecurePreferences.instance().getString("referralOther_" + CurrentUser.getUserEmail(), (String) null);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by identity against the two bound buttons. Other views are ignored,
        // and clicks do nothing while no listener is set.
        if (v == binding.primaryButton) {
            if (listener != null) {
                listener.onPrimaryAction();
            }
        } else if (v == binding.secondaryButton) {
            if (listener != null) {
                listener.onSecondaryAction();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position must index the list the input currently holds. When that list is null, no field
        // changes and the keyboard stays open.
        List<AutoCompleteAddress> addressList = binding.smartStreetInput.getAutoCompleteList();
        if (addressList != null) {
            AutoCompleteAddress selectedForm = addressList.get(position);
            // Only the secondary line, city, state and ZIP are written here. address1 is not
            // overwritten by this handler.
            binding.addressField1.setText(selectedForm.secondary);
            binding.addressField2.setText(selectedForm.city);
            binding.stateSpinner.setData(selectedForm.state);
            binding.zipCodeInput.setText(selectedForm.zipcode);

            StatusBarUtils.Companion.hideSoftKeyboard(context, binding.getRoot());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is used directly as an index into getStateList, so position 3
        // selects the fourth State.
        List<State> states = binding.stateSpinner.getStateList();
        State chosenState = states.get(position);
        binding.stateSpinner.setState(chosenState.name);
        ArrayList<String> cities = states.get(position).cities;
        // A state with at least one city shows the city spinner and hides the free-text field. A
        // null or empty list does the reverse, so afterwards only one city control is visible.
        if (cities != null && cities.size() > 0){
            binding.citySpinner.setCityList(cities);
            binding.citySpinner.setVisibility(View.VISIBLE);
            binding.addressField2.setVisibility(View.GONE);
        }
        else{
            binding.citySpinner.setVisibility(View.GONE);
            binding.addressField2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty selection leaves the city controls as they were.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
