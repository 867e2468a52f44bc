/*
 * Checks three checkout rules: which shared handler CheckoutFactory hands out for each
 * CheckoutType, which card fields CheckoutBase.getBaseCCParamters puts in a request, and that
 * several checkouts waiting on BrainTreeDeviceData are all called back. Each test calls static
 * methods directly, with no activity or backend involved.
 */
package com.alnoro.jallator.workflow.pages.payment.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CheckoutType;
import com.zalrolix.ui.BrainTreeDeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Checkout branch selection and the card fields a checkout request carries. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutRulesTest {

    @Test
    public void eachCheckoutTypeGetsItsOwnSharedFlow() {
        // Each assertion pairs a type with the class its handler must be an instance of; the pairs
        // are fixed by the factory, so a changed mapping fails here.
        assertTrue(CheckoutFactory.getCheckoutFactory(CheckoutType.PRECHECK) instanceof PreCheckoutFlow);
        assertTrue(CheckoutFactory.getCheckoutFactory(CheckoutType.NORMAL) instanceof StandardCheckout);
        assertTrue(CheckoutFactory.getCheckoutFactory(CheckoutType.UPSELL) instanceof ReorderCheckout);
        assertTrue(CheckoutFactory.getCheckoutFactory(CheckoutType.UPSELL_ASK_PRICE) instanceof NewOrderCheckout);
        assertTrue(CheckoutFactory.getCheckoutFactory(CheckoutType.HOLIDAY_CARD) instanceof DefaultPaymentHandler);
        assertTrue(CheckoutFactory.getCheckoutFactory(CheckoutType.SELF_INK_STAMP) instanceof HolidayCheckout);
        assertTrue(CheckoutFactory.getCheckoutFactory(CheckoutType.UPDATE_CART) instanceof UpdateCartCheckoutFlow);
        // Two calls for the same type must return the identical object, so every caller of one
        // checkout type shares one handler and any state it holds.
        assertSame(CheckoutFactory.getCheckoutFactory(CheckoutType.NORMAL), CheckoutFactory.getCheckoutFactory(CheckoutType.NORMAL));
    }

    @Test
    public void cardFieldsAreSentOnlyWhenTheCardIsCharged() {
        // With the third argument false, the card number, expiry, "1" for remembered_for_user and
        // a recharge_agreement_id key all appear in the map.
        HashMap<String, String> charged = CheckoutBase.getBaseCCParamters("cc", "123", false, "4111111111111111", "12/2030", true, false, true);
        assertEquals("cc", charged.get("rdoPaymentOption"));
        assertEquals("4111111111111111", charged.get("cc_num"));
        assertEquals("12/2030", charged.get("cc_exp"));
        assertEquals("1", charged.get("remembered_for_user"));
        assertTrue(charged.containsKey("recharge_agreement_id"));

        // Only the third argument changes from the call above, and it alone removes all four card
        // fields.
        HashMap<String, String> zeroTotal = CheckoutBase.getBaseCCParamters("cc", "123", true, "4111111111111111", "12/2030", true, false, true);
        assertFalse(zeroTotal.containsKey("cc_num"));
        assertFalse(zeroTotal.containsKey("cc_exp"));
        assertFalse(zeroTotal.containsKey("remembered_for_user"));
        assertFalse(zeroTotal.containsKey("recharge_agreement_id"));
    }

    @Test
    public void twoCheckoutsWaitingForTheDeviceDataAreBothCalledBack() throws InterruptedException {
        // The order asks for device data, and none comes: each waiting checkout goes on after 10 s.
        BrainTreeDeviceData.setEnableCollectDeviceData(true);
        // The try/finally puts the static collection flag back to false, so later tests do not
        // start waiting for device data.
        try {
            List<String> called = new ArrayList<>();
            BrainTreeDeviceData.waitDeviceData(() -> called.add("first"));
            BrainTreeDeviceData.waitDeviceData(() -> called.add("second"));
            // The 15 s limit leaves 5 s beyond the 10 s wait the comment above describes; each
            // round both sleeps in real time and advances the paused main looper by the same 100
            // ms, so the callbacks can run whichever clock the wait goes by.
            long end = System.currentTimeMillis() + 15_000;
            while (called.size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // Both callbacks must have run, in the order they were registered.
            assertEquals(Arrays.asList("first", "second"), called);
        } finally {
            BrainTreeDeviceData.setEnableCollectDeviceData(false);
        }
    }
}
