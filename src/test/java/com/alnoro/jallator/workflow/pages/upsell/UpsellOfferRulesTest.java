/*
 * Checks UpsellManager and UpsellProductRegistry, both process-wide singletons: how the offer list
 * reorders after one is accepted, how the A/B config turns deals on or off, which product names
 * count as upsell products, reading product types under a Turkish default locale, and a frame's
 * title. Tests that change manager state call reset first, and the locale test restores the
 * registry's product map afterwards.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnoro.jallator.workflow.pages.CheckoutFlowTest;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/** Which post-order offer comes next, and when the deals show at all. */
@RunWith(RobolectricTestRunner.class)
public class UpsellOfferRulesTest {

    /**
     * Builds an offer with only its product type set.
     */
    private static UpsellProductRegistry.UpsellItem offer(UpsellProductRegistry.UpsellProductType type) {
        UpsellProductRegistry.UpsellItem item = new UpsellProductRegistry.UpsellItem();
        item.setType(type);
        return item;
    }

    @Test
    public void acceptedOfferMovesToTheEndExceptTheGiftBoxWhichIsDropped() throws Exception {
        UpsellManager m = UpsellManager.getInstance();
        m.reset();
        UpsellProductRegistry.UpsellItem frame = offer(UpsellProductRegistry.UpsellProductType.FRAME);
        UpsellProductRegistry.UpsellItem mug = offer(UpsellProductRegistry.UpsellProductType.MUG);
        m.addUpsellProduct(frame);
        m.addUpsellProduct(mug);
        // Accepting frame under a frame cart type moves it from first to last: [frame, mug]
        // becomes [mug, frame].
        m.setUpsellState(CheckoutFactory.CartType.UPSELL_FRAME_4x6, frame);
        m.addAcceptedProduct(frame);
        assertEquals(Arrays.asList(mug, frame), m.getUpsellProducts());

        // Here mug is accepted under the gift box cart type and is removed instead of moved,
        // leaving only frame.
        m.setUpsellState(CheckoutFactory.CartType.UPSELL_GIFT_BOX, mug);
        m.addAcceptedProduct(mug);
        assertEquals(Collections.singletonList(frame), m.getUpsellProducts());
    }

    @Test
    public void variationAShowsNoDealsAndOnlyKnownProductsAreOffered() throws Exception {
        UpsellManager m = UpsellManager.getInstance();
        m.reset();
        m.addUpsellProduct(offer(UpsellProductRegistry.UpsellProductType.MUG));
        // Variation A hides offers even though one product was added.
        m.loadAbTestConfig(new JSONObject().put("mydealsAbtest", "A"));
        assertFalse(m.hasUpsellOffers());
        assertFalse(m.isMyDealsEnable());
        m.loadAbTestConfig(new JSONObject().put("mydealsAbtest", "C").put("mydealsShowAfterPbPcuClick", true));
        assertTrue(m.hasUpsellOffers());
        assertTrue(m.isMydealsShowAfterPbPcuClick());
        // A blanket and a tile set name count as upsell products, a calendar does not.
        assertTrue(m.isUpsellProduct("blanket_50x60"));
        assertTrue(m.isUpsellProduct("tile_set_8x8"));
        assertFalse(m.isUpsellProduct("calendar_2027"));
    }

    @Test
    public void productsWhoseTypeHasAnIAreReadOnATurkishDevice() throws Exception {
        UpsellProductRegistry registry = UpsellProductRegistry.getInstance();
        // The product map is saved here and restored in finally, so the test product does not
        // reach other tests sharing the registry.
        Object products = ReflectionHelpers.getField(registry, "productMap");
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            registry.parseProducts(new JSONObject().put("cushion_16x16", new JSONObject().put("type", "pillow")));
            // the products are read in the background
            CheckoutFlowTest.waitFor(() -> registry.isPillow("cushion_16x16"));
        } finally {
            Locale.setDefault(locale);
            ReflectionHelpers.setField(registry, "productMap", products);
        }
    }

    @Test
    public void aFourBySixFrameWithoutItsOwnTextIsTitledFourBySix() {
        assertEquals("Framed 4x6", UpsellProductRegistry.getInstance().getProductTitle("frame_4x6_black"));
    }
}
