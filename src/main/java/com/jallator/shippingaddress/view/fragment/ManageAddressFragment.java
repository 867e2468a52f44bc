/*
 * Lists the user's saved addresses and lets one be selected, shipped to, edited or deleted. The
 * starting selection comes from AddressManager for the current user's email, and the list comes
 * from AddressRepository live data, which rebuilds the adapter on every change. Tapping a row
 * makes it the selection, publishes it to the shared view model and redraws. Only the selected row
 * shows its ship, edit and delete buttons, which hand actions to the workflow, with delete asking
 * for confirmation first, and the selection is published again on every resume.
 */
package com.jallator.shippingaddress.view.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.jallator.shippingaddress.AddressManager;
import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.binding.RecyclerListBinding;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.AddressViewModel;
import com.jallator.shippingaddress.view.presenter.AddressPresenter;

import java.util.List;

public class ManageAddressFragment extends BaseAddressFragment {
    private RecyclerListBinding binding;
    /**
     * Latest list from the repository; it is null until the first emission, and until then the
     * adapter reports no rows.
     */
    private List<ShippingAddress> addresses;
    /**
     * Rows compare ids with this, so it and its id must be set before the list is bound.
     */
    private ShippingAddress selectedAddress;
    private AddressViewModel viewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(getActivity()).get(AddressViewModel.class);
        binding = RecyclerListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AddressManager addressManager = AddressManager.getInstance();
        selectedAddress = addressManager.getCurrentAddress(CurrentUser.getUserEmail());

        // Observed with the view lifecycle, so updates stop when the view is destroyed.
        AddressRepository.getInstance().getAddressesLiveData().observe(this.getViewLifecycleOwner(), new Observer<List<ShippingAddress>>() {
            @Override
            public void onChanged(List<ShippingAddress> addresses) {
                ManageAddressFragment.this.addresses = addresses;
                // A new adapter per emission rebinds every row against the current selection.
                binding.recyclerView.setAdapter(new AddressListAdapter());
            }
        });

        binding.primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflow.handleAction(AddressPresenter.PageAction.ManagerPage_NewAddress);
            }
        });
    }

    /**
     * Moves the selection to the first address whose id differs, then hands the old one to
     * workflow.deleteAddress. With one address no match is found and the selection stays.
     */
    private void deleteSelectedAddress() {
        // Kept before the loop, which overwrites selectedAddress, so the original is the one
        // deleted.
        ShippingAddress oldAddress = selectedAddress;
        for (ShippingAddress address : addresses) {
            if (!selectedAddress.id.equals(address.id)) {
                selectedAddress = address;
                viewModel.setSelectedAddress(selectedAddress);
                break;
            }
        }
        workflow.deleteAddress(oldAddress);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onViewCreated, so the address loaded there, or the choice from a
        // later tap, is published each time the screen returns.
        viewModel.setSelectedAddress(selectedAddress);
    }

    class AddressListAdapter extends RecyclerView.Adapter<AddressListAdapter.AddressViewHolder> implements View.OnClickListener {
        @Override
        public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.LayoutIds.addressItem, parent, false);
            return new AddressViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AddressViewHolder holder, int position) {
            ShippingAddress address = addresses.get(position);
            holder.nameText.setText(address.firstName + " " + address.lastName);
            holder.addressText.setText(address.toAddressString());

            // Selection is matched by id, not by object, so a fresh list from the repository still
            // highlights the right row.
            boolean selected = address.id.equals(selectedAddress.id);
            if (selected) {
                holder.shipButton.setVisibility(View.VISIBLE);
                holder.editButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.shipButton.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            }
            // With a single address the delete button is hidden even on the selected row, so the
            // last address can't be removed from here.
            if (getItemCount() == 1) {
                holder.deleteButton.setVisibility(View.GONE);
            }

            holder.selectedIcon.setSelected(selected);
            // The row's address travels on its tag and is read back in onClick.
            holder.itemView.setTag(address);
            holder.itemView.setOnClickListener(this);
            holder.shipButton.setOnClickListener(this);
            holder.editButton.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return addresses == null ? 0 : addresses.size();
        }

        @Override
        public void onClick(View v) {
            // Buttons are told apart by id; any other view that reaches here is a row, and its tag
            // holds its address.
            if (v.getId() == ResourceIds.IdRes.shipButton) {
                workflow.handleAction(AddressPresenter.PageAction.ManagerPage_ShipToAddress);
            } else if (v.getId() == ResourceIds.IdRes.editButton) {
                workflow.handleAction(AddressPresenter.PageAction.ManagerPage_EditAddress);
            } else if (v.getId() == ResourceIds.IdRes.deleteButton) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage(ResourceIds.StringIds.deleteAddressMessage)
                        .setPositiveButton(ResourceIds.StringIds.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion runs only on the positive button; cancel just closes
                                // the dialog.
                                deleteSelectedAddress();
                            }
                        }).setNegativeButton(ResourceIds.StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                selectedAddress = (ShippingAddress) v.getTag();
                viewModel.setSelectedAddress(selectedAddress);
                // Redrawing all rows moves the button set and the selected icon from the old row
                // to the new one.
                notifyDataSetChanged();
            }
        }

        class AddressViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView addressText;
            Button shipButton;
            Button editButton;
            Button deleteButton;
            ImageView selectedIcon;

            public AddressViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(ResourceIds.IdRes.nameText);
                addressText = (TextView) itemView.findViewById(ResourceIds.IdRes.addressText);
                shipButton = (Button) itemView.findViewById(ResourceIds.IdRes.shipButton);
                editButton = (Button) itemView.findViewById(ResourceIds.IdRes.editButton);
                deleteButton = (Button) itemView.findViewById(ResourceIds.IdRes.deleteButton);
                selectedIcon = (ImageView) itemView.findViewById(ResourceIds.IdRes.selectedIcon);
            }
        }
    }
}
