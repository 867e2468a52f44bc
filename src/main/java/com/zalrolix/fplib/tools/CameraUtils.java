package com.zalrolix.fplib.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Taking a photo with the device camera for the picker. */
public final class CameraUtils {

    private CameraUtils() {
    }

    /**
     * Starts the camera app writing to a new file in the app's pictures dir; the result comes to the fragment
     * under requestCode. Returns the file's path, null when no camera app is there.
     */
    public static String openCamera(Fragment fragment, String title, String message, int requestCode) {
        Context context = fragment.requireContext();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        // The camera app writes through a content URI of the app's FileProvider (a file URI may not
        // leave the app); the file is still at the returned path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".photoTileProvider", file));
        fragment.startActivityForResult(Intent.createChooser(intent, title), requestCode);
        return file.getPath();
    }

    /** Asks the media scanner to add the file to the device gallery. */
    public static void scanMedia(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
        context.sendBroadcast(intent);
    }
}
