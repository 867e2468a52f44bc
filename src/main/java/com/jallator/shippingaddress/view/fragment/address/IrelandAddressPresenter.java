/*
 * Presents the extended address form, which adds a county field. initViews prefills the name
 * fields for a new user, preselects "ie" in the country spinner when countries are available, and
 * registers onCountrySelected after a 200 ms delay. showAddress and fillAddress map a
 * ShippingAddress to and from the fields, with companyField as first name, nameField as last name
 * and regionField as county. The country written by fillAddress comes only from selectedCountry.
 * onCountrySelected sets it and also switches the postcode hint.
 */
package com.jallator.shippingaddress.view.fragment.address;

import android.view.View;

import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.binding.ExtendedAddressFormBinding;
import com.jallator.shippingaddress.entity.AddressOption;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.addressview.CountrySpinner;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;

import java.util.List;

public class IrelandAddressPresenter extends AddressPresenter<ExtendedAddressFormBinding> implements View.OnClickListener, CountrySpinner.CountrySelectedListener {

    private AddressOption selectedCountry;

    public IrelandAddressPresenter(ExtendedAddressFormBinding binding, boolean editing) {
        super(binding, editing);
    }

    @Override
    public void initViews() {
        // For a new user companyField gets the first name and nameField the last name; existing
        // users instead have the phone field hidden.
        if (newUser) {
            binding.companyField.setText(CurrentUser.getUserFirstName());
            binding.nameField.setText(CurrentUser.getUserLastName());
        } else {
            binding.phoneField.setVisibility(View.GONE);
        }

        binding.knowFromSpinner.setReferralVisible(newUser);

        List<AddressOption> addressOptions = AddressRepository.getInstance().getCountryList();
        if (addressOptions != null && addressOptions.size() > 0) {
            binding.countrySpinner.setVisibility(View.VISIBLE);
            binding.countrySpinner.setData("ie");

            // Before this runnable runs no listener is registered, so any selection reported
            // earlier, such as one from the "ie" preselection, is not stored in selectedCountry.
            binding.countrySpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    binding.countrySpinner.setOnCountrySelectedListener(IrelandAddressPresenter.this);
                }
            }, 200);

        } else {
            // With no countries the spinner is hidden and never gets a listener, so fillAddress
            // keeps the address's existing country.
            binding.countrySpinner.setVisibility(View.GONE);
        }

        binding.primaryButton.setOnClickListener(this);
        binding.secondaryButton.setOnClickListener(this);

    }

    @Override
    public void showAddress(ShippingAddress address) {
        binding.companyField.setText(address.firstName);
        binding.nameField.setText(address.lastName);
        binding.addressLine1Field.setText(address.address1);
        binding.addressLine2Field.setText(address.address2);
        binding.cityField.setText(address.city);
        binding.regionField.setText(address.county);
        binding.countrySpinner.setData(address.country);
        binding.zipCodeField.setText(address.zipCode);
        binding.phoneField.setText(address.phone);
        binding.knowFromSpinner.setReferralVisible(newUser);
    }

    @Override
    public void fillAddress(ShippingAddress address) {
        address.firstName = binding.companyField.getData();
        address.lastName = binding.nameField.getData();
        address.address1 = binding.addressLine1Field.getData();
        address.address2 = binding.addressLine2Field.getData();
        address.city = binding.cityField.getData();
        // regionField holds the county in this form, matching showAddress.
        address.county = binding.regionField.getData();
        address.zipCode = binding.zipCodeField.getData();
        address.phone = binding.phoneField.getData();
        if (binding.knowFromSpinner.getData() != null) {
            // The referral value must parse as an int; id 8 adds the free text stored in
            // SecurePreferences under "referralOther_" plus the user email.
            address.referredFromId = Integer.parseInt(binding.knowFromSpinner.getData());
            if (address.referredFromId == 8) {
                address.referredOtherText = SecurePreferences.instance().getString("referralOther_" + CurrentUser.getUserEmail(), null);
            }
        }

        if (selectedCountry != null) {
            // Uppercased, e.g. "ie" becomes "IE"; without a reported selection address.country is
            // left unchanged.
            address.country = selectedCountry.label.toUpperCase();
        }
    }

    @Override
    public void onClick(View view) {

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
    public void onCountrySelected(AddressOption item) {
        selectedCountry = item;

        if (selectedCountry != null) {
            binding.zipCodeField.setCountryCode(item.label);
            // "uk", in any case, selects the UK postcode hint and any other country the default
            // hint; the postcode field is cleared in both cases.
            if (item.label.equalsIgnoreCase("uk")) {
                binding.zipCodeField.setHint(binding.zipCodeField.getContext().getString(R.string.zip_code_hint_uk));
            } else {
                binding.zipCodeField.setHint(binding.zipCodeField.getContext().getString(R.string.zip_code_hint));
            }
            binding.zipCodeField.setText("");
        }
    }
}
