/*
 * Shows the address book's selected address in a non-touch cell and hides the layout's submit
 * button. Its change button calls the host's changeAddress, and NavigateNext puts the selected
 * address into the cart before asking the host for the next step.
 */
package com.alnoro.jallator.workflow.pages.addressbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.info.Account;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fptiles.ww.R;

/**
 * The returning user's shipping address on ReviewAddressActivity: the selected address of the
 * address book, which can be changed (or a first one added) in the address book. Next ships the
 * order to it.
 */
public class ReviewAddressFragment extends FBYBaseFragment {
    private AddressCellView addressCell;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_review_fragment, container, false);
        addressCell = view.findViewById(R.id.address_cell);
        addressCell.setCellMode(AddressCellView.CellMode.CELL_NOTOUCH);
        view.findViewById(R.id.btn_change_address).setOnClickListener(v -> ((ReviewAddressActivity) requireActivity()).changeAddress());
        view.findViewById(R.id.btn_submit).setVisibility(View.GONE);
        refreshSelectedAddress();
        return view;
    }

    public void refreshSelectedAddress() {
        // Safe to call before the view exists, for example from the host; it does nothing in that
        // case.
        if (addressCell != null) {
            addressCell.setAddress(Account.getAddressBook().getSelectedAddress());
        }
    }

    public void NavigateNext() {
        ShippingAddress address = Account.getAddressBook().getSelectedAddress();
        // Without a selected address, Next does nothing: no alert appears and the cart is not
        // changed.
        if (address == null) {
            return;
        }
        // The address goes into the cart before the host's gotoNext, so the following step finds
        // it there.
        Cart.getInstance().putShippingAddress(address);
        ((ReviewAddressActivity) requireActivity()).gotoNext();
    }

    @Override
    protected void release() {
    }
}
