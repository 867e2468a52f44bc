package com.alnoro.wrenda.commonlibrary.tools;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saves bitmaps as image files.
 */
public class BitmapFileWriter {

    /**
     * Writes the bitmap as a JPEG at filePath and returns that path, or null when it cannot be written.
     */
    public static String convertBitmapToJpgFile(Bitmap bitmap, String filePath) {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return filePath;
        } catch (Exception e) {
            ScreenLog.e("BitmapFileWriter", "cannot write " + filePath + ": " + e);
            return null;
        }
    }
}
