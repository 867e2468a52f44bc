package com.jallator.shippingaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.backend.Store;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.info.Account;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.jallator.shippingaddress.data.ReferralData;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.entity.State;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.jallator.shippingaddress.view.addressview.AddressEditView;
import com.jallator.shippingaddress.view.addressview.SmartStreetAutoCompleteTextView;
import com.jallator.shippingaddress.view.addressview.StateSpinner;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The checkout opens the address screens through the address book; a new US address is
 * typed, checked by the backend's address validation, saved, stored in the Room database and
 * handed back to the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class ShippingAddressJobTest {

    @Test
    public void newAddressIsValidatedSavedAndHandedBack() throws Exception {
        Store.Account account = signIn("jo@example.com", "Jo");
        ShippingAddressActivity screen = openAddressBook();

        // No saved address yet: the new address form of the US opens.
        ((AddressEditView) screen.findViewById(R.id.address_edit_5)).setText("Ann");
        ((AddressEditView) screen.findViewById(R.id.address_edit_7)).setText("Lee");
        // Saved with the street empty: the error marks the street with its label.
        SmartStreetAutoCompleteTextView street = screen.findViewById(R.id.street_input);
        screen.findViewById(R.id.primary_button).performClick();
        assertEquals("Street Address", street.getEditText().getHint().toString());
        street.setText("12 oak street");
        // The typed street shows: its text colour (the theme's primary one) is not see-through.
        assertTrue(Color.alpha(street.getEditText().getCurrentTextColor()) > 0x80);
        assertNotNull("the cart (or the upload screen) follows the address", saveInReno(screen));

        // Saved on the server with the street as the validation wrote it.
        assertEquals(1, account.addresses.size());
        JSONObject saved = account.addresses.get(0);
        assertEquals("12 Oak St", saved.getString("addr1"));
        // Stored in the Room database and handed to the cart.
        ShippingAddress stored = null;
        for (int i = 0; i < 200 && stored == null; i++) {
            stored = AddressManager.getInstance().getAddressById(saved.getString("id"));
            Thread.sleep(25);
        }
        assertNotNull(stored);
        assertEquals("89501", stored.zipCode);
        assertEquals(saved.getString("id"), Cart.getInstance().getShippingAddress().id);
        assertTrue(AddressManager.getInstance().hasAddress("jo@example.com"));
    }

    private static Store.Account signIn(String email, String firstName) throws Exception {
        StandInServer.startAndPointApp();
        AppContext.setCountry(Country.COUNTRY_US);
        Store.Account account = BackendStandIn.store().createAccount(email, "secret", firstName, "Lee");
        AppContext.setSessionKey(BackendStandIn.store().openSession(account));
        AddressManager.getInstance().setSession(new CurrentUser.SessionBuilder().setUserInfo(firstName, "Lee", email).build());
        // no address chosen yet (an earlier cart in this process may have chosen one)
        AddressManager.getInstance().setShippingAddress(null);
        return account;
    }

    private static ShippingAddressActivity openAddressBook() {
        Activity checkout = Robolectric.setupActivity(Activity.class);
        Account.getAddressBook().open(checkout);
        Intent opened = shadowOf(checkout).getNextStartedActivity();
        ShippingAddressActivity screen = Robolectric.buildActivity(ShippingAddressActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Types the rest of an address in Reno, saves it and waits for the screen that follows. */
    private static Intent saveInReno(ShippingAddressActivity screen) throws InterruptedException {
        ((AddressEditView) screen.findViewById(R.id.address_edit_4)).setText("Reno");
        ((StateSpinner) screen.findViewById(R.id.state_spinner)).setData("NV");
        ((ZipCodeAutoCompleteTextView) screen.findViewById(R.id.zip_code_input)).setText("89501");
        screen.findViewById(R.id.primary_button).performClick();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(25);
        }
        return next;
    }

    @Test
    public void openingTheStateListKeepsTheShownStateAsTheChosenOne() throws Exception {
        signIn("kim@example.com", "Kim");
        // The list opened and closed without a pick: the first state now shows, and it is the
        // state the form keeps (the form keeps a picked state by name), not the hint.
        StateSpinner state = openAddressBook().findViewById(R.id.state_spinner);
        state.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AL", ((State) state.getSelectedItem()).code);
        assertEquals("Alabama", state.getData());
        // A state set before the list first opens still shows once the hint row is gone.
        state = openAddressBook().findViewById(R.id.state_spinner);
        state.setData("NV");
        shadowOf(Looper.getMainLooper()).idle();
        state.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NV", ((State) state.getSelectedItem()).code);
        assertEquals("Nevada", state.getData());
    }

    @Test
    public void addressOfAReferredCustomerIsSavedAndTheReferralReported() throws Exception {
        Store.Account account = signIn("sam@example.com", "Sam");
        // The referral question was answered before, so the form sends that answer along.
        ReferralData.saveReferral("3");
        ShippingAddressActivity screen = openAddressBook();
        ((SmartStreetAutoCompleteTextView) screen.findViewById(R.id.street_input)).setText("12 oak street");
        assertNotNull(saveInReno(screen));
        assertEquals(1, account.addresses.size());
        assertEquals("3", account.referredBy);
    }

    @Test
    public void anUpdateTheServerRefusesShowsItsMessageAndHandsNoAddressBack() throws Exception {
        Store.Account account = signIn("lou@example.com", "Lou");
        ShippingAddressActivity screen = openAddressBook();
        ((SmartStreetAutoCompleteTextView) screen.findViewById(R.id.street_input)).setText("12 oak street");
        // Signed out on the server in the meantime (on another device): the update is refused.
        BackendStandIn.store().closeSession(AppContext.getSessionKey());
        assertNull(saveInReno(screen));
        assertEquals("session expired", ShadowToast.getTextOfLatestToast());
        assertEquals(0, account.addresses.size());
    }
}
