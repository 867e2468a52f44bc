/*
 * Collects static helpers, most marked deprecated, that forward unchanged to common-library
 * utilities for storage, status bar, screen size, keyboard, colors, JSON, text filtering and
 * installed-app checks. Its own logic is a memory cache of the browser Accept header and user
 * agent backed by AppPreferences, formatting of the top stack frame of an exception, conversion of
 * the real screen size into the library SizeF type, and setting the top margin of smart upsell
 * banners.
 */
package com.alnoro.jallator.tools;

import android.app.Activity;
import android.content.Context;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;
import com.alnoro.wrenda.commonlibrary.tools.color.ColorUtils;
import com.alnoro.wrenda.commonlibrary.tools.text.TextSanitizer;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonUtils;
import com.alnoro.wrenda.commonlibrary.tools.apps.InstalledAppChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LegacyUtils {
    
    private static final String LOG_TAG = "p";
    /**
     * Memory copies of the persisted browser values; while a copy is null or empty, its getter
     * reads AppPreferences again.
     */
    private static String browserAcceptHeader;
    private static String browserUserAgent;

    /**
     * Only subclasses and classes in this package can create an instance; every member is static.
     */
    protected LegacyUtils() {

    }
   
    /**
     * Like the other deprecated members here, this forwards to the common-library helper and adds
     * no behavior of its own.
     */
    @Deprecated
    public static boolean isExternalStorageRemovable() {
        return StorageUtils.isExternalStorageRemovable();
    }

    @Deprecated
    public static File getExternalCacheDir(Context context) {
        return StorageUtils.getExternalCacheDir(context);
    }

    @Deprecated
    public static void hideStatusBar(Context context) {
        StatusBarUtils.hideStatusBar(context);
    }

    @Deprecated
    public static void setWindowStatusBarColor(Activity activity, int colorResId) {
        StatusBarUtils.setWindowStatusBarColor(activity, colorResId);
    }

    @Deprecated
    public static boolean isNetworkAvailable(Context context) {
        return DeviceUtils.isNetworkAvailable(context);
    }
    
    /**
     * Reads the acceptHeader preference only while the cached value is null or empty, so an empty
     * stored value is read again on every call, and null is returned when nothing was saved.
     */
    public static String getBrowserInfoAcceptHeader() {
        if (browserAcceptHeader == null || browserAcceptHeader.isEmpty()) {
            browserAcceptHeader = AppPreferences.instance().getString("acceptHeader", null);
        }
        return browserAcceptHeader;
    }

    @Deprecated
    public static void setDividerColor(NumberPicker picker, Context context) {
        ColorUtils.setDividerColor(picker, context);
    }

    public static String getBrowserInfoUserAgent() {
        if (browserUserAgent == null || browserUserAgent.isEmpty()) {
            browserUserAgent = AppPreferences.instance().getString("userAgent", null);
        }
        return browserUserAgent;
    }

    /**
     * Updates the memory copy and the stored preference together, so later getter calls return
     * this value without reading the preference.
     */
    public static void setBrowserInfoAcceptHeader(String acceptHeader) {
        browserAcceptHeader = acceptHeader;
        AppPreferences.instance().putString("acceptHeader", acceptHeader);
    }

    public static void setBrowserInfoUserAgent(String userAgent) {
        browserUserAgent = userAgent;
        AppPreferences.instance().putString("userAgent", userAgent);
    }

    public static void deleteAllCookies() {
        DeviceUtils.deleteAllCookies();
    }

    public static void hideSoftKeyboard(Activity activity) {
        StatusBarUtils.hideSoftKeyboard(activity, activity.getCurrentFocus());
    }

    /**
     * "class/method:line (message)" of the place that threw.
     */
    public static String getExceptionLocationInfo(Exception e) {
        StackTraceElement[] elements = e.getStackTrace();
        String location = elements.length > 0
                ? elements[0].getClassName() + "/" + elements[0].getMethodName() + ":" + elements[0].getLineNumber() : "";
        return location + " (" + e + ")";
    }

    @Deprecated
    public static String removeEmoji(String text) {
        return TextSanitizer.removeEmoji(text);
    }

    @Deprecated
    public static int colorWithHexString(String hexString) {
        return ColorUtils.colorWithHexString(hexString);
    }

    @Deprecated
    public static int dipToPixels(int dip) {
        return StatusBarUtils.dp2px(dip);
    }

    @Deprecated
    public static int getStatusHeight(Context context) {
        return StatusBarUtils.getStatusHeight(context);
    }

    @Deprecated
    public static int getNavigationBarHeight(Context context) {
        return StatusBarUtils.getNavigationBarHeight(context);
    }

    @Deprecated
    public static int getScreenWidth(FragmentActivity activity) {
        return StatusBarUtils.getScreenWidth(activity);
    }

    @Deprecated
    public static int getScreenHeight(FragmentActivity activity) {
        return StatusBarUtils.getScreenHeight(activity);
    }

    /**
     * Truncates the float height to an int; returns 0 when the real size is unavailable.
     */
    @Deprecated
    public static int getRealScreenHeight(FragmentActivity activity) {
        SizeF realSizeF = StatusBarUtils.getRealScreenSize();
        return realSizeF != null ? (int) realSizeF.getHeight() : 0;
    }

    @Deprecated
    public static void hideSoftKeyboard(Context context, View view) {
        StatusBarUtils.hideSoftKeyboard(context, view);
    }

    @Deprecated
    public static boolean optBoolean(JSONObject json, String name, boolean defaultValue) {
        return JsonUtils.optBoolean(json, name, defaultValue);
    }

    @Deprecated
    public static com.alnoro.wrenda.commonlibrary.model.SizeF getRealScreenSize() {
        SizeF realSizeF = StatusBarUtils.getRealScreenSize();
        return realSizeF != null
                ? new com.alnoro.wrenda.commonlibrary.model.SizeF(realSizeF.getWidth(), realSizeF.getHeight())
                : new com.alnoro.wrenda.commonlibrary.model.SizeF(0f, 0f);
    }

    /**
     * Changes only smart upsell items, and only when the view uses margin layout params; the left,
     * right and bottom margins are kept and the top becomes the item's top margin. Setting the
     * params back makes the view apply the change.
     */
    public static void initBannerTopMargin(UpsellProductRegistry.UpsellItem upsellItem, final ImageView imageLayout) {
        if (upsellItem.isSmart()) {
            ViewGroup.LayoutParams layoutParams = imageLayout.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                params.setMargins(params.leftMargin, upsellItem.getTopMargin(), params.rightMargin, params.bottomMargin);
                imageLayout.setLayoutParams(layoutParams);
            }
        }
    }

    @Deprecated
    public static boolean isPNG(String imageFilePath) {
        return DeviceUtils.isPNG(imageFilePath);
    }

    @Deprecated
    public static boolean isPBInstalled(Context context) {
        return InstalledAppChecker.isPBInstalled(context);
    }

    @Deprecated
    public static boolean isFCUKInstalled(Context context) {
        return InstalledAppChecker.isFCUKInstalled(context);
    }

    @Deprecated
    public static boolean isFPInstalled(Context context) {
        return InstalledAppChecker.isFPInstalled(context);
    }

    @Deprecated
    public static boolean isPTInstalled(Context context) {
        return InstalledAppChecker.isPTInstalled(context);
    }

    @Deprecated
    public static boolean isInkUSInstalled(Context context) {
        return InstalledAppChecker.isInkUSInstalled(context);
    }

    /**
     * Forwards to isGiftInstalled, the library's name for this check.
     */
    @Deprecated
    public static boolean isGiftUSInstalled(Context context) {
        return InstalledAppChecker.isGiftInstalled(context);
    }

    /**
     * Passes all four arguments to TextSanitizer unchanged.
     */
    public static String filterBaseOnCodePoint(String strInput, String pwdBlackList, String pwdMissChar, ArrayList<HashMap<String, Integer>> arrcodePoint) {
        return TextSanitizer.filterBaseOnCodePoint(strInput, pwdBlackList, pwdMissChar, arrcodePoint);
    }
}
