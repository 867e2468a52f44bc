/*
 * Binds a postcode-lookup address form to a ShippingAddress. Choosing an entry in zipCodeInput's
 * dropdown fills the address lines and town from the Crafty data that input holds. In edit mode,
 * initViews hides the address lines and referral spinner, and either showAddress or a postcode
 * pick reveals them again. fillAddress reads every field back, including the numeric referral id
 * and, for one id, stored free text. Both buttons forward to the inherited listener.
 */
package com.jallator.shippingaddress.view.fragment.address;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.binding.AddressFormKnowFromBinding;
import com.jallator.shippingaddress.entity.Crafty;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;

public class CraftyAddressForm extends AddressPresenter<AddressFormKnowFromBinding> implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    public CraftyAddressForm(AddressFormKnowFromBinding binding, boolean editing) {
        super(binding, editing);
    }

    @Override
    public void initViews() {
        // Name fields start with CurrentUser's first and last names only for a new user. Existing
        // users get them later from showAddress.
        if (newUser) {
            binding.addressField5.setText(CurrentUser.getUserFirstName());
            binding.addressField6.setText(CurrentUser.getUserLastName());
        }
        // When editing, the referral spinner is hidden through setVisibility. Later calls use only
        // setReferralVisible, with newUser as the flag.
        if (editing) {
            binding.addressField1.setVisibility(View.GONE);
            binding.addressField2.setVisibility(View.GONE);
            binding.addressField3.setVisibility(View.GONE);
            binding.addressField4.setVisibility(View.GONE);
            binding.knowFromSpinner.setVisibility(View.GONE);
        } else {
            binding.addressField1.setVisibility(View.VISIBLE);
            binding.addressField2.setVisibility(View.VISIBLE);
            binding.addressField3.setVisibility(View.VISIBLE);
            binding.addressField4.setVisibility(View.VISIBLE);
            binding.knowFromSpinner.setReferralVisible(newUser);
        }
        binding.primaryButton.setOnClickListener(this);
        binding.secondaryButton.setOnClickListener(this);
        binding.zipCodeInput.setOnItemClickListener(this);
    }

    @Override
    public void showAddress(ShippingAddress address) {
        // The phone input is visible only for a new user. fillAddress still copies it when hidden.
        binding.phoneInput.setVisibility(newUser ? View.VISIBLE : View.GONE);
        binding.addressField1.setVisibility(View.VISIBLE);
        binding.addressField2.setVisibility(View.VISIBLE);
        binding.addressField3.setVisibility(View.VISIBLE);
        binding.addressField4.setVisibility(View.VISIBLE);
        binding.addressField5.setText(address.firstName);
        binding.addressField6.setText(address.lastName);
        binding.zipCodeInput.setText(address.zipCode);
        binding.addressField1.setText(address.address1);
        binding.addressField2.setText(address.address2);
        binding.addressField3.setText(address.address3);
        // The fourth field holds the city, and both onItemClick and fillAddress treat it as such.
        binding.addressField4.setText(address.city);
        binding.knowFromSpinner.setReferralVisible(newUser);
    }

    @Override
    public void fillAddress(ShippingAddress address) {
        address.firstName = binding.addressField5.getData();
        address.lastName = binding.addressField6.getData();
        address.address1 = binding.addressField1.getData();
        address.address2 = binding.addressField2.getData();
        address.address3 = binding.addressField3.getData();
        address.city = binding.addressField4.getData();
        address.zipCode = binding.zipCodeInput.getData();
        address.phone = binding.phoneInput.getData();
        // A null spinner value skips both referral fields. A value that is not an integer makes
        // parseInt throw.
        if (binding.knowFromSpinner.getData() != null) {
            address.referredFromId = Integer.parseInt(binding.knowFromSpinner.getData());
            // Referral source 8 keeps its free text in the stored preferences
            if (address.referredFromId == 8) {
                address.referredOtherText = SecurePreferences.instance().getString("referralOther_" + CurrentUser.getUserEmail(), (String) null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two bound buttons react, and nothing happens without a listener.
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
        // The keyboard is hidden, then the fields are revealed just as showAddress does, so a pick
        // made in edit mode exposes the lines it fills.
        StatusBarUtils.Companion.hideSoftKeyboard(view.getContext(), binding.zipCodeInput);
        binding.addressField1.setVisibility(View.VISIBLE);
        binding.addressField2.setVisibility(View.VISIBLE);
        binding.addressField3.setVisibility(View.VISIBLE);
        binding.addressField4.setVisibility(View.VISIBLE);
        binding.phoneInput.setVisibility(newUser ? View.VISIBLE : View.GONE);
        binding.knowFromSpinner.setReferralVisible(newUser);

        // position indexes delivery_points of the result currently held by zipCodeInput, so that
        // result must match the dropdown's entries.
        Crafty craftyZipCodeData = binding.zipCodeInput.getCraftyData();
        if (TextUtils.isEmpty(craftyZipCodeData.delivery_points.get(position).organisation_name)) {
            binding.addressField1.setText(craftyZipCodeData.delivery_points.get(position).line_1);
            binding.addressField2.setText(craftyZipCodeData.delivery_points.get(position).line_2);
            binding.addressField3.setText(craftyZipCodeData.delivery_points.get(position).line_3);
        } else {
            binding.addressField1.setText(craftyZipCodeData.delivery_points.get(position).organisation_name);
            binding.addressField2.setText(craftyZipCodeData.delivery_points.get(position).line_1);
            binding.addressField3.setText(craftyZipCodeData.delivery_points.get(position).line_2);
        }
        // The town always overwrites the city field. The name, postcode and phone fields are left
        // untouched by a pick.
        binding.addressField4.setText(craftyZipCodeData.town);

    }
}
