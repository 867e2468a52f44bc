/*
 * Shared base for the address screens: on create it turns on the options menu and takes the
 * workflow object from CurrentUser, and subclasses call handleAction on that object to move
 * between pages. It also offers a recursive form check that marks bad fields and a standard
 * invalid-address dialog, and it hides the soft keyboard whenever a screen stops.
 */
package com.jallator.shippingaddress.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.view.addressview.AddressField;
import com.jallator.shippingaddress.view.presenter.AddressPresenter;
import com.alnoro.wrenda.commonlibrary.base.BaseFragment;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;

public abstract class BaseAddressFragment extends BaseFragment {
    /**
     * Set once in onCreate, and subclasses read it from their click handlers, so it is only usable
     * after onCreate has run.
     */
    protected AddressPresenter workflow;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses that show no menu call setHasOptionsMenu(false) after this super call to undo
        // it.
        setHasOptionsMenu(true);

        workflow = CurrentUser.getWorkflow();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceIds.MenuIds.addressMenu, menu);
    }

    @Override
    protected void release() {
    }

    /**
     * Walks the visible views below the parent, marks every invalid address field
     * and reports whether any was found.
     */
    protected boolean hasInvalidFields(ViewGroup parent) {
        boolean isCorrect = true;
        // The loop never breaks early, so every invalid visible field in the tree gets showError,
        // not just the first; hidden children and everything below them are skipped. Example: one
        // visible invalid field plus one inside a GONE group marks only the first and returns
        // true.
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                if (child instanceof AddressField) {
                    AddressField field = (AddressField) child;
                    if (!field.isValid()) {
                        field.showError();
                        isCorrect = false;
                    }
                } else if (child instanceof ViewGroup && hasInvalidFields((ViewGroup) child)) {
                    isCorrect = false;
                }
            }
        }
        return !isCorrect;
    }

    protected void showErrorDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResourceIds.StringIds.invalidAddressTitle);
        String message = context.getString(ResourceIds.StringIds.invalidAddressMessage);
        builder.setPositiveButton(ResourceIds.StringIds.ok, null);
        builder.setMessage(message);
        builder.create().show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, so a keyboard left open by a form field is closed when the screen
        // leaves the foreground.
        StatusBarUtils.hideSoftKeyboard(getActivity());
    }

    public void onBack() {

    }
}
