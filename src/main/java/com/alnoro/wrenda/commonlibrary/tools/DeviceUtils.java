/*
 * Stateless static helpers with no fields, so they may be called in any order and from any thread
 * that suits the Android call inside. getDisplayMetrics feeds the unit conversions, the screen
 * sizes and checkDeviceType, which isPossibleTabletDevice builds on. isLightColor judges the
 * sampled average in getTextColorOnImage, and one private saveBitmap sits behind both
 * bitmap-saving methods. removeEmoji and keepPrintable, with isPrintable, make up the caption
 * filters, and getAndroidID feeds both getDeviceId and getSecKey. The JSON, URL, e-mail and card
 * checks answer null input with a default, an empty map or false.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.SizeF;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Device, screen, colour, text and file helpers shared by all the app's modules.
 */
public class DeviceUtils {

    /**
     * Screen shape: 3:4 tablets, 1:2 (18:9 and taller) phones, 3:5 (16:10 and squarer) phones,
     * and the 16:9 phones in DEFAULT.
     */
    public enum DeviceType {
        /**
         * Each constant carries its nominal ratio only as text; checkDeviceType picks the constant
         * from measured number bands, not from this string.
         */
        PAD_3x4("4/3"), PHONE_1x2("2/1"), PHONE_3_5("5/3"), DEFAULT("16/9");

        private final String ratio;

        DeviceType(String ratio) {
            this.ratio = ratio;
        }

        /** The screen's long:short side ratio the type stands for (checkDeviceType's bands). */
        public String getRatio() {
            return ratio;
        }
    }

    /**
     * Uses the long side over the short side, so portrait and landscape give the same type.
     * Examples: 2048x1536 is 1.33, PAD_3x4; 1080x2340 is 2.17, PHONE_1x2; 800x1280 is 1.6,
     * PHONE_3_5; 1080x1920 is 1.78, DEFAULT.
     */
    public static DeviceType checkDeviceType(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        float longSide = Math.max(dm.widthPixels, dm.heightPixels);
        float shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // Without this guard a zero short side against a positive long side gives infinity, which
        // would land in PHONE_1x2.
        if (shortSide <= 0) {
            return DeviceType.DEFAULT;
        }
        float ratio = longSide / shortSide;
        // Bands: below 1.5 is a tablet, 1.9 and up a tall phone, up to 1.67 a 3:5 phone, and
        // anything between 1.67 and 1.9 falls through to DEFAULT.
        if (ratio < 1.5f) {
            return DeviceType.PAD_3x4;
        } else if (ratio >= 1.9f) {
            return DeviceType.PHONE_1x2;
        } else if (ratio <= 1.67f) {
            return DeviceType.PHONE_3_5;
        }
        return DeviceType.DEFAULT;
    }

    /**
     * True on either test, so a 4:3 screen under 600dp still counts, and a wide 600dp-or-larger
     * screen counts through the configuration alone.
     */
    public static boolean isPossibleTabletDevice(Context context) {
        Resources res = context.getResources();
        return res.getConfiguration().smallestScreenWidthDp >= 600 || checkDeviceType(context) == DeviceType.PAD_3x4;
    }

