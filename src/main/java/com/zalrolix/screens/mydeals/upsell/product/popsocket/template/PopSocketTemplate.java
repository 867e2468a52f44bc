package com.zalrolix.screens.mydeals.upsell.product.popsocket.template;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A pop socket design's template: its name (sent with the cart) and its photo slots.
 */
public class PopSocketTemplate {
    private final String templateName;
    private final List<PopSocketSlot> slots = new ArrayList<>();

    public PopSocketTemplate(String templateName, List<PopSocketSlot> slots) {
        this.templateName = templateName;
        this.slots.addAll(slots);
    }

    public String getTemplateName() {
        return templateName;
    }

    public List<PopSocketSlot> getSlots() {
        return slots;
    }

    /** null for a slot id the template does not have */
    public PopSocketSlot findSlot(String slotId) {
        for (PopSocketSlot slot : slots) {
            if (TextUtils.equals(slot.slotId, slotId)) {
                return slot;
            }
        }
        return null;
    }
}
