/*
 * Shows the address currently selected in the shared AddressViewModel as an editable form and
 * marks the fields that CartAddressStore reports as errors. Each time the selected address
 * changes, onChanged refills the inputs and reapplies the error marks and notice text. The save
 * button, which the save menu item also triggers, checks the form and writes the inputs back into
 * the last address received.
 */
package com.jallator.shippingaddress.view.fragment;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.binding.AddressFormBinding2;
import com.jallator.shippingaddress.data.CartAddressStore;
import com.jallator.shippingaddress.entity.AddressValidation.AddressOption;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressViewModel;
import com.jallator.shippingaddress.view.presenter.AddressPresenter;

import java.util.HashSet;

public class VerifyAddressFragment extends BaseAddressFragment implements View.OnClickListener,
        Observer<ShippingAddress> {

    // The data binding for the screen.
    private AddressFormBinding2 binding;
    // The view model for the activity to store and operate address data.
    private AddressViewModel viewModel;
    // The current shipping address object.
    private ShippingAddress address;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(getActivity()).get(AddressViewModel.class);
        // Because it observes with the view's lifecycle, onChanged runs only while the view is
        // started, by which time binding has been set on the next line; the observer is dropped
        // when the view is destroyed.
        viewModel.getSelectedAddress().observe(getViewLifecycleOwner(), this);
        binding = AddressFormBinding2.inflate(inflater, container, false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers the listener.
        binding.saveButton.setOnClickListener(this);

        // Colours the highlight phrase in whatever notice text errorText holds when the view first
        // appears.
        highlightMessage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes through the button so that the menu item gets the same validation and analytics
        // as a tap.
        if (item.getItemId() == ResourceIds.IdRes.action_save) {
            // Analytics tracking done at event handler.
            binding.saveButton.performClick();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the received object so that the save button can later write the form into it. The
     * input names don't match the fields they carry: address1Input holds firstName, nameInput
     * holds address1, phoneInput holds address2, and emailInput holds city.
     */
    @Override
    public void onChanged(ShippingAddress shippingAddress) {
        // The changing user address object.
        address = shippingAddress;
        binding.address1Input.setText(address.firstName);
        binding.address2Input.setText(address.lastName);
        binding.nameInput.setText(address.address1);
        binding.phoneInput.setText(address.address2);
        binding.emailInput.setText(address.city);
        binding.stateSpinner.setData(address.state);
        binding.zipCodeInput.setText(address.zipCode);

        applyErrorHighlights();
    }

    private void applyErrorHighlights() {
        // Clears the flags first so that an option that has left the error set is no longer shown.
        binding.nameInput.clearError();
        binding.phoneInput.clearError();
        binding.emailInput.clearError();
        binding.zipCodeInput.clearError();
        binding.stateSpinner.clearError();

        HashSet<AddressOption> optionSet = CartAddressStore.getErrorOptionEnums();
        // Any city, state or ZIP error gets the region notice with its phrase coloured; otherwise
        // the address notice is shown without colouring.
        if (optionSet.contains(AddressOption.OPTION_INDEX_CITY)
                || optionSet.contains(AddressOption.OPTION_INDEX_STATE)
                || optionSet.contains(AddressOption.OPTION_INDEX_ZIPCODE)) {
            binding.errorText.setText(getString(ResourceIds.StringRes.verify_region_notice));
            // The highlight is needed again because setText replaced the previous spanned text.
            highlightMessage();
        } else {
            binding.errorText.setText(getString(ResourceIds.StringRes.verify_address_notice));
        }

        if (optionSet != null) {
            for (AddressOption option : optionSet) {
                if (option == AddressOption.OPTION_INDEX_ADDRESS1) {
                    binding.nameInput.showError();
                } else if (option == AddressOption.OPTION_INDEX_ADDRESS2) {
                    // The address2 field gets an error hint as well as the error mark.
                    binding.phoneInput.setHint(getString(ResourceIds.StringRes.address2_error_hint));
                    binding.phoneInput.showError();
                } else if (option == AddressOption.OPTION_INDEX_CITY) {
                    binding.emailInput.showError();
                } else if (option == AddressOption.OPTION_INDEX_STATE) {
                    binding.stateSpinner.showError();
                } else if (option == AddressOption.OPTION_INDEX_ZIPCODE) {
                    binding.zipCodeInput.showError();
                }
            }
        }
    }

    @Override
    public void onBack() {
        super.onBack();
        // Reapplies the marks and the notice after the base back handling, so the form shows the
        // current error set again.
        applyErrorHighlights();
    }

    /**
     * Colours the first occurrence of verify_highlight_text in the notice; if it is not found, the
     * text is left unchanged.
     */
    private void highlightMessage() {
        String content = binding.errorText.getText().toString();
        SpannableString spannableString = new SpannableString(content);

        String highlightString = getString(ResourceIds.StringRes.verify_highlight_text);
        int startIndex = content.indexOf(highlightString);
        if (startIndex != -1) {
            int endIndex = startIndex + highlightString.length();
            // Color for highlight.
            int colorScanLine = getResources().getColor(ResourceIds.ColorRes.highlight);
            spannableString.setSpan(new ForegroundColorSpan(colorScanLine),
                    startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            binding.errorText.setText(spannableString);
        }
    }

    /**
     * Fills the address object with data retrieved from the view.
     */
    public void fillAddressFromForm(ShippingAddress address) {
        // Reverses the mapping used in onChanged and changes the object passed in instead of
        // creating a new one.
        address.firstName = binding.address1Input.getData();
        address.lastName = binding.address2Input.getData();
        address.address1 = binding.nameInput.getData();
        address.address2 = binding.phoneInput.getData();
        address.state = binding.stateSpinner.getData();
        address.city = binding.emailInput.getData();
        address.zipCode = binding.zipCodeInput.getData();
    }

    @Override
    public void onClick(View view) {
        // If the form check on the root view fails, an error dialog is shown and neither the
        // address nor the analytics is touched.
        if (hasInvalidFields(binding.getRoot())) {
            showErrorDialog(getContext());
            return;
        } else {
            fillAddressFromForm(address);
        }
        // Analytics tracking
        Analytics.track(AddressPresenter.PageAction.VerifyPage_SaveAddress);
    }


}
