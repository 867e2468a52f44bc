package com.alnoro.wrenda.commonlibrary.data;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The id of this installation, sent with every request. It is made once, kept in the secure
 * preferences and copied to the app's hidden folder on external storage, so that a reinstall
 * finds the old id again.
 */
public class InstallIdStore {
    private static final String KEY_INSTALL_ID = "install_id";
    private static String installId;

    private static File getIdFile() {
        String folder = AppContext.getAppName() == null ? "app" : AppContext.getAppName().folderName;
        return new File(Environment.getExternalStorageDirectory(), "." + folder + File.separator + ".install_id");
    }

    public static synchronized String getInstalledId() {
        if (TextUtils.isEmpty(installId)) {
            installId = SecurePreferences.instance().getString(KEY_INSTALL_ID, null);
        }
        if (TextUtils.isEmpty(installId)) {
            installId = checkOldIdExisted();
        }
        if (TextUtils.isEmpty(installId)) {
            writeInstalledId(UUID.randomUUID().toString());
        }
        return installId;
    }

    /**
     * Stores the id; an empty id forgets it, so the next read makes a new one.
     */
    public static synchronized void writeInstalledId(String id) {
        installId = id;
        SecurePreferences.instance().putString(KEY_INSTALL_ID, id);
        File file = getIdFile();
        try {
            if (TextUtils.isEmpty(id)) {
                file.delete();
            } else {
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(id.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // external storage may be unavailable; the preference copy is enough
        }
    }

    /**
     * The id an earlier installation left on external storage, taken over as this one's; null
     * when there is none.
     */
    public static synchronized String checkOldIdExisted() {
        File file = getIdFile();
        if (!file.exists()) {
            return null;
        }
        try {
            String id = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            if (TextUtils.isEmpty(id)) {
                return null;
            }
            installId = id;
            SecurePreferences.instance().putString(KEY_INSTALL_ID, id);
            return id;
        } catch (Exception e) {
            return null;
        }
    }
}
