/*
 * Presents the full address form, which adds a state spinner. initViews prefills the name fields
 * for a new user or hides the phone field otherwise, shows the country spinner only when the
 * repository has countries, and wires both buttons to onClick. showAddress copies a
 * ShippingAddress into the fields and fillAddress copies the fields back. No country listener is
 * used; fillAddress reads the spinner directly.
 */
package com.jallator.shippingaddress.view.fragment.address;

import android.text.TextUtils;
import android.view.View;

import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.binding.FullAddressFormBinding;
import com.jallator.shippingaddress.entity.AddressOption;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;

import java.util.List;

/**
 * Presenter for the full address form. It writes state from the state spinner and country from
 * the country spinner when that spinner is shown.
 */
public class DefaultAddressPresenter extends AddressPresenter<FullAddressFormBinding> implements View.OnClickListener {

    public DefaultAddressPresenter(FullAddressFormBinding binding, boolean editing) {
        super(binding, editing);
    }

    @Override
    public void onClick(View view) {
        // Only the two form buttons are handled, and only when a listener has been set.
        if (view == binding.primaryButton) {
            if (listener != null) {
                listener.onPrimaryAction();
            }
        } else if (view == binding.secondaryButton) {
            if (listener != null) {
                listener.onSecondaryAction();
            }
        }
    }

    @Override
    public void initViews() {

        if (newUser) {
            // regionField carries the first name and companyField the last name here, as in
            // showAddress and fillAddress.
            binding.regionField.setText(CurrentUser.getUserFirstName());
            binding.companyField.setText(CurrentUser.getUserLastName());
        } else {
            binding.phoneField.setVisibility(View.GONE);
        }

        binding.knowFromSpinner.setReferralVisible(newUser);

        List<AddressOption> addressOptions = AddressRepository.getInstance().getCountryList();
        // A null or empty country list hides the spinner, which also keeps fillAddress from
        // reading a country.
        if (addressOptions != null && addressOptions.size() > 0) {
            binding.countrySpinner.setVisibility(View.VISIBLE);
        } else {
            binding.countrySpinner.setVisibility(View.GONE);
        }

        binding.primaryButton.setOnClickListener(this);
        binding.secondaryButton.setOnClickListener(this);
    }

    @Override
    public void showAddress(ShippingAddress address) {
        binding.regionField.setText(address.firstName);
        binding.companyField.setText(address.lastName);
        binding.addressLine1Field.setText(address.address1);
        binding.addressLine2Field.setText(address.address2);
        binding.cityField.setText(address.city);
        binding.countrySpinner.setData(address.country);
        binding.zipCodeField.setText(address.zipCode);
        binding.stateSpinner.setData(address.state);
        binding.phoneField.setText(address.phone);
        binding.knowFromSpinner.setReferralVisible(newUser);
    }

    @Override
    public void fillAddress(ShippingAddress address) {
        address.firstName = binding.regionField.getData();
        address.lastName = binding.companyField.getData();
        address.address1 = binding.addressLine1Field.getData();
        address.address2 = binding.addressLine2Field.getData();
        address.city = binding.cityField.getData();
        // state is overwritten on every call with whatever the spinner returns.
        address.state = binding.stateSpinner.getData();
        // A hidden spinner or an empty value leaves address.country as it was; otherwise the value
        // is uppercased, e.g. "us" becomes "US".
        if (binding.countrySpinner.getVisibility() == View.VISIBLE
                && !TextUtils.isEmpty(binding.countrySpinner.getData())) {
            address.country = binding.countrySpinner.getData().toUpperCase();
        }
        address.zipCode = binding.zipCodeField.getData();
        address.phone = binding.phoneField.getData();
        if (binding.knowFromSpinner.getData() != null) {
            // The referral value must parse as an int; for id 8 the free text comes from
            // SecurePreferences under "referralOther_" plus the user email.
            address.referredFromId = Integer.parseInt(binding.knowFromSpinner.getData());
            if (address.referredFromId == 8) {
                address.referredOtherText = SecurePreferences.instance().getString("referralOther_" + CurrentUser.getUserEmail(), null);
            }
        }
    }
}
