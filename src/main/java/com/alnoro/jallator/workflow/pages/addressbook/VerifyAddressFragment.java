package com.alnoro.jallator.workflow.pages.addressbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.helper.SmartyStreetsAPIHelper;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fptiles.ww.R;

/**
 * VerifyAddressActivity in VERIFY_ADDRESS mode: the validation corrected the address, and the user
 * picks the suggested address or the one entered. Next ships to the pick; edit goes back to the
 * address form, with the suggestion when that is picked (result 10).
 */
public class VerifyAddressFragment extends FBYBaseFragment {
    private AddressCellView suggestedCell;
    private AddressCellView enteredCell;
    private boolean useSuggested = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_verify_fragment, container, false);
        suggestedCell = view.findViewById(R.id.suggested_address_cell);
        enteredCell = view.findViewById(R.id.entered_address_cell);
        suggestedCell.setCellMode(AddressCellView.CellMode.CELL_NORMAL);
        enteredCell.setCellMode(AddressCellView.CellMode.CELL_NORMAL);
        suggestedCell.setOnClickListener(v -> choose(true));
        enteredCell.setOnClickListener(v -> choose(false));
        view.findViewById(R.id.btn_edit_address).setOnClickListener(v -> ((VerifyAddressActivity) requireActivity()).changeAddress(useSuggested));
        refreshSelectedAddress();
        return view;
    }

    private void choose(boolean suggested) {
        useSuggested = suggested;
        suggestedCell.setChecked(useSuggested);
        enteredCell.setChecked(!useSuggested);
    }

    public void refreshSelectedAddress() {
        if (suggestedCell == null) {
            return;
        }
        suggestedCell.setAddress(SmartyStreetsAPIHelper.getsInstance().getValidationAddress());
        enteredCell.setAddress(SmartyStreetsAPIHelper.getsInstance().getOrgAddress());
        choose(useSuggested);
    }

    public void NavigateNext() {
        ShippingAddress address = useSuggested ? SmartyStreetsAPIHelper.getsInstance().getValidationAddress()
                : SmartyStreetsAPIHelper.getsInstance().getOrgAddress();
        Cart.getInstance().putShippingAddress(address);
        Cart.getInstance().setCorrectedAccepted(useSuggested);
        ((VerifyAddressActivity) requireActivity()).gotoNext(address);
    }

    @Override
    protected void release() {
    }
}
