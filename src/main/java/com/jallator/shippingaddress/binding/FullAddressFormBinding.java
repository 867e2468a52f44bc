/*
 * Binds the full address-entry layout, a scrollable form with zip code, address line, city,
 * region, company and phone inputs, country, know-from and state spinners, two buttons and an
 * inner container. inflate creates the tree from the layout resource and passes it to bind, and
 * bind also accepts a root inflated elsewhere. bind fetches each view by ID in a fixed order and
 * throws on the first missing one, so every binding it returns has all fields present. The root
 * has to be a ScrollView, and it is available through both getRoot and scrollView.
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
import com.jallator.shippingaddress.view.addressview.StateSpinner;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;

/**
 * Immutable set of view references, obtainable only through bind because the constructor is
 * private.
 */
public final class FullAddressFormBinding implements ViewBinding {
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
  public final PhoneEditText phoneField;

  @NonNull
  public final LinearLayout containerLayout;

  /**
   * Holds the root itself, since bind casts rootView rather than looking up a descendant.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final CountrySpinner countrySpinner;

  @NonNull
  public final KnowFromSpinner knowFromSpinner;

  /**
   * Filled by the last lookup in bind, so a layout without the state ID fails only after every
   * other view has been found.
   */
  @NonNull
  public final StateSpinner stateSpinner;

  @NonNull
  private final ScrollView rootView;

  /**
   * Assigns the references as given; non-null values are guaranteed by bind, not checked here.
   */
  private FullAddressFormBinding(@NonNull ScrollView rootView,
                                 @NonNull ZipCodeAutoCompleteTextView zipCodeField,
                                 @NonNull AppCompatButton primaryButton,
                                 @NonNull AppCompatButton secondaryButton,
                                 @NonNull AddressEditView addressLine1Field,
                                 @NonNull AddressEditView addressLine2Field,
                                 @NonNull AddressEditView cityField,
                                 @NonNull AddressEditView regionField,
                                 @NonNull AddressEditView companyField,
                                 @NonNull PhoneEditText phoneField,
                                 @NonNull LinearLayout containerLayout,
                                 @NonNull ScrollView scrollView,
                                 @NonNull CountrySpinner countrySpinner,
                                 @NonNull KnowFromSpinner knowFromSpinner,
                                 @NonNull StateSpinner stateSpinner) {
    this.rootView = rootView;
    this.zipCodeField = zipCodeField;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.addressLine1Field = addressLine1Field;
    this.addressLine2Field = addressLine2Field;
    this.cityField = cityField;
    this.regionField = regionField;
    this.companyField = companyField;
    this.phoneField = phoneField;
    this.containerLayout = containerLayout;
    this.scrollView = scrollView;
    this.countrySpinner = countrySpinner;
    this.knowFromSpinner = knowFromSpinner;
    this.stateSpinner = stateSpinner;
  }

  /**
   * Returns ScrollView instead of View, so callers can scroll the form without a cast.
   */
  @NonNull
  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false, because a true flag calls addView on it.
   */
  @NonNull
  public static FullAddressFormBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent
  ) {
    // Passing false for attachToRoot means parent only supplies layout params; whether the view is
    // attached is decided by the flag below.
    View root = inflater.inflate(ResourceIds.LayoutIds.fullAddressForm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any required ID missing from the inflated layout makes this call throw NullPointerException
    // from bind.
    return bind(root);
  }

  @NonNull
  public static FullAddressFormBinding bind(@NonNull View rootView) {
    // id holds the view currently being looked up, for the error message
    int id;
    // Labeled block: a null lookup breaks straight to the throw after the block, while success
    // returns from inside, so the code after the block is reached only on failure.
    missingId: {
      // id is updated before every lookup, so after a break it identifies exactly the view that
      // was not found.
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

      id = ResourceIds.IdRes.region;
      AddressEditView regionField = rootView.findViewById(id);
      if (regionField == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.company;
      AddressEditView companyField = rootView.findViewById(id);
      if (companyField == null) {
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

      // If the root is not a ScrollView, ClassCastException is raised here, before the country,
      // know-from and state lookups.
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

      id = ResourceIds.IdRes.state;
      StateSpinner stateSpinner = rootView.findViewById(id);
      if (stateSpinner == null) {
        break missingId;
      }

      return new FullAddressFormBinding((ScrollView) rootView, zipCodeField, primaryButton,
          secondaryButton, addressLine1Field, addressLine2Field, cityField, regionField,
          companyField, phoneField, containerLayout, scrollView, countrySpinner, knowFromSpinner,
          stateSpinner);
    }
    // Example: if only the state view is absent, id is ResourceIds.IdRes.state, and the message
    // carries its package:type/entry name from getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
