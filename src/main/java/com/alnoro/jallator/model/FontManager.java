/*
 * Keeps the app's list of font styles and downloads the font files for non-system fonts into the
 * cache. On construction it restores the list saved in preferences, or falls back to a built-in
 * set. updateFontList replaces the list with server data and saves the raw JSON for the next
 * start. Parsing a list, whether restored or new, asks the nested FontDownloader singleton to
 * fetch each non-system font's URL. The downloader records which URLs have a file on disk and
 * reports results on the UI thread.
 */
package com.alnoro.jallator.model;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ThreadPool;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the list of available fonts and downloads the font files of non-system fonts
 * into the cache directory.
 */
public class FontManager {

    /**
     * Replaced only by a non-empty parsed list or filled by the built-in fallback, so it is never
     * empty once construction finishes.
     */
    private ArrayList<FontStyle> fonts = new ArrayList<>();
    private HashMap<String, Typeface> typefaces = new HashMap<>();

    /**
     * Font download callback
     */
    public interface FontLoadListener {
        void onAllFontsLoaded();

        void onFontLoaded(String url);

        void onFontLoadFailed(String url);
    }

    /**
     * The holder class is initialised on the first call, so the constructor, with its preference
     * read and possible downloads, runs lazily and only once.
     */
    public static FontManager getInstance() {
        return FontManagerHolder.instance;
    }

    private static class FontManagerHolder {
        private static final FontManager instance = new FontManager();
    }

    private FontManager() {
        // Restore the last saved font list, falling back to the built-in list
        final String PRE_KEY_FONT_LIST = "FontManager_LastFontList";
        String lastFonts = AppPreferences.instance().getString(PRE_KEY_FONT_LIST, "");
        if (!TextUtils.isEmpty(lastFonts)) {
            try {
                ArrayList<FontStyle> list = parseFontList(new JSONArray(lastFonts));
                // A parse failure or an empty result leaves the initial empty list, which the
                // fallback below then fills.
                if (list != null && list.size() > 0) fonts = list;
            } catch (Exception e) {
            }
        }

        // The nineteen built-in fonts are added directly rather than through parseFontList, so
        // none of them triggers a download.
        if (fonts == null || fonts.size() == 0) {
            fonts.add(createFont("Amatic SC", "Amatic SC", "amaticsc-regular", "fonts/AmaticSC-Regular.ttf"));
            fonts.add(createFont("Playfair Semmi-Bold", "Playfair Semmi-Bold", "playfairdisplay-semibold", "fonts/PlayfairDisplay-SemiBold.ttf"));
            fonts.add(createFont("Spartan", "Spartan", "spartan-medium", "fonts/Spartan-Medium.ttf"));
            fonts.add(createFont("Satisfy", "Satisfy", "satisfy-regular", "fonts/Satisfy-Regular.ttf"));
            fonts.add(createFont("Great Vibes", "Great Vibes", "greatvibes-regular", "fonts/GreatVibes-Regular.ttf"));
            fonts.add(createFont("Asul", "Asul", "asul-regular", "fonts/Asul-Regular.ttf"));
            fonts.add(createFont("Bungee Shade", "Bungee Shade", "bungee-regular", "fonts/Bungee-Regular.ttf"));
            fonts.add(createFont("Caveat", "Caveat", "caveat-regular", "fonts/Caveat-Regular.ttf"));
            fonts.add(createFont("Charmonman", "Charmonman", "charmonman-regular", "fonts/Charmonman-Regular.ttf"));
            fonts.add(createFont("Chonburi", "Chonburi", "chonburi-regular", "fonts/Chonburi-Regular.ttf"));
            fonts.add(createFont("Euphoria Script", "Euphoria Script", "euphoriascript-regular", "fonts/EuphoriaScript-Regular.ttf"));
            fonts.add(createFont("Fredoka One", "Fredoka One", "fredokaone-regular", "fonts/FredokaOne-Regular.ttf"));
            fonts.add(createFont("Graduate", "Graduate", "graduate-regular", "fonts/Graduate-Regular.ttf"));
            fonts.add(createFont("Jacques Fran\u00e7ois Shadow", "Jacques Fran\u00e7ois Shadow", "jacquesfrancoisshadow-regular", "fonts/JacquesFrancoisShadow-Regular.ttf"));
            fonts.add(createFont("Kalam", "Kalam", "kalam-regular", "fonts/Kalam-Regular.ttf"));
            fonts.add(createFont("Major Mono Display", "Major Mono Display", "majormonodisplay-regular", "fonts/MajorMonoDisplay-Regular.ttf"));
            fonts.add(createFont("Parisienne", "Parisienne", "parisienne-regular", "fonts/Parisienne-Regular.ttf"));
            fonts.add(createFont("Sacramento", "Sacramento", "sacramento-regular", "fonts/Sacramento-Regular.ttf"));
            fonts.add(createFont("Zilla Slab", "Zilla Slab", "zillaslab-regular", "fonts/ZillaSlab-Regular.ttf"));
        }
    }

