/*
 * Rebuilds the list of address cells from the account's address book each time refresh runs, and
 * marks the selected address as checked. Tapping a row changes the selection and rebuilds the
 * list. The ship, edit and delete buttons call back into the hosting ManageAddressActivity or open
 * the editor. The editor's intent action depends on the host's mode, and every activity result
 * triggers another rebuild.
 */
package com.alnoro.jallator.workflow.pages.addressbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.info.Account;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fptiles.ww.R;

import java.util.List;

/**
 * The saved addresses of ManageAddressActivity, one AddressCellViewWithButtons each. Tapping a row
 * selects that address and shows its buttons: ship to it (the activity's next step, or in the
 * self-service change-address mode the order's address change), edit it, delete it. A new address
 * opens EditAddressActivity (request 101; an edit is 102).
 */
public class AddressListFragment extends FBYBaseFragment {
    public static final int REQUEST_NEW_ADDRESS = 101;
    public static final int REQUEST_EDIT_ADDRESS = 102;

    private LinearLayout listLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_list_fragment, container, false);
        listLayout = view.findViewById(R.id.address_list);
        view.findViewById(R.id.btn_new_address).setOnClickListener(v -> openEditor(newAddressAction(), REQUEST_NEW_ADDRESS));
        refresh();
        return view;
    }

    private ManageAddressActivity getManageActivity() {
        return (ManageAddressActivity) requireActivity();
    }

    private void refresh() {
        // All rows are removed first so that repeated refreshes do not stack duplicates; a null
        // address list leaves the layout empty.
        listLayout.removeAllViews();
        List<ShippingAddress> addresses = Account.getAddressBook().getAddresses();
        ShippingAddress selected = Account.getAddressBook().getSelectedAddress();
        if (addresses == null) {
            return;
        }
        for (final ShippingAddress address : addresses) {
            final AddressCellViewWithButtons cell = new AddressCellViewWithButtons(requireContext(), null);
            cell.setAddress(address);
            cell.setCellMode(AddressCellView.CellMode.CELL_NORMAL);
            // Rows are matched by id, and each address id must be non-null because equals is
            // called on it.
            cell.setChecked(selected != null && address.id.equals(selected.id));
            cell.setOnClickListener(v -> {
                Account.getAddressBook().selectAddress(address.id);
                // The whole list is rebuilt so that the check mark moves from the old row to the
                // new one.
                refresh();
            });
            cell.findViewById(R.id.btn_ship_to_address).setOnClickListener(v -> shipTo(address));
            cell.findViewById(R.id.btn_edit).setOnClickListener(v -> openEditor(editAddressAction(), REQUEST_EDIT_ADDRESS));
            cell.findViewById(R.id.btn_delete).setOnClickListener(v -> confirmDelete(address, cell));
            listLayout.addView(cell);
        }
    }

    private void shipTo(ShippingAddress address) {
        // The address is selected first so that the host's next step reads it as the selected
        // address.
        Account.getAddressBook().selectAddress(address.id);
        if (getManageActivity().getMode() == ManageAddressActivity.Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS) {
            // In the change-address mode, the choice goes straight to the order's address change
            // by id instead of continuing the flow.
            getManageActivity().submitAddressChange(address.id);
        } else {
            getManageActivity().gotoNext();
        }
    }

    private void confirmDelete(final ShippingAddress address, final View cell) {
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.delete_address_message)
                .setPositiveButton(R.string.address_delete, (dialog, which) -> {
                    // Only this cell is removed, without a full refresh, so the other rows stay as
                    // they were drawn.
                    Account.getAddressBook().deleteAddress(address.id);
                    listLayout.removeView(cell);
                })
                .setNegativeButton(R.string.address_cancel, null)
                .show();
    }

    private String newAddressAction() {
        // The change-address mode gets the self-service new action, the reprint mode its own
        // reprint action, and any other mode the plain action.
        switch (getManageActivity().getMode()) {
            case ACTION_SELF_SERVICE_CHANGE_ADDRESS:
                return EditAddressActivity.SELFSERVICE_NEW_ADDRESS_ACTION;
            case ACTION_SELF_SERVICE_REPRINT:
                return EditAddressActivity.SELFSERVICE_REPRINT_NEW_ADDRESS_ACTION;
            default:
                return EditAddressActivity.NEW_ADDRESS_ACTION;
        }
    }

    private String editAddressAction() {
        ManageAddressActivity.Mode mode = getManageActivity().getMode();
        // Both self-service modes share one edit action, unlike the new-address case, where the
        // reprint mode has its own action.
        return mode == ManageAddressActivity.Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS || mode == ManageAddressActivity.Mode.ACTION_SELF_SERVICE_REPRINT
                ? EditAddressActivity.SELFSERVICE_EDIT_ADDRESS_ACTION : EditAddressActivity.EDIT_ADDRESS_ACTION;
    }

    private void openEditor(String action, int requestCode) {
        Intent intent = new Intent(requireActivity(), EditAddressActivity.class);
        intent.setAction(action);
        // The self-service modes change the address of this order.
        intent.putExtra("orderId", requireActivity().getIntent().getStringExtra("orderId"));
        // Started from the activity so that the result reaches ManageAddressActivity first.
        requireActivity().startActivityForResult(intent, requestCode);
        // The editor slides in from the right while the current screen stays still.
        requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * ManageAddressActivity hands every result here first: the list shows the saved or edited
     * address.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // listLayout is null until onCreateView has run, so a result that arrives before then is
        // ignored. Neither the request code nor the result code is checked, so a cancelled edit
        // also rebuilds the list.
        if (listLayout != null) {
            refresh();
        }
    }

    @Override
    protected void release() {
    }
}
