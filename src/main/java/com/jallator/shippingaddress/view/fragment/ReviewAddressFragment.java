/*
 * Confirmation screen for the user's current shipping address. On each resume it reads that
 * address from AddressManager using the current user's email, shows the name and address lines,
 * and publishes the address to the shared view model. The cancel button sends
 * ReviewPage_ShipToAddress and the confirm button sends ReviewPage_ChangeAddress to the workflow.
 */
package com.jallator.shippingaddress.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.jallator.shippingaddress.AddressManager;
import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.binding.TwoButtonDialogBinding;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressViewModel;
import com.jallator.shippingaddress.view.presenter.AddressPresenter;

public class ReviewAddressFragment extends BaseAddressFragment implements View.OnClickListener {
    private TwoButtonDialogBinding binding;
    private AddressViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(getActivity()).get(AddressViewModel.class);
        binding = TwoButtonDialogBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    public void showAddress(ShippingAddress address) {
        // The name goes into the message view and the address string into the title view.
        binding.messageText.setText(address.firstName + " " + address.lastName);
        binding.titleText.setText(address.toAddressString());
        // Listeners are attached here, so the buttons respond only after the first showAddress
        // call from onResume.
        binding.cancelButton.setOnClickListener(this);
        binding.confirmButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AddressManager addressManager = AddressManager.getInstance();
        String userEmail = CurrentUser.getUserEmail();
        ShippingAddress address = addressManager.getCurrentAddress(userEmail);
        showAddress(address);
        viewModel.setSelectedAddress(address);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ResourceIds.IdRes.actionDone) {
            // The done menu item, which the base class enables, takes the same path as the cancel
            // button and sends ReviewPage_ShipToAddress.
            binding.cancelButton.performClick();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == binding.cancelButton) {
            workflow.handleAction(AddressPresenter.PageAction.ReviewPage_ShipToAddress);
        } else if (v == binding.confirmButton) {
            workflow.handleAction(AddressPresenter.PageAction.ReviewPage_ChangeAddress);
        }
    }
}
