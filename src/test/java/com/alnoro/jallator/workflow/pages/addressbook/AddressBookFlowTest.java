/*
 * Drives the address book screens under Robolectric against the backend that StandInServer and
 * BackendStandIn run in the test process, and reads each step's outcome from the intents and
 * results the shadows record. setUp leaves every test signed in with one saved default address (id
 * 501). The helpers chain screens by taking the intent the previous screen started and opening a
 * new activity from it: openReview, then the address book, then the form (openNewAddressForm,
 * submitNewAddress), then openVerify. applyValidationRules changes process-wide preferences, and
 * tearDown empties them again. The contact test registers DeviceContacts under the contacts
 * authority, so the form's import reads that provider's rows.
 */
package com.alnoro.jallator.workflow.pages.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.backend.Store;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.jallator.shippingaddress.AddressManager;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The older address book screens as the program opens them (sign-in forwards to
 * ReviewAddressActivity by class name), with the backend stand-in: review -> address book ->
 * ship to a saved address; a new address is checked by the address validation and the cart ships
 * to the corrected address; with the backend's validation rules, a refused address is corrected on
 * the update screen and the suggestion confirmed on the verify screen; a contact picked from the
 * device fills the form.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookFlowTest {
    /**
     * setUp creates the account with this email and waits on AddressManager by the same key, so
     * the two must match.
     */
    private static final String EMAIL = "ann@example.com";

    @Before
    public void setUp() throws Exception {
        // Runs first so the login and the address load below have a backend to reach.
        StandInServer.startAndPointApp();
        // Clears backend data from earlier tests; the validation test counts kept requests and
        // expects exactly one.
        BackendStandIn.reset();
        // the US picked at the first launch (another test may have changed the country)
        LocaleManager.sharedManager().setCountry(LocaleManager.Country.COUNTRY_US, Locale.US);
        // The cart is a shared singleton, and a shipping address left by an earlier test could let
        // the waits on getShippingAddress pass too early.
        Cart.getInstance().resetCart();
        // Names Ann and Lee come back as "Ann Lee" on the review screen.
        Store.Account account = BackendStandIn.store().createAccount(EMAIL, "secret1", "Ann", "Lee");
        // The only saved address, visible and default; the first test taps row 0 and expects id
        // "501" in the cart.
        account.addresses.add(new JSONObject().put("id", "501").put("first_name", "Ann").put("last_name", "Lee")
                .put("addr1", "1 Main St").put("city", "Springfield").put("state", "IL").put("zip", "62701")
                .put("country", "US").put("hidden", "N").put("is_default", "1"));
        // Both callbacks are empty because login finishes asynchronously; the wait below watches
        // its effect instead.
        Account.tryLogin(EMAIL, "secret1", new Account.AccountCallback() {
            public void onSuccess(JSONObject data) {
            }

            public void onFailure(JSONObject data) {
            }
        });
        // Blocks until the account's addresses have loaded; without this the address book could
        // open with an empty list.
        waitFor(() -> AddressManager.getInstance().hasAddress(EMAIL));
    }

    /** The backend's launch preferences with these address validation rules, applied as the app applies them. */
    private static void applyValidationRules(JSONObject rules) throws Exception {
        // Starts from the backend's own preferences so that every other key stays as at launch,
        // and replaces only address_validation_action.
        JSONObject prefs = new JSONObject(BackendStandIn.data("preferences.json")).put("address_validation_action", rules);
        DeveloperPreferences.onUpdateSuccess(true, prefs, null);
    }

    /**
     * An empty rules object is what the tests other than the validation one run with.
     */
    @After
    public void tearDown() throws Exception {
        // the rules outlive a test in the same JVM
        applyValidationRules(new JSONObject());
    }

    /**
     * Polls up to 200 times: 50 ms of real sleep so backend threads can answer, then 50 ms of
     * main-looper time so callbacks posted to the main thread run, which is about 10 s in all. The
     * test fails if the condition never becomes true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // ok is assigned inside the loop condition, so a condition already true skips the sleeping
        // entirely, and ok keeps the last check's result.
        for (int i = 0; i < 200 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // A last idle runs work posted in the same step that made the condition true, such as a
        // screen start that follows it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, and the idle then runs work
        // that those steps posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Whether the app (from any screen so far) started this screen. */
    private static boolean started(Activity from, Class<?> screen) {
        // Each intent read is taken off the queue, so starts of other screens are dropped on the
        // way, and a second check for the same start returns false.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            // Compared by class name, because that is the form in which the component name holds
            // the screen.
            if (screen.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The screen that sign-in opens for ForwardPage "workflow.pages.addressbook.ReviewAddressActivity". */
    private static ReviewAddressActivity openReview() throws Exception {
        // Resolved by class name through reflection, the way the forward page names it, so
        // renaming or moving the class fails here just as it would for sign-in.
        Intent forward = new Intent(ApplicationProvider.getApplicationContext(),
                Class.forName("com.alnoro.jallator.workflow.pages.addressbook.ReviewAddressActivity"));
        return open(ReviewAddressActivity.class, forward);
    }

    @Test
    public void reviewChangesToASavedAddressAndShipsThere() throws Exception {
        ReviewAddressActivity review = openReview();
        // Built from the seeded account's first and last name.
        assertEquals("Ann Lee", ((TextView) review.findViewById(R.id.txtUserName)).getText().toString());

        // The change button starts the address book for a result, in the normal action mode.
        review.findViewById(R.id.btn_change_address).performClick();
        ShadowActivity.IntentForResult toBook = shadowOf(review).getNextStartedActivityForResult();
        assertEquals(ManageAddressActivity.actionNormal, toBook.intent.getAction());
        ManageAddressActivity book = open(ManageAddressActivity.class, toBook.intent);

        // the saved address row: tap selects it and shows its buttons, "ship to" picks it
        AddressCellViewWithButtons row = (AddressCellViewWithButtons) ((android.view.ViewGroup) book.findViewById(R.id.address_list)).getChildAt(0);
        // The first tap selects the row and shows its buttons; the idle lets the list redraw.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up again after the redraw, so the click reaches the row view the list shows now
        // rather than one it may have replaced.
        row = (AddressCellViewWithButtons) ((android.view.ViewGroup) book.findViewById(R.id.address_list)).getChildAt(0);
        row.findViewById(R.id.btn_ship_to_address).performClick();
        assertTrue(book.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());

        // Activities built separately never deliver results to one another, so the address book's
        // OK is handed to review by hand, with no data intent; the chosen address is then read
        // from the Cart.
        shadowOf(review).receiveResult(toBook.intent, Activity.RESULT_OK, null);
        assertTrue(started(review, ShoppingCartActivity.class));
        // "501" is the id seeded in setUp, so this proves the saved row was the one picked.
        assertEquals("501", Cart.getInstance().getShippingAddress().id);
    }

    /** The new-address form as the address book opens it. */
    private static EditAddressActivity openNewAddressForm() throws Exception {
        ReviewAddressActivity review = openReview();
        review.findViewById(R.id.btn_change_address).performClick();
        // Opens the address book from the intent that the change button started.
        ManageAddressActivity book = open(ManageAddressActivity.class, shadowOf(review).getNextStartedActivityForResult().intent);
        book.findViewById(R.id.btn_new_address).performClick();
        ShadowActivity.IntentForResult toForm = shadowOf(book).getNextStartedActivityForResult();
        assertEquals(EditAddressActivity.NEW_ADDRESS_ACTION, toForm.intent.getAction());
        // The request code the address book uses for the form; the form's reply is matched on it.
        assertEquals(101, toForm.requestCode);
        return open(EditAddressActivity.class, toForm.intent);
    }

    /** The new-address form filled in and sent on. */
    private static EditAddressActivity submitNewAddress(String street, String city) throws Exception {
        EditAddressActivity form = openNewAddressForm();
        // typed text is drawn dark on the light form (the toolbar's dark overlay stays in the toolbar)
        assertTrue(android.graphics.Color.luminance(((EditText) form.findViewById(R.id.edit_first_name)).getCurrentTextColor()) < 0.5f);
        ((EditText) form.findViewById(R.id.edit_first_name)).setText("Bo");
        ((EditText) form.findViewById(R.id.edit_last_name)).setText("Kim");
        ((EditText) form.findViewById(R.id.edit_address1)).setText(street);
        ((EditText) form.findViewById(R.id.edit_city)).setText(city);
        ((EditText) form.findViewById(R.id.edit_state)).setText("NV");
        ((EditText) form.findViewById(R.id.edit_zip_code)).setText("89501");
        // Submitting starts address validation against the backend asynchronously, so callers have
        // to wait for its outcome.
        shadowOf(form).clickMenuItem(R.string.navigate_next);
        return form;
    }

    @Test
    public void newAddressIsValidatedAndTheCartShipsToTheCorrectedOne() throws Exception {
        // Lowercase input lets the test tell the corrected "12 Oak St" and "Reno" apart from what
        // was typed.
        EditAddressActivity form = submitNewAddress("12 oak street", "reno");
        // Waits for the corrected street rather than for any address at all, so an address stored
        // before validation returns cannot satisfy it.
        waitFor(() -> Cart.getInstance().getShippingAddress() != null && "12 Oak St".equals(Cart.getInstance().getShippingAddress().address1));
        assertTrue(started(form, ShoppingCartActivity.class));
        assertEquals("Reno", Cart.getInstance().getShippingAddress().city);
        // Exactly one validation request reached the backend; this count depends on setUp clearing
        // the kept requests.
        assertEquals(1, BackendStandIn.store().kept("requests").stream()
                .filter(r -> "customer.smartystreets_addr_validate".equals(r.optString("method"))).count());
    }

    /** The verify screen that this screen opened for the validation's result (request 111). */
    private static VerifyAddressActivity openVerify(Activity from, VerifyAddressActivity.VerifyMode mode) throws Exception {
        // The verify screen starts only after the backend answers, hence the wait; peek leaves the
        // intent queued and get then takes it.
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult verify = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(111, verify.requestCode);
        // The mode extra picks which form of the verify screen opens.
        assertEquals(mode, verify.intent.getSerializableExtra("VerifyAddressMode"));
        return open(VerifyAddressActivity.class, verify.intent);
    }

    @Test
    public void addressTheValidationRefusesIsCorrectedThenConfirmed() throws Exception {
        // The launch preferences tell which validation footnotes are errors (A1: no match, street
        // flagged) and which corrections are shown for confirmation (N#: street rewritten).
        applyValidationRules(new JSONObject()
                .put("A1", new JSONObject().put("action", 3).put("opt_idx", new JSONArray().put(1)))
                .put("N#", new JSONObject().put("action", 2).put("opt_idx", new JSONArray().put(1))));

        // No house number: no match, the street and the other lines are flagged for correction.
        EditAddressActivity form = submitNewAddress("oak street", "reno");
        // A1 is set up as an error, so the screen opens in update mode rather than as a
        // confirmation.
        VerifyAddressActivity update = openVerify(form, VerifyAddressActivity.VerifyMode.UPDATE_ADDRESS_MISSING);
        EditText street = update.findViewById(R.id.edit_address1);
        // The street field carries the error marker that the rule's opt_idx points to.
        assertNotNull(street.getError());
        street.setText("12 oak street");
        // Resubmits from the update screen, which goes through validation again.
        shadowOf(update).clickMenuItem(R.id.navigate_next);

        // Matched now, with the street rewritten: the user confirms the suggestion.
        VerifyAddressActivity verify = openVerify(update, VerifyAddressActivity.VerifyMode.VERIFY_ADDRESS);
        // Two lines: the rewritten street, then "City, ST zip".
        assertEquals("12 Oak St\nReno, NV 89501", ((TextView) verify.findViewById(R.id.suggested_address_cell)
                .findViewById(R.id.txtAddressLines)).getText().toString());
        shadowOf(verify).clickMenuItem(R.id.navigate_next);
        // Confirming stores the suggestion, not the typed "12 oak street", as the cart's address.
        assertEquals("12 Oak St", Cart.getInstance().getShippingAddress().address1);
        assertTrue(started(verify, ShoppingCartActivity.class));
    }

    /** The device's contacts: one contact with a phone number and a postal address. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Builds a cursor with a single row whose values are given in column order.
         */
        private static Cursor row(String[] columns, Object... values) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(values);
            return cursor;
        }

        /**
         * Routes by URI. Any path under /contacts answers the picked contact with id 7 and a phone
         * flag of 1. The phone and email content URIs each answer with one row. Any other query is
         * a data query, told apart by its first selection argument: the name mimetype gets the
         * name row, and any other argument gets the postal row.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPath().startsWith("/contacts")) {
                return row(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER}, "7", "1");
            } else if (uri.equals(Phone.CONTENT_URI)) {
                return row(new String[]{Phone.NUMBER}, "775-555-0100");
            } else if (uri.equals(Email.CONTENT_URI)) {
                return row(new String[]{Email.DATA, Email.TYPE}, "bo@example.com", "1");
            } else if (StructuredName.CONTENT_ITEM_TYPE.equals(args[0])) {
                return row(new String[]{StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME, ContactsContract.Data.DATA1}, "Bo", "Kim", "Bo Kim");
            }
            // POBOX is null, and every other postal field matches what the test reads back in the
            // form.
            return row(new String[]{StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POBOX,
                    StructuredPostal.POSTCODE, StructuredPostal.COUNTRY, StructuredPostal.TYPE}, "12 Oak St", "Reno", "NV", null, "89501", "US", "1");
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; the remaining overrides only satisfy
            // the abstract class.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactPickedFromTheDeviceFillsTheForm() throws Exception {
        // Granted up front so the form can read contacts without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ProviderInfo contacts = new ProviderInfo();
        contacts.authority = ContactsContract.AUTHORITY;
        // With the authority set, resolver queries for contacts URIs in this test reach
        // DeviceContacts.
        Robolectric.buildContentProvider(DeviceContacts.class).create(contacts);

        EditAddressActivity form = openNewAddressForm();
        form.findViewById(R.id.btn_import_contacts).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        // The import button asks the system to pick a contact for a result.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The returned URI ends in 7, the id that DeviceContacts reports for its contact.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // Lets the form's contact reads and field updates finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Bo", ((EditText) form.findViewById(R.id.edit_first_name)).getText().toString());
        assertEquals("Kim", ((EditText) form.findViewById(R.id.edit_last_name)).getText().toString());
        // Checked only as a prefix of the field's text.
        assertTrue(((EditText) form.findViewById(R.id.edit_address1)).getText().toString().startsWith("12 Oak St"));
        assertEquals("Reno", ((EditText) form.findViewById(R.id.edit_city)).getText().toString());
        assertEquals("NV", ((EditText) form.findViewById(R.id.edit_state)).getText().toString());
        assertEquals("89501", ((EditText) form.findViewById(R.id.edit_zip_code)).getText().toString());
        // Comes from the Phone.CONTENT_URI row, which is read because the contact row's phone flag
        // is 1.
        assertEquals("775-555-0100", ((EditText) form.findViewById(R.id.edit_phone)).getText().toString());
    }
}
