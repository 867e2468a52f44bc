package com.alnoro.jallator.workflow.pages.edit;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;

/**
 * Host hooks for the text colour, the font style, and the start of an edit; hideKeyboard ends it.
 */
public interface PhotoEditCallback {
    void setTemplates(FontStyle templates, FontStyle currentFontStyle);

    void setTextColor(String color);
    void onEditStart();
    void hideKeyboard();
    String getTextColor();
    FontStyle getTemplate();
}
