/*
 * Personalizes one design's card. The view shows the template in a CardView 300 dp tall, a
 * greeting prefilled from the cart's card or the template's default caption, and a spinner of the
 * quantities of the design's price tiers; showPrice refreshes the total on each selection. The
 * photo button goes through selectPhotoForCard of the base fragment. Next needs the cart's card
 * for this template to have a photo; it writes the tier's quantity and unit price and the filtered
 * greeting into the card, marks the template as edited last, draws the CardView into a preview
 * bitmap for the checkout, saves the card file and asks the activity to start the upsell flow. The
 * template id must be set before the view is created.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayPriceEntry;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardView;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Personalizes one card design: the photo (from the photo picker), the greeting and how many
 * cards, priced by the design's quantity tiers. Next goes on to the add-on offers.
 */
public class MDPersonalizeFragment extends MDBaseHolidayCardFragment {
    /**
     * Read in onCreateView and next; setTemplateId keeps it and the base fragment's templateID
     * equal, so set it through that method rather than directly.
     */
    public String templateId;
    private CardView cardView;
    private EditText greetingEdit;
    private Spinner quantitySpinner;
    private TextView priceText;
    /**
     * Starts empty so that, when the template is not found, the spinner has no items, showPrice
     * shows no price and next keeps the card's previous quantity and price.
     */
    private MDBaseHolidayPriceEntry[] tiers = new MDBaseHolidayPriceEntry[0];

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        this.templateID = templateId;
    }

    public String getTemplateId() {
        return templateId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_md_personalize, container, false);
        cardView = fragmentView.findViewById(R.id.personalize_card_view);
        greetingEdit = fragmentView.findViewById(R.id.personalize_greeting);
        quantitySpinner = fragmentView.findViewById(R.id.personalize_quantity);
        priceText = fragmentView.findViewById(R.id.personalize_price);
        // A null template leaves the CardView without a template and the tiers empty; the greeting
        // then falls back to an empty string.
        MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getHolidayCardTemplate(templateId);
        if (template != null) {
            // 300 dp in pixels, e.g. 600 px at a density of 2.0.
            cardView.getLayoutParams().height = (int) (300 * getResources().getDisplayMetrics().density);
            cardView.setTemplate(template);
            tiers = HolidayCardPriceLoader.getPriceList(template.getOptionID(), "");
        }
        MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getItemByTemplateID(templateId);
        // The greeting comes from the cart's card when it has text, else from the template's
        // default caption, else is empty.
        greetingEdit.setText(item != null && item.getText() != null ? item.getText()
                : template != null ? template.getHolidayCardTemplateCaptionSlot().defaultText : "");
        List<String> quantities = new ArrayList<>();
        // Preselects the tier whose quantity equals the card's saved quantity: with tiers of 10,
        // 25 and 50 and a saved 25, position 1; with no match the first tier is chosen.
        int selected = 0;
        for (int i = 0; i < tiers.length; i++) {
            quantities.add(String.valueOf(tiers[i].qty));
            if (item != null && tiers[i].qty == item.getQuantity()) {
                selected = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, quantities);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        quantitySpinner.setAdapter(adapter);
        // The price is also shown directly below, so it appears at once; the spinner's own report
        // of the initial selection later just sets the same text again.
        quantitySpinner.setSelection(selected);
        quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        showPrice();
        fragmentView.findViewById(R.id.personalize_photo_button).setOnClickListener(v -> selectPhotoForCard(cardView, null));
        fragmentView.findViewById(R.id.personalize_next_button).setOnClickListener(v -> next());
        return fragmentView;
    }

    /**
     * The price of the chosen quantity: the tier's unit price times the quantity.
     */
    private void showPrice() {
        int position = quantitySpinner.getSelectedItemPosition();
        // An empty spinner reports position -1 (Spinner.INVALID_POSITION), which this check turns
        // into a blank price.
        if (position < 0 || position >= tiers.length) {
            priceText.setText("");
            return;
        }
        // The total is unit price times quantity: a tier of 25 cards at 1.5 each shows 37.5,
        // passed through formatPrice.
        priceText.setText(formatPrice((float) (tiers[position].retailPrice * tiers[position].qty)));
    }

    private void next() {
        MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getItemByTemplateID(templateId);
        // The cart makes a card only when a photo is put into it, but a card can lose its photo
        // through deletePhotoItem, so both cases are refused.
        if (item == null || item.getPhotoItem() == null) {
            ToastMessage.makeText(getActivity(), R.string.holiday_card_choose_photo, 1).show();
            return;
        }
        int position = quantitySpinner.getSelectedItemPosition();
        // An out-of-range position keeps the quantity and price the card held before.
        if (position >= 0 && position < tiers.length) {
            item.setQuantity(tiers[position].qty);
            item.setRetailPrice(tiers[position].retailPrice);
        }
        String greeting = greetingEdit.getText().toString().trim();
        // An empty greeting is stored as null, which makes CardView fall back to the template's
        // default caption and leaves the text field out of toPostParams.
        item.setText(TextUtils.isEmpty(greeting) ? null : MDHolidayCardCart.filterText(greeting));
        // Makes getSelectedCardItem return this card, which decides the label quantity and the
        // design, quantity and text sent for pricing and checkout.
        MDHolidayCardCart.getInstance().setLastEditTemplateId(templateId);
        // the card as it shows goes with the order as its preview (the checkout sends it)
        Bitmap preview = Bitmap.createBitmap(Math.max(1, cardView.getWidth()), Math.max(1, cardView.getHeight()), Bitmap.Config.ARGB_8888);
        cardView.draw(new Canvas(preview));
        MDHolidayCardCart.getInstance().setPreviewBitmap(preview);
        // Rewrites the card's file with its current state, so the changes made above are kept on
        // disk.
        MDHolidayCardCart.getInstance().PhotoItem2File(item.getPhotoItem());
        ((MDHolidayCardActivity) getActivity()).startUpsellFlow();
    }
}
