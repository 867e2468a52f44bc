/*
 * Connects the caption menu to the editor: the on* methods report a choice the user made, the
 * getters give the editor's current values so a panel can mark them, and the keyboard methods
 * follow tab switches.
 */
package com.zalrolix.screens.mydeals.upsell.menu;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;

/**
 * What a designer's caption menu (WDCaptionMenuManager) asks of and tells its text editor.
 */
public interface CaptionMenuCallbacks {
    void showKeyboard();

    void hideKeyboard();

    void onFontChanged(FontStyle selectedFont, FontStyle lastSelectedFont);

    void onColorChanged(String color);

    void onAlignChanged(MDBaseCaption.TextAlign align);

    void onEffectChanged(MDBaseCaption.TextSize effect);

    String getCurrentColor();

    MDBaseCaption.TextAlign getAlignment();

    MDBaseCaption.TextSize getEffect();

    FontStyle getFont();
}
