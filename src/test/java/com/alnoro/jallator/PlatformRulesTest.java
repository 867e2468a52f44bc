/*
 * Robolectric tests that drive the app's deep-link, promo and push singletons directly and check
 * the rules they keep: which partner's link may replace a held promo, how a used deep-link promo
 * is cleared, when the launch promo overlay is eligible, and which route a push takes. Each test
 * starts with the local server running and the customer signed out, and borrows PlatformJobsTest's
 * helpers to start activities and to read the intents they start. The singletons outlive a test,
 * so tearDown clears every link, promo and overlay they hold.
 */
package com.alnoro.jallator;

import static com.alnoro.jallator.PlatformJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alnoro.backend.StandInServer;
import com.alnoro.jallator.DeepLinkManager.DeepLinkSource;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.utilities.networking.PromoCodeController;
import com.alnoro.jallator.utilities.networking.PromoManager;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The rules the launch overlay, pushes and deep links rest on: deep-link parsing and partner priority, promo overlay gating, push routing. */
@RunWith(RobolectricTestRunner.class)
public class PlatformRulesTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.startAndPointApp();
        // The push test relies on this: a shipped-order push opens sign-in only for a customer who
        // is signed out.
        Account.logoutByUser();
        PlatformJobsTest.dropStaleReceivers();
    }

    /** The app's singletons outlive a test: leave no link, promo or overlay behind. */
    @After
    public void tearDown() {
        // Activities started through PlatformJobsTest are closed first, before the singletons they
        // used are emptied.
        PlatformJobsTest.closeStarted();
        DeepLinkManager.sharedController().clearAll();
        DeepLinkManager.sharedController().clearAttribution();
        PromoCodeController.sharedController().clear();
        PromoOverlayManager.getInstance().clearPromoOverlay();
    }

    @Test
    public void deepLinkOfALowerRankedPartnerIsRefused() {
        DeepLinkManager links = DeepLinkManager.sharedController();
        // Both the link and its attribution are cleared so that the ranking below starts with no
        // partner holding the promo.
        links.clearAll();
        links.clearAttribution();
        links.handleDeepLink("fptilesapp://open?jump=orderhistory&promo=OPEN5", DeepLinkSource.OTHERS);
        assertEquals("OPEN5", links.getPromoCode());
        assertEquals(DeepLinkManager.TYPE_ORDER_HISTORY, links.getJumpType());
        // A link with no jump and no promo leaves the held promo as it was.
        links.handleDeepLink("fptilesapp://open?unknown=1", DeepLinkSource.OTHERS);
        assertEquals("OPEN5", links.getPromoCode());

        // The assertions fix the ranking: a FACEBOOK link replaces the OTHERS promo OPEN5, BRANCH
        // and APPSFLYER links are then refused while FB10 is held, and a later FACEBOOK link
        // replaces FB10 with FB40, so a link of equal rank wins.
        links.handleDeepLink("fptilesapp://open?promo=FB10&utm_source=facebook", DeepLinkSource.FACEBOOK);
        assertEquals("FB10", links.getPromoCode());
        links.handleDeepLink("fptilesapp://open?promo=BR20&utm_source=branch", DeepLinkSource.BRANCH);
        assertEquals("FB10", links.getPromoCode());
        links.handleDeepLink("fptilesapp://open?promo=AF30&media_source=Facebook_Ads", DeepLinkSource.APPSFLYER);
        assertEquals("FB10", links.getPromoCode());
        links.handleDeepLink("fptilesapp://open?promo=FB40", DeepLinkSource.FACEBOOK);
        assertEquals("FB40", links.getPromoCode());
    }

    @Test
    public void cartAnswerOfAUsedDeepLinkPromoAfterALinkWithoutPromo() {
        DeepLinkManager links = DeepLinkManager.sharedController();
        // The link sets a jump but no promo; the promo answer below must still be handled.
        links.handleDeepLink("fptilesapp://open?jump=orderhistory", DeepLinkSource.OTHERS);
        PromoManager promos = new PromoManager();
        promos.applyPromoCodes();
        // The price answer reports the deep-link promo used (error 5, "deeplink"): handled, nothing throws.
        assertEquals(0, promos.updatePromoStatus(5, "deeplink"));
        // After the used promo is reported, the code is the empty string, not null.
        assertEquals("", links.currentPromoCode);
    }

    /**
     * Builds a launch answer whose overlay runs from start to end, given as "yyyy-MM-dd HH:mm:ss";
     * ts is the current time in seconds (milliseconds / 1000), and valid_window is in hours, 0
     * meaning no window.
     */
    private static JSONObject launchAnswer(String promo, String start, String end, int validWindow) throws Exception {
        return new JSONObject().put("result", true).put("ts", System.currentTimeMillis() / 1000)
                .put("promo_overlay_info", new JSONObject().put("promo", promo).put("url", "http://127.0.0.1/po/" + promo)
                        .put("start", start).put("end", end).put("valid_window", validWindow)
                        .put("first_launch", 0).put("new_customer", 1));
    }

    @Test
    public void promoOverlayIsOfferedInsideItsPeriodAndValidWindowOnly() throws Exception {
        PromoOverlayManager overlay = PromoOverlayManager.getInstance();
        overlay.clearPromoOverlay();
        // The period 2024 to 2099 contains now and there is no window, so the overlay is eligible.
        assertTrue(overlay.handlePromoResponse(launchAnswer("NOW10", "2024-01-01 00:00:00", "2099-12-31 23:59:59", 0)));
        assertTrue(overlay.isEligibleForOverlay());
        // A later answer replaces the earlier one; this period ended in 2020, so eligibility is
        // lost.
        overlay.handlePromoResponse(launchAnswer("OLD10", "2020-01-01 00:00:00", "2020-02-01 00:00:00", 0));
        assertFalse(overlay.isEligibleForOverlay());

        // A 48-hour window counts from the overlay's first showing.
        overlay.handlePromoResponse(launchAnswer("WIN48", "2024-01-01 00:00:00", "2099-12-31 23:59:59", 48));
        // 47 × 3,600,000 ms is 47 hours before now, inside the 48-hour window; at 49 hours the
        // window has closed.
        overlay.setPopupTimestamp(new Date(System.currentTimeMillis() - 47 * 3600_000L));
        assertTrue(overlay.isEligibleForOverlay());
        overlay.setPopupTimestamp(new Date(System.currentTimeMillis() - 49 * 3600_000L));
        assertFalse(overlay.isEligibleForOverlay());

        // A pending deep-link promo holds the overlay back.
        overlay.handlePromoResponse(launchAnswer("NOW10", "2024-01-01 00:00:00", "2099-12-31 23:59:59", 0));
        // The shown flag is reset so that hasShownPromo stays false only if maybeShowPromo
        // refuses.
        overlay.setPromoShown(false);
        DeepLinkManager.sharedController().handleDeepLink("fptilesapp://open?promo=LINK5", DeepLinkSource.OTHERS);
        overlay.maybeShowPromo(PlatformJobsTest.start(new Intent()));
        assertFalse(overlay.hasShownPromo());
    }

    @Test
    public void pushPayloadTakesItsFirstMatchingRoute() throws Exception {
        StartActivity home = PlatformJobsTest.start(new Intent());
        // StartActivity's own launches are dropped here, so the assertNull below sees only what
        // the push opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // A promo code wins over a link in the same push: kept for the cart, nothing opens.
        GCMIntentService.processLastPushinPO(home, new JSONObject().put("msg_id", "p1").put("promo_code", "PUSH5")
                .put("push_uri", "fptilesapp://open?jump=signin"), "5% off");
        assertEquals("PUSH5", PromoCodeController.sharedController().getPromoCode());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A shipped order for a signed-out customer opens sign-in, forwarding to the order.
        GCMIntentService.processLastPushinPO(home, new JSONObject().put("msg_id", "p2").put("type", "ShipConfirmation")
                .put("order_id", "FP9"), "Shipped");
        Intent signin = started(SigninActivity.class);
        assertEquals("FP9", signin.getStringExtra("orderId"));
        assertEquals("workflow.pages.account.OrderSummaryActivity", signin.getStringExtra("ForwardPage"));
    }
}
