/*
 * Binds the scroll-form layout, with its header, four buttons, two images, two relative layouts
 * and six text fields, to typed fields. inflate always inflates without attaching, adds the view
 * itself if asked, then calls bind. bind walks the required ids in a fixed order, and the first
 * lookup that returns null ends the labelled block. The method then throws with that id's resource
 * name. The root view is not looked up: it is cast to ScrollView and stored as both the root and
 * scrollView.
 */
package com.jallator.shippingaddress.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.ResourceIds;

/**
 * Every public field is final and is set once in the private constructor, so a binding keeps the
 * views it was built with.
 */
public final class ScrollFormBinding implements ViewBinding {
  private final ScrollView rootView;

  public final TextView headerText;

  public final AppCompatButton saveButton;

  public final AppCompatButton cancelButton;

  public final AppCompatButton deleteButton;

  public final AppCompatButton editButton;

  public final AppCompatImageView iconImage;

  public final AppCompatImageView logoImage;

  public final RelativeLayout topLayout;

  public final ScrollView scrollView;

  public final RelativeLayout bottomLayout;

  public final TextView nameText;

  public final TextView phoneText;

  public final TextView emailText;

  public final TextView line1Text;

  public final TextView line2Text;

  public final TextView noteText;

  /**
   * Reached only from bind once all sixteen child lookups have succeeded.
   */
  private ScrollFormBinding(ScrollView rootView, TextView headerText,
      AppCompatButton saveButton, AppCompatButton cancelButton,
      AppCompatButton deleteButton, AppCompatButton editButton,
      AppCompatImageView iconImage, AppCompatImageView logoImage,
      RelativeLayout topLayout, ScrollView scrollView, RelativeLayout bottomLayout,
      TextView nameText, TextView phoneText, TextView emailText, TextView line1Text,
      TextView line2Text, TextView noteText) {
    this.rootView = rootView;
    this.headerText = headerText;
    this.saveButton = saveButton;
    this.cancelButton = cancelButton;
    this.deleteButton = deleteButton;
    this.editButton = editButton;
    this.iconImage = iconImage;
    this.logoImage = logoImage;
    this.topLayout = topLayout;
    this.scrollView = scrollView;
    this.bottomLayout = bottomLayout;
    this.nameText = nameText;
    this.phoneText = phoneText;
    this.emailText = emailText;
    this.line1Text = line1Text;
    this.line2Text = line2Text;
    this.noteText = noteText;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passing false to the inflater and then calling addView gives bind the inflated root itself,
   * not the parent. With attachToParent true, a null parent fails at addView.
   */
  public static ScrollFormBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(ResourceIds.LayoutIds.scroll_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Nothing is cached, so each call repeats all the findViewById lookups from rootView down.
   */
  public static ScrollFormBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // A missing header is reported before any other missing view, because the checks stop at the
      // first null.
      id = ResourceIds.IdRes.form_header_text;
      TextView headerText = rootView.findViewById(id);
      if (headerText == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_save_button;
      AppCompatButton saveButton = rootView.findViewById(id);
      if (saveButton == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_cancel_button;
      AppCompatButton cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_delete_button;
      AppCompatButton deleteButton = rootView.findViewById(id);
      if (deleteButton == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_edit_button;
      AppCompatButton editButton = rootView.findViewById(id);
      if (editButton == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_icon_image;
      AppCompatImageView iconImage = rootView.findViewById(id);
      if (iconImage == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_logo_image;
      AppCompatImageView logoImage = rootView.findViewById(id);
      if (logoImage == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_top_layout;
      RelativeLayout topLayout = rootView.findViewById(id);
      if (topLayout == null) {
        break missingId;
      }

      // The cast needs no null check, but a root of another type throws ClassCastException. That
      // happens before the bottom layout and text views are checked.
      ScrollView scrollView = (ScrollView) rootView;

      id = ResourceIds.IdRes.form_bottom_layout;
      RelativeLayout bottomLayout = rootView.findViewById(id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_name_text;
      TextView nameText = rootView.findViewById(id);
      if (nameText == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_phone_text;
      TextView phoneText = rootView.findViewById(id);
      if (phoneText == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_email_text;
      TextView emailText = rootView.findViewById(id);
      if (emailText == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_line1_text;
      TextView line1Text = rootView.findViewById(id);
      if (line1Text == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_line2_text;
      TextView line2Text = rootView.findViewById(id);
      if (line2Text == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.form_note_text;
      TextView noteText = rootView.findViewById(id);
      if (noteText == null) {
        break missingId;
      }

      // The root is cast a second time here. It is the same object already held in scrollView.
      return new ScrollFormBinding((ScrollView) rootView, headerText, saveButton, cancelButton,
          deleteButton, editButton, iconImage, logoImage, topLayout, scrollView, bottomLayout,
          nameText, phoneText, emailText, line1Text, line2Text, noteText);
    }
    // Only reached through a break, so id names the view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
