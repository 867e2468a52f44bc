/*
 * Robolectric tests that drive the account screens end to end against BackendStandIn. Each test
 * signs in or creates accounts through the app's own forms, opens screens from the launcher, from
 * deep links or from built Intents, and checks both the UI and the records the store keeps. setUp
 * points the app at the server, resets it and logs out before every test, and tearDown calls
 * closeStarted and logs out again, so no test inherits another's session. Server answers arrive
 * asynchronously, so each check that depends on one first polls with until, and the static helpers
 * here are shared by the tests below.
 */
package com.alnoro.jallator;

import static com.alnoro.jallator.PlatformJobsTest.closeStarted;
import static com.alnoro.jallator.PlatformJobsTest.idle;
import static com.alnoro.jallator.PlatformJobsTest.kept;
import static com.alnoro.jallator.PlatformJobsTest.start;
import static com.alnoro.jallator.PlatformJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.OrderMethods;
import com.alnoro.backend.StandInServer;
import com.alnoro.backend.Store;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.view.GiftMessageView;
import com.alnoro.jallator.workflow.pages.account.EditGiftMessageActivity;
import com.alnoro.jallator.workflow.pages.account.FBYForgetPasswordViewController;
import com.alnoro.jallator.workflow.pages.account.MyOrderDetailActivity;
import com.alnoro.jallator.workflow.pages.account.OrderHistoryActivity;
import com.alnoro.jallator.workflow.pages.account.OrderInfo;
import com.alnoro.jallator.workflow.pages.account.OrderSummaryActivity;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.StickyListViewHeader;
import com.alnoro.jallator.workflow.pages.home.WebViewActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.SelfServiceReprintOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.reviewphoto.ReviewPhotoActivity;
import com.alnoro.jallator.workflow.pages.rewards.MyRewardsActivity;
import com.alnoro.jallator.workflow.pages.rewards.MyRewardsFragment;
import com.alnoro.jallator.workflow.pages.rewards.MyRewardsWelcomeActivity;
import com.alnoro.jallator.workflow.pages.rewards.Reward;
import com.alnoro.jallator.workflow.pages.rewards.RewardsDetailPageActivity;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderItem;
import com.alnoro.jallator.workflow.pages.tellafriend.FBYBonusHistoryActivity;
import com.alnoro.jallator.workflow.pages.tellafriend.FBYInviteAndEarnActivity;
import com.alnoro.jallator.workflow.pages.tellafriend.WDShareActivity;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.tools.FileUtils2;
import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Sign-in, orders, account settings, rewards and invites from the program's start or their screens as the program opens them, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Shared password for every account created here, used both for the store record and for the
     * login form.
     */
    static final String PASSWORD = "secret1";

    @Before
    public void setUp() throws Exception {
        // The app is pointed at the server first, and reset follows, so each test begins from the
        // store's reset state.
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        Account.logoutByUser();
    }

    @After
    public void tearDown() {
        closeStarted();
        Account.logoutByUser();
    }

    /** Idles the main looper until the stand-in's answer has had its effect (or about 20 s passed). */
    static void until(Callable<Boolean> done) throws Exception {
        // Stops after at most 30 rounds of idle and returns quietly if the condition never holds,
        // so the caller's following assert is what reports the failure.
        for (int i = 0; i < 30 && !done.call(); i++) {
            idle();
        }
    }

    /** An account the stand-in keeps, signed in through the app's own login. */
    static Store.Account signIn(String email) throws Exception {
        // Marks the current country and language as saved before the login request, as
        // reviewOfAnOrder does.
        LocaleManager.sharedManager().onLocaleSaved(LocaleManager.sharedManager().getCurrentCountry().getCode(),
                LocaleManager.sharedManager().getCurrentLanguage());
        AppContext.setCountry(Country.COUNTRY_US); // the saved country, as a restarted app hands it to its common library
        // The account is created directly in the store, so only the login itself goes through the
        // app.
        Store.Account account = BackendStandIn.store().createAccount(email, PASSWORD, "Ann", "Lee");
        // Both callbacks are empty: success is read afterwards from Account.getEmail through
        // polling, not from the callback.
        Account.tryLogin(email, PASSWORD, new Account.AccountCallback() {
            public void onSuccess(JSONObject data) {
            }

            public void onFailure(JSONObject data) {
            }
        });
        until(() -> email.equals(Account.getEmail()));
        // Fails here if the login did not land within the rounds until allows.
        assertEquals(email, Account.getEmail());
        return account;
    }

    static JSONObject placeOrder(Store.Account account, long ageMs) throws Exception {
        // A single line item with quantity 1 and product type 1.
        JSONArray items = new JSONArray().put(new JSONObject().put("title", "4 tiles 8x8").put("product_type_id", 1).put("quantity", 1));
        // Back-dates the order by ageMs so each test chooses its age: 10 minutes, or 3, 10 or 20
        // days, below.
        return OrderMethods.placeOrder(account, "", items, new JSONObject(), System.currentTimeMillis() - ageMs);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        // setup runs the activity through create, start and resume; idle then lets the queued
        // main-looper work run.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The last dialog the screen showed (the launcher's promo overlay may show after it). */
    static Dialog shownBy(Activity screen) {
        Dialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            // Unwraps each dialog's context through ContextWrapper base contexts until it reaches
            // the screen or a non-wrapper, so dialogs of other activities are skipped.
            while (c instanceof ContextWrapper && c != screen) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            last = c == screen ? d : last;
        }
        return last;
    }

    /** The text view showing the text, searched from root. */
    static View withText(View root, String text) {
        // contentEquals compares the CharSequence contents, so spanned or styled text matches as
        // well.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Depth-first search over children in order; the first match found wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // Null when nothing under root shows the text, including when root is not a ViewGroup.
        return null;
    }

    /** Taps what shows the text: the view itself or the row around it that listens. */
    static void tap(View root, String text) throws Exception {
        // Waits for the text to appear first, because rows may be filled by an asynchronous
        // answer.
        until(() -> withText(root, text) != null);
        View v = withText(root, text);
        assertNotNull(text + " not shown", v);
        // Climbs parents until one has a click listener; if none has one, the click goes to the
        // topmost View reached.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** My orders as the deep link jump=orderhistory opens it; the first item opens the order's detail. */
    static MyOrderDetailActivity openOrderDetail(String orderId) throws Exception {
        // Starts the launcher with the order-history deep link and then opens the
        // OrderHistoryActivity Intent that started reports.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("fptilesapp://open?jump=orderhistory")));
        OrderHistoryActivity history = open(OrderHistoryActivity.class, started(OrderHistoryActivity.class));
        StickyListViewHeader list = history.findViewById(R.id.purchased_list);
        // Waits until the order list's adapter holds a group, then requires group 0 to be this
        // order.
        until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(orderId, ((OrderInfo) list.getExpandableListAdapter().getGroup(0)).orderId);
        View orderNumber = list.getChildAt(list.getFlatListPosition(StickyListViewHeader.getPackedPositionForGroup(0))).findViewById(R.id.order_id);
        // mIndicatorRight is private, so it is read by reflection; the order number's left edge
        // must be at or right of it.
        int indicatorRight = ReflectionHelpers.getField(list, "mIndicatorRight");
        assertTrue("the order number lies clear of the group indicator", orderNumber.getLeft() >= indicatorRight);
        // Clicks child 0 of group 0 by its flat list position; the null view and the id 0 are
        // passed as they stand.
        list.performItemClick(null, list.getFlatListPosition(StickyListViewHeader.getPackedPositionForChild(0, 0)), 0);
        return open(MyOrderDetailActivity.class, started(MyOrderDetailActivity.class));
    }

    @Test
    public void signUpByTheLoginPageLinkSignInAndResetThePassword() throws Exception {
        StartActivity home = start(new Intent());
        ActivityNavigator.SignWithEmail(home, home);
        SigninActivity signUp = open(SigninActivity.class, started(SigninActivity.class));
        TextView link = signUp.findViewById(R.id.loginCreateAccountInfo);
        Spanned linkText = (Spanned) link.getText();
        // The first ClickableSpan in the link text must cover exactly the create-account string.
        ClickableSpan createAccount = linkText.getSpans(0, linkText.length(), ClickableSpan.class)[0];
        assertEquals(signUp.getString(R.string.login_create_account),
                linkText.subSequence(linkText.getSpanStart(createAccount), linkText.getSpanEnd(createAccount)).toString());
        // Invoking the span directly switches this same SigninActivity to sign-up, which the
        // toolbar title confirms.
        createAccount.onClick(link);
        assertEquals(signUp.getString(R.string.TXT_SIGN_UP), ((TextView) signUp.findViewById(R.id.toolbar_title)).getText().toString());
        type(signUp, R.id.edtFirstname, "Ann");
        type(signUp, R.id.edtLastname, "Lee");
        type(signUp, R.id.edtEmail, "ann@example.com");
        type(signUp, R.id.edtPassword, PASSWORD);
        signUp.findViewById(R.id.btnCreateAccount).performClick();
        // The screen finishing marks success: it finishes once the account is created and signed
        // in.
        until(signUp::isFinishing);
        assertNotNull(BackendStandIn.store().account("ann@example.com"));
        assertEquals("ann@example.com", Account.getEmail());
        assertTrue(signUp.isFinishing());

        // Logs out in place, so the same home screen serves the login path that follows.
        Account.logoutByUser();
        Toolbar bar = home.findViewById(R.id.toolbar);
        // Opens login from the launcher toolbar's Sign in item, which must be gone once the user
        // is signed in.
        bar.getMenu().performIdentifierAction(R.id.first_launch_Login_menu, 0);
        SigninActivity login = open(SigninActivity.class, started(SigninActivity.class));
        type(login, R.id.edtEmail_login, "ann@example.com");
        type(login, R.id.edtPassword_login, PASSWORD);
        login.findViewById(R.id.btnSignIn).performClick();
        until(login::isFinishing);
        assertEquals("ann@example.com", Account.getEmail());
        // Pausing and resuming home mimics the return from the sign-in screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home); // back home from the sign-in screen
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        idle();
        assertNull("home's bar no longer offers Sign in", bar.getMenu().findItem(R.id.first_launch_Login_menu));

        ActivityNavigator.SignWithEmail(home, home);
        login = open(SigninActivity.class, started(SigninActivity.class));
        login.findViewById(R.id.btnForgetPassword).performClick();
        FBYForgetPasswordViewController reset = open(FBYForgetPasswordViewController.class, started(FBYForgetPasswordViewController.class));
        type(reset, R.id.forgetpassword_email, "ann@example.com");
        reset.findViewById(R.id.forgetpassword_reset).performClick();
        until(reset::isFinishing);
        // The store must hold a password_reset_mails entry whose to field is the account's email.
        assertNotNull(kept("password_reset_mails", "to", "ann@example.com"));
        assertTrue(reset.isFinishing());
    }

    /** The sign-up page's link to the login page, then Next: the login page signs in. */
    @Test
    public void fromTheSignUpPageItsLoginLinkAndNextSignIn() throws Exception {
        // The account exists before the app starts, so only the login form is exercised.
        BackendStandIn.store().createAccount("back@example.com", PASSWORD, "Ann", "Lee");
        StartActivity home = start(new Intent());
        ActivityNavigator.CreateAccount(home, home);
        SigninActivity signUp = open(SigninActivity.class, started(SigninActivity.class));
        // btnHaveAccount switches this same activity to its login form; no new screen opens.
        signUp.findViewById(R.id.btnHaveAccount).performClick();
        idle();
        assertEquals(signUp.getString(R.string.signin_alnoro), ((TextView) signUp.findViewById(R.id.toolbar_title)).getText().toString());
        type(signUp, R.id.edtEmail_login, "back@example.com");
        type(signUp, R.id.edtPassword_login, PASSWORD);
        // Next is a menu item, so it is clicked through the activity's shadow.
        org.robolectric.Shadows.shadowOf(signUp).clickMenuItem(R.id.navigate_next);
        until(signUp::isFinishing);
        assertEquals("back@example.com", Account.getEmail());
    }

    @Test
    public void myOrdersListTheOrderWhoseDetailTracksTheShipmentAndGivesItsSummaryAndInvoice() throws Exception {
        Store.Account account = signIn("orders@example.com");
        JSONObject order = placeOrder(account, TimeUnit.DAYS.toMillis(10));
        MyOrderDetailActivity detail = openOrderDetail(order.getString("id"));
        assertEquals(order.getString("id"), ((TextView) detail.findViewById(R.id.toolbarTitle)).getText().toString());
        tap(detail.findViewById(R.id.container_btns), detail.getString(R.string.TXT_TRACK_MY_ORDER));
        // The tracking page text must carry a delivery number built from the order id with FP
        // removed, so order FP1001 expects deliveryNo=TRK1001.
        String page = started(WebViewActivity.class).getStringExtra("WebData");
        assertTrue(page, page.contains("deliveryNo=TRK" + order.getString("id").replace("FP", "")));

        tap(detail.findViewById(R.id.container_btns2), detail.getString(R.string.TXT_ORDER_DETAILS));
        OrderSummaryActivity summary = open(OrderSummaryActivity.class, started(OrderSummaryActivity.class));
        TextView shownId = summary.findViewById(R.id.order_id);
        // The summary fills in its order id asynchronously, so the test waits for the #-prefixed
        // id.
        until(() -> shownId.getText().toString().equals("#" + order.getString("id")));
        assertEquals("#" + order.getString("id"), shownId.getText().toString());
        assertNotNull(withText(summary.findViewById(R.id.cart_items_datail), "4 tiles 8x8"));

        // Storage permissions are granted before the download is tapped, so the invoice can be
        // written.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(detail.findViewById(R.id.container_btns2), detail.getString(R.string.TXT_DOWNLOAD_INVOICE));
        // The invoice image is downloaded; saving it to the gallery needs an image decoder this host lacks.
        String invoice = order.getString("id") + ".jpg";
        // Polls until a file named after the order exists and is longer than two bytes; its first
        // two bytes are then checked.
        until(() -> FileUtils2.getFileByName(invoice) != null && FileUtils2.getFileByName(invoice).length() > 2);
        byte[] jpg = java.nio.file.Files.readAllBytes(FileUtils2.getFileByName(invoice).toPath());
        assertEquals(0xFF, jpg[0] & 0xFF);
        assertEquals(0xD8, jpg[1] & 0xFF);
    }

    /** On a phone the My orders row gives the shipment's short status (its short date). */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onAPhoneMyOrdersRowsShowTheShortShippingStatus() throws Exception {
        JSONObject order = placeOrder(signIn("short@example.com"), TimeUnit.DAYS.toMillis(10));
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("fptilesapp://open?jump=orderhistory")));
        OrderHistoryActivity history = open(OrderHistoryActivity.class, started(OrderHistoryActivity.class));
        StickyListViewHeader list = history.findViewById(R.id.purchased_list);
        until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        View row = list.getChildAt(list.getFlatListPosition(StickyListViewHeader.getPackedPositionForChild(0, 0)));
        // Expected text uses placed_ms plus two days, formatted M/d in the US locale, so month and
        // day have no leading zeros.
        String shipped = new SimpleDateFormat("M/d", Locale.US).format(new Date(order.getLong("placed_ms") + TimeUnit.DAYS.toMillis(2)));
        assertEquals(history.getString(R.string.TXT_SHIP_ON, shipped),
                ((TextView) row.findViewById(R.id.purchased_info_shipping_date)).getText().toString());
    }

    @Test
    public void aSendingOrderGetsAGiftMessageAndANewAddressAndIsCancelledAndAVeryLateOneIsReprinted() throws Exception {
        Store.Account account = signIn("change@example.com");
        // A recent order (ten minutes old), unlike the 20-day order later in this test.
        JSONObject order = placeOrder(account, TimeUnit.MINUTES.toMillis(10));
        MyOrderDetailActivity detail = openOrderDetail(order.getString("id"));

        tap(detail.findViewById(R.id.container_btns2), detail.getString(R.string.TXT_ADD_GIFT_MESSAGE));
        EditGiftMessageActivity gift = open(EditGiftMessageActivity.class, started(EditGiftMessageActivity.class));
        // The gift form is the first child of content_layout.
        GiftMessageView message = (GiftMessageView) ((ViewGroup) gift.findViewById(R.id.content_layout)).getChildAt(0);
        message.setName("Bo");
        message.setMessage("Happy birthday");
        // A height above zero means Save was laid out with room on screen rather than collapsed.
        assertTrue("the form leaves its Save on screen", gift.findViewById(R.id.bnt_save).getHeight() > 0);
        gift.findViewById(R.id.bnt_save).performClick();
        // Polls the returned order object until gift_message appears on it.
        until(() -> order.has("gift_message"));
        assertEquals("Happy birthday", order.getString("gift_message"));

        // A new address: the confirmation tells the days it takes (the launch settings' standard shipping).
        tap(detail.findViewById(R.id.container_btns), detail.getString(R.string.TXT_EDIT_SHIPPING));
        ShippingAddress moved = new ShippingAddress();
        moved.id = "A3";
        // Completes the address picker without its UI by handing the new address to AddressCache
        // under the contextTag the picker was started with.
        AddressCache.onAddressGot(started(ShippingAddressActivity.class).getStringExtra("contextTag"), moved);
        SelfServiceOrderConfirmActivity changed = open(SelfServiceOrderConfirmActivity.class, started(SelfServiceOrderConfirmActivity.class));
        // The order's address_id records the change.
        assertEquals("A3", order.getString("address_id"));
        assertEquals("Arrives in 5-8 business days", ((TextView) changed.findViewById(R.id.order_summary_shippinginfo)).getText().toString());

        tap(detail.findViewById(R.id.container_btns2), detail.getString(R.string.TXT_CANCEL_MY_ORDER));
        ((AlertDialog) shownBy(detail)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling goes through the confirmation dialog's positive button and then the reasons
        // screen.
        FeedbackCancelOrderQuestionActivity reasons = open(FeedbackCancelOrderQuestionActivity.class, started(FeedbackCancelOrderQuestionActivity.class));
        ViewGroup list = reasons.findViewById(R.id.contactUsQuestionContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            JSONObject reason = (JSONObject) list.getChildAt(i).getTag();
            // Skips rows with a null tag, msg 1 or id "0", and clicks the first other reason.
            if (reason != null && reason.optInt("msg") != 1 && !"0".equals(reason.optString("id"))) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        until(() -> order.optBoolean("cancelled"));
        assertTrue(order.optBoolean("cancelled"));
        // The confirmation opened after cancelling is marked with from set to cancel.
        assertEquals("cancel", started(SelfServiceOrderConfirmActivity.class).getStringExtra("from"));

        // Twenty days old, so its detail offers the late-order action that leads to a reprint.
        JSONObject late = placeOrder(account, TimeUnit.DAYS.toMillis(20));
        detail = openOrderDetail(late.getString("id"));
        tap(detail.findViewById(R.id.container_btns2), detail.getString(R.string.TXT_MYORDER_LATE));
        ShippingAddress elsewhere = new ShippingAddress();
        elsewhere.id = "A2";
        AddressCache.onAddressGot(started(ShippingAddressActivity.class).getStringExtra("contextTag"), elsewhere);
        until(() -> late.optBoolean("reprinted"));
        assertTrue(late.optBoolean("reprinted"));
        // The reprint is the account's newest order and carries the chosen address A2.
        assertEquals("A2", account.orders.get(account.orders.size() - 1).getString("address_id"));
        // The confirmation lists the reprinted item (the answer names it by the late order's option).
        SelfServiceReprintOrderConfirmActivity confirm = open(SelfServiceReprintOrderConfirmActivity.class, started(SelfServiceReprintOrderConfirmActivity.class));
        assertEquals(1, ((ViewGroup) confirm.findViewById(R.id.purchased_list)).getChildCount());
    }

    @Test
    public void selfServiceConfirmationListsAnUpsoldFrameOnceInItsMergedRow() throws Exception {
        // Builds the cart summary by hand: four premium tiles plus one upsold frame.
        CartOrderInfo summary = new CartOrderInfo();
        CartOrderItem tiles = new CartOrderItem();
        tiles.qty = 4;
        tiles.caption = "4 tiles 8x8";
        tiles.productType = "PREMIUM";
        CartOrderItem frame = new CartOrderItem();
        frame.qty = 1;
        frame.caption = "Frame 8x8";
        frame.productType = "frame_8x8";
        frame.upsold = true;
        summary.items.add(tiles);
        summary.items.add(frame);
        // As SelfServiceOrderHelper opens it after a cancelled order.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelfServiceOrderConfirmActivity.class)
                .putExtra("orderInfo", new JSONObject().put("result", true).put("orderInfo", new JSONObject()).toString())
                .putExtra("OrderSummary", summary).putExtra("ShippingMethod", "").putExtra("PayMethod", "").putExtra("from", "cancel");
        SelfServiceOrderConfirmActivity confirm = open(SelfServiceOrderConfirmActivity.class, intent);
        // Exactly two rows for the two items, so the upsold frame is not listed a second time.
        assertEquals(2, ((ViewGroup) confirm.findViewById(R.id.orderconfirm_datail_list)).getChildCount());
    }

    @Test
    public void accountSettingsChangeNameAndPhone() throws Exception {
        Store.Account account = signIn("details@example.com");
        // JUMP_TO_PAGE 1 opens the launcher on its account settings page, whose fields are looked
        // up on home itself.
        StartActivity home = start(new Intent().putExtra("JUMP_TO_PAGE", 1));
        type(home, R.id.accountsetting_firstname, "Anna");
        type(home, R.id.accountsetting_phonenumber, "5550100");
        home.findViewById(R.id.btnChange).performClick();
        until(() -> "Anna".equals(Account.getAccountFirstName()));
        // Both the store record and the app's Account must carry the new values.
        assertEquals("Anna", account.firstName);
        assertEquals("5550100", account.phone);
        assertEquals("Anna", Account.getAccountFirstName());
        // Pairs of a field id and its expected hint string resource, checked below.
        int[][] labels = {{R.id.accountsetting_edtOldPass, R.string.TXT_INPUT_PASSWORD}, {R.id.accountsetting_edtNewPass, R.string.TXT_UPDAATED_USER_PASSWORD},
                {R.id.accountsetting_edtConfirmNewPass, R.string.confirmMessage}, {R.id.edtInviteCode, R.string.your_invite_code}};
        for (int[] field : labels) {
            assertEquals(home.getString(field[1]), String.valueOf(((EditText) home.findViewById(field[0])).getHint()));
        }
    }

    /** Account settings from the drawer, brought back from their saved state (the phone turned, or the app was restored). */
    @Test
    public void accountSettingsRestoredFromTheirSavedStateStillShowTheirDialogs() throws Exception {
        signIn("restored@example.com");
        StartActivity home = start(new Intent());
        ((ListView) home.findViewById(R.id.start_drawer_list)).performItemClick(null, 2, 2);
        idle();
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, saved);
        // Builds a new StartActivity from the saved Bundle; the checks apply to the new instance
        // only.
        ActivityController<StartActivity> restored = Robolectric.buildActivity(StartActivity.class).setup(saved);
        idle();
        // The invite-code help button on the restored page must still show a dialog tied to that
        // activity.
        restored.get().findViewById(R.id.btnInviteCodeHelp).performClick();
        assertNotNull(shownBy(restored.get()));
        // Torn down here because this activity was built directly rather than through start.
        restored.pause().stop().destroy();
    }

    /** The drawer's "My rewards" row of the launcher. */
    static void tapMyRewards(StartActivity home) {
        ((ListView) home.findViewById(R.id.start_drawer_list)).performItemClick(null, 1, 1);
    }

    @Test
    public void anEarnedRewardIsShownFromTheDrawerAndRedeemed() throws Exception {
        Store.Account account = signIn("rewards@example.com");
        // A three-day-old order, which leads to the first_order reward checked below.
        placeOrder(account, TimeUnit.DAYS.toMillis(3));
        StartActivity home = start(new Intent());
        tapMyRewards(home);
        MyRewardsWelcomeActivity welcome = open(MyRewardsWelcomeActivity.class, started(MyRewardsWelcomeActivity.class));
        ImageView banner = welcome.findViewById(R.id.image_full_screen);
        // The welcome banner image loads asynchronously.
        until(() -> banner.getDrawable() != null);
        assertNotNull(banner.getDrawable());
        welcome.findViewById(R.id.button_personalize).performClick();
        // Personalize closes the welcome screen; tapping the drawer row again then opens My
        // rewards.
        assertTrue(welcome.isFinishing());
        tapMyRewards(home);
        MyRewardsActivity rewards = open(MyRewardsActivity.class, started(MyRewardsActivity.class));
        // Polls the shared RewardsManager until its available list has been filled.
        until(() -> !RewardsManager.getInstance().getAvailableRewards().isEmpty());
        Reward first = RewardsManager.getInstance().getAvailableRewards().get(0);
        assertEquals("first_order", first.getName());
        assertEquals(Reward.RewardStatus.EARNED, first.getStatus());

        RecyclerView list = rewards.findViewById(R.id.locked_reward_list);
        // Waits until row 0 of the reward list has a bound view holder.
        until(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        RewardsDetailPageActivity detail = open(RewardsDetailPageActivity.class, started(RewardsDetailPageActivity.class));
        detail.findViewById(R.id.btnDownloadToUnlock).performClick();
        // The store must record a perk_redemptions entry under the account's email.
        assertNotNull(kept("perk_redemptions", "email", account.email));
        until(() -> RewardsManager.getInstance().getRedeemedRewards().size() == 1);
        assertEquals("first_order", RewardsManager.getInstance().getRedeemedRewards().get(0).getName());
    }

    @Test
    public void myRewardsRebuiltFromItsSavedStateShowsOneRewardsPage() throws Exception {
        // Opened as from the drawer; after recreate the fragments are counted, and a count of one
        // means the restored page was not joined by a second page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyRewardsActivity.class)
                .putExtra("from", RewardsManager.RewardsEntryPoint.DRAWER);
        ActivityController<MyRewardsActivity> rewards = Robolectric.buildActivity(MyRewardsActivity.class, intent).setup();
        idle();
        rewards.recreate();
        idle();
        long pages = rewards.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MyRewardsFragment).count();
        assertEquals(1, pages);
    }

    @Test
    public void theRewardPageKeepsItsTextSizesWhenTheRewardsAreRefreshed() throws Exception {
        placeOrder(signIn("sizes@example.com"), TimeUnit.DAYS.toMillis(3));
        // Triggers RewardsManager with a null action, then waits for its available list to fill.
        RewardsManager.getInstance().handleAction(null);
        until(() -> !RewardsManager.getInstance().getAvailableRewards().isEmpty());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardsDetailPageActivity.class)
                .putExtra("rewardItem", RewardsManager.getInstance().getAvailableRewards().get(0));
        RewardsDetailPageActivity detail = open(RewardsDetailPageActivity.class, intent);
        TextView name = detail.findViewById(R.id.badge_name);
        TextView date = detail.findViewById(R.id.date_accomplished);
        // Sizes are recorded before any refresh, for exact comparison afterwards.
        float nameSize = name.getTextSize();
        float dateSize = date.getTextSize();
        // Two refresh broadcasts, so a change that builds up over refreshes would show.
        for (int i = 0; i < 2; i++) {
            LocalBroadcastManager.getInstance(detail).sendBroadcast(new Intent(RewardsManager.TAG + "_do_refresh"));
            idle();
        }
        assertEquals(nameSize, name.getTextSize(), 0f);
        assertEquals(dateSize, date.getTextSize(), 0f);
    }

    /** The next Intent the app started with this action (Intents started before it are passed over). */
    static Intent sent(String action) throws InterruptedException {
        idle();
        ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Drains the started-activity queue; Intents with other actions are consumed here and no
        // longer visible to later calls.
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        // Fails when no Intent with the action was started.
        throw new AssertionError("no " + action + " was started");
    }

    @Test
    public void eachShareOfTheInviteFromTheDrawerAndTheCreditInTheBonusHistory() throws Exception {
        BackendStandIn.store().createAccount("first@example.com", PASSWORD, "Bo", "Li"); // the next customer is in variant A of "reward"
        signIn("invite@example.com");
        // INTERNET is granted before the share targets are tried.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        StartActivity home = start(new Intent());
        tapMyRewards(home);
        FBYInviteAndEarnActivity invite = open(FBYInviteAndEarnActivity.class, started(FBYInviteAndEarnActivity.class));
        // Invite code read after sign-in; every share below must carry it.
        String code = Account.getInviteCode();
        invite.findViewById(R.id.menu_twitter).performClick();
        String tweet = sent(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(tweet, tweet.contains(code) && tweet.contains(invite.getString(R.string.TXT_SHARE_INVITE_TWITTER_URL)));
        assertNotNull(kept("shares", "target", "TWITTER"));
        // The first share must raise Account.getEarnedFreedCount to 1, once the answer arrives.
        until(() -> Account.getEarnedFreedCount() == 1);
        assertEquals(1, Account.getEarnedFreedCount());
        invite.findViewById(R.id.menu_mail).performClick();
        assertTrue(sent(Intent.ACTION_SENDTO).getStringExtra(Intent.EXTRA_TEXT).contains(code));
        invite.findViewById(R.id.menu_monolog).performClick();
        // The messaging share puts its text in sms_body rather than in EXTRA_TEXT.
        assertTrue(sent(Intent.ACTION_SENDTO).getStringExtra("sms_body").contains(code));
        invite.findViewById(R.id.menu_facebook).performClick();
        assertNotNull(started(com.facebook.FacebookActivity.class));
        invite.findViewById(R.id.learn_more_layout).performClick(); // Learn more: its page, once loaded, shows in its sized frame
        Dialog learn = ShadowDialog.getLatestDialog();
        android.webkit.WebView page = learn.findViewById(R.id.fragment_webview_web);
        // onPageFinished is called by hand, because Robolectric's WebView does not load pages.
        org.robolectric.Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        idle();
        // The page must be the invite info page, attached to the dialog's layout frame, shown and
        // measured wider than zero.
        assertTrue(page.getUrl().contains("invite_earn_info") && page.getParent() == learn.findViewById(R.id.fragment_webview_layout) && page.isShown() && page.getMeasuredWidth() > 0);

        invite.findViewById(R.id.btnShare).performClick();
        WDShareActivity share = open(WDShareActivity.class, started(WDShareActivity.class));
        tap(share.findViewById(R.id.bottomsheet), share.getString(R.string.TXT_SHARE_MENU_TWITTER));
        String shared = sent(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must carry the invite link ending in the code, with no %1$s placeholder
        // left unfilled.
        assertTrue(shared, shared.contains("https://invite.example/r/" + code) && !shared.contains("%1$s"));

        ((Toolbar) invite.findViewById(R.id.inviteandearn_toolbar)).getMenu().performIdentifierAction(R.id.menuHistory, 0);
        FBYBonusHistoryActivity history = open(FBYBonusHistoryActivity.class, started(FBYBonusHistoryActivity.class));
        ListView rows = history.findViewById(R.id.account_bonus_history_ListView);
        // Waits for the bonus history adapter to hold at least one row.
        until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        assertTrue(rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
    }

    /** The review of an order's photos as the order detail's preview opens it, with the country and language chosen. */
    private static Intent reviewOfAnOrder() {
        // Marks the current country and language as saved before the review opens.
        LocaleManager.sharedManager().onLocaleSaved(LocaleManager.sharedManager().getCurrentCountry().getCode(),
                LocaleManager.sharedManager().getCurrentLanguage());
        // The same order id serves as both album_id and order_id.
        return new Intent(RuntimeEnvironment.getApplication(), ReviewPhotoActivity.class)
                .putExtra("album_id", "FP1001").putExtra("order_id", "FP1001");
    }

    /** The order's photos are still being prepared; the user leaves the review before the server says so. */
    @Test
    public void leavingTheReviewBeforeThePhotosAreReadyShowsNoDialogAndAsksNoMore() throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        AtomicInteger asked = new AtomicInteger();
        // The handler blocks until the test has left the review, so the answer arrives only after
        // the activity is destroyed.
        BackendStandIn.on("customer.get_printable_photos", r -> {
            asked.incrementAndGet();
            // The wait is capped at 20 seconds, so the handler cannot hang forever.
            left.await(20, TimeUnit.SECONDS);
            // Answers not ready, with next_request 1 and a title and message; after leaving,
            // neither a dialog nor a second request may follow.
            return new JSONObject().put("result", false).put("next_request", 1)
                    .put("title", "Almost there").put("message", "Your photos are being prepared.");
        });
        ActivityController<ReviewPhotoActivity> review = Robolectric.buildActivity(ReviewPhotoActivity.class, reviewOfAnOrder()).setup();
        review.get().onBackPressed();
        // The activity is fully destroyed before the answer is released.
        review.pause().stop().destroy();
        left.countDown();
        // Three idles let the late answer and any follow-up work run.
        for (int i = 0; i < 3; i++) {
            idle();
        }
        // No dialog may be tied to the destroyed review.
        assertNull(shownBy(review.get()));
        assertEquals(1, asked.get());
    }

    /** The server turns the order's photos down with no time to ask again: the review stops spinning. */
    @Test
    public void photosTheServerWillNotGiveEndTheReviewsProgress() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        BackendStandIn.on("customer.get_printable_photos", r -> {
            asked.incrementAndGet();
            // next_request -1 offers no time to ask again.
            return new JSONObject().put("result", false).put("next_request", -1);
        });
        ReviewPhotoActivity review = Robolectric.buildActivity(ReviewPhotoActivity.class, reviewOfAnOrder()).setup().get();
        View progress = review.findViewById(R.id.progressIndicator);
        // Waits for both the single request and the progress indicator leaving the visible state.
        until(() -> asked.get() == 1 && progress.getVisibility() != View.VISIBLE);
        assertEquals(1, asked.get());
        assertTrue(progress.getVisibility() != View.VISIBLE);
    }
}
