/*
 * Adds an add/edit text button to a given container when the design config asks for it, and keeps
 * its label and visibility in line with the current design's captions. bindControl builds the
 * button and calls refreshControl; refreshControl can be called again after edits, and
 * clearControl detaches the button. The single shared instance holds one button, so binding again
 * removes the previous one first.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory;

import android.view.ViewGroup;
import android.widget.Button;

import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.DynamicProductDesign;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment;

/**
 * The controls under the dynamic design: the add/edit text button when the design page has an
 * "add_text_button" control and the design has captions.
 */
public class DynamicControlLayoutHelper {
    public static final DynamicControlLayoutHelper INSTANCE = new DynamicControlLayoutHelper();

    private Button textButton;

    public void bindControl(final DynamicFragment fragment, DynamicProductDesign config, ViewGroup layout, Object unused) {
        // Removes any button from an earlier bind before deciding whether to show a new one.
        clearControl();
        DynamicProductDesign.UiCellProperty cell = config != null ? config.controls.get("add_text_button") : null;
        if (cell == null || !cell.visible || layout == null) {
            return;
        }
        textButton = new Button(fragment.requireActivity());
        textButton.setOnClickListener(v -> {
            DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(fragment.getItemKey());
            DynamicCaption caption = item != null ? item.getCaption() : null;
            // Opens the editor at index 0 with the first caption's slot, or an empty slot name
            // when the design has no caption.
            fragment.activity.showTextEdit(fragment.getItemKey(), 0, caption != null ? caption.getSlot() : "");
        });
        layout.addView(textButton);
        refreshControl(fragment);
    }

    /** Edit text when the design has text, else add text; hidden without caption slots. */
    public void refreshControl(DynamicFragment fragment) {
        if (textButton == null) {
            return;
        }
        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(fragment.getItemKey());
        boolean hasCaptions = item != null && !item.getCaptions().isEmpty();
        boolean hasText = false;
        // Any caption with text makes the label read edit; with no captions the loop doesn't run.
        for (int i = 0; hasCaptions && i < item.getCaptions().size(); i++) {
            hasText |= item.getCaptions().get(i).hasText();
        }
        textButton.setText(hasText ? AppResources.StringIds.edit_text : AppResources.StringIds.add_text);
        textButton.setVisibility(hasCaptions ? Button.VISIBLE : Button.GONE);
    }

    public void clearControl() {
        if (textButton != null && textButton.getParent() instanceof ViewGroup) {
            ((ViewGroup) textButton.getParent()).removeView(textButton);
        }
        // Dropping the reference makes later refreshControl calls return at once.
        textButton = null;
    }
}
