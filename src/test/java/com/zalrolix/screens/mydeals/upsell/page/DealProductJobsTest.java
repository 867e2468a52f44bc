package com.zalrolix.screens.mydeals.upsell.page;

import static com.alnoro.jallator.PlatformJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.CheckoutMethods;
import com.alnoro.backend.StandInServer;
import com.alnoro.backend.Store;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.project.TileProjectRulesTest;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.zalrolix.DealsManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugView;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowView;
import com.zalrolix.screens.upload.MDUploadingProgressActivity;
import com.zalrolix.views.pcuview.WDImageTouchView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * After a tile order the deals list opens; each deal product is opened from it, designed with
 * the customer's own photos (and caption where the product has text), added, uploaded and paid
 * through the deal checkout, and the stand-in records an order of that product at its catalog price.
 */
@RunWith(RobolectricTestRunner.class)
public class DealProductJobsTest {
    private ActivityController<? extends Activity> page;

    @Before
    public void setUp() throws Exception {
        AppContext.setCountry(Country.COUNTRY_US);
        StandInServer.startAndPointApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocaleManager.sharedManager().onLocaleSaved(LocaleManager.sharedManager().getCurrentCountry().getCode(),
                LocaleManager.sharedManager().getCurrentLanguage());
        BackendStandIn.reset();
        // As after a finished deal flow: no offer, deal cart, tile cart or deals link left by an earlier test in this process.
        DealsManager.getInstance().resetAll();
        DealsManager.getInstance().endUpsell();
        UpsellManager.getInstance().resetUpsellSource();
        Cart.getInstance().resetCart();
        Store.Account account = BackendStandIn.store().createAccount("deals@example.com", "secret1", "Ann", "Lee");
        account.addresses.add(new JSONObject().put("id", "501").put("first_name", "Ann").put("last_name", "Lee")
                .put("addr1", "1 Main St").put("city", "Springfield").put("state", "IL").put("zip", "62701")
                .put("country", "US").put("hidden", "N").put("is_default", "1"));
        Account.tryLogin("deals@example.com", "secret1", new Account.AccountCallback() {
            public void onSuccess(JSONObject data) {
            }

            public void onFailure(JSONObject data) {
            }
        });
        PTProject project = TileProjectManager.getInstance().getCurrentProject();
        for (String id : new String[]{"tile1", "tile2", "tile3"}) {
            Photo p = TileProjectRulesTest.localPhoto(id);
            project.addPhoto(p.path, null, p.path, p, true);
        }
        // The deal catalog as the launch loads it.
        PriceManager.getInstance().loadProducts(null);
        waitFor(() -> PriceManager.getInstance().isProductReady());
    }

    @After
    public void tearDown() {
        CheckoutMethods.setPaymentsAccepted(false);
    }

    interface Design {
        void make(Activity screen) throws Exception;
    }

