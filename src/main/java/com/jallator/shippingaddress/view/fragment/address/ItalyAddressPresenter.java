/*
 * Presents the Italian-style address form, where the street is entered either as one line
 * (addressField1) or split into via (addressField7) and numeroCivico (addressField6). initViews
 * hides the single-line field, shows the state spinner only when RegionUtils.isIT() holds, and
 * wires the buttons. showAddress decides from the stored address which street fields are visible,
 * and fillAddress copies every field back. There is no country listener, and fillAddress never
 * writes country.
 */
package com.jallator.shippingaddress.view.fragment.address;

import android.text.TextUtils;
import android.view.View;

import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.binding.AddressFormBinding;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;

public class ItalyAddressPresenter extends AddressPresenter<AddressFormBinding> implements View.OnClickListener {

    public ItalyAddressPresenter(AddressFormBinding binding, boolean editing) {
        super(binding, editing);
    }

    @Override
    public void initViews() {

        if (newUser) {
            // addressField4 holds the first name and addressField5 the last name; existing users
            // have the phone input hidden.
            binding.addressField4.setText(CurrentUser.getUserFirstName());
            binding.addressField5.setText(CurrentUser.getUserLastName());
        } else {
            binding.phoneInput.setVisibility(View.GONE);
        }

        // New entries start with the split via and house number fields; showAddress may switch
        // back to the single line.
        binding.addressField1.setVisibility(View.GONE);
        if (RegionUtils.isIT()) {
            binding.stateSpinner.setVisibility(View.VISIBLE);
        }
        binding.knowFromSpinner.setReferralVisible(newUser);
        binding.primaryButton.setOnClickListener(this);
        binding.secondaryButton.setOnClickListener(this);
    }

    @Override
    public void showAddress(ShippingAddress address) {
        // A single-line address without street and house number shows the plain address field
        if (!TextUtils.isEmpty(address.address1) && TextUtils.isEmpty(address.via) && TextUtils.isEmpty(address.numeroCivico)) {
            binding.addressField1.setVisibility(View.VISIBLE);
            binding.addressField7.setVisibility(View.GONE);
            binding.addressField6.setVisibility(View.GONE);
        } else {
            binding.addressField1.setVisibility(View.GONE);
            binding.addressField7.setVisibility(View.VISIBLE);
            binding.addressField6.setVisibility(View.VISIBLE);
        }
        binding.addressField4.setText(address.firstName);
        binding.addressField5.setText(address.lastName);
        binding.addressField1.setText(address.address1);
        binding.addressField7.setText(address.via);
        binding.addressField6.setText(address.numeroCivico);
        binding.addressField2.setText(address.address2);
        binding.addressField3.setText(address.city);
        binding.countrySpinner.setData(address.country);
        // Only under RegionUtils.isIT() is the state shown here and read back in fillAddress;
        // otherwise address.state is left untouched.
        if (RegionUtils.isIT()) {
            binding.stateSpinner.setData(address.state);
        }
        binding.zipCodeInput.setText(address.zipCode);
        binding.phoneInput.setText(address.phone);
        binding.knowFromSpinner.setReferralVisible(newUser);
    }

    @Override
    public void fillAddress(ShippingAddress address) {
        address.firstName = binding.addressField4.getData();
        address.lastName = binding.addressField5.getData();
        // All three street fields are read whatever their visibility, so a hidden field still
        // contributes its current text.
        address.address1 = binding.addressField1.getData();
        address.via = binding.addressField7.getData();
        address.numeroCivico = binding.addressField6.getData();
        address.address2 = binding.addressField2.getData();
        address.city = binding.addressField3.getData();
        address.zipCode = binding.zipCodeInput.getData();
        if (RegionUtils.isIT()) {
            address.state = binding.stateSpinner.getData();
        }
        address.phone = binding.phoneInput.getData();
        // The referral value must parse as an int; id 8 adds the free text stored in
        // SecurePreferences under "referralOther_" plus the user email.
        if (binding.knowFromSpinner.getData() != null) {
            address.referredFromId = Integer.parseInt(binding.knowFromSpinner.getData());
            if (address.referredFromId == 8) {
                address.referredOtherText = SecurePreferences.instance().getString("referralOther_" + CurrentUser.getUserEmail(), null);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the two form buttons are handled, and only once a listener is set.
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
}
