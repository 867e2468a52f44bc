/*
 * Edits up to three lines of the address printed on the returning-address labels of one design.
 * The fields are filled from the address JSON the card cart already holds. Done trims every line,
 * drops empty ones, passes each through MDHolidayCardCart.filterText and stores them in the cart
 * with the design id and the selected card's quantity, then asks the host activity for the stamp
 * offer. The template id must be set, by the constructor or setTemplateId, before Done, since it
 * becomes the stored design_id.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The address printed on the returning-address labels of one design. Done keeps it with the card
 * cart and goes on to the stamp offer.
 */
public class MDEditReturningAddressFragment extends MDBaseHolidayCardFragment {
    /**
     * Stays null when the no-argument constructor is used and setTemplateId is never called;
     * JSONObject.put with a null value removes the key, so design_id is then left out of the
     * stored JSON.
     */
    private String templateId;
    /**
     * One slot per line field of the layout, in line order; the count of three also caps how many
     * saved lines are restored.
     */
    private final EditText[] lineEdits = new EditText[3];

    public MDEditReturningAddressFragment() {
    }

    public MDEditReturningAddressFragment(String templateId) {
        this.templateId = templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateId() {
        return templateId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_md_edit_returning_address, container, false);
        lineEdits[0] = fragmentView.findViewById(R.id.returning_address_line1);
        lineEdits[1] = fragmentView.findViewById(R.id.returning_address_line2);
        lineEdits[2] = fragmentView.findViewById(R.id.returning_address_line3);
        JSONObject saved = MDHolidayCardCart.getInstance().getReturningAddressJSON();
        // The saved lines are restored whatever design_id they were stored with; entries past the
        // third are ignored and a missing "lines" array leaves all fields empty.
        JSONArray lines = saved == null ? null : saved.optJSONArray("lines");
        for (int i = 0; lines != null && i < lines.length() && i < lineEdits.length; i++) {
            lineEdits[i].setText(lines.optString(i));
        }
        fragmentView.findViewById(R.id.returning_address_done_button).setOnClickListener(v -> done());
        return fragmentView;
    }

    private void done() {
        JSONArray lines = new JSONArray();
        for (EditText edit : lineEdits) {
            String line = edit.getText().toString().trim();
            // Empty lines are removed rather than kept as blanks, so "A", "" and "C" are stored as
            // ["A","C"] and reopen in the first and second fields.
            if (!TextUtils.isEmpty(line)) {
                lines.put(MDHolidayCardCart.filterText(line));
            }
        }
        // With no line left nothing is stored and the flow stays on this screen.
        if (lines.length() == 0) {
            ToastMessage.makeText(getActivity(), R.string.holiday_card_enter_address, 1).show();
            return;
        }
        try {
            // Without a selected card the label quantity falls back to 1; with one, it matches the
            // number of cards ordered.
            MDHolidayCardCart.CardItem card = MDHolidayCardCart.getInstance().getSelectedCardItem();
            MDHolidayCardCart.getInstance().putReturningAddressJSON(new JSONObject()
                    .put("design_id", templateId)
                    .put("qty", card == null ? 1 : card.getQuantity())
                    .put("lines", lines));
        } catch (Exception e) {
            // A JSON failure is only logged: the flow still moves on to the stamp offer, with the
            // cart keeping whatever address it held before.
            e.printStackTrace();
        }
        ((MDHolidayCardActivity) getActivity()).showStampOverlay();
    }
}
