/*
 * Gives typed, final access to the widgets of the city_state_form layout, which adds a street
 * autocomplete field and a city spinner to the address widgets. inflate builds the view tree and
 * passes its root to bind. bind looks up every required widget by id and either returns a complete
 * instance through the private constructor or throws, naming the first id it could not find. The
 * root must be a ScrollView, because bind casts it and stores it as both root and scrollContainer.
 */
package com.jallator.shippingaddress.binding;

import androidx.appcompat.widget.AppCompatButton;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.view.addressview.AddressEditView;
import com.jallator.shippingaddress.view.addressview.CitySpinner;
import com.jallator.shippingaddress.view.addressview.KnowFromSpinner;
import com.jallator.shippingaddress.view.addressview.PhoneEditText;
import com.jallator.shippingaddress.view.addressview.SmartStreetAutoCompleteTextView;
import com.jallator.shippingaddress.view.addressview.StateSpinner;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;

/**
 * All fourteen public view fields are final and filled only through bind, so a held instance never
 * has a missing view.
 */
public final class CityStateFormBinding implements androidx.viewbinding.ViewBinding {
    @androidx.annotation.NonNull
    private final android.widget.ScrollView root;

    @androidx.annotation.NonNull
    public final SmartStreetAutoCompleteTextView smartStreetInput;

    @androidx.annotation.NonNull
    public final ZipCodeAutoCompleteTextView zipCodeInput;

    @androidx.annotation.NonNull
    public final AppCompatButton primaryButton;

    @androidx.annotation.NonNull
    public final AppCompatButton secondaryButton;

    /**
     * The four address fields skip ids: bind wires them to address_edit_2, address_edit_4,
     * address_edit_5 and address_edit_7 in that order. The field numbers therefore say nothing
     * about the layout ids.
     */
    @androidx.annotation.NonNull
    public final AddressEditView addressField1;

    @androidx.annotation.NonNull
    public final AddressEditView addressField2;

    @androidx.annotation.NonNull
    public final AddressEditView addressField3;

    @androidx.annotation.NonNull
    public final AddressEditView addressField4;

    @androidx.annotation.NonNull
    public final PhoneEditText phoneInput;

    @androidx.annotation.NonNull
    public final android.widget.LinearLayout contentLayout;

    /**
     * Filled from the cast root in bind, not from an id lookup.
     */
    @androidx.annotation.NonNull
    public final android.widget.ScrollView scrollContainer;

    @androidx.annotation.NonNull
    public final StateSpinner stateSpinner;

    @androidx.annotation.NonNull
    public final CitySpinner citySpinner;

    @androidx.annotation.NonNull
    public final KnowFromSpinner knowFromSpinner;

    /**
     * Parameter order matches neither the field order nor the lookup order, with citySpinner,
     * knowFromSpinner and stateSpinner last. The call in bind depends on position alone, and four
     * parameters share AddressEditView, so a reorder on one side only would compile and swap
     * fields.
     */
    private CityStateFormBinding(@androidx.annotation.NonNull android.widget.ScrollView rootView,
                                 @androidx.annotation.NonNull SmartStreetAutoCompleteTextView smartStreetInput,
                                 @androidx.annotation.NonNull ZipCodeAutoCompleteTextView zipCodeInput,
                                 @androidx.annotation.NonNull AppCompatButton primaryButton,
                                 @androidx.annotation.NonNull AppCompatButton secondaryButton,
                                 @androidx.annotation.NonNull AddressEditView addressField1,
                                 @androidx.annotation.NonNull AddressEditView addressField2,
                                 @androidx.annotation.NonNull AddressEditView addressField3,
                                 @androidx.annotation.NonNull AddressEditView addressField4,
                                 @androidx.annotation.NonNull PhoneEditText phoneInput,
                                 @androidx.annotation.NonNull android.widget.LinearLayout contentLayout,
                                 @androidx.annotation.NonNull android.widget.ScrollView scrollContainer,
                                 @androidx.annotation.NonNull CitySpinner citySpinner,
                                 @androidx.annotation.NonNull KnowFromSpinner knowFromSpinner,
                                 @androidx.annotation.NonNull StateSpinner stateSpinner) {
        this.root = rootView;
        this.smartStreetInput = smartStreetInput;
        this.zipCodeInput = zipCodeInput;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.addressField1 = addressField1;
        this.addressField2 = addressField2;
        this.addressField3 = addressField3;
        this.addressField4 = addressField4;
        this.phoneInput = phoneInput;
        this.contentLayout = contentLayout;
        this.scrollContainer = scrollContainer;
        this.stateSpinner = stateSpinner;
        this.citySpinner = citySpinner;
        this.knowFromSpinner = knowFromSpinner;
    }

