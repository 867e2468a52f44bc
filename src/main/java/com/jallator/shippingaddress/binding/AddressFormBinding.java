/*
 * Gives typed, final access to the widgets of the address_form layout, so callers do not need
 * repeated findViewById calls. inflate builds the view tree from that layout and passes its root
 * to bind. bind looks up each required widget by id and either returns a complete instance through
 * the private constructor or throws, naming the first id it could not find. The root view must
 * itself be a ScrollView, because bind casts it and stores it twice, as root and as
 * scrollContainer. An instance holds only references set once at construction.
 */
package com.jallator.shippingaddress.binding;

import androidx.appcompat.widget.AppCompatButton;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.view.addressview.AddressEditView;
import com.jallator.shippingaddress.view.addressview.CountrySpinner;
import com.jallator.shippingaddress.view.addressview.KnowFromSpinner;
import com.jallator.shippingaddress.view.addressview.PhoneEditText;
import com.jallator.shippingaddress.view.addressview.StateSpinner;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;

/**
 * Only bind calls the constructor, and only after every lookup has succeeded, so each of the
 * sixteen public view fields of a returned instance refers to a view found under the root.
 */
public final class AddressFormBinding implements androidx.viewbinding.ViewBinding {
    @androidx.annotation.NonNull
    private final android.widget.ScrollView root;

    @androidx.annotation.NonNull
    public final AppCompatButton primaryButton;

    @androidx.annotation.NonNull
    public final AppCompatButton secondaryButton;

    /**
     * The address fields do not map to layout ids by their numbers. bind wires fields 1 and 2 to
     * address_edit_1 and address_edit_2, and fields 3 to 7 to address_edit_4, address_edit_5,
     * address_edit_7, address_edit_8 and address_edit_9, so check bind before assuming which
     * widget a field holds.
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
    public final AddressEditView addressField5;

    @androidx.annotation.NonNull
    public final AddressEditView addressField6;

    @androidx.annotation.NonNull
    public final AddressEditView addressField7;

    @androidx.annotation.NonNull
    public final android.widget.LinearLayout contentLayout;

    /**
     * Not looked up by id: it is the root view itself, cast to ScrollView in bind.
     */
    @androidx.annotation.NonNull
    public final android.widget.ScrollView scrollContainer;

    @androidx.annotation.NonNull
    public final StateSpinner stateSpinner;

    @androidx.annotation.NonNull
    public final KnowFromSpinner knowFromSpinner;

    @androidx.annotation.NonNull
    public final CountrySpinner countrySpinner;

    @androidx.annotation.NonNull
    public final ZipCodeAutoCompleteTextView zipCodeInput;

    @androidx.annotation.NonNull
    public final PhoneEditText phoneInput;

    /**
     * Parameter order differs from field order, and seven parameters share the type
     * AddressEditView. The call in bind matches them by position only, so swapping two of them
     * would compile and silently swap the fields.
     */
    private AddressFormBinding(@androidx.annotation.NonNull android.widget.ScrollView rootView,
                               @androidx.annotation.NonNull ZipCodeAutoCompleteTextView zipCodeInput,
                               @androidx.annotation.NonNull AppCompatButton primaryButton,
                               @androidx.annotation.NonNull AppCompatButton secondaryButton,
                               @androidx.annotation.NonNull AddressEditView addressField1,
                               @androidx.annotation.NonNull AddressEditView addressField2,
                               @androidx.annotation.NonNull AddressEditView addressField3,
                               @androidx.annotation.NonNull AddressEditView addressField4,
                               @androidx.annotation.NonNull AddressEditView addressField5,
                               @androidx.annotation.NonNull AddressEditView addressField6,
                               @androidx.annotation.NonNull PhoneEditText phoneInput,
                               @androidx.annotation.NonNull AddressEditView addressField7,
                               @androidx.annotation.NonNull android.widget.LinearLayout contentLayout,
                               @androidx.annotation.NonNull android.widget.ScrollView scrollContainer,
                               @androidx.annotation.NonNull CountrySpinner countrySpinner,
                               @androidx.annotation.NonNull KnowFromSpinner knowFromSpinner,
                               @androidx.annotation.NonNull StateSpinner stateSpinner) {
        this.root = rootView;
        this.zipCodeInput = zipCodeInput;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.addressField1 = addressField1;
        this.addressField2 = addressField2;
        this.addressField3 = addressField3;
        this.addressField4 = addressField4;
        this.addressField5 = addressField5;
        this.addressField6 = addressField6;
        this.phoneInput = phoneInput;
        this.addressField7 = addressField7;
        this.contentLayout = contentLayout;
        this.scrollContainer = scrollContainer;
        this.stateSpinner = stateSpinner;
        this.knowFromSpinner = knowFromSpinner;
        this.countrySpinner = countrySpinner;
    }

    @Override
    @androidx.annotation.NonNull
    public android.widget.ScrollView getRoot() {
        return root;
    }

