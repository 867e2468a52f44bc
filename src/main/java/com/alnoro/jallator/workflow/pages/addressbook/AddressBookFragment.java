/*
 * Builds the address form, fills it according to the edit mode of the hosting EditAddressActivity,
 * and marks the activity dirty when any of the eight fields changes. NavigateNext reads and checks
 * the form through readAddress, then either shows a required-fields alert or hands the address to
 * the activity's gotoNext. State flows both ways between the fragment and its host. The fragment
 * reads getMode and the addressChanged flag, and the host calls UpdateAddressInfo with picked
 * contact data. Every form access goes through the view fields set in onCreateView, so the other
 * methods need that view to exist.
 */
package com.alnoro.jallator.workflow.pages.addressbook;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.jallator.shippingaddress.data.ReferralData;
import com.jallator.shippingaddress.entity.NameValue;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The address form of EditAddressActivity. The edit modes edit the selected address of the
 * address book; a new user starts from the address kept in the preferences (the last validated
 * one). Next hands the filled address to the activity, which saves or validates it. A contact's
 * name, phone and postal address can fill the form.
 */
public class AddressBookFragment extends FBYBaseFragment {
    private EditText firstName, lastName, address1, address2, city, state, zipCode, phone;
    private CustomSpinnerSelection knownFrom;
    /**
     * Stays null unless the referral spinner was filled, and readAddress uses that to skip the
     * referral part entirely.
     */
    private List<NameValue> knownFromList;
    /**
     * Set only in the two edit modes; readAddress works on a copy of it, and a null value makes it
     * obtain a new address instead.
     */
    private ShippingAddress editedAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_book_fragment, container, false);
        firstName = view.findViewById(R.id.edit_first_name);
        lastName = view.findViewById(R.id.edit_last_name);
        address1 = view.findViewById(R.id.edit_address1);
        address2 = view.findViewById(R.id.edit_address2);
        city = view.findViewById(R.id.edit_city);
        state = view.findViewById(R.id.edit_state);
        zipCode = view.findViewById(R.id.edit_zip_code);
        phone = view.findViewById(R.id.edit_phone);
        knownFrom = view.findViewById(R.id.spinner_known_from);
        view.findViewById(R.id.btn_import_contacts).setOnClickListener(v -> importFromContacts());

        // Any mode other than the two edit modes and the new-user mode leaves the form empty at
        // the start.
        EditAddressActivity.EditMode mode = getEditActivity().getMode();
        if (mode == EditAddressActivity.EditMode.ACTION_EDIT_ADDRESS || mode == EditAddressActivity.EditMode.ACTION_SELFSERVICE_EDIT_ADDRESS) {
            editedAddress = Account.getAddressBook().getSelectedAddress();
            fill(editedAddress);
        } else if (mode == EditAddressActivity.EditMode.ACTION_NEW_USER) {
            fillFromPreferences();
            // The referral question is asked of a new user until a real answer is kept.
            if (ReferralData.shouldShowKnowFromUs()) {
                knownFromList = ReferralData.getKnownFromList();
                List<String> labels = new ArrayList<>();
                for (NameValue item : knownFromList) {
                    // The spinner shows the item values. readAddress maps the selected position
                    // back to this same list, so the labels and the list must keep the same order.
                    labels.add(item.value);
                }
                knownFrom.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, labels));
                knownFrom.setVisibility(View.VISIBLE);
            }
        }

        // The watcher is added after the initial fill, so the starting texts do not mark the
        // activity dirty, but the later fills from onResume and UpdateAddressInfo do.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                getEditActivity().setDirty(true);
            }
        };
        for (EditText field : new EditText[]{firstName, lastName, address1, address2, city, state, zipCode, phone}) {
            field.addTextChangedListener(watcher);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from VerifyAddressActivity with result 10: the activity kept the validated address
        // in the preferences, and the form takes it over.
        if (getEditActivity().addressChanged) {
            // Reset so that a later resume does not overwrite the user's edits with the stored
            // address again.
            getEditActivity().addressChanged = false;
            fillFromPreferences();
        }
    }

    private EditAddressActivity getEditActivity() {
        // requireActivity throws when the fragment is detached, and the cast requires the host to
        // be EditAddressActivity.
        return (EditAddressActivity) requireActivity();
    }

    private void fill(ShippingAddress address) {
        // A null selected address leaves the form empty.
        if (address == null) {
            return;
        }
        firstName.setText(address.firstName);
        lastName.setText(address.lastName);
        address1.setText(address.address1);
        address2.setText(address.address2);
        city.setText(address.city);
        state.setText(address.state);
        zipCode.setText(address.zipCode);
        phone.setText(address.phone);
    }

    private void fillFromPreferences() {
        PreferenceStore prefs = PreferenceStore.instance();
        // Each key falls back to the field's current text, so a key that was never stored leaves
        // that field as it was.
        firstName.setText(prefs.getString("shippingaddress_first_name", firstName.getText().toString()));
        lastName.setText(prefs.getString("shippingaddress_last_name", lastName.getText().toString()));
        address1.setText(prefs.getString("shippingaddress_address_line1", address1.getText().toString()));
        address2.setText(prefs.getString("shippingaddress_address_line2", address2.getText().toString()));
        city.setText(prefs.getString("shippingaddress_city", city.getText().toString()));
        state.setText(prefs.getString("shippingaddress_state", state.getText().toString()));
        zipCode.setText(prefs.getString("shippingaddress_zipcode", zipCode.getText().toString()));
        phone.setText(prefs.getString("shippingaddress_phone", phone.getText().toString()));
    }

    /**
     * Reads the form into the edited address (a copy) or a new one. Null when a required field is
     * empty: names, street, city, ZIP code, and the state in the US.
     */
    private ShippingAddress readAddress() {
        ShippingAddress address = editedAddress != null ? editedAddress.copy() : ShippingAddress.obtain();
        address.firstName = firstName.getText().toString().trim();
        address.lastName = lastName.getText().toString().trim();
        address.address1 = address1.getText().toString().trim();
        address.address2 = address2.getText().toString().trim();
        address.city = city.getText().toString().trim();
        address.state = state.getText().toString().trim();
        address.zipCode = zipCode.getText().toString().trim();
        address.phone = phone.getText().toString().trim();
        // -1 means no referral was chosen. It is reset on every read so that a copied address does
        // not keep an older referral id.
        address.referredFromId = -1;
        // Position 0 counts as no answer. Choosing position 2, for example, stores the key of
        // knownFromList.get(2) as the referral id and its value as the other text. The key must
        // parse as an integer, or parseInt throws NumberFormatException.
        if (knownFromList != null && knownFrom.getSelectedItemPosition() > 0) {
            NameValue item = knownFromList.get(knownFrom.getSelectedItemPosition());
            address.referredFromId = Integer.parseInt(item.key);
            address.referredOtherText = item.value;
            ReferralData.saveReferral(item.key);
        }
        if (TextUtils.isEmpty(address.firstName) || TextUtils.isEmpty(address.lastName) || TextUtils.isEmpty(address.address1)
                || TextUtils.isEmpty(address.city) || TextUtils.isEmpty(address.zipCode)
                || (AppResources.isUS() && TextUtils.isEmpty(address.state))) {
            return null;
        }
        return address;
    }

    public void NavigateNext() {
        ShippingAddress address = readAddress();
        if (address == null) {
            // The OK button has no listener, so it only closes the alert and the user stays on the
            // form.
            new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS)
                    .setPositiveButton(R.string.TXT_OK, null)
                    .show();
            return;
        }
        // The keyboard is hidden before the activity moves on so that it does not stay open over
        // the next step.
        cleanSoftKeyboard();
        getEditActivity().gotoNext(false, address.id, address);
    }

    public void saveToCart(ShippingAddress address) {
        // Puts the given address into the Cart singleton as it is, without the required-field
        // check.
        Cart.getInstance().putShippingAddress(address);
    }

    public void cleanSoftKeyboard() {
        // getActivity is null once the fragment is detached, so hiding the keyboard is skipped
        // then instead of throwing.
        if (getActivity() != null) {
            LegacyUtils.hideSoftKeyboard(getActivity());
        }
    }

    /**
     * The contact's details are read by EditAddressActivity (CONTACT_PICK_REQUEST_CODE), which
     * needs the contacts permission: without it the permission is asked for first.
     */
    private void importFromContacts() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Returns right after asking for the permission, so the picker is not opened in this
            // call.
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.READ_CONTACTS}, EditAddressActivity.CONTACT_PICK_REQUEST_CODE);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Started from the activity rather than the fragment, so the pick result arrives at the
        // activity.
        requireActivity().startActivityForResult(intent, EditAddressActivity.CONTACT_PICK_REQUEST_CODE);
    }

    /**
     * Fills the form from a picked contact: its first postal address goes into the street line,
     * its region is the state.
     */
    public void UpdateAddressInfo(String firstName, String lastName, ArrayList<String> addressList,
                                  String city, String country, String region, String zipCode, String phoneNumber) {
        this.firstName.setText(firstName);
        this.lastName.setText(lastName);
        address1.setText(addressList.size() > 0 ? addressList.get(0).trim() : "");
        this.city.setText(city);
        state.setText(region);
        this.zipCode.setText(zipCode);
        phone.setText(phoneNumber);
    }

    @Override
    protected void release() {
    }
}
