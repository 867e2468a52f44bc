package com.zalrolix.screens.mydeals.upsell.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.common.MDCart;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.mydeals.DefaultPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateKind;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/** The rules the template products rest on: template layout math, photo placement, quantity prices. */
@RunWith(RobolectricTestRunner.class)
public class TemplateProductRulesTest {

    @Test
    public void templateProductsSortByIndexScaleByTheNarrowestSizeAndPickTheVariantByOrientation() throws Exception {
        // Layer b (index 2) has one layout, p, whose portrait variant has two slots; a (index 0)
        // and c (index 1) have no layouts. The variants are portrait 8x10 and landscape 10x8.
        TemplateKind.getInstance().load(new JSONObject("{\"socks\": {"
                + "\"layers\": {\"b\": {\"index\": 2, \"layouts\": {\"p\": {\"size_variant\": \"portrait\","
                + "  \"slots\": [{\"name\": \"s1\"}, {\"name\": \"s2\"}]}}},"
                + "  \"a\": {\"index\": 0, \"layouts\": {}}, \"c\": {\"index\": 1, \"layouts\": {}}},"
                + "\"size_variants\": {\"portrait\": {\"width\": 8, \"height\": 10}, \"landscape\": {\"width\": 10, \"height\": 8}}}}"));
        DynamicTemplateManager manager = DynamicTemplateManager.getInstance();
        manager.loadConfigs(new JSONObject("{\"socks\": {\"product_name_singular\": \"Socks\"}}"));
        // setTemplateId selects the socks template loaded just above; the reads below come from
        // it.
        manager.setTemplateId("socks");

        // Keys follow their index field rather than the order in the JSON: a is 0, c is 1, b is 2.
        assertEquals(Arrays.asList("a", "c", "b"), manager.getSortedKeys());
        // The value matches 8/10, the narrowest width (8) over the other variant's 10.
        assertEquals(0.8f, manager.getCurrentConfig().scale, 0.0001f);
        // A square 100x100 picks portrait, so a tie goes to portrait. The wider 100x50 picks
        // landscape.
        assertSame(manager.getSizeVariant("portrait"), manager.getSizeVariantForOrientation(100, 100));
        assertSame(manager.getSizeVariant("landscape"), manager.getSizeVariantForOrientation(100, 50));

        // A design is complete once every photo slot of its layout has a photo.
        DynamicItem item = new DynamicItem("b", "socks_sku");
        // Layer b has only layout p, so the item takes it without being told.
        assertEquals("p", item.getLayoutId());
        assertFalse(item.isComplete());
        for (String slot : new String[]{"s1", "s2"}) {
            DynamicPhoto photo = new DynamicPhoto();
            photo.setSlotName(slot);
            item.addPhoto(photo);
        }
        assertTrue(item.isComplete());
    }

    @Test
    public void aTemplateKeepsItsConfigsWhenTheUserComesBackToIt() throws Exception {
        TemplateKind.getInstance().load(new JSONObject("{\"mug\": {\"configs\": {\"normal\": {\"price\": 1}}},"
                + "\"card\": {\"configs\": {\"normal\": {\"price\": 2}}}}"));
        DynamicTemplateManager manager = DynamicTemplateManager.getInstance();
        // Switches away from mug and back; the configs read each time must be the current
        // template's own, with price 1 or 2.
        manager.setTemplateId("mug");
        manager.setTemplateId("card");
        assertEquals(2, manager.getRawConfigs().get("normal").getInt("price"));
        manager.setTemplateId("mug");
        assertEquals(1, manager.getRawConfigs().get("normal").getInt("price"));
    }

    @Test
    public void aCopiedDesignHoldsEachOfItsCartItemsOnce() {
        DynamicItem item = new DynamicItem();
        MDCart.MDCartItem cartItem = new MDCart.MDCartItem();
        cartItem.setItemId("photo1");
        item.addCartItem(cartItem);
        // Copying must not add the cart item a second time.
        assertEquals(1, item.copy().getCartItems().size());
    }

    @Test
    public void aPlacedPhotoFillsItsSlotAndKeepsItsEditWhenTheSlotIsResized() {
        // Slot "front" is 8x8, the display is 400x400 and the photo is 800x600.
        DefaultPhotoEditHelper helper = new DefaultPhotoEditHelper("front", new SizeF(8, 8), new SizeF(400, 400),
                null, new MDPhotoEditHelper.BitmapSize(800, 600));
        // The crop is the largest square the photo holds: the short side, 600, by 600.
        helper.applyInitialCrop();
        // The 800x600 photo fills the square slot: its 600x600 middle shows, unzoomed.
        MDPhotoEditHelper.MDImageMeta meta = helper.getImageMeta();
        assertEquals(1f, meta.relativeZoom, 0.001f);
        assertEquals(600f, meta.cropSize.width, 0.5f);
        assertEquals(600f, meta.cropSize.height, 0.5f);

        // Doubles the zoom around the display's centre, the point (200,200) in 400x400.
        helper.scaleAroundPoint(new PointF(200, 200), 2f);
        // After the display shrinks to 200x200, the zoom stays at 2 and the crop stays half of
        // 600, which is 300.
        helper.setDisplaySize(new SizeF(200, 200));
        meta = helper.getImageMeta();
        assertEquals(2f, meta.relativeZoom, 0.001f);
        assertEquals(300f, meta.cropSize.width, 0.5f);
    }

    @Test
    public void aUsToteIsLaidOutForALandscapePhoto() {
        // The deal page lays out a tote for a landscape photo of the cart as a 2*1 size.
        AppContext.setCountry(Country.COUNTRY_US);
        // With the country set to US, the layout comes from the US tote rect table.
        UpsellTemplate tote = UpsellTemplate.createUpsellTemplate(null,
                SizeDescriptions.createSizeDescription("2*1", 2, 2, 1, 2.0f, 1.0f, 105), ProductType.TOTE);
        assertSame(UpsellTemplate.toteRectsUs[0], tote.rects);
        assertEquals(648, tote.width);
        assertEquals(1080, tote.height);
    }

    @Test
    public void dealUnitPricesStepDownWithTheQuantity() throws Exception {
        AppContext.setCountry(Country.COUNTRY_US);
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        PriceManager.getInstance().clearPrices();
        PriceManager.getInstance().loadProducts(null);
        // The callback is null, so readiness is polled: up to 500 rounds of 20 ms real sleep and
        // 100 ms looper time.
        for (int i = 0; i < 500 && !PriceManager.getInstance().isProductReady(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // One mug costs 14.99. From two mugs up the unit price is 11.99, still 11.99 at five, and
        // the base price is the one-unit price.
        assertEquals(14.99f, PriceManager.getInstance().getPrice("mug_11oz", 1), 0.001f);
        assertEquals(11.99f, PriceManager.getInstance().getPrice("mug_11oz", 2), 0.001f);
        assertEquals(11.99f, PriceManager.getInstance().getPrice("mug_11oz", 5), 0.001f);
        assertEquals(14.99f, PriceManager.getInstance().getBasePrice("mug_11oz"), 0.001f);
        // An unknown sku gets 0 rather than an error.
        assertEquals(0f, PriceManager.getInstance().getPrice("unknown_sku", 1), 0.001f);
    }
}
