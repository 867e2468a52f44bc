package com.alnoro.jallator.workflow.pages;

import static com.alnoro.jallator.PlatformJobsTest.idle;
import static com.alnoro.jallator.PlatformJobsTest.started;
import static com.alnoro.jallator.PlatformJobsTest.tapBarItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.CheckoutMethods;
import com.alnoro.backend.StandInServer;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.utilities.networking.UploadManager;
import com.alnoro.jallator.project.TileProjectRulesTest;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.WebViewActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartFragment;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.zalrolix.DealsManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookPCUActivity;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Cart, promo code, payment, upload and order confirmation, as the program opens the screens, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutFlowTest {

    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        baseUrl = StandInServer.startAndPointApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the country confirmed at the first launch (the backend calls need it)
        LocaleManager.sharedManager().onLocaleSaved(LocaleManager.sharedManager().getCurrentCountry().getCode(),
                LocaleManager.sharedManager().getCurrentLanguage());
        BackendStandIn.reset();
        // a deals flow left open (e.g. an upsell launched after an earlier order) ends, as UpsellFlow.exitUpsell ends it
        DealsManager.getInstance().endUpsell();
        cartOf(2);
    }

    /** The tile project of this many own photos in premium tiles, shipped to a US address. */
    static void cartOf(int photos) throws Exception {
        Cart.getInstance().resetCart();
        PTProject project = TileProjectManager.getInstance().getCurrentProject();
        for (int i = 1; i <= photos; i++) {
            Photo p = TileProjectRulesTest.localPhoto("c" + i);
            p.path = photoFile("c" + i);
            project.addPhoto(p.path, null, p.path, p, true);
        }
        // the tile style, as the preview screen sets it
        project.setCartTier(Cart.CartTier.PREMIUM.name());
        ShippingAddress address = new ShippingAddress();
        address.firstName = "Ada";
        address.lastName = "Byron";
        address.address1 = "1 Main St";
        address.city = "Springfield";
        address.state = "IL";
        address.zipCode = "62701";
        address.country = "US";
        Cart.getInstance().setShippingAddress(address);
    }

    @After
    public void tearDown() throws Exception {
        CheckoutMethods.setPaymentsAccepted(false);
        addressesStored();
    }

    /**
     * An address list the app is loading in the background is stored before the test ends (its last step runs on
     * this test's main looper); a load an earlier test left unfinished is not waited for long.
     */
    public static void addressesStored() throws Exception {
        for (int i = 0; i < 20 && AddressRepository.getInstance().isLoading(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** A small real photo file, so the upload sends bytes. */
    public static String photoFile(String id) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File file = new File(context.getCacheDir(), id + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return "file://" + file.getAbsolutePath();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 200 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ok);
    }

    private static int requests(String method) {
        int n = 0;
        for (JSONObject r : BackendStandIn.store().kept("requests")) {
            n += method.equals(r.optString("method")) ? 1 : 0;
        }
        return n;
    }

    /** POSTs the cart file as the app's clients do and returns the stand-in's answer. */
    private JSONObject post(String method, String query) throws Exception {
        byte[] cart = Files.readAllBytes(new File(Cart.getInstance().exportJsonToFile()).toPath());
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/api/?_method=" + method + query).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=BND");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("--BND\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"cart.json\"\r\n\r\n".getBytes("UTF-8"));
        body.write(cart);
        body.write("\r\n--BND--\r\n".getBytes("UTF-8"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        return new JSONObject(new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8"));
    }

    private static String shownTotal(Activity cart) {
        return ((TextView) cart.findViewById(R.id.lblGrandtotal)).getText().toString();
    }

    /** Waits until the cart shows the total the stand-in priced, as its answer reaches the screen a little after the request. */
    private static void showsTotal(Activity cart, JSONObject orderInfo) throws Exception {
        String total = RegionHelper.getRegionPrice((float) orderInfo.getDouble("total"));
        waitFor(() -> total.equals(shownTotal(cart)));
    }

    private ShoppingCartActivity openCart() throws Exception {
        int before = requests("prints.get_price");
        ShoppingCartActivity a = Robolectric.buildActivity(ShoppingCartActivity.class).setup().visible().get();
        waitFor(() -> requests("prints.get_price") > before);
        // its answer reaches the screen before a test asks for another price, which could overtake it
        waitFor(() -> !shownTotal(a).isEmpty());
        return a;
    }

    private static void uploadPhotos() throws Exception {
        FBYUploadingProgressActivity a = Robolectric.buildActivity(FBYUploadingProgressActivity.class).setup().get();
        waitFor(() -> BackendStandIn.store().kept("uploads").size() >= Cart.getInstance().getItems().size());
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    }

    /**
     * An order of this many own photos placed through the app by a signed-in customer, as the launch has loaded the
     * deals: the photos uploaded, the cart's Continue, the app's test card, a payment the stand-in accepts.
     * Returns the screen the app opens after the order.
     */
    public static Intent orderThroughTheApp(int photos) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the tiles' own cart and no upload queued, as at a fresh start (an earlier test in this process may have left them)
        UpsellManager.getInstance().resetUpsellSource();
        UploadManager.sharedController().reset();
        LocaleManager.sharedManager().setCountry(LocaleManager.Country.COUNTRY_US, java.util.Locale.US);
        AppContext.setCountry(Country.COUNTRY_US);
        // a customer with the cart's address in the address book
        BackendStandIn.store().createAccount("ann@example.com", "secret1", "Ann", "Lee").addresses.add(new JSONObject()
                .put("id", "501").put("first_name", "Ada").put("last_name", "Byron").put("addr1", "1 Main St").put("city", "Springfield")
                .put("state", "IL").put("zip", "62701").put("country", "US").put("hidden", "N").put("is_default", "1"));
        Account.tryLogin("ann@example.com", "secret1", null);
        waitFor(Account::hasAddress);
        StartActivity.requestMultiData(true);
        waitFor(() -> PriceManager.getInstance().isLoaded());
        cartOf(photos);
        uploadPhotos();
        CheckoutMethods.setPaymentsAccepted(true);
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, started(ShoppingCartActivity.class)).setup().get();
        waitFor(() -> !shownTotal(cart).isEmpty() && cart.findViewById(R.id.btnContinue).isEnabled());
        cart.findViewById(R.id.btnContinue).performClick();
        payWithTestCard(started(PaymentActivity.class), "orders");
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The payment screen the app opened, paid with the app's test card: waits for the new order the stand-in keeps and the next screen. */
    public static void payWithTestCard(Intent payment, String keptOrders) throws Exception {
        int before = BackendStandIn.store().kept(keptOrders).size();
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, payment).setup().get();
        ((EditText) pay.findViewById(R.id.edtCreditCartNumber)).setText("11223344");
        ((com.alnoro.jallator.payment.SpinnerDatePicker) pay.findViewById(R.id.payment_btnShowDatePicker)).onYearMonthSelected(2030, 12);
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        waitFor(() -> BackendStandIn.store().kept(keptOrders).size() > before && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void cartShowsTheTotalsTheBackendComputedForItsTiles() throws Exception {
        int orders = Cart.getInstance().getOrderList().size();
        ShoppingCartActivity cart = openCart();
        JSONObject priced = post("prints.get_price", "").getJSONObject("orderInfo");
        assertTrue(priced.getDouble("total") > 0);
        showsTotal(cart, priced);
        assertEquals(2, priced.getJSONArray("items").getJSONObject(0).getInt("qty"));
        // pricing the cart places no order
        assertEquals(orders, Cart.getInstance().getOrderList().size());
        // On screen the banner stays a banner and Continue is reachable below the scrolling cart.
        int[] at = new int[2];
        View continueButton = cart.findViewById(R.id.btnContinue);
        continueButton.getLocationInWindow(at);
        int screen = cart.getWindow().getDecorView().getHeight();
        assertTrue(cart.findViewById(R.id.layout_banner).getHeight() < screen / 4 && continueButton.isShown() && at[1] + continueButton.getHeight() <= screen);
        // The express shipping upsell is ticked: the backend prices the cart with express shipping.
        int pricedBefore = requests("prints.get_price");
        cart.findViewById(R.id.upsellLayout).findViewById(R.id.chkUpsell).performClick();
        waitFor(() -> requests("prints.get_price") > pricedBefore);
        JSONObject express = post("prints.get_price", "").getJSONObject("orderInfo");
        assertEquals("expship", express.getString("shippingMethod"));
        showsTotal(cart, express);
    }

    private void enterPromoCode(ShoppingCartActivity cart, String code) throws Exception {
        ((ShoppingCartFragment) cart.getSupportFragmentManager().findFragmentById(R.id.frag)).showPromoCodeDialog();
        shadowOf(Looper.getMainLooper()).idle();
        PromoCodeDialog dialog = (PromoCodeDialog) cart.getSupportFragmentManager().findFragmentByTag("PromoCodeDialog");
        assertNotNull(dialog);
        ((EditText) dialog.getView().findViewById(R.id.text_promo_code)).setText(code);
        int pricedBefore = requests("prints.get_price");
        dialog.getView().findViewById(R.id.btnEnterPromoCode).performClick();
        waitFor(() -> requests("prints.get_price") > pricedBefore);
    }

    @Test
    public void redeemedPromoCodeLowersTheTotal() throws Exception {
        ShoppingCartActivity cart = openCart();
        String before = shownTotal(cart);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        enterPromoCode(cart, "welcome25");
        // the cart is repriced and stays open: applying a code does not go on to checkout
        idle();
        assertFalse(cart.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        JSONObject priced = post("prints.get_price", "").getJSONObject("orderInfo");
        assertEquals("welcome25", Cart.getInstance().getPromoCode());
        showsTotal(cart, priced);
        assertTrue(!before.equals(shownTotal(cart)));
    }

    @Test
    public void unknownPromoCodeIsDroppedAndTheCartRepricedWithoutIt() throws Exception {
        ShoppingCartActivity cart = openCart();
        String before = shownTotal(cart);
        int priced = requests("prints.get_price");
        enterPromoCode(cart, "NOSUCHCODE");
        // the refused code is cleared and the cart asked for its price again
        waitFor(() -> requests("prints.get_price") >= priced + 2);
        assertTrue(Cart.getInstance().getPromoCode() == null || Cart.getInstance().getPromoCode().isEmpty());
        assertEquals(before, shownTotal(cart));
    }

    /** The payment screen as the cart opens it, for the uploaded photos. */
    private PaymentActivity openPayment() throws Exception {
        uploadPhotos();
        CartOrderInfo summary = new CartOrderInfo();
        CartOrderInfo.convertResponseToOrderInfo(post("prints.get_price", ""), summary, true);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PaymentActivity.class);
        intent.putExtra("OrderSummary", summary);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    @Test
    public void cardPaymentEndsAtTheUnpaidAnswer() throws Exception {
        PaymentActivity pay = openPayment();
        assertEquals(View.GONE, pay.findViewById(R.id.imagebtn_elv_payment).getVisibility()); // no ELV in the US
        ((EditText) pay.findViewById(R.id.edtCreditCartNumber)).setText("11223344");
        ((EditText) pay.findViewById(R.id.payment_cvv_edt)).setText("123");
        ((com.alnoro.jallator.payment.SpinnerDatePicker) pay.findViewById(R.id.payment_btnShowDatePicker)).onYearMonthSelected(2030, 12);
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        waitFor(() -> requests("products.checkout") > 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("No payment was taken"));
        assertTrue(BackendStandIn.store().kept("orders").isEmpty());
    }

    @Test
    public void cardPaymentWhoseCartFileCannotBeWrittenEndsTheSubmitting() throws Exception {
        PaymentActivity pay = openPayment();
        int checkouts = requests("products.checkout");
        // the cart file can't be written: a plain file stands where the cache folder was
        File cache = pay.getCacheDir();
        File moved = new File(cache.getParentFile(), "cache-moved");
        assertTrue(cache.renameTo(moved) && cache.createNewFile());
        try {
            ShadowDialog.reset();
            ((EditText) pay.findViewById(R.id.edtCreditCartNumber)).setText("11223344");
            ((EditText) pay.findViewById(R.id.payment_cvv_edt)).setText("123");
            ((com.alnoro.jallator.payment.SpinnerDatePicker) pay.findViewById(R.id.payment_btnShowDatePicker)).onYearMonthSelected(2030, 12);
            pay.findViewById(R.id.btnCreditCardPay).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(checkouts, requests("products.checkout"));
        } finally {
            cache.delete();
            moved.renameTo(cache);
        }
    }

    @Test
    public void germanPaymentMethodsReachTheirCalls() throws Exception {
        // A German customer (the country change empties the cart): the launch answer carries the methods sold in Germany.
        LocaleManager.sharedManager().setCountry(LocaleManager.Country.COUNTRY_DE, java.util.Locale.GERMANY);
        try {
            DeveloperPreferences.requestUpdate(null, null);
            waitFor(() -> DeveloperPreferences.getPaymentMethods() != null && DeveloperPreferences.getPaymentMethods().contains("sepa"));
            cartOf(2);
            PaymentActivity pay = openPayment();
            // The terms line links to the terms page, which the stand-in serves.
            TextView terms = pay.findViewById(R.id.tvTermsAndPrivacy);
            ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
            assertEquals(1, links.length);
            links[0].onClick(terms);
            String termsUrl = started(WebViewActivity.class).getStringExtra("WebData");
            assertTrue(termsUrl.contains("terms.php"));
            assertEquals(200, ((HttpURLConnection) new URL(termsUrl).openConnection()).getResponseCode());
            // Sofort and SEPA are paid on the provider's page: the checkout names it and the screen loads it.
            WebView web = pay.findViewById(R.id.web);
            for (String method : new String[]{"sofort", "sepa"}) {
                pay.findViewById("sofort".equals(method) ? R.id.btnSofort : R.id.imagebtn_sepa_payment).performClick();
                waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/pay/" + method + "/"));
            }
            // PayPal asks the backend for its token (refused: nothing is paid); the card goes to the checkout, unpaid.
            pay.findViewById(R.id.btnPayPayPal).performClick();
            waitFor(() -> requests("prints.get_bt_token") > 0);
            int checkouts = requests("products.checkout");
            ((EditText) pay.findViewById(R.id.edtCreditCartNumber)).setText("11223344");
            ((EditText) pay.findViewById(R.id.payment_cvv_edt)).setText("123");
            ((com.alnoro.jallator.payment.SpinnerDatePicker) pay.findViewById(R.id.payment_btnShowDatePicker)).onYearMonthSelected(2030, 12);
            pay.findViewById(R.id.btnCreditCardPay).performClick();
            waitFor(() -> requests("products.checkout") > checkouts);
            assertTrue(BackendStandIn.store().kept("orders").isEmpty());
        } finally {
            LocaleManager.sharedManager().setCountry(LocaleManager.Country.COUNTRY_US, java.util.Locale.US);
        }
    }

    @Test
    public void austrianCartIsSentInGermanForAustria() throws Exception {
        // An Austrian customer's cart file names the locale the server answers in: German for Austria.
        LocaleManager.sharedManager().setCountry(LocaleManager.Country.COUNTRY_AT, new java.util.Locale("de", "AT"));
        try {
            cartOf(1);
            File file = new File(Cart.getInstance().exportJsonToFile());
            try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(Files.newInputStream(file.toPath()))) {
                assertEquals("de_AT", new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("locale"));
            }
        } finally {
            LocaleManager.sharedManager().setCountry(LocaleManager.Country.COUNTRY_US, java.util.Locale.US);
        }
    }

    @Test
    public void uploadingScreenSendsEveryPhotoAndMovesOn() throws Exception {
        FBYUploadingProgressActivity a = Robolectric.buildActivity(FBYUploadingProgressActivity.class).setup().get();
        // The stand-in keeps an upload before it answers; the app marks the photo once the answer is read.
        waitFor(() -> BackendStandIn.store().kept("uploads").size() >= 2
                && Cart.getInstance().getItems().stream().allMatch(item -> item.getSelectedPhoto().imageId != null));
        for (CartItem item : Cart.getInstance().getItems()) {
            assertNotNull(item.getSelectedPhoto().imageId);
        }
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        String screen = next.getComponent().getClassName();
        assertTrue(screen, screen.equals(ShoppingCartActivity.class.getName()) || screen.endsWith("SigninActivity"));
    }

    @Test
    public void confirmationAfterAnOrderShowsItAndLinksToTheOtherProducts() throws Exception {
        // The offer after an order of two photos (a photo book) and the deals list the order's answer carries are
        // declined: the confirmation follows.
        Intent offer = orderThroughTheApp(2);
        Activity pcu = Robolectric.buildActivity(PhotoBookPCUActivity.class, offer).setup().get();
        pcu.findViewById(com.zalrolix.mydeaslib.AppResources.Ids.noThanks).performClick();
        tapBarItem(Robolectric.buildActivity(MyDealsListActivity.class, started(MyDealsListActivity.class)).setup().get(),
                com.zalrolix.mydeaslib.R.string.no_thanks);
        OrderConfirmActivity a = Robolectric.buildActivity(OrderConfirmActivity.class, started(OrderConfirmActivity.class)).setup().visible().get();
        JSONObject placed = BackendStandIn.store().kept("orders").get(0);
        assertTrue(((TextView) a.findViewById(R.id.lblOrderID)).getText().toString().contains(placed.getString("orderID")));
        assertEquals(placed.getString("date_ordered"), ((TextView) a.findViewById(R.id.lblOrderDate)).getText().toString());
        assertEquals(RegionHelper.getRegionPrice((float) placed.getDouble("total")),
                ((TextView) a.findViewById(R.id.orderconfirm_lblGrandtotal)).getText().toString());
        // The links of the order's answer show (none for ink); a link opens its page.
        View photoBooks = a.findViewById(R.id.AppCompatImageView_pb);
        assertTrue(photoBooks.isShown() && photoBooks.getHeight() > 0);
        assertEquals(View.GONE, a.findViewById(R.id.AppCompatImageView_ink).getVisibility());
        photoBooks.performClick();
        assertEquals(new JSONObject(BackendStandIn.data("checkout.json")).getJSONObject("links").getString("pblink"),
                shadowOf(a).getNextStartedActivity().getDataString());
        // The next order (one photo) is a tile order again: its cart is priced and its Continue opens the payment.
        cartOf(1);
        uploadPhotos();
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, started(ShoppingCartActivity.class)).setup().get();
        waitFor(() -> !shownTotal(cart).isEmpty() && cart.findViewById(R.id.btnContinue).isEnabled());
        cart.findViewById(R.id.btnContinue).performClick();
        payWithTestCard(started(PaymentActivity.class), "orders");
        assertEquals(1, BackendStandIn.store().kept("orders").get(1).getJSONArray("items").getJSONObject(0).getInt("qty"));
    }
}
