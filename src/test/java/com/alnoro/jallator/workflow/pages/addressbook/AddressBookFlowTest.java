package com.alnoro.jallator.workflow.pages.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.backend.Store;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.jallator.shippingaddress.AddressManager;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * J14: the older address book screens as the program opens them (sign-in forwards to
 * ReviewAddressActivity by class name), with the backend stand-in: review -> address book ->
 * ship to a saved address; a new address is checked by the address validation and the cart ships
 * to the corrected address.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookFlowTest {
    private static final String EMAIL = "ann@example.com";
    private Store.Account account;

    @Before
    public void setUp() throws Exception {
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        LocaleManager.sharedManager().onLocaleSaved(LocaleManager.sharedManager().getCurrentCountry().getCode(),
                LocaleManager.sharedManager().getCurrentLanguage());
        Cart.getInstance().resetCart();
        account = BackendStandIn.store().createAccount(EMAIL, "secret1", "Ann", "Lee");
        account.addresses.add(new JSONObject().put("id", "501").put("first_name", "Ann").put("last_name", "Lee")
                .put("addr1", "1 Main St").put("city", "Springfield").put("state", "IL").put("zip", "62701")
                .put("country", "US").put("hidden", "N").put("is_default", "1"));
        Account.tryLogin(EMAIL, "secret1", new Account.AccountCallback() {
            public void onSuccess(JSONObject data) {
            }

            public void onFailure(JSONObject data) {
            }
        });
        for (int i = 0; i < 40; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("DBG email=" + Account.getEmail() + " session=" + com.jallator.shippingaddress.CurrentUser.getUserEmail() + " country=" + com.alnoro.wrenda.commonlibrary.data.RegionUtils.getCountry() + " reqs=" + BackendStandIn.store().kept("requests") + " list=" + AddressManager.getInstance().getAddresses(EMAIL));
        waitFor(() -> AddressManager.getInstance().hasAddress(EMAIL));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 100 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The screen that sign-in opens for ForwardPage "workflow.pages.addressbook.ReviewAddressActivity". */
    private static ReviewAddressActivity openReview() throws Exception {
        Intent forward = new Intent(ApplicationProvider.getApplicationContext(),
                Class.forName("com.alnoro.jallator.workflow.pages.addressbook.ReviewAddressActivity"));
        return open(ReviewAddressActivity.class, forward);
    }

    @Test
    public void reviewChangesToASavedAddressAndShipsThere() throws Exception {
        ReviewAddressActivity review = openReview();
        assertEquals("Ann Lee", ((TextView) review.findViewById(R.id.txtUserName)).getText().toString());

        review.findViewById(R.id.btn_change_address).performClick();
        ShadowActivity.IntentForResult toBook = shadowOf(review).getNextStartedActivityForResult();
        assertEquals(ManageAddressActivity.actionNormal, toBook.intent.getAction());
        ManageAddressActivity book = open(ManageAddressActivity.class, toBook.intent);

        // the saved address row: tap selects it and shows its buttons, "ship to" picks it
        AddressCellViewWithButtons row = (AddressCellViewWithButtons) ((android.view.ViewGroup) book.findViewById(R.id.address_list)).getChildAt(0);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row = (AddressCellViewWithButtons) ((android.view.ViewGroup) book.findViewById(R.id.address_list)).getChildAt(0);
        row.findViewById(R.id.btn_ship_to_address).performClick();
        assertTrue(book.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());

        shadowOf(review).receiveResult(toBook.intent, Activity.RESULT_OK, null);
        Intent next = shadowOf(review).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ShoppingCartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("501", Cart.getInstance().getShippingAddress().id);
    }

    @Test
    public void newAddressIsValidatedAndTheCartShipsToTheCorrectedOne() throws Exception {
        ReviewAddressActivity review = openReview();
        review.findViewById(R.id.btn_change_address).performClick();
        ManageAddressActivity book = open(ManageAddressActivity.class, shadowOf(review).getNextStartedActivityForResult().intent);
        book.findViewById(R.id.btn_new_address).performClick();
        ShadowActivity.IntentForResult toForm = shadowOf(book).getNextStartedActivityForResult();
        assertEquals(EditAddressActivity.NEW_ADDRESS_ACTION, toForm.intent.getAction());
        assertEquals(101, toForm.requestCode);
        EditAddressActivity form = open(EditAddressActivity.class, toForm.intent);

        ((EditText) form.findViewById(R.id.edit_first_name)).setText("Bo");
        ((EditText) form.findViewById(R.id.edit_last_name)).setText("Kim");
        ((EditText) form.findViewById(R.id.edit_address1)).setText("12 oak street");
        ((EditText) form.findViewById(R.id.edit_city)).setText("reno");
        ((EditText) form.findViewById(R.id.edit_state)).setText("NV");
        ((EditText) form.findViewById(R.id.edit_zip_code)).setText("89501");
        shadowOf(form).clickMenuItem(R.string.navigate_next);

        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(ShoppingCartActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals("12 Oak St", Cart.getInstance().getShippingAddress().address1);
        assertEquals("Reno", Cart.getInstance().getShippingAddress().city);
        assertEquals(1, BackendStandIn.store().kept("requests").stream()
                .filter(r -> "customer.smartystreets_addr_validate".equals(r.optString("method"))).count());
    }
}
