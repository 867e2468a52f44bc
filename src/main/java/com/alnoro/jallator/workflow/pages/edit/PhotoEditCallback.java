package com.alnoro.jallator.workflow.pages.edit;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.FontStyle;

/**
 * Host hooks for the text colour, the font style, and the start and end of an edit.
 */
public interface PhotoEditCallback {
    void setTemplates(FontStyle templates, FontStyle currentFontStyle);

    void setTextColor(String color);
    void onEditStart();
    void onEditEnd();
    String getTextColor();
    FontStyle getTemplate();
}
