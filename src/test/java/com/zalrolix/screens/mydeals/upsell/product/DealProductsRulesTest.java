package com.zalrolix.screens.mydeals.upsell.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.jallator.project.TileProjectRulesTest;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductLayout;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.ProductQuantityPickerDialog;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItemManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyQuantityPickerDialog;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemStore;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.PhotoBundleFactory;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItem;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItemManager;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundlePhoto;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleTemplate;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.TemplateRegistry;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowPhoto;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.SizeAndCountPickerDialog;
import com.zalrolix.views.dialog.BaseQuantitySheetDialog;
import com.zalrolix.views.dialog.DialogItem;
import com.zalrolix.views.pcuview.PCUView;

import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;

/** The rules the deal products rest on: the deluxe canvas steps and prices, the photo bundle slots. */
@RunWith(RobolectricTestRunner.class)
public class DealProductsRulesTest {

    @Before
    public void setUp() throws Exception {
        // The US edition (the backend calls carry the country; prices show in dollars).
        AppContext.setCountry(Country.COUNTRY_US);
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        // A one-element array lets the anonymous callback set the flag from inside.
        boolean[] loaded = {false};
        PriceManager.getInstance().loadProducts(new ApiCallback() {
            // Only success sets the flag; a failure leaves it false, so the assertion below fails.
            public void onSuccess(Object data) {
                loaded[0] = true;
            }

            public void onFailure(String error) {
            }

            public void onFinish() {
            }
        });
        // Waits at most 500 rounds of 40 ms real sleep and 100 ms looper time, about 20 s.
        for (int i = 0; i < 500 && !loaded[0]; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(loaded[0]);
    }

    @Test
    public void deluxeCanvasShowsOnlyTheStepsItsProductsOffer() {
        McRibDeluxeManager deluxe = McRibDeluxeManager.getInstance();
        // One canvas: nothing to choose, the design is submitted at once.
        deluxe.loadSkus("canvas_8x10");
        assertTrue(deluxe.shouldSkipSizeAndDepth());

        // Two sizes in one depth: the size step only, listing both sizes.
        deluxe.loadSkus("canvas_8x10|canvas_11x14");
        assertFalse(deluxe.shouldSkipSizeAndDepth());
        assertFalse(deluxe.shouldSkipSize());
        assertTrue(deluxe.shouldSkipDepth());
        // Both sizes are listed under the thin layout.
        assertEquals(2, deluxe.getSizes(ProductLayout.THIN).size());

        // One size in two depths: the depth step only, thin before deep.
        deluxe.loadSkus("canvas_8x10;canvas_8x10_deep");
        assertTrue(deluxe.shouldSkipSize());
        assertFalse(deluxe.shouldSkipDepth());
        // The depth list is built for the selected size, so the thin sku is selected first.
        deluxe.setSelectedSku(UpsellProductFactory.getInstance().getProduct("canvas_8x10"));
        List<DialogItem> depths = deluxe.getDepths();
        assertEquals(2, depths.size());
        // The thin sku comes first and the THICK layout second.
        assertEquals("canvas_8x10", depths.get(0).getProductConfig().getSku());
        assertEquals(ProductLayout.THICK, depths.get(1).getProductConfig().getLayout());
    }

    @Test
    public void deeperCanvasIsPricedByWhatItAddsToTheThinOne() {
        McRibDeluxeManager deluxe = McRibDeluxeManager.getInstance();
        deluxe.loadSkus("canvas_8x10;canvas_8x10_deep");
        UpsellProductFactory.ProductConfig deep = UpsellProductFactory.getInstance().getProduct("canvas_8x10_deep");
        // The stand-in's prices: 29.99 thin, 39.99 deep.
        assertEquals(29.99f, deluxe.getPrice("canvas_8x10"), 0.001f);
        // The difference from the 29.99 thin price to the 39.99 deep price is 10.00, shown without
        // cents as "$10".
        assertEquals("$10", deluxe.formatRemainder(deluxe.getPrice("canvas_8x10"), deep));
        // Without the free-canvas offer the same price is not a difference: the full price shows.
        assertEquals("$39.99", deluxe.formatRemainder(deluxe.getPrice("canvas_8x10_deep"), deep));
    }

    @Test
    public void tShirtSizesOfOneCutShareItsGroup() throws Exception {
        // The stand-in's T-shirts: men's M and L (button "Men", index 0), women's M (index 1).
        UpsellProductFactory.UpsellOffer offer = UpsellProductFactory.getInstance().createOffer(new JSONObject()
                .put("products", new JSONArray().put("tshirt_men_m").put("tshirt_men_l").put("tshirt_women_m")));
        // A group key joins the button label and its index with "++". Men comes before Women,
        // following index 0 and then 1.
        assertEquals(Arrays.asList("Men++0", "Women++1"), Arrays.asList(offer.getGroupedProducts().keySet().toArray()));
        assertEquals(2, offer.getGroupedProducts().get("Men++0").size());
        assertEquals(1, offer.getGroupedProducts().get("Women++1").size());
    }

    @Test
    public void bundlePhotoFillsTheFirstSlotAndEachPrintSizeHasItsSlot() throws Exception {
        // The bundle offer is the current deal.
        UpsellProductFactory.UpsellOffer bundle = UpsellProductFactory.getInstance().createOffer(
                new JSONObject().put("products", new JSONArray().put("photobundle_school")).put("ui", "photobundle"));
        // The bundle offer becomes the current deal before its template and item are read.
        MyDealsUpsellManager.getInstance().setProductAndUpsell(ProductType.PHOTOBUNDLE, bundle);

        // Each print size of the bundle has its own slot on the sheet; an unknown size prints from the first.
        PhotoBundleTemplate template = TemplateRegistry.getInstance().getTemplate("default_template_id");
        HashSet<String> slots = new HashSet<>();
        // Collects the slot id of each print size of the bundle's first product; three distinct
        // ids come back.
        for (String size : bundle.getProducts().get(0).getSizes().keySet()) {
            slots.add(template.getSlotId(size));
        }
        assertEquals(new HashSet<>(Arrays.asList("slot_0", "slot_1", "slot_2")), slots);
        // 8x10 and 4x6 both map to slot_0.
        assertEquals("slot_0", template.getSlotId("8x10"));
        assertEquals("slot_0", template.getSlotId("4x6"));

        // A new pick for a slot replaces the photo in it.
        PhotoBundleItem item = PhotoBundleItemManager.getInstance().getItem("default_template_id");
        // The item comes from a shared manager and may hold photos from an earlier test, so it is
        // cleared first.
        item.clearPhotos();
        PhotoBundlePhoto first = new PhotoBundlePhoto();
        first.setSlotId("slot_0");
        item.addPhoto(first);
        PhotoBundlePhoto second = new PhotoBundlePhoto();
        second.setSlotId("slot_0");
        item.addPhoto(second);
        // Both photos name slot_0, so the second replaces the first rather than being added next
        // to it.
        assertEquals(1, item.getPhotos().size());
        assertEquals(second, item.getPhoto("slot_0"));

        // Laid out in a 500 px square: only the first slot takes taps, the landscape sheet turns every slot.
        UpsellTemplate sheet = new UpsellTemplate();
        sheet.width = template.getWidth();
        sheet.height = template.getHeight();
        sheet.rects = new RectF(0, 0, sheet.width, sheet.height);
        HashMap<String, PCUView.ImageSlot> portrait = PhotoBundleFactory.getInstance().buildPhotoMap(template, PhotoBundleTemplate.Orientation.Portrait, null, 0, 500, 500, sheet);
        HashMap<String, PCUView.ImageSlot> landscape = PhotoBundleFactory.getInstance().buildPhotoMap(template, PhotoBundleTemplate.Orientation.Landscape, null, 0, 500, 500, sheet);
        // In portrait, slot_0 is visible, while slot_1 is hidden and has no uri.
        assertTrue(portrait.get("slot_0").visible);
        assertFalse(portrait.get("slot_1").visible);
        assertNull(portrait.get("slot_1").uri);
        // The portrait slot_0 is taller than wide. In landscape its sides swap, and slot_2's top
        // margin becomes its left margin.
        assertTrue(portrait.get("slot_0").height > portrait.get("slot_0").width);
        assertEquals(portrait.get("slot_0").width, landscape.get("slot_0").height);
        assertEquals(portrait.get("slot_2").topMargin, landscape.get("slot_2").leftMargin);
    }

    @Test
    public void aNewBlanketPhotoInAFilledSlotTakesTheOldPhotoOutOfTheCart() throws Exception {
        UpsellProductFactory.UpsellOffer blanket = UpsellProductFactory.getInstance().createOffer(
                new JSONObject().put("products", new JSONArray().put("blanket_50x60")).put("ui", "blanket"));
        MyDealsUpsellManager.getInstance().setProductAndUpsell(ProductType.BLANKET, blanket);
        McBlanketManager.getInstance().getAllSkuInfos();
        // The item uses the single-photo blanket design.
        BlanketItem item = new BlanketItem("blanket_single");

        // The photo picked for a slot goes to the cart and into the slot, as the design page does it.
        MDCart.MDCartItem[] picked = new MDCart.MDCartItem[2];
        // Both photos go into slot_0 in turn, and each one's cart item is added to the item after
        // the photo is put.
        for (int i = 0; i < picked.length; i++) {
            // The local photos come from the helper of the tile project rules test.
            Photo photo = TileProjectRulesTest.localPhoto("blanket" + i);
            picked[i] = MDCart.getInstance().addPhotoItem(photo.path, null, photo.path, photo, false);
            BlanketPhoto blanketPhoto = new BlanketPhoto();
            blanketPhoto.setCartItemId(picked[i].getItemId());
            blanketPhoto.setSlotId("slot_0");
            item.putPhoto(blanketPhoto);
            item.addCartItem(picked[i]);
        }
        // One photo stays in the slot. The first pick's cart item is gone from the cart, and the
        // second's remains.
        assertEquals(1, item.getPhotos().size());
        assertNull(MDCart.getInstance().findItemById(picked[0].getItemId()));
        assertNotNull(MDCart.getInstance().findItemById(picked[1].getItemId()));
    }

    @Test
    public void aPillowPhotoKeepsItsPlacementInACopyOfTheItem() {
        // The photo placed a quarter of the slot to the right, then the item cloned and parcelled.
        PillowItem item = new PillowItem("pillow_classic");
        PillowPhoto photo = new PillowPhoto();
        photo.setSlotId("slot_0");
        MDPhotoEditHelper.MDImageMeta placement = new MDPhotoEditHelper.MDImageMeta();
        // The offset of 0.25 is a fraction of the slot, not pixels.
        placement.relativeOffsetX = 0.25f;
        photo.setImageMeta(placement);
        item.addPhoto(photo);
        assertEquals(0.25f, item.cloneItem().getPhoto().getImageMeta().relativeOffsetX, 0f);
        // A parcel round trip through the item's CREATOR must keep the same offset as cloneItem
        // does.
        assertEquals(0.25f, DeviceUtils.copy(item, PillowItem.CREATOR).getPhoto().getImageMeta().relativeOffsetX, 0f);
    }

    @Test
    public void aQuantityPickedForTheBlanketOrThePillowReachesTheScreen() throws Exception {
        // The blanket deal on its single-photo design: the picker goes from the design's 1 to 2.
        MyDealsUpsellManager.getInstance().setProductAndUpsell(ProductType.BLANKET, UpsellProductFactory.getInstance().createOffer(
                new JSONObject().put("products", new JSONArray().put("blanket_50x60")).put("ui", "blanket")));
        McBlanketManager.getInstance().getAllSkuInfos();
        BlanketItemManager.getInstance().setCurrentTemplateId("blanket_single");
        // One screen hosts both picks, so its picked list gathers the reports of both.
        QuantityScreen screen = Robolectric.setupActivity(QuantityScreen.class);
        // The picker starts at the design's quantity of 1 and is turned one row, to 2.
        pickNextQuantity(screen, new ProductQuantityPickerDialog());
        assertEquals(Arrays.asList("2"), screen.picked);

        // The pillow deal on its classic design, the same way.
        MyDealsUpsellManager.getInstance().setProductAndUpsell(ProductType.PILLOW, UpsellProductFactory.getInstance().createOffer(
                new JSONObject().put("products", new JSONArray().put("pillow_18x18")).put("ui", "pillow")));
        DreamyManager.getInstance().getAllSkuInfos();
        DreamyItemStore.getInstance().setCurrentTemplateId("pillow_classic");
        // The second report is appended, which makes the list ["2", "2"].
        pickNextQuantity(screen, new DreamyQuantityPickerDialog());
        assertEquals(Arrays.asList("2", "2"), screen.picked);
    }

    @Test
    public void aCountPickerTurnedWithTheScreenKeepsItsTitleAndRange() {
        // The controller is kept so the activity can be recreated later.
        org.robolectric.android.controller.ActivityController<QuantityScreen> screen = Robolectric.buildActivity(QuantityScreen.class).setup();
        SizeAndCountPickerDialog dialog = new SizeAndCountPickerDialog();
        Bundle args = new Bundle();
        args.putInt("count", 2);
        args.putString("type", "count");
        dialog.setArguments(args);
        // The title and the maximum are set through setters, not in the arguments; the test checks
        // that they survive the rebuild.
        dialog.setTitle("Quantity");
        dialog.setMaxCount(5);
        dialog.show(screen.get().getSupportFragmentManager(), "SizeAndCountPickerDialog");
        shadowOf(Looper.getMainLooper()).idle();

        // The screen turns: the picker is built again by the fragment manager.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog shown = ((SizeAndCountPickerDialog) screen.get().getSupportFragmentManager().findFragmentByTag("SizeAndCountPickerDialog")).getDialog();
        assertEquals("Quantity", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
        assertEquals(5, ((NumberPicker) shown.findViewById(R.id.count_picker)).getMaxValue());
    }

    /** Opens the picker (1 to 5) on the screen, turns it one row on and taps Done. */
    private static void pickNextQuantity(QuantityScreen screen, BaseQuantitySheetDialog dialog) {
        Bundle args = new Bundle();
        // 5 is the largest quantity the picker offers.
        args.putInt("key_quantity", 5);
        dialog.setArguments(args);
        dialog.show(screen.getSupportFragmentManager(), "quantity");
        // Idling lets the dialog's view be created before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The NumberPicker is the first child of the sheet's content.
        NumberPicker picker = (NumberPicker) ((ViewGroup) dialog.getView().findViewById(R.id.sheet_content)).getChildAt(0);
        // The wheel shows three rows: a drag of one row up brings the next quantity to the middle.
        picker.scrollBy(0, -picker.getHeight() / 3);
        dialog.getView().findViewById(R.id.sheet_confirm).performClick();
        // The idle after Done lets the picked quantity reach the listener before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A screen that opens the quantity pickers and hears what they report. */
    public static class QuantityScreen extends AppCompatActivity
            implements ProductQuantityPickerDialog.OnQuantitySelectedListener, DreamyQuantityPickerDialog.DreamyQuantityPickerListener {
        /**
         * Quantities in the order they were reported, kept for the screen's lifetime.
         */
        final List<String> picked = new ArrayList<>();

        @Override
        public void onQuantitySelected(String quantity) {
            picked.add(quantity);
        }
    }
}
