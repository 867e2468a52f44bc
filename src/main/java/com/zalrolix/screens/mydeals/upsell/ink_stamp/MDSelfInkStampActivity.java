/*
 * Lets the user design a self-inking address stamp and then either order it or decline. onCreate
 * wires the views and pre-fills the three text lines from the saved last shipping address. It then
 * registers with the price loader and the template manager and shows whatever designs and prices
 * are already loaded; the two callbacks redraw the design list or the price when a load finishes.
 * The spinner position indexes the designs list, which getSelectedDesign reads for both the price
 * label and the add action. Adding validates the lines, stores one stamp item in the stamp cart
 * and opens checkout; declining records the choice and leaves.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.AppNavigator;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayPriceEntry;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardPriceLoader;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.pricing.InkStampPricing;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampHolidayConfig;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplate;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplates;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.zalrolix.mydeaslib.R.id;
import static com.zalrolix.mydeaslib.R.layout;
import static com.zalrolix.mydeaslib.R.string;

/**
 * Designs a self-inking address stamp: pick a stamp design, set the address lines (filled from the
 * last shipping address), then add it to the stamp cart and go on to checkout; or decline.
 */
public class MDSelfInkStampActivity extends MDActivity implements HolidayCardPriceLoader.PriceListener,
        MDHolidayCardTemplateManager.IHolidayCardTemplateObserver {
    private Spinner designSpinner;
    private TextView priceText;
    /**
     * The three stamp lines, top to bottom; this order is kept in the list passed to checkLines
     * and in the printed content.
     */
    private final EditText[] lineEdits = new EditText[3];
    /**
     * Holds the templates last loaded by showDesigns, in the same order as the spinner entries, so
     * a spinner position maps straight to a design.
     */
    private List<InkStampTemplate> designs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout.activity_self_ink_stamp);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(string.self_ink_stamp_title);
        designSpinner = findViewById(id.stamp_design_spinner);
        priceText = findViewById(id.stamp_price_text);
        lineEdits[0] = findViewById(id.stamp_line1);
        lineEdits[1] = findViewById(id.stamp_line2);
        lineEdits[2] = findViewById(id.stamp_line3);
        // Fills the lines before any design is shown; a missing saved address, or one that is not
        // valid JSON, leaves them as laid out.
        fillFromAddress();
        designSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                showPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ((Button) findViewById(id.stamp_add_button)).setOnClickListener(v -> addToCart());
        ((Button) findViewById(id.stamp_no_thanks_button)).setOnClickListener(v -> noThanks());

        // Records choice 0 for the holiday when the screen opens; addToCart records 2 and noThanks
        // records 1 for the same holiday id.
        InkStampManager.getInstance().trackHolidayCardView(InkStampHolidayConfig.getHolidayId());
        InkStampManager.getInstance().recordChoice(InkStampHolidayConfig.getHolidayId(), 0);

        // The listener and observer are registered before any load is started below, so a load
        // started here reports back to this screen; onDestroy removes both.
        HolidayCardPriceLoader.regListener(this);
        MDHolidayCardTemplateManager.getInstance().addObserver(this);
        // Shows what is already cached at once; if templates or prices are still loading,
        // LayoutTemplateSucceeded and onPriceReady redraw when they arrive.
        showDesigns();
        if (!MDHolidayCardTemplateManager.isReady()) {
            MDHolidayCardTemplateManager.getInstance().updateFromServer();
        }
        if (!HolidayCardPriceLoader.isReady()) {
            HolidayCardPriceLoader.update();
        }
    }

    @Override
    protected void onDestroy() {
        HolidayCardPriceLoader.unregListener(this);
        MDHolidayCardTemplateManager.getInstance().removeObserver(this);
        super.onDestroy();
    }

    private void fillFromAddress() {
        try {
            // The address is kept as JSON text; null or empty means none was saved, and a parse
            // failure is caught and printed below.
            String json = SecurePreferences.instance().getString("last_shipping_address", null);
            if (TextUtils.isEmpty(json)) {
                return;
            }
            ShippingAddress address = new ShippingAddress();
            address.loadByJson(new JSONObject(json));
            // Missing parts become empty strings and trim drops the spare separator space: a first
            // name alone gives just that name, and city "Springfield", state "IL", zip "62701"
            // gives "Springfield, IL 62701".
            lineEdits[0].setText((nonNull(address.getFirstName()) + " " + nonNull(address.getLastName())).trim());
            lineEdits[1].setText((nonNull(address.getAddress1()) + " " + nonNull(address.getAddress2())).trim());
            lineEdits[2].setText((nonNull(address.getCity()) + ", " + nonNull(address.getState()) + " " + nonNull(address.getZipCode())).trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private void showDesigns() {
        designs = InkStampTemplates.getInstance().getTemplates();
        List<String> names = new ArrayList<>();
        for (InkStampTemplate design : designs) {
            // Falls back to the template id when a design has no product name, so every design
            // gets a spinner entry.
            names.add(design.getProductName() != null ? design.getProductName() : design.getTemplateId());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The new adapter resets the list; showPrice is called directly so the label matches the
        // new selection, or is cleared when the list is empty.
        designSpinner.setAdapter(adapter);
        showPrice();
    }

    private InkStampTemplate getSelectedDesign() {
        int position = designSpinner.getSelectedItemPosition();
        // An empty spinner reports -1 (no selection); that, or any position past the current list,
        // yields null, which callers treat as nothing to price or add.
        return position >= 0 && position < designs.size() ? designs.get(position) : null;
    }

    private void showPrice() {
        InkStampTemplate design = getSelectedDesign();
        if (design == null) {
            priceText.setText("");
            return;
        }
        // Looks up prices by the design's option id with an empty second argument; only the first
        // entry's retail price is shown, formatted for the region, and an empty array leaves the
        // label blank.
        MDBaseHolidayPriceEntry[] prices = InkStampPricing.getPriceList(design.getOptionID(), "");
        priceText.setText(prices.length > 0 ? RegionUtils.getRegionPrice((float) prices[0].retailPrice) : "");
    }

    @Override
    public void onPriceReady() {
        showPrice();
    }

    @Override
    public void LayoutTemplateSucceeded() {
        showDesigns();
    }

    @Override
    public void LayoutTemplateFailed(String errMsg) {
        // A failed load toasts only when no designs are on screen; a filled list is left as is.
        // The server message is shown if present, otherwise the load-failed string.
        if (designs.isEmpty()) {
            ToastMessage.makeText(this, TextUtils.isEmpty(errMsg) ? getString(string.self_ink_stamp_load_failed) : errMsg, 1).show();
        }
    }

    private void addToCart() {
        InkStampTemplate design = getSelectedDesign();
        if (design == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (EditText edit : lineEdits) {
            lines.add(edit.getText().toString());
        }
        // checkLines gives 0 when the lines are acceptable, otherwise a string resource id that is
        // formatted with the design's max line length for the toast.
        int error = design.checkLines(lines);
        if (error != 0) {
            ToastMessage.makeText(this, getString(error, design.getMaxLineLength()), 1).show();
            return;
        }
        JSONArray printed = new JSONArray();
        // Only non-blank lines are printed, trimmed: "Main St", "  ", " Apt 4 " becomes ["Main
        // St", "Apt 4"].
        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                printed.put(line.trim());
            }
        }
        MDSelfInkStampCart.CardItem item = new MDSelfInkStampCart.CardItem();
        item.setTemplateId(design.getTemplateId());
        // Each stamp ordered from this screen has a quantity of one.
        item.setQuantity(1);
        try {
            // Content takes the shape {"lines": [...]}, which the cart's getCheckoutParams sends
            // as the content field.
            item.setContent(new JSONObject().put("lines", printed));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // clearCardItems runs before the new item is added, and the stamp id is then set to the
        // same template id the item carries.
        InkStampManager.clearCardItems();
        MDSelfInkStampCart.getInstance().addCardItem(item);
        MDSelfInkStampCart.getInstance().setStampId(design.getTemplateId());
        InkStampManager.getInstance().recordChoice(InkStampHolidayConfig.getHolidayId(), 2);
        // The stamp is set as the product of the current offer before checkout is opened.
        MyDealsUpsellManager.getInstance().setProductAndUpsell(ProductType.STAMP, MyDealsUpsellManager.getInstance().getCurrentOffer());
        AppNavigator.myDealsCheckOut(false);
    }

    private void noThanks() {
        // Records choice 1 before navigating, then finish removes this screen.
        InkStampManager.getInstance().recordChoice(InkStampHolidayConfig.getHolidayId(), 1);
        AppNavigator.myDealsNoThanks(this);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