    /**
     * Make a font instance with given parameters.
     */
    private FontStyle createFont(String displayName, String exportName, String fontName, String url) {
        // Defaults are visible, non-system, tracking 0, bounding box 1.0, size scale 1.0 and top
        // offset 0.
        return createFontWithOptions(displayName, exportName, fontName, url, false, false, 0, 1.0f, 1.0f, 0);
    }

    private FontStyle createFontWithOptions(String displayName, String exportName, String fontName, String url,
                                            boolean isHidden, boolean isSystemFont, float textTracking, float boundingBox,
                                            float sizeScale, float textTopOffset) {
        return new FontStyle.FontInfoBuilder().setDisplayName(displayName)
                .setExportName(exportName)
                .setFontName(fontName)
                .setUrl(url)
                .setHidden(isHidden)
                .setSystemFont(isSystemFont)
                .setTextTracking((int) textTracking)
                .setBoundingBox(boundingBox)
                .setSizeScale(sizeScale)
                .setTextTopOffset(textTopOffset)
                .build();
    }

    public FontStyle[] getVisibleFonts() {
        // A shallow copy, so removing hidden entries leaves the shared list intact while the
        // FontStyle objects are still the same instances.
        ArrayList<FontStyle> list = (ArrayList<FontStyle>) fonts.clone();
        // Remove hidden fonts
        for (Iterator<FontStyle> iterator = list.iterator(); iterator.hasNext(); ) {
            FontStyle font = iterator.next();
            if (font.isHidden()) {
                iterator.remove();
            }
        }
        return list.toArray(new FontStyle[0]);
    }

    /**
     * Compares case-insensitively against the font, export and display names in list order and
     * returns the first match. An unmatched or null name falls back to the first font in the list.
     */
    public FontStyle getFontByName(String fontName) {
        for (FontStyle font : fonts) {
            if (font.getFontName().equalsIgnoreCase(fontName) ||
                    font.getExportName().equalsIgnoreCase(fontName) ||
                    font.getDisplayName().equalsIgnoreCase(fontName)) {
                return font;
            }
        }
        return fonts.get(0);
    }

    /**
     * Prefers the first system font in list order, otherwise the first font overall.
     */
    public FontStyle getDefaultFont() {
        for (FontStyle font : fonts) {
            if (font.isSystemFont()) {
                return font;
            }
        }
        return fonts.get(0);
    }

    /**
     * Replace the font list and save it in preferences.
     */
    public void updateFontList(JSONArray fontList) {
        // A null, empty or all-invalid array leaves the current list and the saved copy unchanged.
        // The raw input JSON, not the parsed result, is what gets persisted.
        ArrayList<FontStyle> list = parseFontList(fontList);
        if (list != null && list.size() > 0) {
            fonts = list;
            AppPreferences.instance().putString("FontManager_LastFontList", fontList.toString());
        }
    }

