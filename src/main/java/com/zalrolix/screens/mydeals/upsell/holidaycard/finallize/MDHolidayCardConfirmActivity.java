/*
 * Shows the confirmation screen for a finished holiday-card order, filling it from the summary
 * that a subclass sets in initContent. onCreate resets the upsell and session state, calls
 * initContent, sets the title font on the headers and adds one row per summary item through
 * addItemRow. Each onResume rebuilds the totals, shipping, tax, gift-card and logo views through
 * populateSummary, then shows any pending warning. Subclasses supply the menu through setupMenu
 * and handleMenuAction. Back and home-up navigation work only while navigationDepth is above zero.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.finallize;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.screens.MDActivity;

public abstract class MDHolidayCardConfirmActivity extends MDActivity {
    private static String dateOrderedKey = "date_ordered";
    private java.lang.String titleText = null;
    private java.lang.String subtitleText = null;
    private android.graphics.Typeface typeface = null;
    private final java.util.List<com.zalrolix.screens.mydeals.upsell.SizeDescriptions.PhotoDimensions> controllerItems = com.zalrolix.screens.mydeals.upsell.SizeDescriptions.sharedController().getDimensions();
    /**
     * Subclasses assign this in initContent. onCreate reads orderID and items from it, and
     * populateSummary reads the totals and captions.
     */
    protected com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary summary;
    private java.lang.String statusMessage = "";
    private org.json.JSONObject pendingWarning;
    private android.widget.TextView thankYouView;
    private android.widget.TextView shippingCaptionView;
    private android.widget.LinearLayout taxLayout;
    private android.widget.TextView taxView;
    /**
     * At 0 the back press is swallowed, and home-up goes straight to the superclass. Subclasses
     * raise it to allow leaving the screen.
     */
    protected int navigationDepth = 0;

    /**
     * 处理菜单响应事件
     */
    protected abstract void handleMenuAction();

    /**
     * Runs from onCreate after the layout is set and the upsell and session state is reset. It
     * must assign summary, because the lines after it dereference summary.orderID and
     * summary.items without a null check.
     */
    protected abstract void initContent();

    /**
     * 初始化菜单
     */
    protected abstract void setupMenu(android.view.Menu menu);

    @Override
    public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.zalrolix.mydeaslib.AppResources.LayoutIds.holidayCardConfirm);
        com.zalrolix.common.MenuHelper.CommonSetActionbarIcon(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Sets a 16dp start inset, converted to pixels for this device, and no end inset.
        getToolbar().setContentInsetsRelative(com.alnoro.wrenda.commonlibrary.tools.DeviceUtils.dipToPixels(com.alnoro.wrenda.commonlibrary.data.AppContext.getApplication(), 16.0f), 0);
        com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.getInstance().leaveUpsellMode();
        // Before content loads, the screen leaves upsell mode, clears the holiday-card session and
        // resets the upsell state. initContent therefore runs against a cleared flow.
        com.zalrolix.screens.mydeals.upsell.holidaycard.controller.Session.sharedInstance().reset();
        getIntent().getExtras();
        com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.getInstance().leaveUpsellMode();
        com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.getInstance().resetUpsellState();
        initContent();
        this.shippingCaptionView = (android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.shippingCaption);
        this.thankYouView = (android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.thankYouInfo);
        // If no typeface loads, the null checks below leave every header in its default font.
        this.typeface = com.alnoro.jallator.analytics.RawFontLoader.getInstance().getTypeface(com.zalrolix.mydeaslib.AppResources.FontIds.titleFont, true);
        android.widget.TextView orderNumberView = (android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.orderNumber);
        if (!(orderNumberView == null || this.typeface == null)) {
            orderNumberView.setTypeface(this.typeface);
        }


        // The region's format string receives orderID as its only argument.
        orderNumberView.setText(String.format(RegionUtils.getString(com.zalrolix.mydeaslib.AppResources.StringIds.orderNumberFormat), new Object[]{this.summary.orderID}));
        android.widget.TextView orderHeaderView = (android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.orderHeader);
        if (!(orderHeaderView == null || this.typeface == null)) {
            orderHeaderView.setTypeface(this.typeface);
        }
        android.widget.TextView summaryHeaderView = (android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.summaryHeader);
        if (!(summaryHeaderView == null || this.typeface == null)) {
            summaryHeaderView.setTypeface(this.typeface);
        }
        android.widget.TextView totalLabelView = (android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.totalLabel);
        if (!(totalLabelView == null || this.typeface == null)) {
            totalLabelView.setTypeface(this.typeface);
        }
        android.widget.TextView totalPriceView = (android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.totalPrice);
        if (!(totalPriceView == null || this.typeface == null)) {
            totalPriceView.setTypeface(this.typeface);
        }
        this.taxLayout = (android.widget.LinearLayout) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.taxLayout);
        // The tax row stays hidden unless populateSummary finds a nonzero US tax.
        this.taxLayout.setVisibility(android.view.View.GONE);
        this.taxView = (android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.taxPrice);
        // Adds one row per item. Any price or amount below 0.001 is shown as the localized "free"
        // string rather than a formatted price. For example, item_price 0.0 becomes the free text
        // and 4.99 goes through getRegionPrice. The threshold absorbs float rounding near zero.
        if (this.summary.items != null && this.summary.items.size() > 0) {
            int size = this.summary.items.size();
            for (int i = 0; i < size; i++) {
                com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummaryItem item = this.summary.items.get(i);
                String price = item.item_price < 0.001f ? getResources().getString(com.zalrolix.mydeaslib.AppResources.StringIds.free) : RegionUtils.getRegionPrice(item.item_price);
                String amount = item.item_amount < 0.001f ? getResources().getString(com.zalrolix.mydeaslib.AppResources.StringIds.free) : RegionUtils.getRegionPrice(item.item_amount);
                // addItemRow reads only isDiscount, quantity, description, price, amount and
                // isHeader. The null arguments here have no effect.
                addItemRow(item.is_discount, item.item_qty, null, item.item_description, price, amount, null, null, false);
            }
        }
    }

    /**
     * Inflates one summary row and appends it to the summaryItems container with 15dp side
     * margins. Header rows blank out the quantity, price and amount and resize the description.
     * For other rows, a price equal to the free string (ignoring case) is recolored, and a
     * non-free discount price is struck through.
     */
    private void addItemRow(boolean isDiscount, int quantity, String label, String description, String price, String amount, String note, String detail, boolean isHeader) {
        android.widget.LinearLayout container = (android.widget.LinearLayout) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.summaryItems);
        android.widget.LinearLayout row = (android.widget.LinearLayout) ((android.view.LayoutInflater) getSystemService("layout_inflater")).inflate(com.zalrolix.mydeaslib.AppResources.LayoutIds.summaryItemRow, null);
        // The row is inflated without a parent, so it has no LinearLayout.LayoutParams until
        // addView gives it the container's defaults. The cast on the params depends on this call
        // coming first.
        container.addView(row);
        android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) row.getLayoutParams();
        layoutParams.width = android.widget.LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
        // The margin is 15dp in pixels, truncated by the int cast. A density of 2.0 gives 30px,
        // and 1.5 gives 22px.
        layoutParams.leftMargin = (int) (displayMetrics.density * 15.0f);
        layoutParams.rightMargin = (int) (displayMetrics.density * 15.0f);
        row.setLayoutParams(layoutParams);
        android.widget.TextView quantityView = (android.widget.TextView) row.findViewById(com.zalrolix.mydeaslib.AppResources.Ids.itemQuantity);
        if (quantityView != null) {
            if (isHeader) {
                quantityView.setText((CharSequence) "");
            } else {
                quantityView.setText(String.valueOf(quantity));
            }
        }
        android.widget.TextView descriptionView = (android.widget.TextView) row.findViewById(com.zalrolix.mydeaslib.AppResources.Ids.itemDescription);
        if (descriptionView != null) {
            descriptionView.setText((CharSequence) description);
            if (isHeader) {
                descriptionView.setTextSize(DeviceUtils.dipToPixels(AppContext.getApplication(), 10.0f));
            }
        }
        android.widget.TextView priceView = (android.widget.TextView) row.findViewById(com.zalrolix.mydeaslib.AppResources.Ids.itemPrice);
        if (priceView != null) {
            if (isHeader) {
                priceView.setText((CharSequence) "");
            } else {
                priceView.setText((CharSequence) price);
                // Strike-through applies only to discount prices that are not free. A free
                // discount row gets the free color instead.
                if (price.compareToIgnoreCase(getResources().getString(com.zalrolix.mydeaslib.AppResources.StringIds.free)) == 0) {
                    priceView.setTextColor(getResources().getColor(com.zalrolix.mydeaslib.AppResources.ColorIds.freeItemText));
                } else if (isDiscount) {
                    priceView.setPaintFlags(priceView.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
        }
        android.widget.TextView amountView = (android.widget.TextView) row.findViewById(com.zalrolix.mydeaslib.AppResources.Ids.itemAmount);
        if (amountView != null) {
            if (isHeader) {
                amountView.setText((CharSequence) "");
            } else {
                amountView.setText((CharSequence) amount);
                // The free color on the amount follows the price string, not the amount. A row
                // whose price is free gets colored this way even if its amount is not.
                if (price.compareToIgnoreCase(getResources().getString(com.zalrolix.mydeaslib.AppResources.StringIds.free)) == 0) {
                    amountView.setTextColor(getResources().getColor(com.zalrolix.mydeaslib.AppResources.ColorIds.freeItemText));
                }
            }
        }
    }



    /**
     * Runs on every resume, so returning to the screen redraws the totals from the current
     * summary. The whole body shares one try: a missing view or null field stops the work at that
     * point, and the later views keep their earlier content. The exception is only printed.
     */
    private void populateSummary() {
        String shippingText;
        try {
            java.lang.String businessDays = this.summary.caption_est_business_days;
            setTextOfViewAlt(com.zalrolix.mydeaslib.AppResources.Ids.estimatedBusinessDays, businessDays);
            this.thankYouView.setText(this.summary.thank_you_info);
            String regionPrice = RegionUtils.getRegionPrice(this.summary.subtotal);
            setTextOfView(com.zalrolix.mydeaslib.AppResources.Ids.subtotalPrice, regionPrice);
            java.lang.String totalText;
            // Shipping below 0.001 shows the free text in the free color. Otherwise it shows the
            // region price in the normal price color.
            if (this.summary.shipping < 0.001f) {
                shippingText = getResources().getString(com.zalrolix.mydeaslib.AppResources.StringIds.free);
            } else {
                shippingText = RegionUtils.getRegionPrice(this.summary.shipping);
            }
            setTextOfViewAlt(com.zalrolix.mydeaslib.AppResources.Ids.shippingPrice, shippingText);
            if (this.summary.shipping < 0.001f) {
                android.widget.TextView shippingPriceView = (android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.shippingPrice);
                int colorId = com.zalrolix.mydeaslib.AppResources.ColorIds.freeText;
                shippingPriceView.setTextColor(androidx.core.content.ContextCompat.getColor(this, colorId));
            } else {
                android.widget.TextView shippingPriceView = (android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.shippingPrice);
                int colorId = com.zalrolix.mydeaslib.AppResources.ColorIds.priceText;
                shippingPriceView.setTextColor(androidx.core.content.ContextCompat.getColor(this, colorId));
            }
            // The tax row is handled only in the US, and stays hidden elsewhere. Float.compare
            // tests for exactly zero, so a tax of 0.0 hides the row while 0.0001 shows it.
            if (RegionUtils.isUS()) {
                if (java.lang.Float.compare(this.summary.tax, 0.0f) == 0) {
                    this.taxLayout.setVisibility(android.view.View.GONE);
                } else {
                    this.taxLayout.setVisibility(android.view.View.VISIBLE);
                    String taxText = RegionUtils.getRegionPrice(this.summary.tax);
                    this.taxView.setText(taxText);
                }
            }
            if (this.summary.total < 0.001f) {
                totalText = getResources().getString(com.zalrolix.mydeaslib.AppResources.StringIds.free);
            } else {
                totalText = RegionUtils.getRegionPrice(this.summary.total);
            }
            setTextOfView(com.zalrolix.mydeaslib.AppResources.Ids.totalPrice, totalText);
            // The total's color is chosen by comparing the displayed text with the free string, so
            // it matches the below-0.001 branch above.
            if (totalText.compareToIgnoreCase(getResources().getString(com.zalrolix.mydeaslib.AppResources.StringIds.free)) == 0) {
                android.widget.TextView totalPriceView = (android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.totalPrice);
                int colorId = com.zalrolix.mydeaslib.AppResources.ColorIds.freeText;
                totalPriceView.setTextColor(getResources().getColor(colorId));
            } else {
                android.widget.TextView totalPriceView = (android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.totalPrice);
                int colorId = com.zalrolix.mydeaslib.AppResources.ColorIds.priceText;
                totalPriceView.setTextColor(getResources().getColor(colorId));
            }
            java.lang.String shippingCaption = this.summary.caption_shipping;
            // Sets the caption only when summary.caption_shipping is non-empty, in every region.
            // UK and IE then show a fixed resource string instead of that caption. Either way,
            // appendColon adds a trailing colon.
            if (!(shippingCaption == null || shippingCaption.isEmpty())) {
                this.shippingCaptionView.setText(appendColon(!RegionUtils.isUK() && !RegionUtils.isIE() ? this.summary.caption_shipping : getResources().getString(com.zalrolix.mydeaslib.AppResources.StringIds.shippingCaptionUk)));
            }
            // Picks the first promo entry whose type is "GC". For [PROMO, GC 5.0, GC 2.0], the 5.0
            // entry is used and the others are ignored.
            java.util.List<com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardOrderInfo.PromoInfoEntity> list = this.summary.promoInfoEntityList;
            com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardOrderInfo.PromoInfoEntity promoInfoEntity = null;
            if (list != null && list.size() > 0) {
                int index = 0;
                while (true) {
                    if (index >= list.size()) {
                        break;
                    } else if (list.get(index).getType() != null && list.get(index).getType().equals("GC")) {
                        promoInfoEntity = list.get(index);
                        break;
                    } else {
                        index++;
                    }
                }
            }
            if (promoInfoEntity != null) {
                float discount = (float) promoInfoEntity.getDiscount();
                // A discount whose magnitude is below 0.001 hides the gift-card line. Otherwise
                // the line shows the region price with a leading minus sign.
                if (java.lang.Math.abs(discount) < 0.001f) {
                    findViewById(com.zalrolix.mydeaslib.AppResources.Ids.giftCardLayout).setVisibility(android.view.View.GONE);
                } else {
                    findViewById(com.zalrolix.mydeaslib.AppResources.Ids.giftCardLayout).setVisibility(android.view.View.VISIBLE);
                    java.lang.String discountText = RegionUtils.getRegionPrice(discount);
                    ((android.widget.TextView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.giftCardDiscount)).setText("-" + discountText);
                }
            } else {
                findViewById(com.zalrolix.mydeaslib.AppResources.Ids.giftCardLayout).setVisibility(android.view.View.GONE);
            }
            updateLogoImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * UK and IE are checked before the US, so they always get the UK logo. Only the US branch also
     * hides the region notice. Every other region gets the default logo.
     */
    private void updateLogoImage() {
        android.widget.ImageView imageView = (android.widget.ImageView) findViewById(com.zalrolix.mydeaslib.AppResources.Ids.logoImage);
        if (RegionUtils.isUK() || RegionUtils.isIE()) {
            imageView.setImageResource(com.zalrolix.mydeaslib.AppResources.DrawableIds.logoUk);
        } else if (RegionUtils.isUS()) {
            findViewById(com.zalrolix.mydeaslib.AppResources.Ids.regionNotice).setVisibility(android.view.View.GONE);
            imageView.setImageResource(com.zalrolix.mydeaslib.AppResources.DrawableIds.logoUs);
        } else {
            imageView.setImageResource(com.zalrolix.mydeaslib.AppResources.DrawableIds.logoDefault);
        }
    }




    /**
     * Casts the found view to TextView. A missing id throws, which populateSummary catches.
     */
    private void setTextOfViewAlt(int viewId, String text) {
        ((android.widget.TextView) findViewById(viewId)).setText(text);
    }

    private void setTextOfView(int viewId, String text) {
        ((android.widget.TextView) findViewById(viewId)).setText(text);
    }


    @Override
    public void onConfigurationChanged(android.content.res.Configuration configuration) {
        try {
            super.onConfigurationChanged(configuration);
            // Any configuration change pins the screen back to portrait. Failures are only logged.
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The summary is repopulated before super.onResume. The warning dialog appears only when
     * pendingWarning holds a "warning" key, and its text falls back to empty.
     */
    @Override
    protected void onResume() {
        populateSummary();
        if (this.pendingWarning != null && this.pendingWarning.has("warning")) {
            showWarningDialog(this.pendingWarning.optString("warning", ""));
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        setupMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The subclass's menu action consumes the event. Home-up calls onBackPressed only when
     * navigationDepth is above zero, and then still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == com.zalrolix.mydeaslib.AppResources.Ids.menuAction) {
            handleMenuAction();
            return true;
        } else if (id == android.R.id.home && this.navigationDepth > 0) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * At depth 0 the press is ignored entirely, so the screen cannot be left with the back key.
     */
    @Override
    public void onBackPressed() {
        if (this.navigationDepth > 0) {
            super.onBackPressed();
        }
    }

    /**
     * Shows a titled dialog whose OK button only dismisses it. Any failure while building or
     * showing it is printed, not thrown.
     */
    protected void showWarningDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(com.zalrolix.mydeaslib.AppResources.StringIds.warningTitle);
            builder.setMessage((CharSequence) message).setPositiveButton(com.zalrolix.mydeaslib.AppResources.StringIds.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "Shipping" becomes "Shipping:", while "Shipping:" is left as it is. Null or empty text is
     * returned unchanged.
     */
    private String appendColon(String text) {
        return (TextUtils.isEmpty(text) || text.endsWith(":")) ? text : TextUtils.concat(new CharSequence[]{text, ":"}).toString();
    }
}