    // ---------------- screen ----------------

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Scales by the screen density and rounds to the nearest pixel: 16dp at density 2.75 gives 44
     * px, and 1dp at density 1.5 gives 2.
     */
    public static int dipToPixels(Context context, int dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getDisplayMetrics(context)));
    }

    /**
     * Same conversion for fractional values, scaled before rounding: 0.5dp at density 3 is 1.5,
     * which rounds to 2.
     */
    public static int dipToPixels(Context context, float dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getDisplayMetrics(context)));
    }

    /**
     * SP also applies the user's font scale: 14sp at density 3 with font scale 1.15 is 48.3, so 48
     * px.
     */
    public static int sp2px(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getDisplayMetrics(context)));
    }

    /**
     * Comes from the resources' metrics, which follow the current orientation and can leave out
     * system bars; getRealScreenSize reports the whole display.
     */
    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static Size getScreenSize(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        return new Size(dm.widthPixels, dm.heightPixels);
    }

    /**
     * The full display size, system bars included.
     */
    public static SizeF getRealScreenSize(Context context) {
        // A fresh metrics object filled by getRealMetrics; without a window manager it falls back
        // to the resources' metrics, which may be smaller.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            dm = getDisplayMetrics(context);
        }
        return new SizeF(dm.widthPixels, dm.heightPixels);
    }

    public static boolean isScreenLandScape(Context context) {
        return context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getStatusHeight(Context context) {
        Resources res = context.getResources();
        // Looks up the framework dimension by name at run time; 0 when the platform does not
        // define it.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        // Returns the resource's size whether or not a navigation bar is on screen at the moment.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * False when the activity window is full screen.
     */
    public static boolean isStatusBarShown(Context context) {
        // Only an Activity has a window to inspect; any other context reports the bar as shown.
        if (context instanceof Activity && ((Activity) context).getWindow() != null) {
            int flags = ((Activity) context).getWindow().getAttributes().flags;
            return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
        }
        return true;
    }

    public static void hideStatusBar(Context context) {
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            if (window != null) {
                // With the same value as flag and mask, only FULLSCREEN is set and the other
                // window flags stay; non-Activity contexts are ignored.
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    public static void setWindowStatusBarColor(Activity activity, int colorResId) {
        // Resolves the colour resource with the activity's own resources, then hands the value on.
        setWindowStatusBarColorByColorValue(activity, activity.getResources().getColor(colorResId));
    }

    public static void setWindowStatusBarColorByColorValue(Activity activity, int color) {
        Window window = activity.getWindow();
        if (window != null) {
            // The window must draw the system bar backgrounds for setStatusBarColor to take
            // effect; without a window nothing happens.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // The view only supplies the window token here, so any view in the same window will do;
        // flags 0 adds no conditions.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // Focus comes first because the input method is shown for the focused view; SHOW_IMPLICIT
        // is a soft request the system may decline.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // ---------------- numbers and geometry ----------------

    public static int mathRound2Int(float value) {
        // Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
        return Math.round(value);
    }

    public static int mathRound2Int(double value) {
        // The double overload of Math.round returns a long, narrowed here to int.
        return (int) Math.round(value);
    }

    /**
     * The scale that fits content of the given size inside the container, keeping its aspect ratio
     * (what ImageView's FIT_CENTER does).
     */
    public static float getScaleForFitCenter(float containerWidth, float containerHeight, float contentWidth, float contentHeight) {
        // A non-positive content size would divide by zero, so the scale stays 1.
        if (contentWidth <= 0 || contentHeight <= 0) {
            return 1.0f;
        }
        // The smaller ratio makes both sides fit: container 1080x1920 and content 4000x3000 give
        // min(0.27, 0.64) = 0.27, so 1080x810.
        return Math.min(containerWidth / contentWidth, containerHeight / contentHeight);
    }

    // ---------------- colours ----------------

    /**
     * "#RRGGBB", "RRGGBB", "#AARRGGBB" or "#RGB" to a colour; black when the text is no colour.
     */
    public static int colorWithHexString(String hexString) {
        if (TextUtils.isEmpty(hexString)) {
            return Color.BLACK;
        }
        String hex = hexString.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        if (!hex.startsWith("#")) {
            hex = "#" + hex;
        }
        // Expands the short form: "0xF80" loses its prefix, gains "#", and the length of 4 doubles
        // each digit to "#FF8800".
        if (hex.length() == 4) {
            hex = "#" + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2) + hex.charAt(3) + hex.charAt(3);
        }
        // A name such as "red" became "#red" and then "#rreedd", which fails to parse;
        // number-format errors are a kind of IllegalArgumentException, so every parse failure ends
        // in black.
        try {
            return Color.parseColor(hex);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    /**
     * "#RRGGBB" in upper case; the alpha is dropped.
     */
    public static String hexStringForColor(int color) {
        // Masking keeps the low 24 bits: 0x80FF0000 prints as "#FF0000".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static boolean isLightColor(int color) {
        // Weighted brightness from 0 to 1, with green counting most and alpha ignored; grey 128
        // gives 0.502 and is light, grey 127 gives 0.498 and is dark.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }

    /**
     * Black on a light area of the image, white on a dark one.
     */
    public static int getTextColorOnImage(Bitmap bitmap, Rect rect) {
        if (bitmap == null || bitmap.isRecycled()) {
            return Color.BLACK;
        }
        // A copy, because intersect clips the Rect in place and the caller's Rect must stay as
        // passed; an empty area or one outside the bitmap falls back to the whole bitmap.
        Rect area = new Rect(rect);
        if (area.isEmpty() || !area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            area.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        long r = 0, g = 0, b = 0, count = 0;
        // Samples a grid of about 20 by 20: a 400x200 area steps by 20 and 10, giving 400 samples;
        // areas under 40 px wide or high sample every column or row.
        int stepX = Math.max(1, area.width() / 20);
        int stepY = Math.max(1, area.height() / 20);
        for (int y = area.top; y < area.bottom; y += stepY) {
            for (int x = area.left; x < area.right; x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                r += Color.red(pixel);
                g += Color.green(pixel);
                b += Color.blue(pixel);
                count++;
            }
        }
        // The count stays 0 only when the area has no width or no height.
        if (count == 0) {
            return Color.BLACK;
        }
        // The average of the sampled channels decides: a light average gets black text, a dark one
        // white.
        return isLightColor(Color.rgb((int) (r / count), (int) (g / count), (int) (b / count))) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Colours the divider lines of a NumberPicker with the theme's accent colour.
     */
    public static void setDividerColor(NumberPicker picker, Context context) {
        TypedValue value = new TypedValue();
        int color = Color.GRAY;
        // Grey is kept when the theme has no accent; resolving references follows the attribute to
        // its final value.
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
            color = value.data;
        }
        try {
            // Replaces a private framework field by reflection; on any failure it logs and leaves
            // the picker as it was, and invalidate redraws the new dividers.
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, new ColorDrawable(color));
            picker.invalidate();
        } catch (Exception e) {
            ScreenLog.e("DeviceUtils", "setDividerColor: " + e);
        }
    }

    // ---------------- images ----------------

    /**
     * Width and height of a drawable resource, without decoding its pixels.
     */
    public static int[] getImageSize(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        // Resources that BitmapFactory cannot read, such as XML drawables, leave a size of 0 or
        // less, so the drawable is loaded instead; its intrinsic size is -1 when it has none.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            android.graphics.drawable.Drawable d = context.getResources().getDrawable(resId);
            return new int[]{d.getIntrinsicWidth(), d.getIntrinsicHeight()};
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Decodes a resource; when memory runs out it retries at half the size if allowed, else
     * returns null.
     */
    public static Bitmap decodeSafeImage(Resources resources, int resId, BitmapFactory.Options options, boolean retryOnOutOfMemory) {
        try {
            return BitmapFactory.decodeResource(resources, resId, options);
        } catch (OutOfMemoryError e) {
            // Each retry doubles inSampleSize in the caller's own options object: from 0 or 1 it
            // tries 2, 4, 8 and 16, and another out-of-memory at 16 returns null, so at most four
            // retries.
            if (retryOnOutOfMemory && options.inSampleSize < 16) {
                options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
                return decodeSafeImage(resources, resId, options, true);
            }
            return null;
        }
    }

    public static void setImageResource(Context context, ImageView imageView, int resId) {
        if (imageView == null) {
            return;
        }
        try {
            // Tries the full-size load through the view first; on out-of-memory it decodes at half
            // size and smaller, and a null result clears the image.
            imageView.setImageResource(resId);
        } catch (OutOfMemoryError e) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            imageView.setImageBitmap(decodeSafeImage(context.getResources(), resId, options, true));
        }
    }

    public static boolean isPNG(String imageFilePath) {
        // Goes by the extension only, in any letter case; the file itself is not read.
        return imageFilePath != null && imageFilePath.toLowerCase().endsWith(".png");
    }

    /**
     * Draws the view into a bitmap of the given size on the given background colour.
     */
    public static Bitmap getCachedBmpOfView(View view, int width, int height, int backgroundColor) {
        // At least 1x1, since createBitmap rejects zero sizes; the fill comes first so transparent
        // parts of the view show that colour.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        // Scales the view's laid-out size to the target: a 540x960 view into 1080x1920 is drawn at
        // 2x, unequal ratios stretch it, and a view not yet laid out is drawn unscaled.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG (quality 90) and returns the path, or null on failure.
     */
    public static String convertBitmapToJpgFile(Bitmap bitmap, String filePath) {
        // Returns the path only when compress reports success.
        return saveBitmap(bitmap, filePath, Bitmap.CompressFormat.JPEG) ? filePath : null;
    }

    public static void saveBitmapToStorage(Bitmap bitmap, String filePath) {
        // A ".png" name in any case gives lossless PNG, where the quality of 90 is ignored; every
        // other name gives JPEG, and the outcome is not returned.
        saveBitmap(bitmap, filePath, filePath != null && isPNG(filePath) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
    }

    private static boolean saveBitmap(Bitmap bitmap, String filePath, Bitmap.CompressFormat format) {
        if (bitmap == null || filePath == null) {
            return false;
        }
        File file = new File(filePath);
        // A failed mkdirs is not checked here; it shows up when the stream cannot open, which
        // returns false.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Opening the stream replaces any existing content, and try-with-resources closes it
        // whether compress succeeds or throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 90, out);
        } catch (Exception e) {
            ScreenLog.e("DeviceUtils", "saveBitmap: " + e);
            return false;
        }
    }

    // ---------------- files, network, system ----------------

    public static boolean delFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // False for a missing file and for a failed delete, which includes a directory that still
        // has entries.
        return file.exists() && file.delete();
    }

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Looks only at the active network and needs it connected; no active network gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null, which never equals the main looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void deleteAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // The null callback means the removal's result is not reported; flush writes the cookie
        // store to storage.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * Starts the app's launcher screen on top of a cleared task.
     */
    public static void launchMainLauncherActivity(Context context) {
        // Null when the package has no launcher activity, and then nothing is started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // CLEAR_TASK needs NEW_TASK to take effect; together they drop the task's existing
            // screens, so Back does not return to them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The ANDROID_ID, or the install id where the device has none.
     */
    public static String getDeviceId(Context context) {
        String id = getAndroidID(context);
        // An ANDROID_ID that is null or empty falls back to AppContext.getInstallId.
        return TextUtils.isEmpty(id) ? AppContext.getInstallId() : id;
    }

    /**
     * The key of the app's encrypted preferences: bound to this device and package.
     */
    public static String getSecKey(Context context) {
        // Changing either the ANDROID_ID or the package name yields a different key; substring
        // needs the hash text to be at least 32 characters long, or it throws.
        String seed = getAndroidID(context) + "/" + context.getPackageName();
        return HashUtils.getSHA256(seed).substring(0, 32);
    }

    // ---------------- JSON and URLs ----------------

    /**
     * Reads a boolean that the server may send as true/false, 1/0 or "true"/"1".
     */
    public static boolean optBoolean(JSONObject json, String name, boolean defaultValue) {
        // A null object or name, a missing key or a JSON null all give the default.
        if (json == null || name == null || !json.has(name) || json.isNull(name)) {
            return defaultValue;
        }
        Object value = json.opt(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // Numbers go by their integer part: 2 is true, 0 is false, and 0.5 is false because
            // intValue truncates it to 0.
            return ((Number) value).intValue() != 0;
        } else if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true") || s.equals("1")) {
                return true;
            } else if (s.equalsIgnoreCase("false") || s.equals("0")) {
                return false;
            }
        }
        // Other strings such as "yes", and other types such as arrays or objects, give the
        // default.
        return defaultValue;
    }

    /**
     * The query parameters of a URL (or of a bare "a=1&b=2" string), decoded; the last value of a
     * repeated name wins.
     */
    public static HashMap<String, String> urlGetParameters(String url) {
        HashMap<String, String> params = new HashMap<>();
        if (TextUtils.isEmpty(url)) {
            return params;
        }
        String query = url;
        int q = url.indexOf('?');
        if (q >= 0) {
            query = url.substring(q + 1);
        } else if (url.contains("://")) {
            return params;
        }
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair without "=" maps to an empty value. Example: "h/p?a=1&b=x%20y&a=3#top" drops
            // "#top" and gives a=3 and b="x y".
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(Uri.decode(key), Uri.decode(value));
        }
        return params;
    }

    /**
     * Overlay pages are shown only from the app's own web hosts or its current server.
     */
    public static boolean isOverlayUrlValidDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // A relative or malformed URL has no host and is refused.
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        host = host.toLowerCase();
        // The host is lower-cased, and the suffix starts with a dot, so a host that only ends in
        // the same letters without a dot before them is refused.
        if (host.equals("demoapp.example") || host.endsWith(".demoapp.example")) {
            return true;
        }
        String serverUrl = AppContext.getServerUrl();
        // A null server URL, or one with no host, refuses; the server host is compared ignoring
        // case.
        String serverHost = serverUrl == null ? null : Uri.parse(serverUrl).getHost();
        return serverHost != null && host.equalsIgnoreCase(serverHost);
    }

    // ---------------- e-mail ----------------

    public static boolean isValidEmail(CharSequence email) {
        // Trims before matching; null or empty text is refused.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
    }

    /**
     * The e-mail domains offered as corrections in the given country, most common first.
     */
    public static List<String> getCorrectDomains(String country) {
        // A fresh mutable list on each call; country codes match in any case, UK, GB and IE share
        // one set, DE and AT share another, and any other or null code gets the base six only.
        List<String> domains = new ArrayList<>(Arrays.asList("gmail.com", "yahoo.com", "hotmail.com", "outlook.com", "aol.com", "icloud.com"));
        if (country != null && (country.equalsIgnoreCase("UK") || country.equalsIgnoreCase("GB") || country.equalsIgnoreCase("IE"))) {
            domains.addAll(Arrays.asList("yahoo.co.uk", "hotmail.co.uk", "btinternet.com"));
        } else if (country != null && country.equalsIgnoreCase("FR")) {
            domains.addAll(Arrays.asList("orange.fr", "free.fr", "hotmail.fr"));
        } else if (country != null && (country.equalsIgnoreCase("DE") || country.equalsIgnoreCase("AT"))) {
            domains.addAll(Arrays.asList("gmx.de", "web.de", "t-online.de"));
        }
        return domains;
    }

    /**
     * For each correct domain, its common misspellings, comma separated.
     */
    public static Map<String, String> getIllegalDomains(String country) {
        // LinkedHashMap keeps insertion order; the 15 keys are all the domains getCorrectDomains
        // can return, in the same order.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("gmail.com", "gmial.com,gmal.com,gmaill.com,gmai.com,gnail.com,gamil.com,gmail.co,gmail.cm,gmail.con");
        map.put("yahoo.com", "yaho.com,yahooo.com,yhoo.com,yahoo.co,yahoo.cm,yahoo.con");
        map.put("hotmail.com", "hotmial.com,hotmal.com,hotmai.com,hotmail.co,hotmail.cm,hotmail.con");
        map.put("outlook.com", "outlok.com,outloo.com,outlook.co,outlook.con");
        map.put("aol.com", "aol.co,aol.con,aoll.com");
        map.put("icloud.com", "iclod.com,icloud.co,icloud.con");
        map.put("yahoo.co.uk", "yahoo.co.k,yaho.co.uk,yahoo.couk");
        map.put("hotmail.co.uk", "hotmail.co.k,hotmial.co.uk,hotmail.couk");
        map.put("btinternet.com", "btinternet.co,btinternt.com");
        map.put("orange.fr", "orange.f,ornage.fr");
        map.put("free.fr", "fre.fr,free.f");
        map.put("hotmail.fr", "hotmial.fr,hotmail.f");
        map.put("gmx.de", "gmx.d,gmx.dee");
        map.put("web.de", "web.d,wb.de");
        map.put("t-online.de", "tonline.de,t-onlin.de");
        return map;
    }

    /**
     * Luhn check digit test of a card number; spaces and dashes are ignored.
     */
    public static boolean isValidLuhnCreditCard(String number) {
        if (number == null) {
            return false;
        }
        // Spaces and dashes are stripped; fewer than 12 digits, or any other character, fails.
        String digits = number.replaceAll("[\\s-]", "");
        if (digits.length() < 12 || !digits.matches("\\d+")) {
            return false;
        }
        int sum = 0;
        boolean doubleIt = false;
        // From the rightmost digit, every second one is doubled and 9 is taken off results above 9
        // (7 doubles to 14, then 5). For 4111 1111 1111 1111, eight plain 1s give 8, seven doubled
        // 1s give 14 and the doubled 4 gives 8: 30, valid.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubleIt) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    // ---------------- caption text ----------------

    public static boolean isEmojiCodePoint(int cp) {
        // Covers emoji blocks, the private use area, variation selectors, the zero-width joiner,
        // the keycap mark and tag characters; the SURROGATE type only matches a lone half, because
        // codePointAt joins a valid pair into one code point.
        return (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF) || (cp >= 0x2B00 && cp <= 0x2BFF)
                || (cp >= 0xE000 && cp <= 0xF8FF) || (cp >= 0xFE00 && cp <= 0xFE0F) || cp == 0x200D || cp == 0x20E3
                || (cp >= 0xE0000 && cp <= 0xE007F) || Character.getType(cp) == Character.SURROGATE;
    }

    public static boolean isEmojiString(String text) {
        if (text == null) {
            return false;
        }
        // Steps by the code point's length, so a supplementary character is tested once as a
        // whole, not as two halves.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (isEmojiCodePoint(cp)) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    public static String removeEmoji(String text) {
        if (text == null) {
            return null;
        }
        // The same walk, keeping every code point that is not an emoji; null stays null.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!isEmojiCodePoint(cp)) {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * Whether the caption fonts can print the character: Latin-1, common punctuation and the euro
     * sign, plus Latin Extended-A (Polish letters) when allowed.
     */
    private static boolean isPrintable(int cp, boolean latinExtended) {
        // Line feed is kept, but tab and carriage return fall outside these ranges and are
        // dropped.
        if (cp == '\n' || (cp >= 0x20 && cp <= 0x7E) || (cp >= 0xA0 && cp <= 0xFF)) {
            return true;
        }
        if (latinExtended && cp >= 0x100 && cp <= 0x17F) {
            return true;
        }
        // Adds dashes, quotation marks, bullet and ellipsis, plus the euro and trade mark signs.
        return (cp >= 0x2010 && cp <= 0x2026) || cp == 0x20AC || cp == 0x2122;
    }

    private static String keepPrintable(String text, boolean latinExtended) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (isPrintable(cp, latinExtended)) {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    public static String removeIllegalCharactor(String text) {
        // Always allows Latin Extended-A letters.
        return keepPrintable(text, true);
    }

    public static String removeIllegalCharactorEmoji(String text, boolean isPL) {
        // Emoji come out first, then the printable filter runs; isPL decides Latin Extended-A, so
        // without it a letter such as U+0142 is dropped.
        return keepPrintable(removeEmoji(text), isPL);
    }

    /**
     * Samsung keyboards send emoji from the private use area; those go together with the rest.
     */
    public static String removeIllegalCharactorEmojiFromSamsung(String text) {
        // The same filter as removeIllegalCharactorEmoji with Latin Extended-A allowed.
        return removeIllegalCharactorEmoji(text, true);
    }

    // ---------------- parcels ----------------

    /**
     * A deep copy of a Parcelable made by writing it to a parcel and reading it back.
     */
    public static <T extends Parcelable> T copy(T source, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            source.writeToParcel(parcel, 0);
            // Rewinding to the start is needed, because after writing the position sits at the end
            // and reading would find nothing.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // Recycling in finally returns the parcel to the pool even when the creator throws.
            parcel.recycle();
        }
    }
}
