/*
 * Routes the app's address handling through the shared address manager, scoping reads to the
 * signed-in account's email. Its many open and select aliases reduce to openAddressList and
 * selectAddress. Every address screen it opens receives a listener from createAddressCallback.
 * That listener records a submitted address as current in both the address manager and the cart,
 * then sends the user to the upload progress screen or the shopping cart. While deals are pending
 * in the US, it also adds edit and continue actions.
 */
package com.alnoro.jallator.info;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.json.JSONArray;

import com.jallator.shippingaddress.AddressManager;
import com.jallator.shippingaddress.ShippingAddressActions;
import com.jallator.shippingaddress.ShippingAddressListener;
import com.jallator.shippingaddress.data.CartAddressStore;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.flow.UpsellFlow;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.zalrolix.DealsManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

public class ShippingAddressHelper {
    // Shipping Address
    public void deleteAddress(String addressId) {
        AddressManager.getInstance().deleteAddress(addressId);
    }

    /**
     * Looked up by the signed-in account's email, as are getDefaultAddress and getAddresses.
     */
    public ShippingAddress getCurrentAddress() {
        return AddressManager.getInstance().getCurrentAddress(Account.getEmail());
    }

    public ShippingAddress getAddress(String id) {
        return AddressManager.getInstance().getAddress(id);
    }

    /**
     * getAddressById, getSelectedAddress, setSelectedAddressId and markAddressUsed are aliases
     * with no logic of their own.
     */
    public ShippingAddress getAddressById(String id) {
        return getAddress(id);
    }

    public ShippingAddress getDefaultAddress() {
        return AddressManager.getInstance().getDefaultAddress(Account.getEmail());
    }

    public ShippingAddress getSelectedAddress() {
        return getCurrentAddress();
    }

    public List<ShippingAddress> getAddresses() {
        return AddressManager.getInstance().getAddresses(Account.getEmail());
    }

    /**
     * Stores the address list of a server answer (the older address book screens save through
     * customer.update_address themselves).
     */
    public void loadByJSONArray(JSONArray addresses) {
        AddressManager.getInstance().saveAddresses(Account.getEmail(), addresses);
    }

    /**
     * The address with this id becomes the current one (the one the cart ships to).
     */
    public void selectAddress(String addressId) {
        // Resolves the id through getAddress and passes that address object, not the id, to
        // setShippingAddress.
        AddressManager.getInstance().setShippingAddress(getAddress(addressId));
    }

    public void setSelectedAddressId(String addressId) {
        selectAddress(addressId);
    }

    public void markAddressUsed(String addressId) {
        selectAddress(addressId);
    }

    /**
     * The address screens: the saved addresses to pick from, or the new address form when there
     * are none.
     */
    public void open(Activity activity) {
        // open, show, showShippingAddress, openShippingAddress, selectShippingAddress and the
        // one-argument openAddressBook all just call openAddressList.
        openAddressList(activity);
    }

    public void show(Activity activity) {
        openAddressList(activity);
    }

    public void showShippingAddress(Activity activity) {
        openAddressList(activity);
    }

    public void openShippingAddress(Activity activity) {
        openAddressList(activity);
    }

    public void selectShippingAddress(Activity activity) {
        openAddressList(activity);
    }

    public void openAddressBook(Activity activity) {
        openAddressList(activity);
    }

    public void openAddressBook(Activity activity, ShippingAddress selected) {
        // Opens the picker with the given address preselected by id, or with none when selected is
        // null, using the same kind of listener as the other screens.
        AddressManager.getInstance().showAddressPicker(activity, selected == null ? null : selected.id, false, createAddressCallback(activity));
    }

    public void showAddressForm(Activity activity) {
        openNewAddress(activity);
    }

