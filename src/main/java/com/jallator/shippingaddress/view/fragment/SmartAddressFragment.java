/*
 * Lets the user choose between the address they entered and a suggested one, both read from
 * CartAddressStore. onViewCreated fills two cards and colours the parts of the entered address
 * that the store's notice options flag, using character ranges from buildAddressSpans. Tapping the
 * top or bottom card flips smartMode, and updateToggleVisibility then shows the matching pair of
 * buttons. The buttons and the save menu item push one of the two addresses into the
 * activity-scoped AddressViewModel and log an analytics event.
 */
package com.jallator.shippingaddress.view.fragment;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.binding.ScrollFormBinding;
import com.jallator.shippingaddress.data.CartAddressStore;
import com.jallator.shippingaddress.entity.AddressValidation;
import com.jallator.shippingaddress.entity.AddressValidation.AddressOption;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.entity.TextRange;
import com.jallator.shippingaddress.view.AddressViewModel;
import com.jallator.shippingaddress.view.presenter.AddressPresenter;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Handles clicks on its own views. smartMode is the selection state read by the click handler, the
 * save menu item and the toggle display.
 */
public class SmartAddressFragment extends BaseAddressFragment implements View.OnClickListener {

    // The data binding for the screen.
    private ScrollFormBinding binding;
    // The view model for the activity to store and operate address data.
    private AddressViewModel viewModel;

