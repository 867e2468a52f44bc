/*
 * Two-step screen that adds an inmate number to the selected address. Step one shows the address
 * from the view model with an extra uppercase field; the secondary button validates the visible
 * fields and moves to step two, a list of checkpoints from FacilityRepository. The primary button
 * starts disabled and the checkpoint adapter enables it only while every box is ticked. Pressing
 * it stores the trimmed inmate text on the same address object, republishes it and sends
 * InmatePage_Next, and back from step two returns to step one with all boxes cleared.
 */
package com.jallator.shippingaddress.view.fragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.binding.ScrollableAddressBinding;
import com.jallator.shippingaddress.data.FacilityRepository;
import com.jallator.shippingaddress.entity.CorrectionalFacility;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressViewModel;
import com.jallator.shippingaddress.view.presenter.AddressPresenter;
import com.alnoro.wrenda.commonlibrary.tools.color.ColorUtils;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InmateAddressFragment extends BaseAddressFragment implements View.OnClickListener,
        Observer<ShippingAddress> {
    private ScrollableAddressBinding binding;
    private AddressViewModel viewModel;
    /**
     * 0 until setStep runs, then 1 or 2; the back handler reads it to decide whether to go back a
     * step or leave.
     */
    private int step;
    /**
     * The object last delivered by the view model; the primary button edits it in place before
     * republishing.
     */
    private ShippingAddress inmateAddress;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(getActivity()).get(AddressViewModel.class);
        viewModel.getSelectedAddress().observe(getViewLifecycleOwner(), this);

        binding = ScrollableAddressBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.addressField5.setInputType(InputType.TYPE_CLASS_TEXT);
        // The field is marked with its error at once, and setupView later replaces this input type
        // with an uppercase one; the primary button stays disabled until every checkpoint is
        // ticked.
        binding.addressField5.showError();
        binding.primaryButton.setEnabled(false);
        binding.primaryButton.setOnClickListener(this);
        binding.secondaryButton.setOnClickListener(this);

        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (step == 2) {
                    setStep(1);
                    // A fresh adapter starts with every box unticked, which is why the primary
                    // button is disabled again.
                    binding.recyclerView.setAdapter(new CheckpointAdapter(FacilityRepository.getCorrectionalFacilityData().check_points));
                    binding.primaryButton.setEnabled(false);
                } else {
                    // The callback disables itself first; otherwise the activity's back press
                    // would be routed to it again instead of leaving the screen.
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        });

        setupView();
    }

    @Override
    public void onChanged(ShippingAddress address) {
        // Called for each selectedAddress value, including one already held when observing starts;
        // the address must be non-null because its fields are read directly.
        inmateAddress = address;
        binding.addressField4.setText(address.firstName);
        binding.addressField6.setText(address.lastName);
        binding.addressField5.setText(address.inmate);
        binding.addressField1.setText(address.address1);
        binding.addressField2.setText(address.address2);
        binding.addressField3.setText(address.city);
        binding.stateSpinner.setData(address.state);
        binding.zipCodeInput.setText(address.zipCode);
    }

    @Override
    public void onClick(View v) {
        if (v == binding.secondaryButton) {
            // Checks the whole screen, but hidden views are skipped, so only the visible step-one
            // fields count.
            if (hasInvalidFields(binding.getRoot())) {
                showErrorDialog(getContext());
                return;
            }
            setStep(2);
        } else if (v == binding.primaryButton) {
            // The object that came from the view model is changed and then published again.
            inmateAddress.inmate = binding.addressField5.getTrimmedText();
            viewModel.setSelectedAddress(inmateAddress);
            workflow.handleAction(AddressPresenter.PageAction.InmatePage_Next);
        }
    }

    private void setupView() {
        binding.addressField5.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Filters run in array order: disallowed characters are removed first, then the rest is
        // uppercased, so typing "ab 1" gives "AB1".
        binding.addressField5.setFilters(new InputFilter[]{new AddressInputFilter(), new InputFilter.AllCaps()});

        CorrectionalFacility data = FacilityRepository.getCorrectionalFacilityData();
        // Without facility data no title, banner or list is set and setStep is not called, so step
        // stays 0 and back leaves the screen.
        if (data == null) {
            return;
        }

        // The banner label is shown only when it has non-empty content; its colours come from hex
        // strings in the data.
        if (data.banner != null && !TextUtils.isEmpty(data.banner.content)) {
            binding.subtitleLabel.setBackgroundColor(ColorUtils.colorWithHexString(data.banner.background_color));
            binding.subtitleLabel.setTextColor(ColorUtils.colorWithHexString(data.banner.color));
            binding.subtitleLabel.setText(data.banner.content);
            binding.subtitleLabel.setVisibility(View.VISIBLE);
        }
        if (data.title != null) {
            binding.titleLabel.setText(data.title);
        }

        binding.recyclerView.setAdapter(new CheckpointAdapter(data.check_points));
        setStep(1);
    }

    private void setStep(int step) {
        this.step = step;
        if (step == 1) {
            binding.detailsLayout.setVisibility(View.VISIBLE);
            binding.footerLayout.setVisibility(View.GONE);
            viewModel.setToolbarTitle(getString(ResourceIds.StringIds.inmateAddressTitle));
        } else if (step == 2) {
            binding.detailsLayout.setVisibility(View.GONE);
            binding.footerLayout.setVisibility(View.VISIBLE);
            viewModel.setToolbarTitle(getString(ResourceIds.StringIds.inmateCheckpointTitle));
        }
    }

    public static class AddressInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The pattern is a negated class, so every character it matches is dropped from the
            // inserted text; for example, typing "a b" inserts "ab".
            Pattern pattern = Pattern.compile("[^A-Za-z0-9-#]");
            Matcher match = pattern.matcher(source.toString());
            if (match.find()) {
                source = match.replaceAll("");
                return source;
            }
            // Returning null tells the TextView to accept the inserted text as it is.
            return null;
        }
    }

    public class CheckpointAdapter extends RecyclerView.Adapter<CheckpointAdapter.CheckpointViewHolder>
            implements CompoundButton.OnCheckedChangeListener {
        private List<String> checkpoints;
        /**
         * Tick state per row, keyed by the position as a string and seeded false for every
         * position, since recycled check boxes don't keep it.
         */
        private HashMap<String, Boolean> checkedMap = new HashMap<>();

        public CheckpointAdapter(List<String> checkpoints) {
            this.checkpoints = checkpoints;
            // The constructor reads checkpoints.size(), so it needs a non-null list.
            for (int i = 0; i < checkpoints.size(); ++i) {
                checkedMap.put(String.valueOf(i), false);
            }
        }

        @Override
        public CheckpointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutIds.checkpointItem, parent, false);
            return new CheckpointViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CheckpointViewHolder holder, int position) {
            holder.checkBox.setText(checkpoints.get(position));
            // The listener is removed before setChecked, so restoring a recycled box's state does
            // not write into checkedMap; the tag tells onCheckedChanged which row fired.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setTag(String.valueOf(position));
            holder.checkBox.setChecked(Boolean.TRUE.equals(checkedMap.get(String.valueOf(position))));
            holder.checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public int getItemCount() {
            return checkpoints == null ? 0 : checkpoints.size();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String pos = (String) buttonView.getTag();
            if (!TextUtils.isEmpty(pos)) {
                checkedMap.put(pos, isChecked);

                boolean isAllChecked = true;
                // An empty list leaves the map empty and this check would pass, but with no boxes
                // the handler is never called, so the button stays disabled.
                for (boolean checked : checkedMap.values()) {
                    if (!checked) {
                        isAllChecked = false;
                        break;
                    }
                }
                binding.primaryButton.setEnabled(isAllChecked);
            }
        }

        public class CheckpointViewHolder extends RecyclerView.ViewHolder {
            public AppCompatCheckBox checkBox;

            public CheckpointViewHolder(View view) {
                super(view);

                checkBox = (AppCompatCheckBox) view.findViewById(ResourceIds.IdRes.checkpointCheckBox);
            }
        }
    }
}
