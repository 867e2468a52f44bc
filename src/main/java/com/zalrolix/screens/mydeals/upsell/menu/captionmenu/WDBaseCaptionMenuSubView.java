package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;

/**
 * Base of the caption menu panels of the designers (font list, text sizes): they report the user's
 * choice to their listener.
 */
public class WDBaseCaptionMenuSubView extends FrameLayout {

    /** The choices the panels report; a listener takes those of the panels it shows. */
    public interface CaptionMenuListener {
        default void onFontSelected(FontStyle selectedFont, FontStyle lastSelectedFont) {
        }

        default void onSizeSelected(MDBaseCaption.TextSize size) {
        }
    }

    protected LayoutInflater inflater;
    protected CaptionMenuListener listener;

    public WDBaseCaptionMenuSubView(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    public void setListener(CaptionMenuListener listener) {
        this.listener = listener;
    }
}
