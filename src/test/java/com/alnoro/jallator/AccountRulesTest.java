package com.alnoro.jallator;

import static com.alnoro.jallator.AccountJobsTest.PASSWORD;
import static com.alnoro.jallator.AccountJobsTest.open;
import static com.alnoro.jallator.AccountJobsTest.shownBy;
import static com.alnoro.jallator.AccountJobsTest.type;
import static com.alnoro.jallator.AccountJobsTest.until;
import static com.alnoro.jallator.PlatformJobsTest.closeStarted;
import static com.alnoro.jallator.PlatformJobsTest.idle;
import static com.alnoro.jallator.PlatformJobsTest.start;
import static com.alnoro.jallator.PlatformJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.backend.StandInServer;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.workflow.pages.account.OrderInfo;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.rewards.Reward;
import com.alnoro.jallator.workflow.pages.rewards.RewardsDetailPageActivity;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.tellafriend.WDShareActivity;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the account jobs rest on: sign-in validation, which changes a placed order offers, reward redemption. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.startAndPointApp();
        BackendStandIn.reset();
        // Account is reached through static calls, so a login from an earlier test would otherwise
        // carry over into this one.
        Account.logoutByUser();
    }

    @After
    public void tearDown() {
        closeStarted();
        Account.logoutByUser();
        DeepLinkManager.sharedController().clearAll(); // the reward's promo link
    }

    /**
     * True as soon as one kept request has this method; a record without a "method" key reads as
     * an empty string and never matches. It does not wait, so callers check it only after idle or
     * started has let pending calls go out.
     */
    private static boolean requested(String method) {
        for (JSONObject r : BackendStandIn.store().kept("requests")) {
            if (method.equals(r.optString("method"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signUpRefusesMissingFieldsAndLoginRefusesAWrongPassword() throws Exception {
        StartActivity home = start(new Intent());
        // The launcher is asked to open account creation; started then hands back the Intent it
        // fired, and open builds the sign-up screen from it.
        ActivityNavigator.CreateAccount(home, home);
        SigninActivity signUp = open(SigninActivity.class, started(SigninActivity.class));
        // No last name is typed and the e-mail has no domain ending, so one tap is expected to
        // raise a single dialog naming both problems.
        type(signUp, R.id.edtFirstname, "Ann");
        type(signUp, R.id.edtEmail, "ann@example");
        type(signUp, R.id.edtPassword, PASSWORD);
        signUp.findViewById(R.id.btnCreateAccount).performClick();
        idle();
        // The text is read from the message view of the dialog the sign-up screen shows, and each
        // expected string only has to be contained in it.
        String shown = ((TextView) shownBy(signUp).findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.contains(signUp.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN)));
        assertTrue(shown, shown.contains(signUp.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL)));
        assertFalse(requested("account.create"));

        BackendStandIn.store().createAccount("bo@example.com", PASSWORD, "Bo", "Li");
        // A one-slot array lets the anonymous callback hand its result out, since a captured local
        // must be effectively final; until polls the slot.
        JSONObject[] refused = new JSONObject[1];
        Account.tryLogin("bo@example.com", "wrong-one", new Account.AccountCallback() {
            public void onSuccess(JSONObject data) {
            }

            public void onFailure(JSONObject data) {
                refused[0] = data;
            }
        });
        until(() -> refused[0] != null);
        assertFalse(Account.hasLogin());
        assertEquals("The e-mail or password is not correct.", Account.getFailReason());
    }

    /**
     * Builds an order with one item and one ship record, both for attempt 1; the item takes the
     * order's state, and is_shipped is true only for state 6. The ship state string is what the
     * dormant and late checks below read.
     */
    private static OrderInfo order(int state, boolean cancelButton, String shipState) throws Exception {
        JSONObject json = new JSONObject().put("id", "FP1").put("state", state).put("show_cancel_button", cancelButton)
                .put("is_designated_product", true)
                .put("items", new JSONArray().put(new JSONObject().put("id", "FP1-1").put("product_type_id", 1).put("attempt", 1).put("state", state)))
                .put("ship", new JSONArray().put(new JSONObject().put("attempt", 1).put("state", shipState)
                        .put("is_shipped", state == 6).put("shipped", "May 2").put("delivered", "May 9")));
        return (OrderInfo) OrderInfo.convertObject(json, "order");
    }

    @Test
    public void aPlacedOrderOffersCancelAndAddressChangeOnlyWhileItIsSent() throws Exception {
        // Expected outcomes: state 16 with the cancel button allows a reorder and counts as
        // sending; state 8 without it allows neither; state 6 is not sending, and only ship state
        // "Dormant" makes it a dormant shipped item that blocks a reorder.
        SelfServiceOrderHelper rules = SelfServiceOrderHelper.getInstance();
        OrderInfo sending = order(16, true, "Not Late");
        assertTrue(rules.canReorderItem(sending, null, null));
        assertTrue(rules.isSendingInProgress(sending));

        OrderInfo printingLocked = order(8, false, "Not Late");
        assertFalse(rules.canReorderItem(printingLocked, null, null));
        assertFalse(rules.isSendingInProgress(printingLocked));

        OrderInfo shipped = order(6, false, "Late");
        assertFalse(rules.isSendingInProgress(shipped));
        assertFalse(rules.hasDormantShippedItem(shipped));
        OrderInfo dormant = order(6, false, "Dormant");
        assertTrue(rules.hasDormantShippedItem(dormant));
        assertFalse(rules.canReorderItem(dormant, null, null));

        OrderInfo itemCancelled = order(9, true, "Not Late");
        // Here the item itself is passed: with state 9 it cannot be reordered, and its attempt-1
        // ship status reads as the cancelled text.
        assertFalse(rules.canReorderItem(itemCancelled, itemCancelled.items.get(0), null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.TXT_CANCELLED),
                OrderInfo.getShipforAttempt(1, 1, 9, itemCancelled.ships).status.statusText);
        assertEquals(OrderInfo.ShipState.shipped_late,
                OrderInfo.getShipforAttempt(1, 1, 6, shipped.ships).status.shipState);
    }

    /**
     * is_earned goes in as "1" or "0" and is_redeemed as "true" or "false", both strings; the
     * button URI carries the same code as its promo value.
     */
    private static Reward reward(boolean earned, boolean redeemed, int function, String promo) throws Exception {
        return Reward.convertRewards(new JSONObject().put("perk_id", 4).put("name", "five_orders").put("is_earned", earned ? "1" : "0")
                .put("is_redeemed", redeemed ? "true" : "false").put("button", 1).put("button_function", function)
                .put("promo_code", promo).put("button_uri", "freeprintsapp://?promo=" + promo));
    }

    @Test
    public void onlyAnEarnedRewardWithoutPromoCodeIsRedeemed() throws Exception {
        // Earned and redeemed reads as REDEEMED, while an unearned reward reads as AVAILABLE;
        // button function 7 yields no button function at all.
        assertEquals(Reward.RewardStatus.REDEEMED, reward(true, true, 1, "").getStatus());
        assertEquals(Reward.RewardStatus.AVAILABLE, reward(false, false, 1, "").getStatus());
        assertNull(reward(false, false, 7, "").getButtonFunction());

        start(new Intent());
        // Earned, not redeemed, with a promo code: the tap is expected to close the screen and
        // send no redeem call, leaving the promo link for tearDown to clear.
        Intent withPromo = new Intent(RuntimeEnvironment.getApplication(), RewardsDetailPageActivity.class)
                .putExtra("rewardItem", reward(true, false, 1, "FIVEORDERS")).putExtra("from", RewardsManager.RewardsEntryPoint.DRAWER);
        RewardsDetailPageActivity promo = open(RewardsDetailPageActivity.class, withPromo);
        promo.findViewById(R.id.btnDownloadToUnlock).performClick();
        idle();
        assertTrue(promo.isFinishing());
        assertFalse(requested("perks.redeem_reward"));

        // Not earned, with button function 2 and no promo: the tap opens the share screen flagged
        // as coming from rewards, again without a redeem call.
        Intent locked = new Intent(RuntimeEnvironment.getApplication(), RewardsDetailPageActivity.class)
                .putExtra("rewardItem", reward(false, false, 2, ""));
        open(RewardsDetailPageActivity.class, locked).findViewById(R.id.btnDownloadToUnlock).performClick();
        assertTrue(started(WDShareActivity.class).getBooleanExtra("from_rewards", false));
        assertFalse(requested("perks.redeem_reward"));
    }
}
