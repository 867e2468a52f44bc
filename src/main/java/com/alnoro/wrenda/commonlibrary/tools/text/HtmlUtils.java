package com.alnoro.wrenda.commonlibrary.tools.text;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

/**
 * HTML text from the server shown in text views.
 */
public class HtmlUtils {

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
