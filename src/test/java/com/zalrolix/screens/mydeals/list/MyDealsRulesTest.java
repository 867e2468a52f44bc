/*
 * Robolectric tests of the rules behind the My Deals list, run against shared singletons: the
 * product factory, the upsell manager, the deals cart and the deals manager. setUp loads a small
 * catalog and clears the deals flag before each test, because these singletons keep state from one
 * test to the next. Each test then feeds JSON or cart items in and checks what the singletons
 * keep: which offers are listed, when expedited shipping offers are dropped, which cart is active,
 * what survives a parcel, and how a banner URL is read.
 */
package com.zalrolix.screens.mydeals.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.DealsManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the My Deals list rests on: which offers it keeps, the deals cart, the banner settings of an offer. */
@RunWith(RobolectricTestRunner.class)
public class MyDealsRulesTest {

    @Before
    public void setUp() throws Exception {
        // Four products: a frame, a mug, a giftbox used as the expedited shipping product, and a
        // print with no type. canvas_8x10 is left out, so offers for it have no product.
        JSONObject catalog = new JSONObject()
                .put("frame_5x7", new JSONObject().put("type", "frame").put("width", "5").put("height", "7"))
                .put("mug_11oz", new JSONObject().put("type", "mug").put("width", "8").put("height", "3"))
                .put("exp_shipping_up", new JSONObject().put("type", "giftbox"))
                .put("print_4x6", new JSONObject().put("width", "4").put("height", "6"));
        assertTrue(UpsellProductFactory.getInstance().loadProducts(catalog));
        // The deals flag starts cleared, so expedited shipping offers stay listed unless a test
        // sets it.
        MyDealsUpsellManager.getInstance().setDealsFlag(false);
    }

    /**
     * Builds an offer with a single product, titled by its SKU; the sale flag is passed as a
     * string or a number so both forms are tested.
     */
    private static JSONObject offer(String sku, Object sale) throws Exception {
        return new JSONObject().put("products", new JSONArray().put(sku)).put("item_title", sku).put("is_sale_status", sale);
    }

    private static List<String> listed() {
        List<String> skus = new ArrayList<>();
        for (UpsellProductFactory.UpsellOffer o : MyDealsUpsellManager.getInstance().getUpsellList()) {
            skus.add(o.getProducts().get(0).getSku());
        }
        return skus;
    }

    @Test
    public void offersOfUnsoldOrUnknownProductsAreLeftOutAndSaleIsTextOrNumber() throws Exception {
        // Trace: mug "1" is kept and flagged; print_4x6 (no type) is dropped; frame 1 is kept and
        // flagged; canvas (not in the catalog) is dropped; frame "0" is kept, not flagged.
        // Duplicate SKUs stay as separate offers.
        JSONArray offers = new JSONArray().put(offer("mug_11oz", "1")).put(offer("print_4x6", 1)).put(offer("frame_5x7", 1))
                .put(offer("canvas_8x10", 0)).put(offer("frame_5x7", "0"));
        MyDealsUpsellManager.getInstance().loadDealsList(new JSONObject().put("mydeals", offers));
        assertEquals(Arrays.asList("mug_11oz", "frame_5x7", "frame_5x7"), listed());
        List<UpsellProductFactory.UpsellOffer> list = MyDealsUpsellManager.getInstance().getUpsellList();
        assertTrue(list.get(0).isFlagged());
        assertTrue(list.get(1).isFlagged());
        assertFalse(list.get(2).isFlagged());

        // A list without offers empties the deals as well.
        MyDealsUpsellManager.getInstance().loadDealsList(new JSONObject());
        assertTrue(listed().isEmpty());
    }

    @Test
    public void productWhoseExcludedAddressListsNoStatesStillLoads() throws Exception {
        // The frame's exclude_address is an empty object; both products must still load.
        JSONObject catalog = new JSONObject()
                .put("frame_5x7", new JSONObject().put("type", "frame").put("width", "5").put("height", "7")
                        .put("exclude_address", new JSONObject()))
                .put("mug_11oz", new JSONObject().put("type", "mug").put("width", "8").put("height", "3"));
        assertTrue(UpsellProductFactory.getInstance().loadProducts(catalog));
        assertEquals("frame_5x7", UpsellProductFactory.getInstance().getProduct("frame_5x7").getSku());
        assertEquals("mug_11oz", UpsellProductFactory.getInstance().getProduct("mug_11oz").getSku());
    }

    @Test
    public void expeditedShippingOfferGoesOnlyWhileTheDealsFlagIsSet() throws Exception {
        JSONArray offers = new JSONArray().put(offer("exp_shipping_up", 0)).put(offer("exp_shipping_up", 0))
                .put(offer("frame_5x7", 0));
        MyDealsUpsellManager.getInstance().loadDealsList(new JSONObject().put("mydeals", offers));
        // With the flag cleared, nothing is removed and the call returns false; once the flag is
        // set, both expedited offers go and it returns true.
        assertFalse(MyDealsUpsellManager.getInstance().removeExpiredUpsells());
        assertEquals(3, listed().size());
        MyDealsUpsellManager.getInstance().setDealsFlag(true);
        assertTrue(MyDealsUpsellManager.getInstance().removeExpiredUpsells());
        assertEquals(Arrays.asList("frame_5x7"), listed());
    }

