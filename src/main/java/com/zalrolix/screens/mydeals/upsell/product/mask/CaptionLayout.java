package com.zalrolix.screens.mydeals.upsell.product.mask;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;

import java.util.ArrayList;

/**
 * Lays caption text out in a box: breaks it into lines at spaces (or inside a word that is wider
 * than the box), and with autoFit shrinks the font until the text fits. What still does not fit
 * at the smallest size is cut off.
 */
public class CaptionLayout {

    /** autoFit never goes below this share of the requested font size. */
    private static final float MIN_SIZE_RATIO = 0.5f;

    public FontStyle font;
    public String text;
    /** Font size in pixels. */
    public float fontSize;
    /** Extra space between lines in pixels. */
    public float lineSpacing;
    public RectF bounds;
    public MaskSlot config;
    public boolean autoFit;

    public static class CaptionLayoutResult {
        /** The part of the text that fits. */
        public String text;
        public float textSize;
        /** Character offsets at which a new line starts. */
        public ArrayList<Integer> lineBreaks = new ArrayList<Integer>();
        /** Width of the widest line. */
        public float width;
        /** The widest line fills the box. */
        public boolean widthMax;
        public int lineCount;
        /** The height is held by a line limit rather than by the box. */
        public boolean fixedMaxHeight;
        /** The whole text fits. */
        public boolean fits;
        /** The text as laid out (what fits) and whether some of the asked text was cut. */
        public String fittedText;
        public boolean overflow;
        /** Height to add to the slot for the text, the slot keeps its width, it must be resized. */
        public float extraHeight;
        public boolean fixedWidth;
        public boolean forceResize;
    }

    public CaptionLayoutResult layout() {
        String source = text == null ? "" : text;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (font != null) {
            paint.setTypeface(font.getTypeface());
        }
        float size = fontSize;
        float minSize = autoFit ? fontSize * MIN_SIZE_RATIO : fontSize;
        CaptionLayoutResult result = layoutAt(source, paint, size);
        while (!result.fits && autoFit && size > minSize) {
            size = Math.max(minSize, size - Math.max(1f, fontSize * 0.05f));
            result = layoutAt(source, paint, size);
        }
        // Drop characters from the end until the rest fits.
        String kept = source;
        while (!result.fits && !kept.isEmpty()) {
            kept = kept.substring(0, kept.offsetByCodePoints(kept.length(), -1));
            result = layoutAt(kept, paint, size);
        }
        result.fittedText = result.text;
        result.overflow = !kept.equals(source);
        result.fixedWidth = config != null && config.isFixedWidth();
        return result;
    }

    private CaptionLayoutResult layoutAt(String source, Paint paint, float size) {
        paint.setTextSize(size);
        float maxWidth = bounds != null ? bounds.width() : Float.MAX_VALUE;
        float maxHeight = bounds != null ? bounds.height() : Float.MAX_VALUE;
        boolean multiLine = config == null || config.isMultiLine();
        int maxLines = config != null ? config.maxLines : 0;

        CaptionLayoutResult result = new CaptionLayoutResult();
        result.text = source;
        result.textSize = size;
        result.fixedMaxHeight = maxLines > 0;

        ArrayList<int[]> lines = new ArrayList<int[]>();
        if (!multiLine) {
            lines.add(new int[]{0, source.length()});
        } else {
            int start = 0;
            while (start <= source.length()) {
                int newline = source.indexOf('\n', start);
                int paragraphEnd = newline < 0 ? source.length() : newline;
                breakParagraph(source, start, paragraphEnd, paint, maxWidth, lines);
                if (newline < 0) break;
                start = newline + 1;
            }
        }

        float widest = 0;
        for (int i = 0; i < lines.size(); i++) {
            int[] line = lines.get(i);
            widest = Math.max(widest, paint.measureText(source, line[0], line[1]));
            if (i > 0) {
                result.lineBreaks.add(line[0]);
            }
        }
        result.lineCount = Math.max(1, lines.size());
        result.width = widest;
        result.widthMax = widest >= maxWidth - 0.5f;
        float height = result.lineCount * size + (result.lineCount - 1) * lineSpacing;
        result.fits = widest <= maxWidth && height <= maxHeight + 0.5f
                && (maxLines <= 0 || result.lineCount <= maxLines);
        return result;
    }

    /** Adds the lines of source[start, end) to lines, breaking after spaces where it can. */
    private static void breakParagraph(String source, int start, int end, Paint paint, float maxWidth, ArrayList<int[]> lines) {
        if (start >= end) {
            lines.add(new int[]{start, end});
            return;
        }
        int lineStart = start;
        while (lineStart < end) {
            int lineEnd = lineStart;
            int lastSpaceEnd = -1;
            while (lineEnd < end) {
                int next = source.offsetByCodePoints(lineEnd, 1);
                if (next - lineStart > 0 && lineEnd > lineStart
                        && paint.measureText(source, lineStart, next) > maxWidth) {
                    break;
                }
                lineEnd = next;
                if (source.charAt(lineEnd - 1) == ' ') {
                    lastSpaceEnd = lineEnd;
                }
            }
            if (lineEnd < end && lastSpaceEnd > lineStart) {
                lineEnd = lastSpaceEnd;
            }
            lines.add(new int[]{lineStart, lineEnd});
            lineStart = lineEnd;
        }
    }

    /** The font size at which refText is targetHeight pixels tall. */
    public float measureTextSize(Typeface typeface, String refText, float targetHeight) {
        if (TextUtils.isEmpty(refText)) {
            return targetHeight;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(targetHeight);
        Rect textBounds = new Rect();
        paint.getTextBounds(refText, 0, refText.length(), textBounds);
        if (textBounds.height() <= 0) {
            return targetHeight;
        }
        return targetHeight * targetHeight / textBounds.height();
    }

    /** The text a font is previewed with: its own name. */
    public static String getRefText(FontStyle font) {
        return font != null && !TextUtils.isEmpty(font.getDisplayName()) ? font.getDisplayName() : "Aa";
    }
}
