package com.alnoro.jallator.workflow.pages.edit;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.FontStyle;

/**
 * Host hooks for the title, the font style, and the start and end of an edit.
 */
public interface PhotoEditCallback {
    void setTemplates(FontStyle templates, FontStyle currentFontStyle);

    void setTitle(String title);
    void onEditStart();
    void onEditEnd();
    String getTitle();
    FontStyle getTemplate();
}