    @Test
    public void dealsCartKeepsItsOwnItemsPerEntryAndTheHostReplacesThem() {
        // The NORMAL group selects the order's own cart.
        MyDealsUpsellManager.getInstance().setGroup(DeeplinkUtils.NORMAL);
        MDCart normal = MDCart.getInstance();
        String guid = normal.getCartGuid();
        ArrayList<DealsManager.CartItemData> items = new ArrayList<>();
        for (String id : new String[]{"a", "b"}) {
            DealsManager.CartItemData d = new DealsManager.CartItemData();
            d.name = id;
            d.preview = "file:///preview/" + id + ".jpg";
            d.imageWidth = 1200;
            d.imageHeight = 1000;
            items.add(d);
        }
        assertTrue(DealsManager.getInstance().addCartItems(items));
        // A second batch holding only "b" leaves one item, so each call replaces the cart's items
        // instead of adding to them.
        assertTrue(DealsManager.getInstance().addCartItems(new ArrayList<>(items.subList(1, 2))));
        assertEquals(1, normal.getItemCount());
        MDCart.MDCartItem item = normal.findItemById("b");
        assertEquals("file:///preview/b.jpg", item.getPreview());
        // 1200 x 1000 is 1.2: wide, not square (the tolerance is 0.1).
        assertTrue(item.isWideAspect());
        assertFalse(item.isSquareAspect());
        // An empty batch is rejected and leaves the cart as it was.
        assertFalse(DealsManager.getInstance().addCartItems(new ArrayList<DealsManager.CartItemData>()));
        assertEquals(1, normal.getItemCount());

        // Deals opened from the drawer fill a cart of their own; the order's cart stays.
        MyDealsUpsellManager.getInstance().setGroup(DeeplinkUtils.DEALS_FROM_DRAWER);
        // The drawer group gets a separate, empty cart instance; switching back returns the same
        // normal cart and its id.
        assertNotSame(normal, MDCart.getInstance());
        assertEquals(0, MDCart.getInstance().getItemCount());
        MyDealsUpsellManager.getInstance().setGroup(DeeplinkUtils.NORMAL);
        assertSame(normal, MDCart.getInstance());
        assertEquals(guid, DealsManager.getInstance().getCartId());

        // Starting over gives a new, empty cart with a new id.
        DealsManager.getInstance().clearCart();
        assertEquals(0, MDCart.getInstance().getItemCount());
        assertNotEquals(guid, DealsManager.getInstance().getCartId());
    }

    @Test
    public void aDealsCartItemComesBackFromAParcelWithItsUpsellChoices() {
        MDCart.MDCartItem item = new MDCart.MDCartItem();
        item.setItemId("item1");
        item.setPhotoId("photo1", false);
        item.addUpsellingData("mug_11oz");
        // The upload screen keeps the decoded photo on the item while it uploads.
        item.getUploadInfo().setCachedBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it is rewound before the copy is
        // read.
        parcel.setDataPosition(0);
        MDCart.MDCartItem copy = MDCart.MDCartItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The photo id and upsell choices must survive the round trip.
        assertEquals("photo1", copy.getPhotoId());
        assertTrue(copy.getUpsellingData().contains("mug_11oz"));
    }

    @Test
    public void bannerUrlTakesTheDeviceSuffixAndItsSmartTopMargin() {
        UpsellProductFactory.UpsellOffer offer = new UpsellProductFactory.UpsellOffer();
        // The %@ placeholder takes the device suffix (here "_designer"). Each top margin is a
        // fraction of the real screen height, so 0.25 on a 1920 px screen gives 480.
        offer.setBackgroundUrl("https://cdn.example.com/frame%@.json?smart=true&normal_top_margin=0.25&s8_top_margin=0.25&ipad_top_margin=0.25");
        assertTrue(offer.getBackgroundUrl().startsWith("https://cdn.example.com/frame_designer.json?"));
        assertTrue(offer.isSmart());
        int height = (int) DeviceUtils.getRealScreenSize(RuntimeEnvironment.getApplication()).height;
        assertEquals((int) (0.25 * height), offer.getTopMargin());

        UpsellProductFactory.UpsellOffer broken = new UpsellProductFactory.UpsellOffer();
        // Margins that are not numbers turn smart mode off.
        broken.setBackgroundUrl("https://cdn.example.com/frame%@.json?smart=true&normal_top_margin=x&s8_top_margin=x&ipad_top_margin=x");
        assertFalse(broken.isSmart());
    }
}
