/*
 * Wraps the views of the address-form layout for typed access. inflate builds the layout and hands
 * it to bind, and bind looks up each required child by id. It fails with a NullPointerException
 * naming the first missing id. The root view must itself be a ScrollView: it is cast twice and
 * stored both as the root and as scrollView.
 */
package com.jallator.shippingaddress.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.view.addressview.AddressEditView;
import com.jallator.shippingaddress.view.addressview.StateSpinner;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;

public final class AddressFormBinding2 implements ViewBinding {
  private final ScrollView rootView;

  public final ZipCodeAutoCompleteTextView zipCodeInput;

  public final AppCompatButton saveButton;

  public final AddressEditView nameInput;

  public final AddressEditView phoneInput;

  public final AddressEditView emailInput;

  public final AddressEditView address1Input;

  public final AddressEditView address2Input;

  public final LinearLayout formLayout;

  public final ScrollView scrollView;

  public final StateSpinner stateSpinner;

  public final TextView errorText;

  /**
   * Only bind calls this, after every lookup has returned a non-null view, so no field of a built
   * binding is null.
   */
  private AddressFormBinding2(ScrollView rootView, ZipCodeAutoCompleteTextView zipCodeInput,
      AppCompatButton saveButton, AddressEditView nameInput, AddressEditView phoneInput,
      AddressEditView emailInput, AddressEditView address1Input, AddressEditView address2Input,
      LinearLayout formLayout, ScrollView scrollView, StateSpinner stateSpinner,
      TextView errorText) {
    this.rootView = rootView;
    this.zipCodeInput = zipCodeInput;
    this.saveButton = saveButton;
    this.nameInput = nameInput;
    this.phoneInput = phoneInput;
    this.emailInput = emailInput;
    this.address1Input = address1Input;
    this.address2Input = address2Input;
    this.formLayout = formLayout;
    this.scrollView = scrollView;
    this.stateSpinner = stateSpinner;
    this.errorText = errorText;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * The inflater is always told not to attach, and the view is added by hand afterwards, so bind
   * sees the same root either way. parent must be non-null when attachToParent is true, or addView
   * throws.
   */
  public static AddressFormBinding2 inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(ResourceIds.LayoutIds.address_form2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static AddressFormBinding2 bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The order of these lookups decides which id is reported when more than one view is
      // missing.
      id = ResourceIds.IdRes.address_zip_code_input;
      ZipCodeAutoCompleteTextView zipCodeInput = rootView.findViewById(id);
      if (zipCodeInput == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.address_save_button;
      AppCompatButton saveButton = rootView.findViewById(id);
      if (saveButton == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.address_name_input;
      AddressEditView nameInput = rootView.findViewById(id);
      if (nameInput == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.address_phone_input;
      AddressEditView phoneInput = rootView.findViewById(id);
      if (phoneInput == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.address_email_input;
      AddressEditView emailInput = rootView.findViewById(id);
      if (emailInput == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.address_address1_input;
      AddressEditView address1Input = rootView.findViewById(id);
      if (address1Input == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.address_address2_input;
      AddressEditView address2Input = rootView.findViewById(id);
      if (address2Input == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.address_form_layout;
      LinearLayout formLayout = rootView.findViewById(id);
      if (formLayout == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a layout whose root is not a ScrollView throws
      // ClassCastException here. That happens before the state spinner and error text are checked.
      ScrollView scrollView = (ScrollView) rootView;

      id = ResourceIds.IdRes.address_state_spinner;
      StateSpinner stateSpinner = rootView.findViewById(id);
      if (stateSpinner == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.address_error_text;
      TextView errorText = rootView.findViewById(id);
      if (errorText == null) {
        break missingId;
      }

      // rootView and scrollView refer to the same object, so getRoot() and the scrollView field
      // are interchangeable.
      return new AddressFormBinding2((ScrollView) rootView, zipCodeInput, saveButton, nameInput,
          phoneInput, emailInput, address1Input, address2Input, formLayout, scrollView,
          stateSpinner, errorText);
    }
    // id still holds the last value assigned before the break. getResourceName turns it into the
    // full "package:type/entry" name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