    /**
     * Verification runs only in the US; other regions go straight to the cart. A prison address
     * opens the review screen, while any other result or an error also goes to the cart.
     */
    public void submitAddress(final Activity activity, ShippingAddress address) {
        if (RegionUtils.isUS()) {
            AddressManager.getInstance().verifyAddress(address, new CartAddressStore.AddressCallback() {
                @Override
                public void onAddressResult(ShippingAddress result, boolean isPrisonAddress, boolean hasInmateNumber, boolean hasNotices, boolean hasErrors) {
                    if (isPrisonAddress) {
                        AddressManager.getInstance().showAddressReview(activity, activity.getClass().toString());
                    } else {
                        openShoppingCart(activity);
                    }
                }

                @Override
                public void onAddressError(String error) {
                    openShoppingCart(activity);
                }
            });
        } else {
            openShoppingCart(activity);
        }
    }

    public void openAddressList(Activity activity) {
        AddressManager.getInstance().openAddressList(activity, createAddressCallback(activity));
    }

    public void openNewAddress(Activity activity) {
        AddressManager.getInstance().openNewAddressEditor(activity, true, createAddressCallback(activity));
    }

    public void openCurrentAddress(Activity activity) {
        // Expects a current address: getCurrentAddress must not return null here, since its id is
        // read directly.
        AddressManager.getInstance().openAddressDetail(activity, getCurrentAddress().id, false, createAddressCallback(activity));
    }

    /**
     * Builds a new listener on each call, holding the activity from which follow-up screens are
     * started.
     */
    private ShippingAddressListener createAddressCallback(final Activity activity) {
        ShippingAddressListener listener = new ShippingAddressListener() {
            @Override
            public ShippingAddressActions getActions() {
                // Extra actions are offered only while deals are pending and the region check says
                // US; otherwise null is returned. This check uses RegionHelper, while
                // submitAddress uses RegionUtils.
                if (DealsManager.getInstance().hasPendingDeals() && RegionHelper.isUS()) {
                    return new ShippingAddressActions() {
                        @Override
                        public void onEdit() {
                            // Closes the current address screen before opening the detail screen
                            // for the current address, which gets a new listener of its own.
                            AddressManager.getInstance().dismissAddressScreen(activity);
                            openCurrentAddress(activity);
                        }

                        @Override
                        public void onContinue() {
                            // Goes into the upsell flow when DeeplinkUtils.isDeals accepts the
                            // upsell manager's group; otherwise goes to the home screen.
                            if (DeeplinkUtils.isDeals(MyDealsUpsellManager.getInstance().getGroup())) {
                                UpsellFlow.getInstance().startUpsellFromCart(activity);
                            } else {
                                SelfServiceOrderHelper.getInstance().navigateToHome(activity);
                            }
                        }
                    };
                } else {
                    return null;
                }
            }

            @Override
            public void onAddressSubmitted(ShippingAddress address) {
                // The address becomes current in the manager and the cart before any navigation,
                // so the next screen already sees it.
                markAddressUsed(address.id);
                Cart.getInstance().setShippingAddress(address);
                // With pending deals, readiness means all deal cart items are ready; otherwise it
                // means all cart photos are valid. Not ready opens the upload progress screen with
                // a fade; ready opens the shopping cart with a slide.
                if (DealsManager.getInstance().hasPendingDeals() ? !MDCart.getInstance().isAllItemsReady() : !Cart.getInstance().allPhotosValid()) {
                    Intent intent = new Intent(activity, FBYUploadingProgressActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                } else {
                    openShoppingCart(activity);
                }
            }

            @Override
            public void onAddressDismissed(ShippingAddress address) {
                // Dismissing refreshes the upsell only while deals are pending; nothing else
                // happens.
                if (DealsManager.getInstance().hasPendingDeals()) {
                    UpsellFlow.getInstance().refreshUpsell();
                }
            }
        };

        return listener;
    }

    /**
     * Starts the cart screen on top of the activity with a slide-in-from-right transition; the
     * calling activity is left running.
     */
    private void openShoppingCart(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ShoppingCartActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }
}
