package com.alnoro.wrenda.commonlibrary.tools;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * Downloaded files, kept by name in the app's "download" cache directory.
 */
public class FileUtils2 {

    private static File downloadDir() {
        File dir = new File(AppContext.getApplication().getCacheDir(), "download");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Writes the body downloaded from url under fileName, replacing an earlier file of that name.
     * Returns false when the body cannot be read or written.
     */
    public static boolean writeResponseBodyToDisk(String url, ResponseBody body, String fileName) {
        File file = new File(downloadDir(), fileName);
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            ScreenLog.e("FileUtils2", "download of " + url + " failed: " + e);
            file.delete();
            return false;
        }
    }

    /**
     * The downloaded file of that name, or null when there is none.
     */
    public static File getFileByName(String fileName) {
        File file = new File(downloadDir(), fileName);
        return file.exists() ? file : null;
    }
}
