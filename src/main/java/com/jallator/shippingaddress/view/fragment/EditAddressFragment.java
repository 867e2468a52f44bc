/*
 * Form screen for entering or changing one shipping address. The region picks one of several form
 * classes, each built on its own binding, and the fragment acts as that form's listener. Addresses
 * reach the form from the shared view model's selected and preview values, or from AddressCache
 * when an earlier unfinished entry was left there. The primary action validates, copies the form
 * into an address, publishes it and asks the workflow to save, and on pause an address without an
 * id is written to AddressCache so a later add can restore it.
 */
package com.jallator.shippingaddress.view.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.binding.AddressFormBinding;
import com.jallator.shippingaddress.binding.AddressFormKnowFromBinding;
import com.jallator.shippingaddress.binding.BasicAddressFormBinding;
import com.jallator.shippingaddress.binding.CityStateFormBinding;
import com.jallator.shippingaddress.binding.ExtendedAddressFormBinding;
import com.jallator.shippingaddress.binding.FullAddressFormBinding;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressViewModel;
import com.jallator.shippingaddress.view.fragment.address.AddressForm;
import com.jallator.shippingaddress.view.fragment.address.AutoCompleteAddressForm;
import com.jallator.shippingaddress.view.fragment.address.CountryAddressPresenter;
import com.jallator.shippingaddress.view.fragment.address.CraftyAddressForm;
import com.jallator.shippingaddress.view.fragment.address.DefaultAddressPresenter;
import com.jallator.shippingaddress.view.fragment.address.IrelandAddressPresenter;
import com.jallator.shippingaddress.view.fragment.address.ItalyAddressPresenter;
import com.jallator.shippingaddress.view.presenter.AddressPresenter;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

public class EditAddressFragment extends BaseAddressFragment implements AddressForm.ActionListener {
    private AddressViewModel viewModel;
    /**
     * The address shown or being built; onPrimaryAction and onPause fill it from the form and
     * reuse it instead of creating a new one.
     */
    private ShippingAddress address;
    private boolean addAddress = false;
    private boolean useLastEdit = false;
    /**
     * When false, the next selectedAddress emission is ignored and the flag flips to true; when
     * true, emissions are shown. It starts false only when adding a new address.
     */
    private boolean skipNextUpdate = true;
    private AddressForm<? extends ViewBinding> form;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            addAddress = getArguments().getBoolean("addAddress");
            if (addAddress) {
                skipNextUpdate = false;
            }
            // The extra defaults to true, so a cached last edit is restored unless the caller
            // passes false; restoring switches the screen out of add mode while skipNextUpdate
            // stays false.
            if (addAddress && getActivity().getIntent().getBooleanExtra("useLastEdit", true)) {
                if (AddressCache.getLastEditAddress() != null) {
                    useLastEdit = true;
                    addAddress = false;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(getActivity()).get(AddressViewModel.class);

        // The first matching region wins; the IT, BE and NL checks share one form, and any region
        // not listed gets the basic one.
        if (RegionUtils.isUS()) {
            form = new AutoCompleteAddressForm(CityStateFormBinding.inflate(inflater, container, false), addAddress);
        } else if (RegionUtils.isUK()) {
            form = new CraftyAddressForm(AddressFormKnowFromBinding.inflate(inflater, container, false), addAddress);
        } else if (RegionUtils.isIE()) {
            form = new IrelandAddressPresenter(ExtendedAddressFormBinding.inflate(inflater, container, false), addAddress);
        } else if (RegionUtils.isES()) {
            form = new DefaultAddressPresenter(FullAddressFormBinding.inflate(inflater, container, false), addAddress);
        } else if (RegionUtils.isIT() || RegionUtils.isBE() || RegionUtils.isNL()) {
            form = new ItalyAddressPresenter(AddressFormBinding.inflate(inflater, container, false), addAddress);
        } else {
            form = new CountryAddressPresenter(BasicAddressFormBinding.inflate(inflater, container, false), addAddress);
        }
        form.setListener(this);

        if (form.isNewUser()) {
            viewModel.setToolbarTitle(getString(ResourceIds.StringIds.newAddressTitle));
        }

        viewModel.getSelectedAddress().observe(getViewLifecycleOwner(), new Observer<ShippingAddress>() {
            @Override
            public void onChanged(ShippingAddress shippingAddress) {
                // LiveData hands an already held value to a new observer, so in add mode that
                // first value is dropped and the form starts empty.
                if (skipNextUpdate) {
                    showAddress(shippingAddress);
                } else {
                    skipNextUpdate = true;
                }
            }
        });
        viewModel.getPreviewAddress().observe(getViewLifecycleOwner(), new Observer<ShippingAddress>() {
            @Override
            public void onChanged(ShippingAddress shippingAddress) {
                // Each preview is shown once and then reset to null; the null emission that
                // follows is ignored here.
                if (shippingAddress != null) {
                    showAddress(shippingAddress);
                    viewModel.setPreviewAddress(null);
                }
            }
        });

        if (useLastEdit) {
            // The cached entry is shown directly; on this path skipNextUpdate is still false, so
            // the first selected-address emission does not overwrite it.
            showAddress(AddressCache.getLastEditAddress());
        }

        return form.getRootView();
    }

    private void showAddress(ShippingAddress address) {
        if (address != null) {
            this.address = address;
            form.showAddress(address);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ResourceIds.IdRes.actionDone) {
            onPrimaryAction();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSecondaryAction() {
        viewModel.setStep(1);
    }

    @Override
    public void onPrimaryAction() {
        // The cast requires the form's root to be a ViewGroup. Only visible fields are checked,
        // and each bad one is marked before the dialog shows.
        if (hasInvalidFields((ViewGroup) form.getRootView())) {
            showErrorDialog(getContext());
        } else {
            if (address == null) {
                address = ShippingAddress.obtain();
            }
            form.fillAddress(address);
            // Published before the save action is handled; if skipNextUpdate is true by now, the
            // observer above redraws the form with this same object.
            viewModel.setSelectedAddress(address);

            workflow.handleAction(AddressPresenter.PageAction.EditPage_SaveAddress);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (address != null) {
            // Each resume clears the inmate value on the held address; its other fields stay as
            // they were.
            address.inmate = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!getActivity().getIntent().getBooleanExtra("useLastEdit", true)) {
            return;
        }
        // Addresses that already have an id are never cached; a missing address is created here
        // and kept in the field.
        if (address == null || TextUtils.isEmpty(address.id)) {
            if (address == null) {
                address = ShippingAddress.obtain();
            }
            if (!TextUtils.isEmpty(address.id)) {
                return;
            }
            form.fillAddress(address);
            // In the UK an entry whose three address lines and city are all empty is not cached,
            // so filling only other fields leaves the cache unchanged.
            if (RegionUtils.isUK() && TextUtils.isEmpty(address.address1)
                    && TextUtils.isEmpty(address.address2) && TextUtils.isEmpty(address.address3)
                    && TextUtils.isEmpty(address.city)) {
                return;
            }
            AddressCache.setLastEditAddress(address);
        }
    }
}