    /**
     * Inflates address_form and binds it in one call. Attachment is done by hand after inflating,
     * so the inflated root, not the parent, is what reaches bind. When attachToParent is true the
     * parent must not be null, because addView is then called on it directly. With false, the
     * parent, if given, only supplies layout parameters for the root.
     */
    @androidx.annotation.NonNull
    public static AddressFormBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater,
                                              @androidx.annotation.Nullable android.view.ViewGroup parent,
                                              boolean attachToParent) {
        // Passing false matters here: with true, LayoutInflater returns the parent rather than the
        // inflated root, and bind would then search and cast the wrong view.
        android.view.View root = inflater.inflate(ResourceIds.LayoutIds.address_form, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // A layout lacking any required id fails here with the exception from bind, which runs
        // after the root may already have been added to the parent.
        return bind(root);
    }

    /**
     * Looks up the widgets in a fixed order, each nested inside the previous null check, and
     * builds the binding only when all are present. On the first null, the nest unwinds to the
     * throw at the end. Example: if zip_code_input and both buttons are found but address_edit_1
     * is not, id still holds address_edit_1 when the throw runs, so the message names that
     * resource and no later lookup is attempted.
     */
    @androidx.annotation.NonNull
    public static AddressFormBinding bind(@androidx.annotation.NonNull android.view.View rootView) {
        // id is kept in a variable and reassigned before each lookup because the throw after the
        // nest reads it to report the missing view.
        int id = ResourceIds.IdRes.zip_code_input /*zipCodeInput*/;
        ZipCodeAutoCompleteTextView zipCodeInput = rootView.findViewById(id);
        if (zipCodeInput != null) {
            id = ResourceIds.IdRes.primary_button /*primaryButton*/;
            AppCompatButton primaryButton = rootView.findViewById(id);
            if (primaryButton != null) {
                id = ResourceIds.IdRes.secondary_button /*secondaryButton*/;
                AppCompatButton secondaryButton = rootView.findViewById(id);
                if (secondaryButton != null) {
                    id = ResourceIds.IdRes.address_edit_1 /*addressField1*/;
                    AddressEditView addressField1 = rootView.findViewById(id);
                    if (addressField1 != null) {
                        id = ResourceIds.IdRes.address_edit_2 /*addressField2*/;
                        AddressEditView addressField2 = rootView.findViewById(id);
                        if (addressField2 != null) {
                            id = ResourceIds.IdRes.address_edit_4 /*addressField3*/;
                            AddressEditView addressField3 = rootView.findViewById(id);
                            if (addressField3 != null) {
                                id = ResourceIds.IdRes.address_edit_5 /*addressField4*/;
                                AddressEditView addressField4 = rootView.findViewById(id);
                                if (addressField4 != null) {
                                    id = ResourceIds.IdRes.address_edit_7 /*addressField5*/;
                                    AddressEditView addressField5 = rootView.findViewById(id);
                                    if (addressField5 != null) {
                                        id = ResourceIds.IdRes.address_edit_8 /*addressField6*/;
                                        AddressEditView addressField6 = rootView.findViewById(id);
                                        if (addressField6 != null) {
                                            id = ResourceIds.IdRes.phone_input /*phoneInput*/;
                                            PhoneEditText phoneInput = rootView.findViewById(id);
                                            if (phoneInput != null) {
                                                id = ResourceIds.IdRes.address_edit_9 /*addressField7*/;
                                                AddressEditView addressField7 = rootView.findViewById(id);
                                                if (addressField7 != null) {
                                                    id = ResourceIds.IdRes.form_layout /*contentLayout*/;
                                                    android.widget.LinearLayout contentLayout = rootView.findViewById(id);
                                                    if (contentLayout != null) {
                                                        // The root is cast instead of looked up. A root that
                                                        // is not a ScrollView therefore ends in
                                                        // ClassCastException before the spinners are
                                                        // checked, rather than in the missing-view message.
                                                        android.widget.ScrollView scrollContainer = (android.widget.ScrollView) rootView;
                                                        id = ResourceIds.IdRes.country_spinner /*countrySpinner*/;
                                                        CountrySpinner countrySpinner = rootView.findViewById(id);
                                                        if (countrySpinner != null) {
                                                            id = ResourceIds.IdRes.know_from_spinner /*knowFromSpinner*/;
                                                            KnowFromSpinner knowFromSpinner = rootView.findViewById(id);
                                                            if (knowFromSpinner != null) {
                                                                id = ResourceIds.IdRes.state_spinner /*stateSpinner*/;
                                                                StateSpinner stateSpinner = rootView.findViewById(id);
                                                                if (stateSpinner != null) {
                                                                    // rootView is cast again for the root field, so root
                                                                    // and scrollContainer end up as one object.
                                                                    return new AddressFormBinding((android.widget.ScrollView) rootView, zipCodeInput,
                                                                            primaryButton, secondaryButton, addressField1, addressField2,
                                                                            addressField3, addressField4, addressField5, addressField6,
                                                                            phoneInput, addressField7, contentLayout, scrollContainer,
                                                                            countrySpinner, knowFromSpinner, stateSpinner);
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
            }
        }
        // Reached only when some lookup returned null. getResourceName turns the int id into its
        // package:type/entry name for the message.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
