package com.alnoro.jallator.workflow.pages.upsell;

import static com.alnoro.jallator.PlatformJobsTest.idle;
import static com.alnoro.jallator.PlatformJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.workflow.pages.CheckoutFlowTest;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.tileset.PCUEditorActivity;
import com.zalrolix.DealsManager;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPickerTest;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.TestMediaStore;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.product.pcu.TilesPCUActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * The tile set offered after an order placed through the app. The offer's button is the app's own link
 * (pcu=tileset), which the launcher hands to LoadingActivity; PTUpsellActivity with TileSetFragment cuts the set
 * from a photo of the gallery and the set is paid as a new order, with the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TileSetUpsellJobTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        DeepLinkManager.sharedController().clearAll();
        DealsManager.getInstance().resetAll();
        // An earlier order's offers (deals loaded in this process) end with it, as OrderConfirmActivity ends them.
        UpsellManager.getInstance().leaveUpsellMode();
        UpsellManager.getInstance().reset();
        AppPreferences.instance().putBoolean("welcome_done", true);
        AppPreferences.instance().putBoolean("license_accepted", true);
        // The gallery of the device holds one photo; the picker opens its folders.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SelectPhotoFragment.PHOTO_PERMISSION);
        BaseGalleryProvider.clearLatestSelectInfo();
        TestMediaStore.install();
        TestMediaStore.add(new File(Uri.parse(CheckoutFlowTest.photoFile("beach")).getPath()), "1", "Camera");
    }

    @After
    public void tearDown() throws Exception {
        CheckoutFlowTest.addressesStored();
    }

    @Test
    public void declinedOfferWelcomeConfirmsTheOrderWithItsPaymentMethod() throws Exception {
        // An order paid by card through the app, then its offer's welcome screen: No thanks finalizes the order
        // and opens its confirmation, handed the card as the payment method.
        CheckoutFlowTest.orderThroughTheApp(1);
        UpsellManager.getInstance().loadAbTestConfig(new JSONObject()); // no deals list after No thanks
        UpsellManager.getInstance().setUpsellState(CheckoutFactory.CartType.UPSELL_TILESET, new UpsellProductRegistry.UpsellItem());
        Intent welcome = new Intent(RuntimeEnvironment.getApplication(), FullScreenImageActivity.class).putExtra("INTENT_PARAM_SRCEEN", 11);
        FullScreenImageActivity screen = Robolectric.buildActivity(FullScreenImageActivity.class, welcome).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        screen.findViewById(R.id.txt_nothanks).performClick();
        CheckoutFlowTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("cc", started(OrderConfirmActivity.class).getStringExtra("PayMethod"));
    }

    @Test
    public void tileSetOfferedAfterAnOrderIsCutFromAPickedPhotoAndOrdered() throws Exception {
        // An order of one photo placed through the app is offered the tile set: the offer's button opens the app's link.
        Intent offer = CheckoutFlowTest.orderThroughTheApp(1);
        TilesPCUActivity pcu = Robolectric.buildActivity(TilesPCUActivity.class, offer).setup().get();
        idle();
        pcu.findViewById(AppResources.Ids.goButton).performClick();
        Intent link = shadowOf(pcu).getNextStartedActivity();
        assertEquals("fptilesapp://open?pcu=tileset&products=tileset_2x2", link.getDataString());

        // The link starts the app; the loading screen hands the offer on with its source once the settings are in.
        Robolectric.buildActivity(StartActivity.class, link).setup();
        idle();
        Intent load = started(LoadingActivity.class);
        for (int i = 0; i < 20 && !DeveloperPreferences.isReady(); i++) {
            idle();
        }
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, load).setup().get();
        idle();
        assertTrue(loading.isFinishing());
        Intent offerScreen = started(PTUpsellActivity.class);
        assertEquals(CheckoutFactory.CartType.UPSELL_TILESET, offerScreen.getSerializableExtra("INTENT_PARAM_PRODUCT"));
        assertEquals(UpsellManager.UpsellSource.PCU_FROM_DEEPLINK, UpsellManager.getInstance().getUpsellSource());

        ActivityController<PTUpsellActivity> controller = Robolectric.buildActivity(PTUpsellActivity.class, offerScreen).setup().visible();
        PTUpsellActivity upsell = controller.get();
        idle();
        TextView size = upsell.findViewById(R.id.choose_quantity_text);
        assertEquals(Price.getInstance().getEntity("tileset_2x2", "PREMIUM").getCaption(), size.getText().toString());
        // The offer's own cart holds no photo: tapping the set opens the picker, and the set is cut from the pick.
        ViewGroup tiles = upsell.findViewById(R.id.photo_container_layout);
        assertEquals(0, tiles.getChildCount());
        tiles.performClick();
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, started(SelectPhotoActivity.class)).setup().get();
        controller.pause().stop();
        RecyclerView grid = picker.getWindow().getDecorView().findViewById(com.zalrolix.fplib.R.id.photoGrid);
        PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
        CheckoutFlowTest.waitFor(() -> items.getAlbumCount() == 1);
        PhotoPickerTest.tap(grid, "Camera");
        CheckoutFlowTest.waitFor(() -> items.getPhotoCount() == 1);
        PhotoPickerTest.tap(grid, "beach.jpg");
        // the picked photo (read on the picker's side first) becomes the offer's photo and the picker closes
        CheckoutFlowTest.waitFor(() -> picker.isFinishing() && UpsellManager.getInstance().getSelectedCartItem() != null);
        controller.restart().resume();
        CheckoutFlowTest.waitFor(() -> tiles.getChildCount() == 4);
        assertTrue(tiles.getChildAt(0) instanceof CustomPhotoView);
        // The set's outline lies above the pieces; each piece shows through a window of it.
        idle();
        ImageView outlineView = upsell.findViewById(R.id.select_size_tshirt_bg);
        // the four-piece set's outline, drawable://2131231504, read from its file (legacy graphics decode no pixels)
        BufferedImage outline = ImageIO.read(upsell.getResources().openRawResource(R.drawable.tileset_template_2x2));
        for (int i = 0; i < 4; i++) {
            View piece = tiles.getChildAt(i);
            int x = (piece.getLeft() + piece.getWidth() / 2) * outline.getWidth() / outlineView.getWidth();
            int y = (piece.getTop() + piece.getHeight() / 2) * outline.getHeight() / outlineView.getHeight();
            assertEquals(0, outline.getRGB(x, y) >>> 24);
        }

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
        assertNotNull(UpsellManager.getInstance().getSelectedCartItem().getEditMeta(cropKey));
        assertNotSame(cropBefore, UpsellManager.getInstance().getSelectedCartItem().getEditMeta(cropKey));

        // Bought: the offer's cart is priced for the customer's address and paid as a new order of the set.
        upsell.findViewById(R.id.button_purchase).performClick();
        // (a photo not uploaded yet goes through the upload screen first, which carries the order on)
        CheckoutFlowTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(FBYUploadingProgressActivity.class.getName())) {
            Robolectric.buildActivity(FBYUploadingProgressActivity.class, next).setup();
            next = started(UpsellShoppingCartActivity.class);
        }
        UpsellShoppingCartActivity cart = Robolectric.buildActivity(UpsellShoppingCartActivity.class, next).setup().get();
        // the cart shows the set's row, the shipping and the total
        CheckoutFlowTest.waitFor(() -> ((TextView) cart.findViewById(R.id.lblGrandtotal)).getText().length() > 0);
        assertEquals("1", ((TextView) cart.findViewById(R.id.lbCommonCount)).getText().toString());
        assertTrue(((TextView) cart.findViewById(R.id.lblCommonSizeTitle)).getText().length() > 0);
        assertTrue(((TextView) cart.findViewById(R.id.lblShipping)).getText().length() > 0);
        String total = ((TextView) cart.findViewById(R.id.lblGrandtotal)).getText().toString();
        assertTrue(cart.findViewById(R.id.lblGrandtotal).isShown());
        cart.findViewById(R.id.btnContinue).performClick();
        CheckoutFlowTest.payWithTestCard(started(PaymentActivity.class), "orders");
        List<JSONObject> orders = BackendStandIn.store().kept("orders");
        JSONObject paid = orders.get(orders.size() - 1);
        assertEquals(total, RegionHelper.getRegionPrice((float) paid.getDouble("total")));
        JSONObject set = paid.getJSONObject("cart").getJSONArray("items").getJSONObject(0);
        assertEquals(1, set.getJSONObject("sizes").getJSONObject("tileset_2x2").getInt("count"));
    }
}