    @Test
    public void eachDealProductIsDesignedWithOwnPhotosAndOrdered() throws Exception {
        // A tile order paid in the app: its answer carries the deals list, which follows the offer made after it
        // (for three photos the greeting cards, first seen); one No thanks leaves the offer for the list, each deal then orders itself.
        CheckoutMethods.setPaymentsAccepted(true);
        MDCardCacheManager.getInstance().setPCUShown(false);
        open(FBYUploadingProgressActivity.class, new Intent());
        pay(open(ShoppingCartActivity.class, next(ShoppingCartActivity.class)));
        waitFor(() -> BackendStandIn.store().kept("orders").size() == 1);
        Activity offer = open(MDFullScreenImageActivity.class, next(MDFullScreenImageActivity.class));
        offer.findViewById(AppResources.Ids.no_thanks_text).performClick();
        assertTrue(offer.isFinishing());

        order("Gallery Canvas", "canvas_8x10", 29.99, screen -> {
            tapAndPick(screen, find(screen, v -> v.getId() == R.id.layout_photo_area), "c1");
            find(screen, v -> v.getId() == R.id.add_button).performClick();
        });
        order("Photo Frame", "frame_5x7", 12.99, screen -> {
            tapAndPick(screen, find(screen, v -> v.getId() == R.id.layout_photo_area), "f1");
            find(screen, v -> v.getId() == R.id.add_button).performClick();
        });
        order("Photo T-shirt", "tshirt_men_m", 19.99, screen -> {
            tapAndPick(screen, (View) find(screen, v -> v.getId() == R.id.touch_image).getParent(), "t1");
            find(screen, v -> v.getId() == R.id.add_button).performClick();
        });
        order("Photo Magnets", "magnet_3x3", 7.99, screen -> {
            for (String photo : new String[]{"m1", "m2", "m3"}) {
                tapAndPick(screen, find(screen, v -> v.getClass() == ImageView.class && v.hasOnClickListeners()), photo);
            }
            find(screen, v -> v.getId() == R.id.confirm_button).performClick();
        });
        order("Photo Bundle", "photobundle_school", 24.99, screen -> {
            tapAndPick(screen, find(screen, v -> v instanceof WDImageTouchView && v.hasOnClickListeners()), "b1");
            find(screen, v -> v.getId() == R.id.next_button).performClick();
        });
        JSONObject mug = order("Photo Mug", "mug_11oz", 14.99, screen -> {
            find(screen, v -> "mug_caption".equals(v.getTag())).performClick();
            idle();
            tapAndPick(screen, find(screen, v -> v instanceof MugView), "g1");
            next(screen).performClick();
        });
        assertEquals("Best Mom", mug.getString("caption"));
        order("Throw Pillow", "pillow_18x18", 29.99, screen -> {
            find(screen, v -> v instanceof ImageView && v.hasOnClickListeners() && v.getParent() instanceof android.widget.LinearLayout).performClick();
            idle();
            tapAndPick(screen, find(screen, v -> v instanceof ImageView && v.hasOnClickListeners() && v.getParent() instanceof PillowView), "p1");
            find(screen, v -> v.getId() == R.id.nextButton).performClick();
        });
        JSONObject mask = order("Face Mask", "mask_adult", 12.99, screen -> {
            find(screen, v -> v.getId() == R.id.mybuttonSelect).performClick();
            idle();
            tapAndPick(screen, find(screen, v -> v instanceof ImageView && v.hasOnClickListeners()
                    && v.getParent() instanceof com.zalrolix.screens.mydeals.upsell.product.mask.view.McMaskView), "k1");
            // The caption: the text bar opens the mask's text editor, Done keeps the typed text.
            find(screen, v -> v.getId() == R.id.AboveViewPagerNewCaptionBar).performClick();
            idle();
            ((EditText) find(screen, v -> v.getId() == R.id.caption_editor)).setText("Love Ann");
            find(screen, v -> v.getId() == R.id.next_button).performClick();
            idle();
            find(screen, v -> v.getId() == R.id.ConfirmButton).performClick();
            // The mask's photo uploads; back on the designs the customer goes on to checkout.
            waitFor(() -> find(screen, v -> v.getId() == R.id.skipButton) != null);
            find(screen, v -> v.getId() == R.id.skipButton).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        });
        assertEquals("Photo mask", mask.getString("template_name"));
        assertEquals("Love Ann", mask.getString("caption"));
        order("Photo Blanket", "blanket_50x60", 59.99, screen -> {
            find(screen, v -> v.getId() == R.id.use_button).performClick();
            idle();
            next(screen).performClick();
            idle();
            tapAndPick(screen, find(screen, v -> v instanceof WDImageTouchView && v.hasOnClickListeners()), "l1");
            next(screen).performClick();
        });
    }

    @Test
    public void aPillowDesignOutlastsTheScreenTurnedOffAndOn() throws Exception {
        // The pillow deal as the deals list opens it: a design and a photo, then the screen is turned off and on.
        MyDealsUpsellManager.getInstance().setProductUpsellAndOrder(ProductType.PILLOW, UpsellProductFactory.getInstance().createOffer(
                new JSONObject().put("products", new JSONArray().put("pillow_18x18")).put("ui", "pillow")), "pillow_18x18");
        page = Robolectric.buildActivity(MDUpsellTemplateActivity.class, new Intent().putExtra("INTENT_PARAM_FROM_MYDEALS", true)).setup();
        idle();
        Activity screen = page.get();
        find(screen, v -> v instanceof ImageView && v.hasOnClickListeners() && v.getParent() instanceof android.widget.LinearLayout).performClick();
        idle();
        tapAndPick(screen, find(screen, v -> v instanceof ImageView && v.hasOnClickListeners() && v.getParent() instanceof PillowView), "p1");
        page.pause().stop().restart().start().resume();
        idle();
        // The design with its photo goes on to the checkout.
        find(screen, v -> v.getId() == R.id.nextButton).performClick();
        assertNotNull(nextScreen());
    }

