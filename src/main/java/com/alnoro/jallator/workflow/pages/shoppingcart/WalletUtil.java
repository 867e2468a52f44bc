/*
 * Turns a CartOrderInfo into a full wallet request. createLineItems builds exactly three line
 * items: one for the subtotal, described by the order items, one for shipping and one for tax.
 * sumLineItemTotals adds their totals with BigDecimal, and createFullWalletRequest puts the total,
 * the line items, the app currency code and the given transaction id into a Cart and a
 * FullWalletRequest. Every amount is first turned into a string by formatUSPrice, so the text is
 * the same whatever the device locale.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.tools.DebugLog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a wallet cart from a CartOrderInfo as a subtotal line, a shipping line and a tax line.
 */
public class WalletUtil {

    public static class InvalidPriceFormat extends Exception {

        private static final long serialVersionUID = 2691284336623299243L;
    }

    /**
     * Create a request to inquire a full wallet.
     */
    public static FullWalletRequest createFullWalletRequest(CartOrderInfo orderInfo, String androidPayGoogleTransactionId) throws InvalidPriceFormat {

        DebugLog.d("AndroidPay", "FullWallet - subtotal: " + orderInfo.subtotal + "shipping: " + orderInfo.shipping + "tax: " + orderInfo.tax);

        // build the Line Items list
        List<LineItem> lineItems = createLineItems(orderInfo, false);

        // sum the total price up
        String totalPrice = sumLineItemTotals(lineItems);

        return FullWalletRequest.newBuilder().setGoogleTransactionId(androidPayGoogleTransactionId).setCart(Cart.newBuilder().setCurrencyCode(AppResources.getCurrencyCode()).setTotalPrice(totalPrice).setLineItems(lineItems).build()).build();
    }


    /**
     * Locale.US symbols keep the decimal separator a period on every device. The pattern always
     * gives two decimals, so 12.5f becomes "12.50" and 7f becomes "7.00".
     */
    public static String formatUSPrice (float productPrice){
        DecimalFormat decimalFormat =
                new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        return decimalFormat.format(productPrice);
    }

    /**
     * walk through the line items and sum up the total price
     */
    private static String sumLineItemTotals(List<LineItem> lineItems) {
        // BigDecimal avoids float error when adding the formatted strings. An item's total price
        // is used when present, otherwise unit price times quantity. Here all three items set a
        // total, so "10.00" + "2.50" + "0.83" gives "13.33".
        BigDecimal sum = BigDecimal.ZERO;
        for (LineItem lineItem : lineItems) {
            sum = sum
                    .add(lineItem.getTotalPrice() == null ? new BigDecimal(lineItem.getUnitPrice())
                    .multiply(new BigDecimal(lineItem.getQuantity()))
                    : new BigDecimal(lineItem.getTotalPrice()));
        }
        return sum.setScale(2, RoundingMode.HALF_EVEN).toString();
    }

    /**
     * Creates the line items that appear in the checkout UI.
     */
    private static List<LineItem> createLineItems(CartOrderInfo orderInfo, boolean useMaskedWallet) {

        // Starts empty and stays empty when items is null. %S upper-cases each caption, and
        // entries after the first are joined with ";", for example "(MUG) x 2;(TILE) x 3".
        String description = "";
        if(orderInfo.items!=null) {
            for (CartOrderItem orderItem : orderInfo.items) {
                if (description.length() == 0) {
                    description += String.format(Locale.US, "(%S) x %d", orderItem.caption, orderItem.qty);
                }
                else {
                    description += ";" + String.format(Locale.US, "(%S) x %d", orderItem.caption, orderItem.qty);
                }
            }
        }

        // Uses a quantity of "1" with equal unit and total prices, so the subtotal line sums to
        // the subtotal itself.
        List<LineItem> lineItems = new ArrayList<LineItem>();

        // Show single line item for now
        lineItems.add(LineItem.newBuilder()
                .setCurrencyCode(AppResources.getCurrencyCode())
                .setDescription(description)
                .setQuantity("1")
                .setUnitPrice(formatUSPrice(orderInfo.subtotal))
                .setTotalPrice(formatUSPrice(orderInfo.subtotal))
                .build());

        // The shipping and tax lines carry only a total and a role, so sumLineItemTotals reads
        // their total directly.
        lineItems.add(LineItem.newBuilder()
                .setCurrencyCode(AppResources.getCurrencyCode())
                .setDescription("Shipping")
                .setRole(LineItem.Role.SHIPPING)
                .setTotalPrice(formatUSPrice(orderInfo.shipping))
                .build());

        lineItems.add(LineItem.newBuilder()
                .setCurrencyCode(AppResources.getCurrencyCode())
                .setDescription("Tax")
                .setRole(LineItem.Role.TAX)
                .setTotalPrice(formatUSPrice(orderInfo.tax))
                .build());


        return lineItems;
    }

}
