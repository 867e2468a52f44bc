/*
 * Shows the shipping address under validation in editable fields, marks the fields the validator
 * flagged with a notice, and on next sends the edited address back through validation.
 * refreshSelectedAddress reads the shared SmartyStreetsAPIHelper address and option map, so it
 * fills the fields only once onCreateView has found them. NavigateNext starts from copy() of that
 * address, replaces its five lines with the trimmed field text, and in the validation callback
 * puts it in the cart and hands it to the activity's gotoNext.
 */
package com.alnoro.jallator.workflow.pages.addressbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.helper.SmartyStreetsAPIHelper;
import com.alnoro.jallator.helper.SmartyStreetsAPIHelper.AddressCorrectionActionEnum;
import com.alnoro.jallator.helper.SmartyStreetsAPIHelper.AddressOptionEnum;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;

/**
 * VerifyAddressActivity in the UPDATE_ADDRESS modes: the validation could not accept the address.
 * The address lines are shown for correction, with the fields it flags marked; next validates the
 * corrected address again (SmartyStreetsAPIHelper.loopValidateAddress).
 */
public class UpdateAddressFragment extends FBYBaseFragment {
    private EditText address1, address2, city, state, zipCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_update_fragment, container, false);
        address1 = view.findViewById(R.id.edit_address1);
        address2 = view.findViewById(R.id.edit_address2);
        city = view.findViewById(R.id.edit_city);
        state = view.findViewById(R.id.edit_state);
        zipCode = view.findViewById(R.id.edit_zip_code);
        // With either NEED_ADDRESS2 mode the second address line shows the error hint instead of
        // its usual one.
        Object address2Mode = requireActivity().getIntent().getSerializableExtra("Address2Mode");
        if (address2Mode == VerifyAddressActivity.Address2Mode.NEED_ADDRESS2 || address2Mode == VerifyAddressActivity.Address2Mode.NEED_ADDRESS2_NO_OTHER_ERROR) {
            address2.setHint(R.string.address2_error_hint);
        }
        refreshSelectedAddress();
        return view;
    }

    public void refreshSelectedAddress() {
        // address1 is null until onCreateView has run, so a call from the activity before the view
        // exists does nothing; onCreateView fills the fields itself.
        if (address1 == null) {
            return;
        }
        ShippingAddress address = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
        address1.setText(address.address1);
        address2.setText(address.address2);
        city.setText(address.city);
        state.setText(address.state);
        zipCode.setText(address.zipCode);
        // Only the CORRECT_ERROR_MESSAGE entry marks fields; with no such entry the address is
        // shown without errors.
        ArrayList<AddressOptionEnum> errors = SmartyStreetsAPIHelper.getsInstance().getOptionMap().get(AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE);
        if (errors == null) {
            return;
        }
        for (AddressOptionEnum option : errors) {
            // Each flagged option picks its field, e.g. OPTION_INDEX_CITY marks city; any other
            // option gives null and is skipped.
            EditText field = option == AddressOptionEnum.OPTION_INDEX_ADDRESS1 ? address1
                    : option == AddressOptionEnum.OPTION_INDEX_ADDRESS2 ? address2
                    : option == AddressOptionEnum.OPTION_INDEX_CITY ? city
                    : option == AddressOptionEnum.OPTION_INDEX_STATE ? state
                    : option == AddressOptionEnum.OPTION_INDEX_ZIPCODE ? zipCode : null;
            if (field != null) {
                field.setError(getString(R.string.verify_address_notice));
            }
        }
    }

    public void NavigateNext() {
        final ShippingAddress address = SmartyStreetsAPIHelper.getsInstance().getValidationAddress().copy();
        // Trimmed so that " 12 Main St " is validated and stored as "12 Main St".
        address.address1 = address1.getText().toString().trim();
        address.address2 = address2.getText().toString().trim();
        address.city = city.getText().toString().trim();
        address.state = state.getText().toString().trim();
        address.zipCode = zipCode.getText().toString().trim();
        // The cast relies on this fragment being hosted by VerifyAddressActivity; any other host
        // throws ClassCastException here.
        final VerifyAddressActivity activity = (VerifyAddressActivity) requireActivity();
        // Accepted without a new check (or the check failed): the corrected entry ships as it is.
        SmartyStreetsAPIHelper.getsInstance().loopValidateAddress(activity, () -> {
            Cart.getInstance().putShippingAddress(address);
            activity.gotoNext(address);
        }, address);
    }

    @Override
    protected void release() {
    }
}
