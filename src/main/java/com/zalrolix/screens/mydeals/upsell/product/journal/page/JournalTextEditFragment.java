package com.zalrolix.screens.mydeals.upsell.product.journal.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalrolix.screens.MDBaseEditTextFragment;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalCaption;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItemManager;

/**
 * The text page of a journal design: the caption of the design's text slot (subSurfaceId) typed by the
 * user; back (finishEditing) keeps it and returns to the design page.
 */
public class JournalTextEditFragment extends MDBaseEditTextFragment {
    private String imageId;
    private int subSurfaceId;
    private String slotName;
    private EditText editor;

    public void setImageId(String imageId) {
        this.imageId = imageId;
        bind();
    }

    public void setSubSurfaceId(int subSurfaceId) {
        this.subSurfaceId = subSurfaceId;
        bind();
    }

    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    private JournalCaption caption() {
        JournalItem item = JournalItemManager.getInstance().getOrCreateItem(imageId);
        while (item.getCaptions().size() <= subSurfaceId) {
            item.getCaptions().add(new JournalCaption());
        }
        return item.getCaptions().get(subSurfaceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        editor = new EditText(getActivity());
        bind();
        return editor;
    }

    private void bind() {
        if (editor != null && imageId != null) {
            editor.setText(caption().getText());
        }
    }

    /** Keeps the typed text in the caption and goes back to the design. */
    public void finishEditing() {
        if (editor != null && imageId != null) {
            caption().setText(editor.getText().toString());
        }
        ((MDUpsellTemplateActivity) getActivity()).showDesignFragment(imageId);
    }

    @Override
    protected void releaseResources() {
    }
}
