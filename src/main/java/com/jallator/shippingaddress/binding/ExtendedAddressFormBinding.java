/*
 * Binds the extended address-entry layout, a scrollable form that adds a name input to the zip
 * code, address line, city, region, company and phone inputs, the country and know-from spinners,
 * two buttons and an inner container. inflate builds the tree from the layout resource and passes
 * it to bind, and callers may also call bind on a root they inflated themselves. bind resolves
 * each view by ID in a fixed order and throws on the first one that is missing, so a returned
 * binding always has every field set. The root must be a ScrollView, and it is exposed both
 * through getRoot and as scrollView.
 */
package com.jallator.shippingaddress.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.view.addressview.AddressEditView;
import com.jallator.shippingaddress.view.addressview.CountrySpinner;
import com.jallator.shippingaddress.view.addressview.KnowFromSpinner;
import com.jallator.shippingaddress.view.addressview.PhoneEditText;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;

/**
 * Immutable holder of view references; the private constructor leaves bind as the only factory.
 */
public final class ExtendedAddressFormBinding implements ViewBinding {
  @NonNull
  public final ZipCodeAutoCompleteTextView zipCodeField;

  @NonNull
  public final AppCompatButton primaryButton;

  @NonNull
  public final AppCompatButton secondaryButton;

  @NonNull
  public final AddressEditView addressLine1Field;

  @NonNull
  public final AddressEditView addressLine2Field;

  @NonNull
  public final AddressEditView cityField;

  @NonNull
  public final AddressEditView regionField;

  @NonNull
  public final AddressEditView companyField;

  @NonNull
  public final AddressEditView nameField;

  @NonNull
  public final PhoneEditText phoneField;

  @NonNull
  public final LinearLayout containerLayout;

  /**
   * Same object as the root, because bind casts rootView instead of searching for a child.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final CountrySpinner countrySpinner;

  @NonNull
  public final KnowFromSpinner knowFromSpinner;

  @NonNull
  private final ScrollView rootView;

  /**
   * Copies the references unchanged with no null checks; bind guarantees non-null values before
   * calling it.
   */
  private ExtendedAddressFormBinding(@NonNull ScrollView rootView,
                                     @NonNull ZipCodeAutoCompleteTextView zipCodeField,
                                     @NonNull AppCompatButton primaryButton,
                                     @NonNull AppCompatButton secondaryButton,
                                     @NonNull AddressEditView addressLine1Field,
                                     @NonNull AddressEditView addressLine2Field,
                                     @NonNull AddressEditView cityField,
                                     @NonNull AddressEditView regionField,
                                     @NonNull AddressEditView companyField,
                                     @NonNull AddressEditView nameField,
                                     @NonNull PhoneEditText phoneField,
                                     @NonNull LinearLayout containerLayout,
                                     @NonNull ScrollView scrollView,
                                     @NonNull CountrySpinner countrySpinner,
                                     @NonNull KnowFromSpinner knowFromSpinner) {
    this.rootView = rootView;
    this.zipCodeField = zipCodeField;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.addressLine1Field = addressLine1Field;
    this.addressLine2Field = addressLine2Field;
    this.cityField = cityField;
    this.regionField = regionField;
    this.companyField = companyField;
    this.nameField = nameField;
    this.phoneField = phoneField;
    this.containerLayout = containerLayout;
    this.scrollView = scrollView;
    this.countrySpinner = countrySpinner;
    this.knowFromSpinner = knowFromSpinner;
  }

  /**
   * The covariant ScrollView return type lets callers use the root without casting.
   */
  @NonNull
  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * When attachToParent is true, parent must not be null, since the view is added to it directly.
   */
  @NonNull
  public static ExtendedAddressFormBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent, boolean attachToParent
  ) {
    // Inflating with attachToRoot false uses parent only to generate layout params; attachment, if
    // requested, happens in the next step.
    View root = inflater.inflate(ResourceIds.LayoutIds.extendedAddressForm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A layout lacking any required ID fails here with the NullPointerException thrown by bind.
    return bind(root);
  }

  @NonNull
  public static ExtendedAddressFormBinding bind(@NonNull View rootView) {
    // id holds the view currently being looked up, for the error message
    int id;
    // Labeled block: each null result breaks out to the throw that follows, and a complete set
    // returns from inside, so the code after the block only handles a missing view.
    missingId: {
      // Assigning id just before each lookup means that after a break it names exactly the view
      // that was not found.
      id = ResourceIds.IdRes.zipCode;
      ZipCodeAutoCompleteTextView zipCodeField = rootView.findViewById(id);
      if (zipCodeField == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.primaryButton;
      AppCompatButton primaryButton = rootView.findViewById(id);
      if (primaryButton == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.secondaryButton;
      AppCompatButton secondaryButton = rootView.findViewById(id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.addressLine1;
      AddressEditView addressLine1Field = rootView.findViewById(id);
      if (addressLine1Field == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.addressLine2;
      AddressEditView addressLine2Field = rootView.findViewById(id);
      if (addressLine2Field == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.city;
      AddressEditView cityField = rootView.findViewById(id);
      if (cityField == null) {
        break missingId;
      }

      // The view under extraAddress is stored as regionField; each later lookup is shifted one
      // field along, so region fills companyField and company fills nameField, and the constructor
      // call keeps that order.
      id = ResourceIds.IdRes.extraAddress;
      AddressEditView regionField = rootView.findViewById(id);
      if (regionField == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.region;
      AddressEditView companyField = rootView.findViewById(id);
      if (companyField == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.company;
      AddressEditView nameField = rootView.findViewById(id);
      if (nameField == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.phone;
      PhoneEditText phoneField = rootView.findViewById(id);
      if (phoneField == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.container;
      LinearLayout containerLayout = rootView.findViewById(id);
      if (containerLayout == null) {
        break missingId;
      }

      // A root that is not a ScrollView throws ClassCastException here, after the container check
      // passes and before country and know-from are looked up.
      ScrollView scrollView = (ScrollView) rootView;

      id = ResourceIds.IdRes.country;
      CountrySpinner countrySpinner = rootView.findViewById(id);
      if (countrySpinner == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.knowFrom;
      KnowFromSpinner knowFromSpinner = rootView.findViewById(id);
      if (knowFromSpinner == null) {
        break missingId;
      }

      return new ExtendedAddressFormBinding((ScrollView) rootView, zipCodeField, primaryButton,
          secondaryButton, addressLine1Field, addressLine2Field, cityField, regionField,
          companyField, nameField, phoneField, containerLayout, scrollView, countrySpinner,
          knowFromSpinner);
    }
    // Example: with no phone view in the layout, id still holds ResourceIds.IdRes.phone, and
    // getResourceName gives its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