    /**
     * From the deals list: the product of that title is opened and designed, and the deal checkout
     * (upload, address, cart, payment) orders it; the order the stand-in keeps holds one line of
     * the product at its price (one item shipped as the list's row says), and the posted line of the product (with its
     * options) is returned.
     */
    private JSONObject order(String title, String sku, double price, Design design) throws Exception {
        int orders = BackendStandIn.store().kept("orders").size();
        MyDealsListActivity list = open(MyDealsListActivity.class, next(MyDealsListActivity.class));
        RecyclerView rows = list.findViewById(R.id.deals_list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 8000);
        String shipping = null;
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) row.findViewById(R.id.title_text)).getText().toString())) {
                shipping = ((TextView) row.findViewById(R.id.price_text)).getText().toString();
                row.performClick();
            }
        }
        Intent opened = nextScreen();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName());
        page = Robolectric.buildActivity(screen, opened).setup();
        idle();
        design.make(page.get());

        // The upload screen (where the page has not uploaded the photos itself) hands over to the checkout: address, cart, payment.
        Intent checkout = nextScreen();
        if (checkout.getComponent().getClassName().equals(MDUploadingProgressActivity.class.getName())) {
            open(MDUploadingProgressActivity.class, checkout);
            checkout = next(ShippingAddressActivity.class);
        }
        Activity address = open(ShippingAddressActivity.class, checkout);
        waitFor(() -> find(address, v -> v.getId() == com.jallator.shippingaddress.R.id.ship_button) != null);
        find(address, v -> v.getId() == com.jallator.shippingaddress.R.id.ship_button).performClick();
        Intent after = nextScreen();
        if (after.getComponent().getClassName().equals(FBYUploadingProgressActivity.class.getName())) {
            open(FBYUploadingProgressActivity.class, after);
            after = next(ShoppingCartActivity.class);
        }
        pay(open(ShoppingCartActivity.class, after));
        waitFor(() -> BackendStandIn.store().kept("orders").size() == orders + 1);

        JSONObject placed = BackendStandIn.store().kept("orders").get(orders);
        JSONArray lines = placed.getJSONArray("items");
        assertEquals(lines.toString(), 1, lines.length());
        assertEquals(sku, lines.getJSONObject(0).getString("size"));
        assertEquals(placed.toString(), price, lines.getJSONObject(0).getDouble("price"), 0.001);
        if (lines.getJSONObject(0).getInt("qty") == 1) { // one item ships as its row says (more may reach free shipping)
            assertEquals(shipping, "Free shipping".equals(shipping), placed.getDouble("shipping") == 0);
        }
        JSONArray posted = placed.getJSONObject("cart").getJSONArray("items");
        for (int i = 0; i < posted.length(); i++) {
            JSONObject line = posted.getJSONObject(i).getJSONObject("sizes").optJSONObject(sku);
            if (line != null) {
                return line;
            }
        }
        fail(sku + " not in the posted cart " + posted);
        return null;
    }

    /** The cart's Continue, then the card form of the payment screen (a test card, accepted by the stand-in). */
    private static void pay(Activity cart) throws Exception {
        waitFor(() -> cart.findViewById(com.zalrolix.fptiles.ww.R.id.btnContinue).isEnabled()); // the cart's prices have come
        cart.findViewById(com.zalrolix.fptiles.ww.R.id.btnContinue).performClick();
        PaymentActivity pay = open(PaymentActivity.class, next(PaymentActivity.class));
        ((EditText) pay.findViewById(com.zalrolix.fptiles.ww.R.id.edtCreditCartNumber)).setText("11223344");
        ((EditText) pay.findViewById(com.zalrolix.fptiles.ww.R.id.payment_cvv_edt)).setText("123");
        ((com.alnoro.jallator.payment.SpinnerDatePicker) pay.findViewById(com.zalrolix.fptiles.ww.R.id.payment_btnShowDatePicker)).onYearMonthSelected(2030, 12);
        pay.findViewById(com.zalrolix.fptiles.ww.R.id.btnCreditCardPay).performClick();
    }

    /**
     * A tap that opens the photo picker, where the customer picks a photo of the device; the page
     * is covered by the picker meanwhile (paused and resumed as on a phone).
     */
    private void tapAndPick(Activity screen, View target, String name) throws Exception {
        assertNotNull(target);
        target.performClick();
        next(SelectPhotoActivity.class);
        page.pause();
        Photo photo = TileProjectRulesTest.localPhoto(name);
        photo.id = photo.path;
        SelectPhotoMainFragment.updater.onPhotoSelected(null, photo.id, photo, null, null);
        SelectPhotoMainFragment.updater.onSelectionFinished(screen);
        page.resume();
        idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The next screen the app starts (waiting for it), past the ones of another class when a class is asked for. */
    static Intent next(Class<?> screen) throws InterruptedException {
        StringBuilder others = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); intent != null;
                 intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                    return intent;
                }
                others.append(' ').append(intent.getComponent());
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        fail(screen.getSimpleName() + " was not started, but" + others);
        return null;
    }

    static Intent nextScreen() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        fail("no screen was started");
        return null;
    }

    /** The page's shown "Next" button. */
    static View next(Activity screen) {
        return find(screen, v -> v instanceof Button && screen.getString(R.string.button_next).equals(((Button) v).getText().toString()));
    }

    /** The first shown view of the laid-out screen that matches. */
    static View find(Activity screen, Predicate<View> match) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        java.util.Deque<View> views = new java.util.ArrayDeque<>();
        views.push(root);
        while (!views.isEmpty()) { // in drawing order, shown views only
            View v = views.pop();
            if (v.getVisibility() == View.VISIBLE && match.test(v)) {
                return v;
            }
            for (int i = v instanceof ViewGroup && v.getVisibility() == View.VISIBLE ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
                views.push(((ViewGroup) v).getChildAt(i));
            }
        }
        return null;
    }
}
