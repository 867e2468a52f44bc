/*
 * Binds a two-button dialog layout whose root is a ConstraintLayout and which holds confirm and
 * cancel buttons plus message and title text. inflate creates the view and defers to bind. bind
 * checks each id in turn and throws a NullPointerException naming the first one it cannot find.
 */
package com.jallator.shippingaddress.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.ResourceIds;

public final class TwoButtonDialogBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final AppCompatButton confirmButton;

  public final AppCompatButton cancelButton;

  public final AppCompatTextView messageText;

  public final AppCompatTextView titleText;

  private TwoButtonDialogBinding(ConstraintLayout rootView, AppCompatButton confirmButton,
      AppCompatButton cancelButton, AppCompatTextView messageText,
      AppCompatTextView titleText) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.cancelButton = cancelButton;
    this.messageText = messageText;
    this.titleText = titleText;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The view is added to parent only after inflation, so parent must be non-null whenever
   * attachToParent is true.
   */
  public static TwoButtonDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(ResourceIds.LayoutIds.two_button_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TwoButtonDialogBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The check order is confirm, cancel, message, then title, so a layout missing several of
      // them reports the confirm button first.
      id = ResourceIds.IdRes.dialog_confirm_button;
      AppCompatButton confirmButton = rootView.findViewById(id);
      if (confirmButton == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.dialog_cancel_button;
      AppCompatButton cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.dialog_message_text;
      AppCompatTextView messageText = rootView.findViewById(id);
      if (messageText == null) {
        break missingId;
      }

      id = ResourceIds.IdRes.dialog_title_text;
      AppCompatTextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, after all four
      // children were found.
      return new TwoButtonDialogBinding((ConstraintLayout) rootView, confirmButton, cancelButton,
          messageText, titleText);
    }
    // Fails with a NullPointerException carrying the resource name, so the message identifies the
    // layout entry by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