    // Whether the suggested (smart) address is selected instead of the original one.
    private boolean smartMode = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view model is scoped to the activity, so other fragments of the same activity get
        // the same AddressViewModel and see the address set here.
        viewModel = new ViewModelProvider(getActivity()).get(AddressViewModel.class);
        // attachToRoot is false because the fragment system adds the returned root to the
        // container itself.
        binding = ScrollFormBinding.inflate(inflater, container, false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both addresses come straight from CartAddressStore, so they must be stored there before
        // this view is created; the name fields are read without a null check.
        showOriginAddress(CartAddressStore.getOriginAddress());
        showSmartAddress(CartAddressStore.getSmartAddress());

        // Registers the listener.
        binding.topLayout.setOnClickListener(this);
        binding.bottomLayout.setOnClickListener(this);

        binding.cancelButton.setOnClickListener(this);
        binding.deleteButton.setOnClickListener(this);
        binding.saveButton.setOnClickListener(this);
        binding.editButton.setOnClickListener(this);

        // Applies the starting value of smartMode (true), so the suggested card starts selected
        // with the save and edit buttons shown.
        updateToggleVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The buttons each pick a fixed address, but the menu save follows the current toggle:
        // when smartMode is false it picks the entered address, and when true it picks the
        // suggestion.
        if (item.getItemId() == ResourceIds.IdRes.action_save) {
            if (!smartMode) {
                viewModel.setSelectedAddress(CartAddressStore.getOriginAddress());
            } else {
                viewModel.setSelectedAddress(CartAddressStore.getSmartAddress());
            }
            // Analytics tracking
            Analytics.track(AddressPresenter.PageAction.SmartStreetPage_Save);
        }
        // Every item, including action_save, still goes on to the base handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the entered address and colours each part whose option is both in the notice set and
     * in the range map; options with no range leave the text uncoloured, and so does every option
     * when the map is empty.
     */
    private void showOriginAddress(ShippingAddress originAddress) {
        binding.line2Text.setText(originAddress.firstName + " " + originAddress.lastName);
        // The ranges from buildAddressSpans are placed on the text from toAddressString, so they
        // only land on the right words where both produce the same layout.
        SpannableString spannableString = new SpannableString(originAddress.toAddressString());
        HashMap<AddressOption, TextRange> textRangeHashMap = buildAddressSpans(originAddress);
        HashSet<AddressOption> optionSet = CartAddressStore.getNoticeOptionEnums();
        // A null notice set means nothing is highlighted.
        if (optionSet != null) {
            int colorHighlight = getResources().getColor(ResourceIds.ColorRes.highlight);
            for (AddressOption option : optionSet) {
                TextRange errorRange = textRangeHashMap.get(option);
                if (errorRange != null) {
                    // With EXCLUSIVE_INCLUSIVE the span would grow for text inserted at its end
                    // but not at its start; this text is never edited, so only the start and end
                    // matter.
                    spannableString.setSpan(
                            new ForegroundColorSpan(colorHighlight),
                            errorRange.start,
                            errorRange.end,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }
        binding.emailText.setText(spannableString);
    }

    private void showSmartAddress(ShippingAddress smartAddress) {
        binding.noteText.setText(smartAddress.firstName + " " + smartAddress.lastName);
        binding.nameText.setText(smartAddress.toAddressString());
    }

    /**
     * Maps each address part to its [start, end) character range within a multi-line layout:
     * address1, then a newline and address2 if present, a newline, and then city, county when
     * present, state and ZIP. Ranges are recorded only in the default region branch. The FR/BE and
     * IT branches build a string in their own layout but put nothing in the map, so the result is
     * empty there. address1 is reused as a scratch string, and each range starts at the length of
     * a prefix rebuilt up to that part.
     */
    private HashMap<AddressOption, TextRange> buildAddressSpans(ShippingAddress address) {

        HashMap<AddressOption, TextRange> map = new HashMap<>();

        String address1 = "";

        if (!TextUtils.isEmpty(address.county)) {
            if (RegionUtils.isFR() || RegionUtils.isBE()) {
                // In this layout the ZIP code comes before the city, and the state is appended
                // only when it is non-empty.
                address1 = address.address1 + (address.address2 != null && !address.address2.isEmpty() ? "\n" + address.address2 : "") + "\n"
                        + address.zipCode + " " + address.city + ", " + address.county;
                if (!TextUtils.isEmpty(address.state)) {
                    address1 = address1 + ", " + address.state;
                }
            } else if (RegionUtils.isIT()) {
                // This is a single-line layout with the county in parentheses.
                address1 = address.address1
                        + (address.address2 != null && !address.address2.isEmpty() ? " " + address.address2 : "")
                        + " "
                        + address.zipCode + " " + address.city
                        + " (" + address.county + ")";
                if (!TextUtils.isEmpty(address.state)) {
                    address1 = address1 + ", " + address.state;
                }
            } else {

                TextRange address1Range;

                address1 = address.address1
                        + (address.address2 != null && !address.address2.isEmpty() ? "\n" + address.address2 : "");
                // The default layout ends with the line "city, county, state zip". This full
                // string is not used for the ranges; each part's start is measured from its own
                // prefix below.
                address1 = address1 + "\n" + address.city + ", " + address.county + ", " + address.state + " " + address.zipCode;

                // Address1.
                address1Range = new TextRange(
                        AddressValidation.AddressOption.OPTION_INDEX_ADDRESS1,
                        0,
                        address.address1.length());
                map.put(AddressValidation.AddressOption.OPTION_INDEX_ADDRESS1, address1Range);

                // Address2.
                if (!TextUtils.isEmpty(address.address2)) {

                    // The range starts one past address1 to skip the newline. For example,
                    // address1 "12 Main St" (10 chars) and address2 "Apt 4" give 11..16.
                    TextRange address2Range = new TextRange(
                            AddressValidation.AddressOption.OPTION_INDEX_ADDRESS2,
                            address.address1.length() + 1,
                            (address.address1 + "\n" + address.address2).length());
                    map.put(AddressValidation.AddressOption.OPTION_INDEX_ADDRESS2, address2Range);

                }

                TextRange cityRange;

                // City.
                StringBuilder builder = new StringBuilder();
                builder.append(address.address1);
                builder.append(address.address2 != null && !address.address2.isEmpty() ? "\n" + address.address2 : "");
                builder.append("\n");
                address1 = builder.toString();
                // The prefix is address1, the optional address2 line and a newline. In the example
                // "12 Main St\nApt 4\n" is 17 chars, so the city "Springfield" spans 17..28;
                // without address2 it would start at 11.
                cityRange = new TextRange(
                        AddressValidation.AddressOption.OPTION_INDEX_CITY,
                        address1.length(),
                        address1.length() + address.city.length());
                map.put(AddressValidation.AddressOption.OPTION_INDEX_CITY, cityRange);


                // State.
                builder = new StringBuilder();
                builder.append(address.address1);
                builder.append(address.address2 != null && !address.address2.isEmpty() ? "\n" + address.address2 : "");
                builder.append("\n");
                builder.append(address.city);
                builder.append(", ");
                builder.append(address.county);
                builder.append(", ");
                address1 = builder.toString();
                // The prefix adds the city, the county and two ", " separators. With the county
                // "Clark" it is 17 + 11 + 2 + 5 + 2 = 37 chars, so the state "OH" spans 37..39.
                TextRange stateRange = new TextRange(
                        AddressValidation.AddressOption.OPTION_INDEX_STATE,
                        address1.length(),
                        address1.length() + address.state.length());
                map.put(AddressValidation.AddressOption.OPTION_INDEX_STATE, stateRange);

                // ZIP code.
                builder = new StringBuilder();
                builder.append(address.address1);
                builder.append(address.address2 != null && !address.address2.isEmpty() ? "\n" + address.address2 : "");
                builder.append("\n");
                builder.append(address.city);
                builder.append(", ");
                builder.append(address.county);
                builder.append(", ");
                builder.append(address.state);
                builder.append(" ");
                address1 = builder.toString();
                // There is one more space after the state, so in the example the ZIP starts at 37
                // + 2 + 1 = 40.
                TextRange zipRange = new TextRange(
                        AddressValidation.AddressOption.OPTION_INDEX_ZIPCODE,
                        address1.length(),
                        address1.length() + address.zipCode.length());
                map.put(AddressValidation.AddressOption.OPTION_INDEX_ZIPCODE, zipRange);

            }
        } else {
            // The county is empty here, so every layout below leaves it out and the default
            // branch's offsets after the city shift left.
            if (RegionUtils.isFR() || RegionUtils.isBE()) {
                address1 = address.address1 + (address.address2 != null && !address.address2.isEmpty() ? "\n" + address.address2 : "") + "\n"
                        + address.zipCode + " " + address.city;
                if (!TextUtils.isEmpty(address.state)) {
                    address1 = address1 + ", " + address.state;
                }
            } else if (RegionUtils.isIT()) {
                address1 = address.address1
                        + (address.address2 != null && !address.address2.isEmpty() ? " " + address.address2 : "")
                        + " "
                        + address.zipCode + " " + address.city;
                if (!TextUtils.isEmpty(address.state)) {
                    address1 = address1 + ", " + address.state;
                }
            } else {

                TextRange address1Range;

                address1 = address.address1
                        + (address.address2 != null && !address.address2.isEmpty() ? "\n" + address.address2 : "");
                address1 = address1 + "\n" + address.city + ", " + address.state + " " + address.zipCode;

                // Address1.
                address1Range = new TextRange(
                        AddressValidation.AddressOption.OPTION_INDEX_ADDRESS1,
                        0,
                        address.address1.length());
                map.put(AddressValidation.AddressOption.OPTION_INDEX_ADDRESS1, address1Range);


                // Address2.
                if (!TextUtils.isEmpty(address.address2)) {

                    TextRange address2Range = new TextRange(
                            AddressValidation.AddressOption.OPTION_INDEX_ADDRESS2,
                            address.address1.length() + 1,
                            (address.address1 + "\n" + address.address2).length());
                    map.put(AddressValidation.AddressOption.OPTION_INDEX_ADDRESS2, address2Range);

                }


                TextRange cityRange;

                // City.
                StringBuilder builder = new StringBuilder();
                builder.append(address.address1);
                builder.append(address.address2 != null && !address.address2.isEmpty() ? "\n" + address.address2 : "");
                builder.append("\n");
                address1 = builder.toString();
                cityRange = new TextRange(
                        AddressValidation.AddressOption.OPTION_INDEX_CITY,
                        address1.length(),
                        address1.length() + address.city.length());
                map.put(AddressValidation.AddressOption.OPTION_INDEX_CITY, cityRange);

                // State.
                builder = new StringBuilder();
                builder.append(address.address1);
                builder.append(address.address2 != null && !address.address2.isEmpty() ? "\n" + address.address2 : "");
                builder.append("\n");
                builder.append(address.city);
                builder.append(", ");
                address1 = builder.toString();
                // Without a county the state starts right after "city, ": in the example that is
                // 17 + 11 + 2 = 30.
                TextRange stateRange = new TextRange(
                        AddressValidation.AddressOption.OPTION_INDEX_STATE,
                        address1.length(),
                        address1.length() + address.state.length());
                map.put(AddressValidation.AddressOption.OPTION_INDEX_STATE, stateRange);

                // ZIP code.
                builder = new StringBuilder();
                builder.append(address.address1);
                builder.append(address.address2 != null && !address.address2.isEmpty() ? "\n" + address.address2 : "");
                builder.append("\n");
                builder.append(address.city);
                builder.append(", ");
                builder.append(address.state);
                builder.append(" ");
                address1 = builder.toString();
                // The ZIP then starts at 30 + 2 + 1 = 33.
                TextRange zipRange = new TextRange(
                        AddressValidation.AddressOption.OPTION_INDEX_ZIPCODE,
                        address1.length(),
                        address1.length() + address.zipCode.length());
                map.put(AddressValidation.AddressOption.OPTION_INDEX_ZIPCODE, zipRange);

            }
        }

        return map;
    }

    @Override
    public void onClick(View view) {
        // The two cards act as a toggle: each one sets smartMode and refreshes the icons and
        // buttons without touching the view model.
        if (view == binding.topLayout) {
            smartMode = false;

            updateToggleVisibility();
        } else if (view == binding.bottomLayout) {
            smartMode = true;

            updateToggleVisibility();
        } else if (view == binding.cancelButton) {
            // The cancel/delete pair is shown only when the entered address is toggled on, and
            // both buttons select it. The save/edit pair is shown in smart mode, and both select
            // the suggestion. The buttons in each pair differ only in the analytics event they
            // log.
            viewModel.setSelectedAddress(CartAddressStore.getOriginAddress());
            // Analytics tracking
            Analytics.track(AddressPresenter.PageAction.SmartStreetPage_Edit);
        } else if (view == binding.deleteButton) {
            viewModel.setSelectedAddress(CartAddressStore.getOriginAddress());
            // Analytics tracking
            Analytics.track(AddressPresenter.PageAction.SmartStreetPage_Save);
        } else if (view == binding.saveButton) {
            viewModel.setSelectedAddress(CartAddressStore.getSmartAddress());
            // Analytics tracking
            Analytics.track(AddressPresenter.PageAction.SmartStreetPage_Edit);
        } else if (view == binding.editButton) {
            viewModel.setSelectedAddress(CartAddressStore.getSmartAddress());
            // Analytics tracking
            Analytics.track(AddressPresenter.PageAction.SmartStreetPage_Save);
        }
    }

    /**
     * Keeps the card icons and the two button pairs in step with smartMode; exactly one icon is
     * selected and exactly one pair is visible.
     */
    private void updateToggleVisibility() {
        if (!smartMode) {
            binding.iconImage.setSelected(true);
            binding.logoImage.setSelected(false);

            binding.cancelButton.setVisibility(View.VISIBLE);
            binding.deleteButton.setVisibility(View.VISIBLE);
            binding.saveButton.setVisibility(View.GONE);
            binding.editButton.setVisibility(View.GONE);
        } else {
            binding.iconImage.setSelected(false);
            binding.logoImage.setSelected(true);

            binding.cancelButton.setVisibility(View.GONE);
            binding.deleteButton.setVisibility(View.GONE);
            binding.saveButton.setVisibility(View.VISIBLE);
            binding.editButton.setVisibility(View.VISIBLE);
        }
    }
}
