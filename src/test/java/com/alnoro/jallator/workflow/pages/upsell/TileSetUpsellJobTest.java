package com.alnoro.jallator.workflow.pages.upsell;

import static com.alnoro.jallator.PlatformJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.upsell.tileset.PCUEditorActivity;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J28: the post-checkout tile-set offer as the program opens it — the offer link (pcu=tileset) given to StartActivity,
 * LoadingActivity loading the offers, PTUpsellActivity with TileSetFragment over the ordered photo — with the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TileSetUpsellJobTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        DeepLinkManager.sharedController().clearAll();
        // An earlier order's offers (deals loaded in this process) end with it, as OrderConfirmActivity ends them.
        UpsellManager.getInstance().leaveUpsellMode();
        UpsellManager.getInstance().reset();
        AppPreferences.instance().putBoolean("welcome_done", true);
        AppPreferences.instance().putBoolean("license_accepted", true);
        LocaleManager.sharedManager().onLocaleSaved(LocaleManager.sharedManager().getCurrentCountry().getCode(),
                LocaleManager.sharedManager().getCurrentLanguage());
    }


    static Intent started(Class<?> screen) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 20; round++) {
            for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    return i;
                }
            }
            idle();
        }
        fail(screen.getSimpleName() + " was not started");
        return null;
    }

    /** The customer's order: one photo on the device in classic tiles, still in the cart after checkout. */
    private static void orderedPhoto() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ordered.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photo p = new Photo();
        p.id = "ordered";
        p.from = Source.Local;
        p.path = "file://" + file.getAbsolutePath();
        p.width = 3000;
        p.height = 3000;
        p.size = "1000";
        Cart.getInstance().resetCart();
        PTProject project = TileProjectManager.getInstance().getCurrentProject();
        project.addPhoto(p.path, null, p.path, p, true);
        project.setCartTier(Cart.CartTier.PREMIUM.name());
    }

    @Test
    public void j28_tileSetOfferIsMadeFromTheOrderedPhotoAndAddedToTheOrder() throws Exception {
        orderedPhoto();
        Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("fptilesapp://open?pcu=tileset&products=tileset_2x2"))).setup().get();
        idle();

        // The launch loads the settings, prices and offer products; the loading screen then hands the offer on.
        Intent load = started(LoadingActivity.class);
        for (int i = 0; i < 20 && !DeveloperPreferences.isReady(); i++) {
            idle();
        }
        assertTrue(DeveloperPreferences.isReady());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, load).setup().get();
        for (int i = 0; i < 10 && !loading.isFinishing(); i++) {
            idle();
        }
        assertTrue(loading.isFinishing());
        Intent offer = started(PTUpsellActivity.class);
        assertEquals(CheckoutFactory.CartType.UPSELL_TILESET, offer.getSerializableExtra("INTENT_PARAM_PRODUCT"));

        PTUpsellActivity upsell = Robolectric.buildActivity(PTUpsellActivity.class, offer).setup().visible().get();
        idle();
        // The 2x2 set is priced from the price table and cut from the ordered photo into four tiles.
        TextView size = upsell.findViewById(R.id.choose_quantity_text);
        assertEquals(Price.getInstance().getEntity("tileset_2x2", "PREMIUM").getCaption(), size.getText().toString());
        ViewGroup tiles = upsell.findViewById(R.id.photo_container_layout);
        assertEquals(4, tiles.getChildCount());
        assertTrue(tiles.getChildAt(0) instanceof CustomPhotoView);
        // Tapping the set opens its crop editor; saving keeps the crop on the offer's photo.
        tiles.performClick();
        Intent edit = started(PCUEditorActivity.class);
        assertEquals("tileset_2x2", edit.getStringExtra("select_sku_key"));
        String cropKey = UpsellProductRegistry.UpsellProductType.TILESET.getLabel();
        Object cropBefore = UpsellManager.getInstance().getSelectedCartItem().getEditMeta(cropKey);
        PCUEditorActivity editor = Robolectric.buildActivity(PCUEditorActivity.class, edit).setup().visible().get();
        idle();
        editor.findViewById(R.id.editor_save_button).performClick();
        assertTrue(editor.isFinishing());
        Object cropAfter = UpsellManager.getInstance().getSelectedCartItem().getEditMeta(cropKey);
        assertNotNull(cropAfter);
        assertNotSame(cropBefore, cropAfter);

        upsell.findViewById(R.id.button_purchase).performClick();
        idle();
        CartItem tileSet = UpsellManager.getInstance().getSelectedCartItem();
        assertTrue(tileSet.isJustForUpsell());
        assertEquals(1, tileSet.getProductCount("tileset_2x2"));
        // The offer's photo goes to the upload screen, which carries the order on.
        Intent upload = started(FBYUploadingProgressActivity.class);
        assertEquals(CheckoutFactory.CartType.UPSELL_TILESET,
                upload.getBundleExtra("jumpParam").getSerializable("INTENT_PARAM_PRODUCT"));
    }
}
