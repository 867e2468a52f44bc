package com.jallator.shippingaddress;

import android.content.Intent;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.addressview.NonPrisonAddressActivity;
import com.jallator.shippingaddress.view.presenter.AddressPresenter;

import java.util.HashMap;

/**
 * Per-flow state of the address screens, keyed by the context tag of the activity that opened
 * them: the host's listener and the address the flow started from. Also keeps the last unsaved
 * draft of the address form.
 */
public class AddressCache {
    private static final HashMap<String, Entry> entries = new HashMap<>();
    private static ShippingAddress lastEditAddress;

    private static class Entry {
        final ShippingAddressListener listener;
        final ShippingAddress origin;

        Entry(ShippingAddressListener listener, ShippingAddress origin) {
            this.listener = listener;
            this.origin = origin;
        }
    }

    static void register(String tag, ShippingAddressListener listener, ShippingAddress origin) {
        entries.put(tag, new Entry(listener, origin));
    }

    public static ShippingAddress getLastEditAddress() {
        return lastEditAddress;
    }

    public static void setLastEditAddress(ShippingAddress address) {
        lastEditAddress = address;
    }

    /**
     * A flow that started from a prison address may only end on a prison address.
     */
    public static boolean isNeedPrisonVerify(String tag) {
        Entry entry = entries.get(tag);
        return entry != null && entry.origin != null && entry.origin.isPrisonAddress;
    }

    /**
     * The chosen address passed the checks of the address screens. A flow that needs a prison
     * address asks the user what to do when the address is none.
     */
    public static void onAddressGot(String tag, ShippingAddress address) {
        if (isNeedPrisonVerify(tag) && !address.isPrisonAddress) {
            Intent intent = new Intent(AppContext.getApplication(), NonPrisonAddressActivity.class);
            intent.putExtra("contextTag", tag);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getApplication().startActivity(intent);
        } else {
            submit(tag, address);
        }
    }

    static void submit(String tag, ShippingAddress address) {
        AddressManager.getInstance().setShippingAddress(address);
        Entry entry = entries.get(tag);
        if (entry != null && entry.listener != null) {
            entry.listener.onAddressSubmitted(address);
        }
    }

    public static void onCancelAddressSelect(String tag, ShippingAddress address) {
        Entry entry = entries.get(tag);
        if (entry != null && entry.listener != null) {
            entry.listener.onAddressDismissed(address);
        }
    }

    public static void release(String tag) {
        entries.remove(tag);
    }

    public static void clickNewAddress(String tag) {
        CurrentUser.getWorkflow().handleAction(AddressPresenter.PageAction.ManagerPage_NewAddress);
    }

    /**
     * Gives up the address change: the host hears the flow was left with its original address and
     * the address screen closes.
     */
    public static void clickStartOver(String tag) {
        Entry entry = entries.get(tag);
        onCancelAddressSelect(tag, entry == null ? null : entry.origin);
        release(tag);
        AddressManager.getInstance().finishScreen(tag);
    }
}
