package com.alnoro.jallator.tools;

import android.content.Context;
import android.text.Spanned;

import com.alnoro.wrenda.commonlibrary.tools.text.HtmlUtils;

/**
 * Turns a server description in HTML into display text. A closing paragraph keeps the blank line it
 * leaves at the end: the reward page pulls the views below such a description up by that much.
 */
public class HtmlParser {

    public Spanned parse(Context context, String html) {
        return HtmlUtils.fromHtml(html);
    }
}
