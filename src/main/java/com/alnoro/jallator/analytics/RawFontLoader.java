/*
 * Copies a font from the app's raw resources into the cache directory as font_0x<hex resource id>
 * and builds Typefaces from that file. preloadRoboto does the copy on a new thread so that later
 * lookups find the file. getTypeface loads from the cached file and copies it first when it is
 * absent or fails to load. getCachedTypeface only reads an existing file and otherwise returns
 * null.
 */
package com.alnoro.jallator.analytics;

import android.graphics.Typeface;

import com.alnoro.jallator.PurpleRainApp;
import com.zalrolix.fptiles.ww.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Objects;

public class RawFontLoader {
    private static String TAG = "e";
    /**
     * Created eagerly when the class loads.
     */
    private static RawFontLoader instance = new RawFontLoader();
    private static long lastTimestamp = -1L;

    private RawFontLoader() {
    }

    public static RawFontLoader getInstance() {
        return instance;
    }

    public void preloadRoboto() {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    RawFontLoader.this.copyRawFont(R.raw.roboto_light);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        })).start();
    }

    private void copyRawFont(int rawResId) {
        // Example: resource ID 0x7f0e0001 gives the file name font_0x7f0e0001.
        File file = new File(PurpleRainApp.getLastInstance().getCacheDir(), "font_0x" + Integer.toHexString(rawResId));
        // Copies only when the file is missing; try-with-resources closes both streams, and errors
        // are only printed.
        if(!file.exists()) {
            try (InputStream ins = PurpleRainApp.getLastInstance().getResources().openRawResource(rawResId);
                 FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];

                int length;
                // read returns -1 at the end of the stream, and the > 0 test stops the loop there.
                while ((length = ins.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }

                fos.flush();
                fos.close();
                ins.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is missing or Typeface creation throws; it never copies the
     * resource.
     */
    public Typeface getCachedTypeface(int rawResId, boolean assignIfDifferentTimestamp) {
        Typeface typeFace = null;
        File file = new File(PurpleRainApp.getLastInstance().getCacheDir(), "font_0x" + Integer.toHexString(rawResId));
        if(file.exists()) {
            typeFace = this.loadTypefaceIfExists(file, true);
        }

        return typeFace;
    }

    private Typeface loadTypefaceIfExists(File file, boolean assignIfDifferentTimestamp) {
        Typeface result = null;
        if(file.exists() && assignIfDifferentTimestamp) {
            try {
                result = this.createTypeface(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public Typeface createTypeface(File file) throws Exception {
        Typeface tf = Typeface.createFromFile(file);
        // Turns a null result into an exception, so the callers' catch blocks treat it as a
        // failure.
        Objects.requireNonNull(tf);
        return tf;
    }

    public Typeface getTypeface(int rawResId, boolean cacheInResources) {
        return this.getOrCreateTypeface(rawResId);
    }

    /**
     * isExist tells loadOrCopyTypeface whether to try the cached file before copying.
     */
    protected Typeface getOrCreateTypeface(int rawResId) {
        Typeface result = null;
        File file = new File(PurpleRainApp.getLastInstance().getCacheDir(), "font_0x" + Integer.toHexString(rawResId));
        if(file.exists()) {
            result = this.loadOrCopyTypeface(rawResId, file, true);
        } else {
            result = this.loadOrCopyTypeface(rawResId, file, false);
        }

        return result;
    }

    /**
     * If the cached file exists but cannot be loaded, this falls through, overwrites it with a
     * fresh copy from the resource and loads that; it returns null if this also fails.
     */
    private Typeface loadOrCopyTypeface(int rawResId, File file, boolean isExist) {
        if(file.exists() && isExist) {
            try {
                return this.createTypeface(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try (InputStream ins = PurpleRainApp.getLastInstance().getResources().openRawResource(rawResId);
             FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];

            int length;
            while ((length = ins.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }

            fos.flush();
            fos.close();
            ins.close();
            return this.createTypeface(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
