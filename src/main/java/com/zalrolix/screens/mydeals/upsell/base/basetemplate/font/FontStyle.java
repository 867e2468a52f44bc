/*
 * Describes one caption font and turns it into a drawable Typeface, plus the code point ranges it
 * covers. Instances come from FontInfoBuilder, which writes straight into the fields. The Typeface
 * is loaded on first use from a system family, an asset path or a downloaded file in the cache,
 * and it is kept once found. The char_ranges text is parsed again on each call into start/end
 * pairs, which supportsAsianChars tests for overlap with a fixed code point span.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One caption font: its names, where its file comes from (an asset path such as "fonts/x.ttf", a
 * system family, or a url whose download is kept in the cache's font_asset folder) and the
 * spacing rules that go with it.
 */
public class FontStyle {

    /**
     * The text fields start as empty strings, but the builder can overwrite them with any value,
     * null included.
     */
    private String displayName = "";
    private String exportName = "";
    private String fontName = "";
    private String url = "";
    private boolean hidden;
    private boolean systemFont;
    private int textTracking;
    /**
     * boundingBox and sizeScale start at 1, while every other numeric setting starts at 0.
     */
    private float boundingBox = 1f;
    private float sizeScale = 1f;
    private float textTopOffset;
    private String charRanges = "";
    private float multilineLeading;
    private float textSpacing;
    private float textPaddingScale;
    private float previewTextSize;
    /**
     * Holds only a successfully loaded typeface; it stays null while nothing could be loaded, so
     * getTypeface tries again on its next call.
     */
    private Typeface typeface;

    public String getDisplayName() {
        return displayName;
    }

    public String getExportName() {
        return exportName;
    }

    public String getFontName() {
        return fontName;
    }