    /**
     * Parse JSONArray of fonts to a list of FontStyle.
     * @return the parsed fonts, or null when the array is null or empty
     */
    private ArrayList<FontStyle> parseFontList(JSONArray fontList) {
        // A non-empty array whose entries are all non-objects yields an empty list, and callers
        // treat that the same as null.
        if (fontList == null || fontList.length() == 0)
            return null;

        ArrayList<FontStyle> list = new ArrayList<FontStyle>();
        for (int i = 0; i < fontList.length(); i++) {
            JSONObject obj = fontList.optJSONObject(i);
            if (obj != null) {
                // Missing numeric keys default to 1.0 for bounding_box and size_scale and to 0 for
                // the others. Missing string keys come back as empty strings from optString.
                FontStyle font = new FontStyle.FontInfoBuilder().setBoundingBox((float)obj.optDouble("bounding_box", 1.0))
                        .setDisplayName(obj.optString("font_display_name"))
                        .setExportName(obj.optString("font_export_name"))
                        .setFontName(obj.optString("font_name"))
                        .setHidden(LegacyUtils.optBoolean(obj, "is_hidden", false))
                        .setSystemFont(LegacyUtils.optBoolean(obj, "is_system_font", false))
                        .setSizeScale((float)obj.optDouble("size_scale", 1.0))
                        .setTextTracking(obj.optInt("text_tracking", 0))
                        .setUrl(obj.optString("url"))
                        .setTextTopOffset((float)obj.optDouble("text_top_offset", 0.0))
                        .setCharRanges(obj.optString("char_ranges"))
                        .setMultilineLeading((float)obj.optDouble("multiline_leading_and", 0.0))
                        .setTextSpacing((float)obj.optDouble("text_spacing_android", 0.0))
                        .setTextPaddingScale((float)obj.optDouble("text_padding_scale_android", 0.0)).build();
                list.add(font);

                // Preload fonts that are not system fonts
                if (!font.isSystemFont()) {
                    // Downloads start during parsing, before the caller decides whether to keep
                    // the list. A font with an empty URL is ignored by loadFont.
                    FontDownloader.getInstance().loadFont(font.getUrl());
                }
            }
        }
        return list;
    }

    /**
     * Downloads font files and tracks their load state by url.
     */
    static class FontDownloader {

        private static String TAG = "a";
        private FontLoadListener listener;
        /**
         * Maps each requested URL to true once its file exists on disk. The value is false while
         * the download is pending or after it has failed.
         */
        private HashMap<String, Boolean> loadState = new HashMap<>();
        /**
         * URLs with a download task in flight, which keeps loadFont from queuing a second task for
         * the same font.
         */
        private ArrayList<String> pendingFonts = new ArrayList<>();


        private FontDownloader() {
        }

        public static FontDownloader getInstance() {
            return FontDownloaderHolder.instance;
        }

        private static class FontDownloaderHolder {
            private static final FontDownloader instance = new FontDownloader();
        }

        public void loadFont(String url) {
            // Only URLs already marked true are skipped, so a URL that previously failed is tried
            // again.
            if (TextUtils.isEmpty(url) || (loadState.get(url) != null && loadState.get(url))) return;
            // Marked false before checking the disk, so allLoaded reports false until this URL is
            // resolved.
            loadState.put(url, false);

            final String filename = getFontFilePath(url);
            File file = new File(filename);
            if (file.exists()) {
                loadState.put(url, true);
            } else {
                // A URL that is already pending stays false here and is settled by the running
                // task's UI callback.
                if (!pendingFonts.contains(url)) {
                    pendingFonts.add(url);
                    startDownload(url, HashUtils.getStringHash(url));
                }
            }
        }

