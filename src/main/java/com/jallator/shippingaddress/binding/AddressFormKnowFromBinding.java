/*
 * Gives typed, final access to the widgets of the address_form_know_from layout. inflate builds
 * the view tree and passes its root to bind. bind looks up each required widget by id and either
 * returns a complete instance through the private constructor or throws, naming the first id it
 * could not find. Compared with the address_form binding it has six address fields and no country
 * or state spinner. Like it, it needs a ScrollView root, which is stored both as root and as
 * scrollContainer.
 */
package com.jallator.shippingaddress.binding;

import androidx.appcompat.widget.AppCompatButton;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.view.addressview.AddressEditView;
import com.jallator.shippingaddress.view.addressview.KnowFromSpinner;
import com.jallator.shippingaddress.view.addressview.PhoneEditText;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;

/**
 * An instance exists only after bind has found all of its views, and none of its fields change
 * afterwards.
 */
public final class AddressFormKnowFromBinding implements androidx.viewbinding.ViewBinding {
    @androidx.annotation.NonNull
    private final android.widget.ScrollView root;

    @androidx.annotation.NonNull
    public final AppCompatButton primaryButton;

    @androidx.annotation.NonNull
    public final AppCompatButton secondaryButton;

    /**
     * Fields 1 to 5 are bound to address_edit_1 through address_edit_5, but field 6 is bound to
     * address_edit_7. bind is the only place that fixes this mapping.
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
    public final android.widget.LinearLayout contentLayout;

    /**
     * Filled from the cast root in bind rather than from an id lookup.
     */
    @androidx.annotation.NonNull
    public final android.widget.ScrollView scrollContainer;

    @androidx.annotation.NonNull
    public final KnowFromSpinner knowFromSpinner;

    @androidx.annotation.NonNull
    public final ZipCodeAutoCompleteTextView zipCodeInput;

    @androidx.annotation.NonNull
    public final PhoneEditText phoneInput;

    /**
     * Six parameters share the type AddressEditView and are matched only by position in the call
     * from bind. Reordering them here or there would still compile and would silently swap fields.
     */
    private AddressFormKnowFromBinding(@androidx.annotation.NonNull android.widget.ScrollView rootView,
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
                                        @androidx.annotation.NonNull android.widget.LinearLayout contentLayout,
                                        @androidx.annotation.NonNull android.widget.ScrollView scrollContainer,
                                        @androidx.annotation.NonNull KnowFromSpinner knowFromSpinner) {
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
        this.contentLayout = contentLayout;
        this.scrollContainer = scrollContainer;
        this.knowFromSpinner = knowFromSpinner;
    }

    @Override
    @androidx.annotation.NonNull
    public android.widget.ScrollView getRoot() {
        return root;
    }

    /**
     * Inflates address_form_know_from and binds it. attachToParent is applied by hand, so a true
     * value needs a non-null parent. A false value leaves the root unattached, with the parent
     * used only for layout parameters.
     */
    @androidx.annotation.NonNull
    public static AddressFormKnowFromBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater,
                                                      @androidx.annotation.Nullable android.view.ViewGroup parent,
                                                      boolean attachToParent) {
        // false keeps LayoutInflater returning the inflated root. With true it would return the
        // parent, which bind would then search and cast.
        android.view.View root = inflater.inflate(ResourceIds.LayoutIds.address_form_know_from, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Makes twelve id lookups plus one cast, nesting each step inside the last null check, and
     * builds the binding only when every view is found. The first missing view skips all later
     * lookups and falls through to the throw. Example: with address_edit_7 absent, the nest stops
     * at the addressField6 check, id still equals address_edit_7, and the exception message names
     * that resource.
     */
    @androidx.annotation.NonNull
    public static AddressFormKnowFromBinding bind(@androidx.annotation.NonNull android.view.View rootView) {
        // Assigned before each lookup so the final throw can report which id was missing.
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
                            id = ResourceIds.IdRes.address_edit_3 /*addressField3*/;
                            AddressEditView addressField3 = rootView.findViewById(id);
                            if (addressField3 != null) {
                                id = ResourceIds.IdRes.address_edit_4 /*addressField4*/;
                                AddressEditView addressField4 = rootView.findViewById(id);
                                if (addressField4 != null) {
                                    id = ResourceIds.IdRes.address_edit_5 /*addressField5*/;
                                    AddressEditView addressField5 = rootView.findViewById(id);
                                    if (addressField5 != null) {
                                        id = ResourceIds.IdRes.address_edit_7 /*addressField6*/;
                                        AddressEditView addressField6 = rootView.findViewById(id);
                                        if (addressField6 != null) {
                                            id = ResourceIds.IdRes.phone_input /*phoneInput*/;
                                            PhoneEditText phoneInput = rootView.findViewById(id);
                                            if (phoneInput != null) {
                                                id = ResourceIds.IdRes.form_layout /*contentLayout*/;
                                                android.widget.LinearLayout contentLayout = rootView.findViewById(id);
                                                if (contentLayout != null) {
                                                    // A root that is not a ScrollView fails this cast
                                                    // with ClassCastException, before know_from_spinner
                                                    // is looked up.
                                                    android.widget.ScrollView scrollContainer = (android.widget.ScrollView) rootView;
                                                    id = ResourceIds.IdRes.know_from_spinner /*knowFromSpinner*/;
                                                    KnowFromSpinner knowFromSpinner = rootView.findViewById(id);
                                                    if (knowFromSpinner != null) {
                                                        // The same cast rootView fills both root and
                                                        // scrollContainer.
                                                        return new AddressFormKnowFromBinding((android.widget.ScrollView) rootView, zipCodeInput,
                                                                primaryButton, secondaryButton, addressField1, addressField2,
                                                                addressField3, addressField4, addressField5, addressField6,
                                                                phoneInput, contentLayout, scrollContainer, knowFromSpinner);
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
        // Only reached on a null lookup; getResourceName gives the id's package:type/entry name
        // for the message.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