    /** The name a caption stores to find this font again. */
    public String getName() {
        // Returns fontName, the same value as getFontName, not the display or export name.
        return fontName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSystemFont() {
        return systemFont;
    }

    public int getTextTracking() {
        return textTracking;
    }

    public float getBoundingBox() {
        return boundingBox;
    }

    public float getSizeScale() {
        return sizeScale;
    }

    public float getTextTopOffset() {
        return textTopOffset;
    }

    /**
     * Returns the value set through setTextSpacing.
     */
    public float getLetterSpacing() {
        return textSpacing;
    }

    /**
     * Returns the value set through setMultilineLeading.
     */
    public float getLineHeightScale() {
        return multilineLeading;
    }

    /**
     * Returns the value set through setTextPaddingScale.
     */
    public float getPaddingScale() {
        return textPaddingScale;
    }

    public float getPreviewTextSize() {
        return previewTextSize;
    }

    public void setPreviewTextSize(float previewTextSize) {
        this.previewTextSize = previewTextSize;
    }

    /** The typeface to measure and draw with. */
    public Typeface getFontSource() {
        return getTypeface();
    }

    /**
     * Asset fonts load from the app's assets, system fonts by family name, others from their
     * downloaded file; a font whose file is not there (yet) draws with the default typeface.
     */
    public Typeface getTypeface() {
        // The Typeface.DEFAULT fallback is never stored, so a font whose file shows up later is
        // picked up on a later call.
        if (typeface != null) {
            return typeface;
        }
        Context context = AppContext.getApplication();
        try {
            // The system-font check comes first, so a system font ignores its url.
            if (systemFont) {
                typeface = Typeface.create(fontName, Typeface.NORMAL);
            } else if (!TextUtils.isEmpty(url) && !url.contains("://") && context != null) {
                typeface = Typeface.createFromAsset(context.getAssets(), url);
            } else if (!TextUtils.isEmpty(url) && context != null) {
                // The downloaded file is looked up as
                // font_asset/<HashUtils.getStringHash(url)>.ttf under the app cache directory.
                File file = new File(context.getCacheDir(), "font_asset/" + HashUtils.getStringHash(url) + ".ttf");
                // When the file is not there, typeface stays null and the method returns the
                // default typeface.
                if (file.exists()) {
                    typeface = Typeface.createFromFile(file);
                }
            }
        } catch (RuntimeException e) {
            // createFromAsset throws a RuntimeException for an asset it cannot read; such a font
            // falls back to the default typeface.
            typeface = null;
        }
        // Never returns null.
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    /**
     * The code point ranges this font draws, from char_ranges ("0x20-0x7E,0xA0-0xFF"); each entry
     * has "start" and "end". Empty means every character.
     */
    public ArrayList<HashMap<String, Integer>> getSupportedCodePoints() {
        ArrayList<HashMap<String, Integer>> ranges = new ArrayList<HashMap<String, Integer>>();
        // A null or empty char_ranges gives an empty list, which supportsAsianChars reads as every
        // character.
        if (TextUtils.isEmpty(charRanges)) {
            return ranges;
        }
        for (String part : charRanges.split(",")) {
            // A part without "-" yields one bound, which serves as both start and end: "0x41"
            // gives start = end = 65. An empty part from ",," fails Integer.decode and is skipped.
            String[] bounds = part.trim().split("-");
            try {
                HashMap<String, Integer> range = new HashMap<String, Integer>();
                // Integer.decode accepts both hex and decimal, so "0x20-0x7E" gives start 32 and
                // end 126.
                range.put("start", Integer.decode(bounds[0].trim()));
                range.put("end", Integer.decode(bounds[bounds.length - 1].trim()));
                ranges.add(range);
            } catch (NumberFormatException e) {
                // a malformed range is left out
            }
        }
        return ranges;
    }

    /** Whether the font draws kana, CJK ideographs or hangul. */
    public boolean supportsAsianChars() {
        ArrayList<HashMap<String, Integer>> ranges = getSupportedCodePoints();
        // No usable ranges, including all of them being malformed, counts as covering everything.
        if (ranges.isEmpty()) {
            return true;
        }
        for (HashMap<String, Integer> range : ranges) {
            // This is an overlap test against 0x3040..0xD7AF. The range 0x3000-0x303F ends just
            // below 0x3040 and fails; any range reaching 0x3040 or above, and starting no later
            // than 0xD7AF, passes.
            if (range.get("end") >= 0x3040 && range.get("start") <= 0xD7AF) {
                return true;
            }
        }
        return false;
    }

    public static class FontInfoBuilder {
        /**
         * Every setter writes into this one instance and build returns it as is, so setters called
         * after build still change the built font.
         */
        private final FontStyle font = new FontStyle();

        public FontInfoBuilder setDisplayName(String displayName) {
            font.displayName = displayName;
            return this;
        }

        public FontInfoBuilder setExportName(String exportName) {
            font.exportName = exportName;
            return this;
        }

        public FontInfoBuilder setFontName(String fontName) {
            font.fontName = fontName;
            return this;
        }

        public FontInfoBuilder setUrl(String url) {
            font.url = url;
            return this;
        }

        public FontInfoBuilder setHidden(boolean hidden) {
            font.hidden = hidden;
            return this;
        }

        public FontInfoBuilder setSystemFont(boolean systemFont) {
            font.systemFont = systemFont;
            return this;
        }

        public FontInfoBuilder setTextTracking(int textTracking) {
            font.textTracking = textTracking;
            return this;
        }

        public FontInfoBuilder setBoundingBox(float boundingBox) {
            font.boundingBox = boundingBox;
            return this;
        }

        public FontInfoBuilder setSizeScale(float sizeScale) {
            font.sizeScale = sizeScale;
            return this;
        }

        public FontInfoBuilder setTextTopOffset(float textTopOffset) {
            font.textTopOffset = textTopOffset;
            return this;
        }

        public FontInfoBuilder setCharRanges(String charRanges) {
            font.charRanges = charRanges;
            return this;
        }

        public FontInfoBuilder setMultilineLeading(float multilineLeading) {
            font.multilineLeading = multilineLeading;
            return this;
        }

        public FontInfoBuilder setTextSpacing(float textSpacing) {
            font.textSpacing = textSpacing;
            return this;
        }

        public FontInfoBuilder setTextPaddingScale(float textPaddingScale) {
            font.textPaddingScale = textPaddingScale;
            return this;
        }

        public FontStyle build() {
            return font;
        }
    }
}
