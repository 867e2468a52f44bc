package com.zalrolix.screens.mydeals.upsell.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.zalrolix.DealsManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugView;
import com.zalrolix.screens.upload.MDUploadingProgressActivity;
import com.zalrolix.screens.upload.UploadPoller;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** A mug designed on MDUpsellTemplateActivity (opened as the deals list opens it) and added to the cart. */
@RunWith(RobolectricTestRunner.class)
public class TemplateProductJobTest {

    @Before
    public void setUp() throws Exception {
        AppContext.setCountry(Country.COUNTRY_US);
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        // As after a finished deal flow: no photo, offer, mug design or deal cart left by an earlier test in this process.
        DealsManager.getInstance().resetUpsell();
        DealsManager.getInstance().clearCart();
        // The mug designs are held in their own singleton, which is reset alongside the deals and
        // the cart.
        com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemManager.getInstance().reset();
    }

    /**
     * Each round sleeps 20 ms of real time so work on other threads can post results, then runs
     * 200 ms of virtual main-looper time. One call is about 100 ms real and 1 s looper time, and
     * callers that wait on a condition loop over it.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * Consumes the application's queue of started activities until it reaches one for screen.
     * Intents ahead of that one are dropped, so asking afterwards for an earlier screen fails. The
     * null return is never reached, because fail throws.
     */
    static Intent started(Class<?> screen) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
            // Intents without an explicit component can't match and are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        fail(screen.getSimpleName() + " was not started");
        return null;
    }

    /**
     * Depth-first search in child order that returns the first view, v itself included, that is an
     * instance of type, or null. For example, find(design.getView(), Button.class) yields the
     * first Button in layout order.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        // Because the instanceof check is part of the loop condition, a plain View runs zero
        // iterations.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void mugDesignedAndAddedToTheCart() throws Exception {
        // The deal catalog (with the mug designs) comes from the stand-in; the list chose the mug deal.
        PriceManager.getInstance().clearPrices();
        // With a null callback, readiness is polled instead: up to 200 idle rounds, about 20 s of
        // real time at most.
        PriceManager.getInstance().loadProducts(null);
        for (int i = 0; i < 200 && !PriceManager.getInstance().isProductReady(); i++) {
            idle();
        }
        UpsellProductFactory.UpsellOffer offer = UpsellProductFactory.getInstance().createOffer(new JSONObject("{\"products\":[\"mug_11oz\"]}"));
        // Sets the chosen product and its offer, with mug_11oz as its only product, before the
        // screen opens.
        MyDealsUpsellManager.getInstance().setProductAndUpsell(ProductType.MUG, offer);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MDUpsellTemplateActivity.class)
                .putExtra("INTENT_PARAM_FROM_MYDEALS", true);
        // setup() runs create, start and resume, so the fragment container is populated before the
        // idle that follows.
        MDUpsellTemplateActivity screen = Robolectric.buildActivity(MDUpsellTemplateActivity.class, open).setup().get();
        idle();

        // The catalog's two mug designs are offered; the one with a caption opens its design page.
        ViewGroup designs = (ViewGroup) find(screen.findViewById(R.id.fragment_container), ScrollView.class).getChildAt(0);
        // The scroll view's first child holds one view per design, and the catalog supplies two.
        assertEquals(2, designs.getChildCount());
        // The tag equals the template_name that the cart reports further on, which links the
        // tapped design to the order.
        designs.findViewWithTag("mug_caption").performClick();
        idle();
        assertEquals(screen.getString(R.string.mug_design_title_alternate),
                ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        MugFragment design = null;
        // Keeps the last visible MugFragment, so a hidden fragment left on the back stack can't be
        // picked.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof MugFragment && f.isVisible()) {
                design = (MugFragment) f;
            }
        }
        assertNotNull(design);
        Button add = find(design.getView(), Button.class);
        // The first Button in the design page is its add button, which stays disabled until a
        // photo is chosen.
        assertFalse(add.isEnabled());

        // A tap on the mug opens the photo picker; the customer picks a photo of the device.
        find(design.getView(), MugView.class).performClick();
        // Only the launch is checked; the picker activity itself is never run.
        started(SelectPhotoActivity.class);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real, decodable 800x600 JPEG, so the photo's path points to an actual image file.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photo photo = new Photo();
        photo.id = file.getPath();
        photo.path = file.getPath();
        photo.from = Source.Local;
        photo.width = 800;
        photo.height = 600;
        // Feeds the choice through the picker's static updater, the route its screen would take.
        // Finishing with the activity as argument hands the selection back to the open design.
        SelectPhotoMainFragment.updater.onPhotoSelected(null, photo.id, photo, null, null);
        SelectPhotoMainFragment.updater.onSelectionFinished(screen);
        idle();
        assertTrue(design.hasSelectedPhotos());
        assertTrue(add.isEnabled());

        // Added: the deal's upload step opens, and the order carries one mug of the design with its text.
        add.performClick();
        idle();
        // The upload screen receives the product type inside the "jumpParam" bundle.
        Intent upload = started(MDUploadingProgressActivity.class);
        assertEquals(ProductType.MUG, upload.getBundleExtra("jumpParam").getSerializable("INTENT_PARAM_PRODUCT"));
        // The cart JSON is serialised and parsed again with org.json so nested fields can be read
        // by path: items[0].sizes.mug_11oz.
        JSONObject order = new JSONObject(MDCart.getInstance().buildCartJson(ProductType.MUG).toJSONString());
        JSONObject mug = order.getJSONArray("items").getJSONObject(0).getJSONObject("sizes").getJSONObject("mug_11oz");
        assertEquals(1, mug.getInt("count"));
        assertEquals("mug_caption", mug.getString("template_name"));
        assertEquals("Best Mom", mug.getString("caption"));
    }

    @Test
    public void dealUploadsGoOnWhenACloudPhotoOfTheCartHasNoUri() throws Exception {
        // A cloud photo whose uri is not known yet sits in the deal cart beside a photo of the device (its storage mounted).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Photo cloud = new Photo();
        cloud.id = "fb-1";
        cloud.from = Source.Facebook;
        // The cloud photo is added with a null uri and no path.
        MDCart.getInstance().addPhotoItem(null, null, null, cloud, false);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lake.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photo local = new Photo();
        local.id = file.getPath();
        local.path = file.getPath();
        local.from = Source.Local;
        MDCart.MDCartItem item = MDCart.getInstance().addPhotoItem("file://" + file.getPath(), null, null, local, false);

        // The poller still sends the device photo: the stand-in's answer marks the item uploaded.
        UploadPoller.sharedInstance().start();
        try {
            // Waits at most 100 idle rounds, about 10 s of real time.
            for (int i = 0; i < 100 && !item.getUploadInfo().uploadCompleted; i++) {
                idle();
            }
        } finally {
            // Stopped in finally so the poller doesn't keep running into later tests when the wait
            // throws.
            UploadPoller.sharedInstance().stop();
        }
        assertTrue(item.getUploadInfo().uploadCompleted);
    }
}