        /**
         * Also returns true when no URL has been requested yet, because the loop has nothing to
         * reject.
         */
        public boolean allLoaded() {
            for (boolean b : loadState.values()) {
                if (!b) return false;
            }
            return true;
        }

        private String getFontDirectory() {
            return String.format("%s/%s", PurpleRainApp.getLastInstance().getCachePath(), "font_asset");
        }

        private String getFontFilePath(String url) {
            // The file name depends only on the hash of the URL, so a given URL always maps to the
            // same <cache>/font_asset/<hash>.ttf, and a file left from an earlier run counts as
            // loaded.
            return getFontDirectory() + File.separator + HashUtils.getStringHash(url) + ".ttf";
        }

        private void startDownload(String url, String key) {
            if (url == null || url.length() <= 0) {
                ScreenLog.e(TAG, "doLoadImage--->imageurl==null!");
                return;
            }
            if (key == null || key.length() <= 0) {
                ScreenLog.e(TAG, "doLoadImage--->key==null!");
                return;
            }

            final String filename = getFontFilePath(url);
            File file = new File(filename);
            // Checks the disk again; a file that already exists marks the URL loaded without
            // starting a task.
            if (!file.exists()) {
                ThreadPool.execute(new FontDownloadTask(key, url));
            } else {
                this.loadState.put(url, Boolean.TRUE);
            }
        }

        private class FontDownloadTask implements Runnable {

            private String fileHash;
            private String url;

            FontDownloadTask(String fileHash, String url) {
                this.fileHash = fileHash;
                this.url = url;
            }

            @Override
            public void run() {
                // Runs on a ThreadPool worker. Only the posted UI-thread block touches the shared
                // maps and the listener.
                if (this.url == null) {
                    return;
                }
                final String cachePath = getFontDirectory();
                final String filename = getFontFilePath(url);
                File cacheFile = new File(filename);
                // If the file appeared after the task was queued, the task does nothing further
                // and posts no callback.
                if (!cacheFile.exists()) {
                    File directory = new File(cachePath);
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }

                    boolean downloaded = false;
                    int retry = 0;
                    // The post-increment allows exactly three attempts, with retry at 0, 1 and 2
                    // before each one.
                    while (retry++ < 3) {
                        File tempFile = null;
                        try {
                            // The temp file sits in the target directory, so a partial download
                            // never appears under the final name and renameTo stays within one
                            // directory.
                            tempFile = File.createTempFile("source", ".ttf", new File(cachePath));
                            downloaded = HttpHelper.pull(this.url, tempFile.getAbsolutePath());
                            if (downloaded) {
                                // The loop stops after the first successful pull even if the
                                // rename fails. A failed rename counts as not downloaded, so the
                                // finally block deletes the temp file.
                                downloaded = tempFile.renameTo(new File(filename));
                                break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs after every attempt, including one that ended in an
                            // IOException, so failed attempts leave no temp files.
                            if (!downloaded && tempFile != null) {
                                tempFile.delete();
                            }
                        }
                    }

                    final boolean finalDownloaded = downloaded;
                    // Posting back keeps the pendingFonts and loadState updates and the listener
                    // calls on the UI thread.
                    PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pendingFonts.remove(url);
                            if (finalDownloaded) {
                                loadState.put(url, true);
                                if (listener != null) {
                                    listener.onFontLoaded(url);
                                }
                                // Notify once every font has loaded
                                if (listener != null && allLoaded()) {
                                    listener.onAllFontsLoaded();
                                }
                            } else {
                                loadState.put(url, false);
                                if (listener != null) {
                                    listener.onFontLoadFailed(url);
                                }
                                // Failures are tracked with a label of the install ID twice
                                // followed by the URL, with an event value of 1.
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                                        "FontManager", "loadFont",
                                        ServerUrls.getInstallID() + "-" + ServerUrls.getInstallID() + "-" + url,
                                        1L);
                            }
                        }
                    });
                }
            }
        }

    }
}
