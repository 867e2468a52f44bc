package com.zalrolix.screens.mydeals.upsell;

import static com.alnoro.jallator.PlatformJobsTest.idle;
import static com.alnoro.jallator.PlatformJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.jallator.workflow.pages.CheckoutFlowTest;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.PTHolidayCardShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.upsell.stamp.finalize.PTSelfInkStampShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.zalrolix.DealsManager;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardUploadActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDFullScreenImageActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookPCUActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The add-on offer, the greeting cards and the self-inking stamp: the offer the app makes after an order
 * placed through it, and the screens as the app opens them, with the backend stand-in (also the holiday-card host).
 */
@RunWith(RobolectricTestRunner.class)
public class PostOrderOffersJobsTest {

    @Before
    public void setUp() throws Exception {
        // The holiday-card offers run in the US edition (MDHolidayCardActivity closes in DE, FR...).
        AppContext.setCountry(Country.COUNTRY_US);
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        // An earlier order's deals end as its confirmation ends them (a deals cart made later would drop the address).
        DealsManager.getInstance().resetAll();
    }

    @After
    public void tearDown() throws Exception {
        CheckoutFlowTest.addressesStored();
    }

    @Test
    public void photoBookOfferAfterAnOrderOpensItsStoreAndReportsTheChoice() throws Exception {
        // An order of two photos placed through the app is offered the photo book (deals.json's post_upsell).
        Intent offer = CheckoutFlowTest.orderThroughTheApp(2);
        assertEquals(PhotoBookPCUActivity.class.getName(), offer.getComponent().getClassName());
        PhotoBookPCUActivity pcu = Robolectric.buildActivity(PhotoBookPCUActivity.class, offer).setup().get();
        idle();
        pcu.findViewById(AppResources.Ids.goButton).performClick();
        idle();
        // Accepted: the photo book store opens and the choice reaches the backend.
        Intent store = shadowOf(pcu).getNextStartedActivity();
        assertEquals(new JSONObject(BackendStandIn.data("deals.json")).getJSONObject("products").getJSONObject("photobook_pcu")
                .getJSONObject("assets").getString("external_url"), store.getDataString());
        java.util.List<String> choices = new java.util.ArrayList<>();
        for (JSONObject r : BackendStandIn.store().kept("customer.update_pca_choice_event")) {
            choices.add(r.optString("choice"));
        }
        assertTrue(choices.toString(), choices.contains("SEEN") && choices.contains("VIEWINSTORE"));
        assertTrue(pcu.isFinishing());
    }

    @Test
    public void cardsOfferedAfterAnOrderArePersonalizedUploadedPricedAndOrdered() throws Exception {
        // An order of three photos placed through the app is offered greeting cards (first seen): their welcome opens the designs.
        MDCardCacheManager.getInstance().setPCUShown(false);
        Intent offer = CheckoutFlowTest.orderThroughTheApp(3);
        MDFullScreenImageActivity welcome = Robolectric.buildActivity(MDFullScreenImageActivity.class, offer).setup().get();
        idle();
        welcome.findViewById(R.id.action_button).performClick();
        MDHolidayCardActivity cards = Robolectric.buildActivity(MDHolidayCardActivity.class, started(MDHolidayCardActivity.class)).setup().get();
        idle();
        LinearLayout list = cards.findViewById(R.id.holiday_card_list);
        assertEquals(2, list.getChildCount());

        list.getChildAt(0).performClick();
        idle();
        assertEquals(1, BackendStandIn.store().kept("hc_carts").size());
        // The photo picker hands the card a photo on the device, as a file:// uri.
        File photo = File.createTempFile("card", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        }
        MDHolidayCardCart.getInstance().updatePhoto("hc_joy", "file://" + photo.getPath(), null, "file://" + photo.getPath(), null);
        cards.findViewById(R.id.personalize_next_button).performClick();
        idle();

        // Uploaded, the cards go to their own cart (the customer's address), priced by the design server, and are paid.
        Robolectric.buildActivity(MDHolidayCardUploadActivity.class, started(MDHolidayCardUploadActivity.class)).setup();
        PTHolidayCardShoppingCartActivity cart = Robolectric.buildActivity(PTHolidayCardShoppingCartActivity.class,
                started(PTHolidayCardShoppingCartActivity.class)).setup().get();
        idle();
        assertEquals(1, BackendStandIn.store().kept("hc_uploads").size());
        assertEquals(RegionUtils.getRegionPrice(19.9f), ((TextView) cart.findViewById(AppResources.Ids.total_price_text)).getText().toString());
        // Expedited shipping is offered at what it adds to the standard one: the stand-in's 9.99 over 0, cents kept.
        assertEquals("+" + RegionUtils.getRegionPrice(9.99f), ((TextView) cart.findViewById(AppResources.Ids.expedited_price_text)).getText().toString());
        cart.findViewById(R.id.continue_button).performClick();
        CheckoutFlowTest.payWithTestCard(started(PaymentActivity.class), "hc_orders");
        JSONObject order = BackendStandIn.store().kept("hc_orders").get(0);
        assertEquals("holiday_card", order.getString("product"));
        assertEquals(19.9, order.getDouble("total"), 0.001);
    }

    @Test
    public void stampOfferedAfterAnOrderIsDesignedFromTheAddressPricedAndOrdered() throws Exception {
        // An order of four photos placed through the app is offered the address stamp: its designer opens.
        Intent offer = CheckoutFlowTest.orderThroughTheApp(4);
        MDSelfInkStampActivity stamp = Robolectric.buildActivity(MDSelfInkStampActivity.class, offer).setup().get();
        idle();
        assertEquals(1, ((Spinner) stamp.findViewById(R.id.stamp_design_spinner)).getCount());

        stamp.findViewById(R.id.stamp_add_button).performClick();
        MDSelfInkStampCart.CardItem item = MDSelfInkStampCart.getInstance().getCurrentItem();
        assertEquals("stamp_classic", item.getTemplateId());

        // The stamp's own cart ships to the customer's address, priced by the design server, and is paid.
        PTSelfInkStampShoppingCartActivity cart = Robolectric.buildActivity(PTSelfInkStampShoppingCartActivity.class,
                started(PTSelfInkStampShoppingCartActivity.class)).setup().get();
        idle();
        assertEquals(RegionUtils.getRegionPrice(24.99f), ((TextView) cart.findViewById(AppResources.Ids.total_text)).getText().toString());
        cart.findViewById(AppResources.Ids.checkout_button).performClick();
        CheckoutFlowTest.payWithTestCard(started(PaymentActivity.class), "hc_orders");
        JSONObject order = BackendStandIn.store().kept("hc_orders").get(0);
        assertEquals("stamp", order.getString("product"));
        assertEquals("stamp_classic", order.getJSONArray("items").getJSONObject(0).getString("design"));
    }
}
