/*
 * Presents the basic address form, which has a country spinner. initViews prefills or hides fields
 * based on newUser and wires the buttons, showAddress copies a ShippingAddress into the fields,
 * and fillAddress copies them back. The country reaches fillAddress only through
 * onCountrySelected, which stores selectedCountry and resets the postcode field. That callback is
 * registered 200 ms after initViews, through postDelayed. Both buttons are routed through onClick
 * to the listener, if one is set.
 */
package com.jallator.shippingaddress.view.fragment.address;

import android.text.Selection;
import android.view.View;

import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.binding.BasicAddressFormBinding;
import com.jallator.shippingaddress.entity.AddressOption;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.addressview.CountrySpinner;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;

import java.util.List;

public class CountryAddressPresenter extends AddressPresenter<BasicAddressFormBinding> implements View.OnClickListener, CountrySpinner.CountrySelectedListener {

    private AddressOption selectedCountry;

    public CountryAddressPresenter(BasicAddressFormBinding binding, boolean editing) {
        super(binding, editing);
    }

    @Override
    public void onClick(View view) {
        // Clicks on other views are ignored, and nothing happens while no listener is set.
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
            // For a new user regionField gets the first name and companyField the last name,
            // matching showAddress and fillAddress; existing users instead have the phone field
            // hidden.
            binding.regionField.setText(CurrentUser.getUserFirstName());
            binding.companyField.setText(CurrentUser.getUserLastName());
        } else {
            binding.phoneField.setVisibility(View.GONE);
        }

        binding.knowFromSpinner.setReferralVisible(newUser);

        List<AddressOption> addressOptions = AddressRepository.getInstance().getCountryList();
        // A null or empty country list hides the spinner, so onCountrySelected is never registered
        // and fillAddress leaves address.country as it was.
        if (addressOptions != null && addressOptions.size() > 0) {
            binding.countrySpinner.setVisibility(View.VISIBLE);
            if (RegionUtils.isAT()) {
                binding.countrySpinner.setData("at");
            }

            // Until this runnable runs no listener is registered, so a selection reported earlier,
            // such as one from the setData call above, is not stored in selectedCountry.
            binding.countrySpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    binding.countrySpinner.setOnCountrySelectedListener(CountryAddressPresenter.this);
                }
            }, 200);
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
        // The postcode field takes the lowercase code, e.g. "AT" becomes "at".
        binding.zipCodeField.setCountryCode(address.country.toLowerCase());
        binding.zipCodeField.setText(address.zipCode);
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
        address.zipCode = binding.zipCodeField.getData();
        address.phone = binding.phoneField.getData();
        if (binding.knowFromSpinner.getData() != null) {
            // The referral value must parse as an int, or Integer.parseInt throws
            // NumberFormatException; a null value leaves referredFromId untouched.
            address.referredFromId = Integer.parseInt(binding.knowFromSpinner.getData());
            if (address.referredFromId == 8) {
                // For id 8 the text is read from SecurePreferences under "referralOther_" plus the
                // user email, and is null when nothing is stored.
                address.referredOtherText = SecurePreferences.instance().getString("referralOther_" + CurrentUser.getUserEmail(), null);
            }
        }

        if (selectedCountry != null) {
            // Labels are stored uppercased, e.g. "lu" becomes "LU"; with no reported selection the
            // address keeps its previous country.
            address.country = selectedCountry.label.toUpperCase();
        }
    }

    @Override
    public void onCountrySelected(AddressOption item) {
        selectedCountry = item;

        if (selectedCountry != null) {
            binding.zipCodeField.setCountryCode(item.label);
            // Luxembourg postcodes get a "LU-" prefix with the cursor placed after it
            if (RegionUtils.isFR() && item.label.equalsIgnoreCase("lu")) {
                binding.zipCodeField.setText("LU-");
                Selection.setSelection(binding.zipCodeField.getText(), binding.zipCodeField.getText().length());
            } else {
                // Any other country clears the postcode field.
                binding.zipCodeField.setText("");
            }
        }
    }
}
