/*
 * Checks cart rules under Robolectric against the shared Cart singleton, which setUp empties
 * before every test. One test feeds a hand-built price answer through CartOrderInfo and checks its
 * lines, totals and upsell order. Another drives PromoCodeDialog through three entries whose
 * listener calls pile up in one list. The last drives QuantityPickerDialog through pickQuantity
 * and judges whether a confirmation dialog replaced the picker.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.TileProjectRulesTest;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.jallator.workflow.pages.selectsize.QuantityPickerDialog;
import com.alnoro.jallator.workflow.pages.selectsize.SelectSizeActivity;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Rules the cart rests on: totals read from a price answer, promo code entry, quantity limits. */
@RunWith(RobolectricTestRunner.class)
public class CartRulesTest {

    @Before
    public void setUp() {
        // The cart is process-wide, so a promo code or item left by an earlier test would change
        // these assertions; resetting first gives each test an empty cart.
        Cart.getInstance().resetCart();
    }

    @Test
    public void priceAnswerGivesLinesTotalsAndUpsellOrder() throws Exception {
        // The first line, 2 at 15 each, has its whole amount of 30 covered by a voucher of 30, and
        // the second is discounted from 15 to 11.25; upsell "b" is listed before "a" although its
        // order is higher.
        JSONObject answer = new JSONObject("{\"result\":true,\"orderInfo\":{"
                + "\"items\":[{\"qty\":2,\"price\":15,\"discount_price\":0,\"amount\":30,\"discount_amount\":0,\"voucher\":30,\"caption\":\"Classic 8x8 in\"},"
                + "{\"qty\":1,\"price\":15,\"discount_price\":11.25,\"amount\":15,\"discount_amount\":11.25,\"voucher\":3.75}],"
                + "\"subtotal\":11.25,\"subtotal_without_code\":45,\"shipping\":4.99,\"shipping_without_code\":4.99,\"tax\":1,\"total\":17.24,"
                + "\"upsellings\":{\"b\":{\"title\":\"B\",\"order\":2},\"a\":{\"title\":\"A\",\"order\":1,\"disabled\":true,\"upselling_group\":\"shipping\"}}}}");
        CartOrderInfo info = new CartOrderInfo();
        CartOrderInfo.convertResponseToOrderInfo(answer, info, true);

        assertEquals(2, info.items.size());
        CartOrderItem free = info.items.get(0);
        assertTrue(free.isFree);
        assertEquals(2, free.qty);
        assertEquals("Classic 8x8 in", free.caption);
        // The free line is expected to carry its freeness only in isFree, not in its productType.
        assertFalse(free.productType.contains("Free"));
        assertFalse(info.items.get(1).isFree);
        assertEquals(11.25f, info.items.get(1).discountAmount, 0.001f);
        // totalWithoutCode is derived: subtotal and shipping without code plus tax
        assertEquals(45f + 4.99f + 1f, info.totalWithoutCode, 0.001f);
        // Unlike totalWithoutCode, which comes to 45 + 4.99 + 1 = 50.99, total is taken as given.
        assertEquals(17.24f, info.total, 0.001f);
        // upsellings sorted by their order; "disabled" stored inverted
        assertEquals("a", info.upsellings.get(0).upsellingId);
        assertFalse(info.upsellings.get(0).enabled);
        assertTrue(info.upsellings.get(1).enabled);
        // Only upsell "a" has upselling_group "shipping", so the group lookup returns one entry.
        assertEquals(1, info.getUpsellingsByGroup("shipping").size());
    }

    /**
     * Shows a promo dialog on host and returns it once the main looper has run, so its view
     * exists; each listener call appends its flag to told, which the caller shares across dialogs.
     */
    private PromoCodeDialog showPromoDialog(FragmentActivity host, boolean hasCode, List<Boolean> told) {
        PromoCodeDialog dialog = new PromoCodeDialog();
        Bundle args = new Bundle();
        args.putSerializable("OrderSummary", new CartOrderInfo());
        // With hasPromoCode true, the same button removes the stored code instead of applying
        // typed text.
        args.putBoolean("hasPromoCode", hasCode);
        dialog.setArguments(args);
        dialog.listener = told::add;
        dialog.show(host.getSupportFragmentManager(), "PromoCodeDialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void promoCodeDialogAppliesTrimmedCodesIgnoresBlankOnesAndRemoves() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Boolean> told = new ArrayList<>();

        PromoCodeDialog blank = showPromoDialog(host, false, told);
        ((EditText) blank.getView().findViewById(R.id.text_promo_code)).setText("   ");
        blank.getView().findViewById(R.id.btnEnterPromoCode).performClick();
        // Whitespace-only text trims to empty, so the listener is not called and no code reaches
        // the cart.
        assertTrue(told.isEmpty());
        assertTrue(Cart.getInstance().getPromoCode() == null || Cart.getInstance().getPromoCode().isEmpty());

        PromoCodeDialog apply = showPromoDialog(host, false, told);
        ((EditText) apply.getView().findViewById(R.id.text_promo_code)).setText(" FIRST15 ");
        apply.getView().findViewById(R.id.btnEnterPromoCode).performClick();
        assertEquals("FIRST15", Cart.getInstance().getPromoCode());
        // told is shared across the three dialogs, so counts accumulate: 1 after applying, 2 after
        // removing.
        assertEquals(1, told.size());

        PromoCodeDialog remove = showPromoDialog(host, true, told);
        remove.getView().findViewById(R.id.btnEnterPromoCode).performClick();
        // Removal leaves an empty string rather than null.
        assertEquals("", Cart.getInstance().getPromoCode());
        assertEquals(2, told.size());
    }

    @Test
    public void largeQuantitiesNeedConfirmationBeforeTheyReachTheCart() {
        // A local photo added to the current project supplies the cart item whose "4x6" count the
        // picker changes.
        CartItem item = TileProjectManager.getInstance().getCurrentProject().addPhoto(TileProjectRulesTest.localPhoto("q").path, null,
                TileProjectRulesTest.localPhoto("q").path, TileProjectRulesTest.localPhoto("q"), true).getCartItem();
        SelectSizeActivity host = Robolectric.buildActivity(SelectSizeActivity.class).setup().get();

        assertTrue(pickQuantity(host, "4x6", 12));
        // 12 copies open a confirmation, and until it is answered the count stays 0.
        assertEquals(0, item.getSizeCount("4x6"));
        android.widget.TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(host.getString(R.string.DLG_TITLE_MULTIPLE_COPIES), title.getText().toString());

        // 3 copies go straight into the cart, so the confirmation threshold lies above 3 and at
        // most 12.
        assertFalse(pickQuantity(host, "4x6", 3));
        assertEquals(3, item.getSizeCount("4x6"));
    }

    /** Picks a quantity of a size for the first photo in the picker; true when a confirmation was asked instead. */
    private static boolean pickQuantity(SelectSizeActivity host, String size, int quantity) {
        QuantityPickerDialog dialog = new QuantityPickerDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("custom_argument", 0);
        bundle.putInt("max", 100);
        bundle.putString("size", size);
        bundle.putInt("quantity", quantity);
        dialog.setArguments(bundle);
        dialog.show(host.getSupportFragmentManager(), "QuantityPickerDialog");
        // The dialog is created on the main looper, so it must be idled before getDialog returns
        // the AlertDialog whose positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) dialog.getDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A latest dialog other than the picker means a confirmation opened after the click; with
        // none, the picker is still the latest.
        return ShadowDialog.getLatestDialog() != picker;
    }
}
