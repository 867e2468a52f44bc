/*
 * Shows a paid stamp order after leaving upsell mode. onCreate has the subclass fill orderInfo
 * through setupContent, then writes each figure into the layout shared with greeting card
 * confirmations, skipping any view id that layout lacks. Back and the up arrow act only when
 * pageIndex is above 0; every other menu item goes to navigateNext.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.zalrolix.common.MenuHelper;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.OrderInfo;

/**
 * Confirmation of a paid stamp order, laid out as the greeting card's: order number, the stamp
 * line, subtotal, shipping, tax and total. The app gives the order (setupContent), the menu and
 * where Next/Done leads.
 */
public abstract class MDSelfInkStampConfirmActivity extends MDActivity {
    protected OrderInfo orderInfo = new OrderInfo();
    /**
     * The page of this order when the cart held several orders; back works only past the first.
     */
    protected int pageIndex = 0;

    protected abstract void setupContent();

    protected abstract void addMenuItems(Menu menu);

    protected abstract void navigateNext();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.holidayCardConfirm);
        MenuHelper.CommonSetActionbarIcon(this);
        if (getSupportActionBar() != null) {
            // No up arrow is shown, though home presses are still handled in
            // onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        MyDealsUpsellManager.getInstance().leaveUpsellMode();
        // setupContent must fill orderInfo here, since every figure written below reads it right
        // after.
        setupContent();
        setText(AppResources.Ids.orderNumber, String.format(RegionUtils.getString(AppResources.StringIds.orderNumberFormat), orderInfo.orderId));
        LinearLayout container = findViewById(AppResources.Ids.summaryItems);
        // One summary row is inflated for the stamp line; with no summary container or no item, no
        // row is shown.
        if (container != null && orderInfo.item != null) {
            View row = LayoutInflater.from(this).inflate(AppResources.LayoutIds.summaryItemRow, container, false);
            container.addView(row);
            setText(row, AppResources.Ids.itemQuantity, String.valueOf(orderInfo.item.quantity));
            setText(row, AppResources.Ids.itemDescription, orderInfo.item.description);
            setText(row, AppResources.Ids.itemPrice, priceOrFree(orderInfo.item.retailPrice));
            setText(row, AppResources.Ids.itemAmount, priceOrFree(orderInfo.item.amount));
        }
        setText(AppResources.Ids.subtotalPrice, RegionUtils.getRegionPrice(orderInfo.subtotal));
        setText(AppResources.Ids.shippingPrice, priceOrFree(orderInfo.shipping));
        View taxLayout = findViewById(AppResources.Ids.taxLayout);
        if (taxLayout != null) {
            // The tax row is hidden for tax at or below 0.0001, so 0 hides it and 0.65 shows it;
            // the tax price is written either way.
            taxLayout.setVisibility(orderInfo.tax > 0.0001f ? View.VISIBLE : View.GONE);
        }
        setText(AppResources.Ids.taxPrice, RegionUtils.getRegionPrice(orderInfo.tax));
        setText(AppResources.Ids.totalPrice, priceOrFree(orderInfo.total));
        setText(AppResources.Ids.shippingCaption, orderInfo.captionShipping);
        setText(AppResources.Ids.estimatedBusinessDays, orderInfo.captionEstBusinessDays);
        setText(AppResources.Ids.thankYouInfo, orderInfo.thankYou);
    }

    /**
     * Prices under 0.001 show the free string instead of an amount: 0 gives the free text, 4.5
     * gives the region-formatted price. Subtotal and tax always show as amounts.
     */
    private String priceOrFree(float price) {
        return price < 0.001f ? getResources().getString(AppResources.StringIds.free) : RegionUtils.getRegionPrice(price);
    }

    private void setText(int id, String text) {
        setText(getWindow().getDecorView(), id, text);
    }

    /**
     * Looks the view up under parent and skips ids the layout does not contain.
     */
    private void setText(View parent, int id, String text) {
        TextView view = parent.findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // On the first page (pageIndex 0) the up arrow is consumed without leaving.
            if (pageIndex > 0) {
                onBackPressed();
            }
            return true;
        }
        // Any other item, including those added by addMenuItems, goes to navigateNext.
        navigateNext();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on the first page, so the first confirmation cannot be closed with back.
        if (pageIndex > 0) {
            super.onBackPressed();
        }
    }
}
