/*
 * Base for the address form presenters. The constructor stores the view binding and sets newUser
 * when the repository has no address for the current user's email. It then keeps the editing flag
 * and calls the subclass's initViews. Because initViews runs inside this constructor, it executes
 * before any subclass field initializer or constructor body. Button presses reach the
 * ActionListener given to setListener.
 */
package com.jallator.shippingaddress.view.fragment.address;

import android.content.Context;
import android.view.View;

import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;

public abstract class AddressPresenter<VB extends androidx.viewbinding.ViewBinding> implements AddressForm<VB> {


    protected VB binding;

    protected ActionListener listener;

    protected Context context;

    protected boolean newUser;

    protected boolean editing;

    public AddressPresenter(VB binding, boolean editing) {
        this.binding = binding;
        this.newUser = !AddressRepository.getInstance().hasAddress(CurrentUser.getUserEmail());
        this.editing = editing;

        initViews();
    }


    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public View getRootView() {
        // context stays null until this method is first called.
        context = binding.getRoot().getContext();
        return binding.getRoot();
    }

    public boolean isNewUser() {
        return newUser;
    }

    public abstract void initViews();

    public abstract void showAddress(ShippingAddress address);

    public abstract void fillAddress(ShippingAddress address);

    public interface ActionListener {

        void onPrimaryAction();

        void onSecondaryAction();
    }
}
