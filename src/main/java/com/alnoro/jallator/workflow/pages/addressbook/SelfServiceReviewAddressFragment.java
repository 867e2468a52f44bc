/*
 * Shows one address in a reprint-mode cell, with change and submit buttons wired to the host
 * SelfServiceReviewAddressActivity. refreshSelectedAddress chooses which address to show each time
 * it runs.
 */
package com.alnoro.jallator.workflow.pages.addressbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.info.Account;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fptiles.ww.R;

/**
 * The address a self-service reprint ships to, on SelfServiceReviewAddressActivity: the order's
 * original address (argument ManageAddressActivity.selfserviceAddressIdOriginalKey), else the
 * selected one. It can be changed in the address book; submit sends the reprint.
 */
public class SelfServiceReviewAddressFragment extends FBYBaseFragment {
    private AddressCellView addressCell;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_review_fragment, container, false);
        addressCell = view.findViewById(R.id.address_cell);
        addressCell.setCellMode(AddressCellView.CellMode.CELL_REPRINT);
        // Cast once and captured by both click handlers, so the host must be
        // SelfServiceReviewAddressActivity.
        final SelfServiceReviewAddressActivity activity = (SelfServiceReviewAddressActivity) requireActivity();
        view.findViewById(R.id.btn_change_address).setOnClickListener(v -> activity.changeAddress());
        view.findViewById(R.id.btn_submit).setOnClickListener(v -> activity.gotoNext());
        refreshSelectedAddress();
        return view;
    }

    public void refreshSelectedAddress() {
        if (addressCell == null) {
            return;
        }
        // Missing arguments or a missing key give a null id, and no lookup is made.
        String originalId = getArguments() == null ? null : getArguments().getString(ManageAddressActivity.selfserviceAddressIdOriginalKey);
        ShippingAddress address = originalId == null ? null : Account.getAddressBook().getAddressById(originalId);
        // While the argument holds an id that getAddressById resolves, changing the selection in
        // the address book does not change this cell. If the lookup returns null, the cell falls
        // back to the selected address.
        addressCell.setAddress(address != null ? address : Account.getAddressBook().getSelectedAddress());
    }

    @Override
    protected void release() {
    }
}
