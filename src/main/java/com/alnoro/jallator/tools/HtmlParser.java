package com.alnoro.jallator.tools;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.alnoro.wrenda.commonlibrary.tools.text.HtmlUtils;

/**
 * Turns a server description in HTML into display text without the blank lines that closing
 * paragraphs leave at its end.
 */
public class HtmlParser {

    public Spanned parse(Context context, String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(HtmlUtils.fromHtml(html));
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return (Spanned) text.subSequence(0, end);
    }
}