    @Override
    @androidx.annotation.NonNull
    public android.widget.ScrollView getRoot() {
        return root;
    }

    /**
     * Inflates city_state_form and binds it. Attachment is done by hand after inflating, so a true
     * attachToParent needs a non-null parent. With false, the parent only lends layout parameters.
     */
    @androidx.annotation.NonNull
    public static CityStateFormBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater,
                                                @androidx.annotation.Nullable android.view.ViewGroup parent,
                                                boolean attachToParent) {
        // false makes LayoutInflater return the inflated root instead of the parent, and the
        // inflated root is what bind must receive.
        android.view.View root = inflater.inflate(ResourceIds.LayoutIds.city_state_form, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Any missing id throws from bind, which runs after the optional addView.
        return bind(root);
    }

    /**
     * Runs thirteen id lookups plus a cast, each step nested in the previous null check. The first
     * null skips everything after it and reaches the throw. Example: if street_input is absent,
     * the very first check fails, id is still street_input, and the message names it without any
     * other view being touched.
     */
    @androidx.annotation.NonNull
    public static CityStateFormBinding bind(@androidx.annotation.NonNull android.view.View rootView) {
        // Reassigned before each lookup so the throw after the nest can name the missing id.
        int id = ResourceIds.IdRes.street_input /*smartStreetInput*/;
        SmartStreetAutoCompleteTextView smartStreetInput = rootView.findViewById(id);
        if (smartStreetInput != null) {
            id = ResourceIds.IdRes.zip_code_input /*zipCodeInput*/;
            ZipCodeAutoCompleteTextView zipCodeInput = rootView.findViewById(id);
            if (zipCodeInput != null) {
                id = ResourceIds.IdRes.primary_button /*primaryButton*/;
                AppCompatButton primaryButton = rootView.findViewById(id);
                if (primaryButton != null) {
                    id = ResourceIds.IdRes.secondary_button /*secondaryButton*/;
                    AppCompatButton secondaryButton = rootView.findViewById(id);
                    if (secondaryButton != null) {
                        id = ResourceIds.IdRes.address_edit_2 /*addressField1*/;
                        AddressEditView addressField1 = rootView.findViewById(id);
                        if (addressField1 != null) {
                            id = ResourceIds.IdRes.address_edit_4 /*addressField2*/;
                            AddressEditView addressField2 = rootView.findViewById(id);
                            if (addressField2 != null) {
                                id = ResourceIds.IdRes.address_edit_5 /*addressField3*/;
                                AddressEditView addressField3 = rootView.findViewById(id);
                                if (addressField3 != null) {
                                    id = ResourceIds.IdRes.address_edit_7 /*addressField4*/;
                                    AddressEditView addressField4 = rootView.findViewById(id);
                                    if (addressField4 != null) {
                                        id = ResourceIds.IdRes.phone_input /*phoneInput*/;
                                        PhoneEditText phoneInput = rootView.findViewById(id);
                                        if (phoneInput != null) {
                                            id = ResourceIds.IdRes.form_layout /*contentLayout*/;
                                            android.widget.LinearLayout contentLayout = rootView.findViewById(id);
                                            if (contentLayout != null) {
                                                // Cast, not looked up: a root that is not a
                                                // ScrollView gives ClassCastException here, before
                                                // the three spinners are checked.
                                                android.widget.ScrollView scrollContainer = (android.widget.ScrollView) rootView;
                                                id = ResourceIds.IdRes.city_spinner /*citySpinner*/;
                                                CitySpinner citySpinner = rootView.findViewById(id);
                                                if (citySpinner != null) {
                                                    id = ResourceIds.IdRes.know_from_spinner /*knowFromSpinner*/;
                                                    KnowFromSpinner knowFromSpinner = rootView.findViewById(id);
                                                    if (knowFromSpinner != null) {
                                                        id = ResourceIds.IdRes.state_spinner /*stateSpinner*/;
                                                        StateSpinner stateSpinner = rootView.findViewById(id);
                                                        if (stateSpinner != null) {
                                                            // rootView is cast again for root, so root and
                                                            // scrollContainer are one object.
                                                            return new CityStateFormBinding((android.widget.ScrollView) rootView, smartStreetInput, zipCodeInput,
                                                                    primaryButton, secondaryButton, addressField1, addressField2,
                                                                    addressField3, addressField4, phoneInput, contentLayout, scrollContainer,
                                                                    citySpinner, knowFromSpinner, stateSpinner);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName produces the
        // package:type/entry name used in the message.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
