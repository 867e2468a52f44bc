package com.zalrolix.screens.mydeals.upsell;

import static com.alnoro.jallator.PlatformJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.jallator.workflow.pages.CheckoutFlowTest;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.PTHolidayCardShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.stamp.finalize.PTSelfInkStampShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.AppNavigator;
import com.zalrolix.DealsManager;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardUploadActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookPCUActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/**
 * J31 (add-on offer), J32 (greeting cards) and J33 (self-inking stamp): the offer the app makes after an order
 * placed through it, and the screens as the app opens them, with the backend stand-in (also the holiday-card host).
 */
@RunWith(RobolectricTestRunner.class)
public class PostOrderOffersJobsTest {
    private final boolean[] checkoutAsked = {false};
    private ShippingAddress address;

    @Before
    public void setUp() throws Exception {
        // The holiday-card offers run in the US edition (MDHolidayCardActivity closes in DE, FR...).
        AppContext.setCountry(Country.COUNTRY_US);
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        address = new ShippingAddress();
        address.setFirstName("Ann");
        address.setLastName("Lee");
        address.setAddress1("1 Main St");
        address.setCity("Springfield");
        address.setState("IL");
        address.setZipCode("62701");
        // An earlier order's deals end as its confirmation ends them (a deals cart made later would drop the address);
        // then, as UpsellFlow hands the deals its listener and the customer's address.
        DealsManager.getInstance().resetAll();
        MyDealsUpsellManager.getInstance().setShippingAddress(address);
        AppNavigator.setMyDealsStatusListener(new AppNavigator.NavigationListener() {
            @Override
            public void onNavigationResult(AppNavigator.NavigationSource source, AppNavigator.NavigationResult result) {
            }

            @Override
            public void onDealsClosed(FragmentActivity activity) {
            }

            @Override
            public void onEditAddress(boolean continueUpsell) {
                checkoutAsked[0] = true;
            }

            @Override
            public void onUpsellTracked(ProductType upsellType, MyDealsSource upsellSource, boolean dealsShown, UpsellSource entrySource) {
            }
        });
    }


    static Intent started(Class<?> screen) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        fail(screen.getSimpleName() + " was not started");
        return null;
    }

    @Test
    public void j31_photoBookOfferAfterAnOrderOpensItsStoreAndReportsTheChoice() throws Exception {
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
    public void j32_cardIsPersonalizedUploadedAndPricedByTheDesignServer() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MDHolidayCardActivity.class)
                .putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
        MDHolidayCardActivity cards = Robolectric.buildActivity(MDHolidayCardActivity.class, open).setup().get();
        idle();
        LinearLayout list = cards.findViewById(R.id.holiday_card_list);
        assertEquals(2, list.getChildCount());

        list.getChildAt(0).performClick();
        idle();
        assertEquals(1, BackendStandIn.store().kept("hc_carts").size());
        // The photo picker hands the card a photo on the device.
        File photo = File.createTempFile("card", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        }
        MDHolidayCardCart.getInstance().updatePhoto("hc_joy", photo.getPath(), null, photo.getPath(), null);
        cards.findViewById(R.id.personalize_next_button).performClick();
        idle();

        Intent upload = started(MDHolidayCardUploadActivity.class);
        Robolectric.buildActivity(MDHolidayCardUploadActivity.class, upload).setup();
        for (int i = 0; i < 10 && !checkoutAsked[0]; i++) {
            idle();
        }
        assertTrue(checkoutAsked[0]);
        assertEquals(1, BackendStandIn.store().kept("hc_uploads").size());

        MDHolidayCardCart.getInstance().putShippingAddress(address);
        PTHolidayCardShoppingCartActivity cart = Robolectric.buildActivity(PTHolidayCardShoppingCartActivity.class).setup().get();
        idle();
        TextView total = cart.findViewById(AppResources.Ids.total_price_text);
        assertEquals(RegionUtils.getRegionPrice(19.9f), total.getText().toString());
    }

    @Test
    public void j33_stampIsDesignedFromTheAddressAndPricedByTheDesignServer() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MDSelfInkStampActivity.class)
                .putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
        MDSelfInkStampActivity stamp = Robolectric.buildActivity(MDSelfInkStampActivity.class, open).setup().get();
        idle();
        assertEquals(1, ((Spinner) stamp.findViewById(R.id.stamp_design_spinner)).getCount());
        assertEquals("Ann Lee", ((EditText) stamp.findViewById(R.id.stamp_line1)).getText().toString());
        assertEquals("Springfield, IL 62701", ((EditText) stamp.findViewById(R.id.stamp_line3)).getText().toString());

        stamp.findViewById(R.id.stamp_add_button).performClick();
        assertTrue(checkoutAsked[0]);
        MDSelfInkStampCart.CardItem item = MDSelfInkStampCart.getInstance().getCurrentItem();
        assertEquals("stamp_classic", item.getTemplateId());
        assertEquals("1 Main St", item.getContent().getJSONArray("lines").getString(1));

        MDSelfInkStampCart.getInstance().setAddressList(Collections.singletonList(address));
        PTSelfInkStampShoppingCartActivity cart = Robolectric.buildActivity(PTSelfInkStampShoppingCartActivity.class).setup().get();
        idle();
        TextView total = cart.findViewById(AppResources.Ids.total_text);
        assertEquals(RegionUtils.getRegionPrice(24.99f), total.getText().toString());
        JSONObject priced = null;
        for (JSONObject r : BackendStandIn.store().kept("requests")) {
            if ("prints.get_price".equals(r.optString("method")) && "stamp".equals(r.getJSONObject("params").optString("product"))) {
                priced = r.getJSONObject("params");
            }
        }
        assertEquals("stamp_classic", priced.getString("design_id"));
    }
}
