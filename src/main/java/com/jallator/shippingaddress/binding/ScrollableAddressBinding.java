/*
 * Gives typed, final access to the widgets of the scrollable_address layout: three labels, two
 * buttons, six address fields, a state spinner, a zip input, three linear layouts and a
 * RecyclerView under a NestedScrollView root. inflate builds the view tree and passes its root to
 * bind. bind looks up each widget by id and returns a complete instance through the private
 * constructor, or throws naming the first id it could not find. Several fields are bound to ids
 * whose names differ from the field names, so bind is the place to check which widget a field
 * holds.
 */
package com.jallator.shippingaddress.binding;

import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.view.addressview.AddressEditView;
import com.jallator.shippingaddress.view.addressview.StateSpinner;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;

/**
 * Only bind constructs an instance, and only once all seventeen public view fields have been
 * found.
 */
public final class ScrollableAddressBinding implements androidx.viewbinding.ViewBinding {
    @androidx.annotation.NonNull
    private final androidx.core.widget.NestedScrollView root;

    /**
     * Bound to leading_button, while secondaryButton is bound to primary_button. Code that reaches
     * the primary_button widget through this binding must use secondaryButton.
     */
    @androidx.annotation.NonNull
    public final AppCompatButton primaryButton;

    @androidx.annotation.NonNull
    public final AppCompatButton secondaryButton;

    /**
     * The six address fields map to address_edit_1, address_edit_2, address_edit_4,
     * address_edit_5, address_edit_6 and address_edit_7 in order, so from field 3 onward each
     * field is offset from its id number.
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

    /**
     * contentLayout comes from header_layout and detailsLayout from form_layout, so these field
     * names do not follow the id names.
     */
    @androidx.annotation.NonNull
    public final android.widget.LinearLayout contentLayout;

    @androidx.annotation.NonNull
    public final android.widget.LinearLayout detailsLayout;

    @androidx.annotation.NonNull
    public final android.widget.LinearLayout footerLayout;

    @androidx.annotation.NonNull
    public final StateSpinner stateSpinner;

    @androidx.annotation.NonNull
    public final ZipCodeAutoCompleteTextView zipCodeInput;

    @androidx.annotation.NonNull
    public final TextView titleLabel;

    @androidx.annotation.NonNull
    public final TextView subtitleLabel;

    @androidx.annotation.NonNull
    public final TextView footerTitle;

    /**
     * Filled from the constructor parameter freightList, which bind takes from recycler_view.
     */
    @androidx.annotation.NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerView;

    /**
     * Parameters differ in name and order from the fields: address1 to address6 feed addressField1
     * to addressField6, and freightList feeds recyclerView. The call in bind matches them by
     * position only. With six AddressEditView, three TextView, three LinearLayout and two button
     * parameters sharing types, a reorder on one side would compile and swap fields.
     */
    private ScrollableAddressBinding(@androidx.annotation.NonNull androidx.core.widget.NestedScrollView rootView,
                                      @androidx.annotation.NonNull ZipCodeAutoCompleteTextView zipCodeInput,
                                      @androidx.annotation.NonNull TextView titleLabel,
                                      @androidx.annotation.NonNull TextView subtitleLabel,
                                      @androidx.annotation.NonNull AppCompatButton primaryButton,
                                      @androidx.annotation.NonNull AppCompatButton secondaryButton,
                                      @androidx.annotation.NonNull AddressEditView address1,
                                      @androidx.annotation.NonNull AddressEditView address2,
                                      @androidx.annotation.NonNull AddressEditView address3,
                                      @androidx.annotation.NonNull AddressEditView address4,
                                      @androidx.annotation.NonNull AddressEditView address5,
                                      @androidx.annotation.NonNull AddressEditView address6,
                                      @androidx.annotation.NonNull android.widget.LinearLayout contentLayout,
                                      @androidx.annotation.NonNull android.widget.LinearLayout detailsLayout,
                                      @androidx.annotation.NonNull android.widget.LinearLayout footerLayout,
                                      @androidx.annotation.NonNull androidx.recyclerview.widget.RecyclerView freightList,
                                      @androidx.annotation.NonNull StateSpinner stateSpinner,
                                      @androidx.annotation.NonNull TextView footerTitle) {
        this.root = rootView;
        this.zipCodeInput = zipCodeInput;
        this.titleLabel = titleLabel;
        this.subtitleLabel = subtitleLabel;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.addressField1 = address1;
        this.addressField2 = address2;
        this.addressField3 = address3;
        this.addressField4 = address4;
        this.addressField5 = address5;
        this.addressField6 = address6;
        this.contentLayout = contentLayout;
        this.detailsLayout = detailsLayout;
        this.footerLayout = footerLayout;
        this.recyclerView = freightList;
        this.stateSpinner = stateSpinner;
        this.footerTitle = footerTitle;
    }

    @Override
    @androidx.annotation.NonNull
    public androidx.core.widget.NestedScrollView getRoot() {
        return root;
    }

    /**
     * Inflates scrollable_address and binds it. Attaching is done by hand, so a true
     * attachToParent needs a non-null parent. With false, the parent only supplies layout
     * parameters.
     */
    @androidx.annotation.NonNull
    public static ScrollableAddressBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater,
                                                    @androidx.annotation.Nullable android.view.ViewGroup parent,
                                                    boolean attachToParent) {
        // false keeps inflate returning the inflated root, which bind needs to cast to
        // NestedScrollView; with true it would return the parent.
        android.view.View root = inflater.inflate(ResourceIds.LayoutIds.scrollable_address, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Makes seventeen id lookups, each nested inside the previous null check, and builds the
     * binding only when all succeed. The first null skips the rest and reaches the throw. Example:
     * if header_layout is absent, lookups stop after address_edit_7 succeeds, id holds
     * header_layout, and the message names it. No lookup checks the root's type, so a wrong root
     * type surfaces only at the cast in the return statement.
     */
    @androidx.annotation.NonNull
    public static ScrollableAddressBinding bind(@androidx.annotation.NonNull android.view.View rootView) {
        // Reassigned before every lookup so the throw can report which id was missing.
        int id = ResourceIds.IdRes.zip_code_input /*zipCodeInput*/;
        ZipCodeAutoCompleteTextView zipCodeInput = rootView.findViewById(id);
        if (zipCodeInput != null) {
            id = ResourceIds.IdRes.title_text /*titleLabel*/;
            TextView titleLabel = rootView.findViewById(id);
            if (titleLabel != null) {
                id = ResourceIds.IdRes.subtitle_text /*subtitleLabel*/;
                TextView subtitleLabel = rootView.findViewById(id);
                if (subtitleLabel != null) {
                    id = ResourceIds.IdRes.leading_button /*primaryButton*/;
                    AppCompatButton primaryButton = rootView.findViewById(id);
                    if (primaryButton != null) {
                        id = ResourceIds.IdRes.primary_button /*secondaryButton*/;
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
                                            id = ResourceIds.IdRes.address_edit_6 /*addressField5*/;
                                            AddressEditView addressField5 = rootView.findViewById(id);
                                            if (addressField5 != null) {
                                                id = ResourceIds.IdRes.address_edit_7 /*addressField6*/;
                                                AddressEditView addressField6 = rootView.findViewById(id);
                                                if (addressField6 != null) {
                                                    id = ResourceIds.IdRes.header_layout /*contentLayout*/;
                                                    android.widget.LinearLayout contentLayout = rootView.findViewById(id);
                                                    if (contentLayout != null) {
                                                        id = ResourceIds.IdRes.form_layout /*detailsLayout*/;
                                                        android.widget.LinearLayout detailsLayout = rootView.findViewById(id);
                                                        if (detailsLayout != null) {
                                                            id = ResourceIds.IdRes.footer_layout /*footerLayout*/;
                                                            android.widget.LinearLayout footerLayout = rootView.findViewById(id);
                                                            if (footerLayout != null) {
                                                                id = ResourceIds.IdRes.recycler_view /*recyclerView*/;
                                                                RecyclerView recyclerView = rootView.findViewById(id);
                                                                if (recyclerView != null) {
                                                                    id = ResourceIds.IdRes.state_spinner /*stateSpinner*/;
                                                                    StateSpinner stateSpinner = rootView.findViewById(id);
                                                                    if (stateSpinner != null) {
                                                                        // footer_text is looked up last, so its absence is
                                                                        // reported only when all other views were found.
                                                                        id = ResourceIds.IdRes.footer_text;
                                                                        TextView footerTitle = rootView.findViewById(id);
                                                                        if (footerTitle != null) {
                                                                            // The root is cast to NestedScrollView only here,
                                                                            // after every lookup. A root of another type passes
                                                                            // all the checks and then fails with
                                                                            // ClassCastException.
                                                                            return new ScrollableAddressBinding((androidx.core.widget.NestedScrollView) rootView, zipCodeInput, titleLabel, subtitleLabel,
                                                                                    primaryButton, secondaryButton, addressField1, addressField2,
                                                                                    addressField3, addressField4, addressField5, addressField6,
                                                                                    contentLayout, detailsLayout, footerLayout, recyclerView, stateSpinner,
                                                                                    footerTitle);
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
            }
        }
        // Reached only when a lookup returned null; getResourceName gives the package:type/entry
        // form of id for the message.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
