/*
 * Supplies styled promotional banners for several app pages and applies them to a TextView and its
 * container. Banner definitions come from one JSON document, whose section is chosen per device
 * type in parseBanners and held in the static bannersMap keyed by page tag. The map is filled
 * lazily from AppPreferences or, when nothing is saved, from the bundled default_banners resource,
 * and update replaces it when new content arrives. UpdateBannerStyle and
 * UpdateBannerSelectLayoutStyle both run UpdateBannerStyleBase for the visual attributes, then set
 * the text and show or hide the container. Font names are turned into Typeface objects through the
 * PTBannerFonts cache.
 */
package com.alnoro.jallator.info;

import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PTBannerBase {
  /**
   * Keyed by the page tag constants below; a value may be null when the device's section has no
   * entry for that page.
   */
  private static HashMap<String, PTBanner> bannersMap = new HashMap<>();
  public static final String BANNER_SHOPPING_CART_TAG = "cart_page";
  /**
   * Unlike the other tags, this one names the AppPreferences key that holds the whole banner JSON,
   * not a page.
   */
  public static final String BANNER_LIST_TAG = "banners_on_select";
  public static final String BANNER_SELECT_PHOTO_TAG = "selected_page";
  public static final String BANNER_PAYMENT_TAG = "payment_page";

  public static final String BANNER_MULTI_LAYOUT_SELECT_PAGE = "multi_layout_select_page";

  /**
   * An empty map counts as not loaded, so a load that failed earlier is retried on each call. The
   * default resource is read every time the map is loaded, because it is evaluated as the
   * getString fallback argument even when a saved copy exists.
   */
  public static HashMap<String, PTBanner> getSlideList() {
    if (bannersMap == null || bannersMap.size() <= 0) {
      String styles;

      try {
        styles =
            AppPreferences.instance()
                .getString(BANNER_LIST_TAG, PTSliderText.readLineOneStringFromRaw(R.raw.default_banners));
        JSONObject all = new JSONObject(styles);
        bannersMap = parseBanners(all);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return bannersMap;
  }

  /**
   * Uses the same lazy load as getSlideList; returns null for an unknown tag or for a page the
   * device's section did not define.
   */
  public static PTBanner getBanner(String bannerTag) {
    if (bannersMap == null || bannersMap.size() <= 0) {
      String styles;

      try {
        styles =
            AppPreferences.instance()
                .getString(BANNER_LIST_TAG, PTSliderText.readLineOneStringFromRaw(R.raw.default_banners));
        JSONObject all = new JSONObject(styles);
        bannersMap = parseBanners(all);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return bannersMap.get(bannerTag);
  }

  /**
   * Each attribute is applied only when it is set, so fields that convertFromJson left at 0 or
   * empty keep the TextView's current look. The font is the exception: getFont falls back to
   * System Regular, so a banner without a font still has its typeface replaced.
   */
  public static void UpdateBannerStyleBase(View parent, TextView banner, PTBanner banner_style) {

    if (banner != null && banner_style != null) {

      // One value serves as both top and bottom padding, keeping the text vertically centred; any
      // non-zero value is applied, negative ones included.
      if (banner_style.getTopMargin() != 0) {
        banner.setPadding(
                banner.getPaddingLeft(),
                banner_style.getTopMargin(),
                banner.getPaddingRight(),
                banner_style.getTopMargin());
      }

      if (banner_style.getBannerHeight() > 0) {
        banner.setMinHeight(banner_style.getBannerHeight());
      }

      if (!TextUtils.isEmpty(banner_style.getBackgroundColor())) {
        banner.setBackgroundColor(LegacyUtils.colorWithHexString(banner_style.getBackgroundColor()));
      }

      if (banner_style.getFont() != null) {
        banner.setTypeface(banner_style.getFont());
      }

      if (!TextUtils.isEmpty(banner_style.getColor())) {
        banner.setTextColor(LegacyUtils.colorWithHexString(banner_style.getColor()));
      }

      // setLetterSpacing exists from Lollipop on. The value is in thousandths of an em, so a
      // spacing of 50 gives 0.05.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (banner_style.getSpacing() > 0) {
          banner.setLetterSpacing(((float) banner_style.getSpacing()) * 1.f / 1000.f);
        }
      }

      if (banner_style.getLineHeight() > 0) {
        // The line height becomes extra spacing on top of the normal line height, after conversion
        // by LegacyUtils.dipToPixels, with the multiplier left at 1.
        banner.setLineSpacing(LegacyUtils.dipToPixels(banner_style.getLineHeight()), 1.0f);
      }
    }
  }

  public static void UpdateBannerSelectLayoutStyle(
      View parent, TextView banner, PTBanner banner_style) {
    // Unlike UpdateBannerStyle, a null view or style leaves the container's visibility untouched.
    if (banner != null && banner_style != null) {
      UpdateBannerStyleBase(parent, banner, banner_style);

      if (!TextUtils.isEmpty(banner_style.getContent())) {
        if (AppEdition.isET()) {
          // In the ET edition the content may be a JSON object string holding two texts under the
          // keys A and B. The brace-and-quote check is a quick test for that form; a string that
          // passes it but fails to parse leaves the previous text in place while the container is
          // still shown.
          if (banner_style.getContent().startsWith("{\"") && banner_style.getContent().endsWith("\"}")) {
            try {
              JSONObject theJSON = new JSONObject(banner_style.getContent());
              // Text A is shown when FPABTest reports et_bundle_any_15 as baseline or when the
              // account already has a last order number; every other user sees text B.
              if (FPABTest.isVariationBaseline("et_bundle_any_15")
                      || !TextUtils.isEmpty(Account.getLastOrderNo())) {
                banner.setText(theJSON.optString("A"));
              } else {
                banner.setText(theJSON.optString("B"));
              }
            } catch (Exception e) {
              e.printStackTrace();
          }
          } else {
            banner.setText(banner_style.getContent());
          }
        } else {
          banner.setText(banner_style.getContent());
        }
        parent.setVisibility(View.VISIBLE);
      } else {
        parent.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The container is hidden when there is no style or the style has no text, so a page missing
   * from the banner JSON shows nothing.
   */
  public static void UpdateBannerStyle(View parent, TextView banner, PTBanner banner_style) {

    if (banner != null && banner_style != null) {

      UpdateBannerStyleBase(parent, banner, banner_style);

      if (!TextUtils.isEmpty(banner_style.getContent())) {
        banner.setText(banner_style.getContent());
        parent.setVisibility(View.VISIBLE);
      } else {
        parent.setVisibility(View.GONE);
      }
    } else {
      parent.setVisibility(View.GONE);
    }
  }

  /**
   * Parsing comes before saving, so a payload that fails to parse changes neither the map nor the
   * saved copy. The whole document is stored, not only this device's section, so parseBanners can
   * pick the right section when it is reloaded.
   */
  public static void update(JSONObject content) {
    if (content != null) {
      try {
        bannersMap = parseBanners(content);
        AppPreferences.instance().putString(BANNER_LIST_TAG, content.toString());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static HashMap<String, PTBanner> parseBanners(JSONObject content) throws JSONException {
    JSONObject screen;

    // Tablets read android_pad, PHONE_1x2 devices read android_s8, and any other device reads
    // android_phone. getJSONObject throws if the chosen section is absent, which aborts the whole
    // parse.
    switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
      case PAD_3x4:
        screen = content.getJSONObject("android_pad");
        break;
      case PHONE_1x2:
        screen = content.getJSONObject("android_s8");
        break;
      default:
        screen = content.getJSONObject("android_phone");
        break;
    }
    HashMap<String, PTBanner> map = new HashMap<>();
    // A missing page entry comes back from convertFromJson as null and is stored as a null value.
    map.put(BANNER_SHOPPING_CART_TAG, PTBanner.convertFromJson(screen.optJSONObject(BANNER_SHOPPING_CART_TAG)));
    map.put(BANNER_SELECT_PHOTO_TAG, PTBanner.convertFromJson(screen.optJSONObject(BANNER_SELECT_PHOTO_TAG)));
    map.put(BANNER_PAYMENT_TAG, PTBanner.convertFromJson(screen.optJSONObject(BANNER_PAYMENT_TAG)));
    map.put(BANNER_MULTI_LAYOUT_SELECT_PAGE, PTBanner.convertFromJson(screen.optJSONObject(BANNER_MULTI_LAYOUT_SELECT_PAGE)));

    return map;
  }

  public static class PTBanner {
    private String background_color;
    private int banner_height;
    private String color;
    private String content;
    private String font;
    private int line_height;
    private int size;
    private int spacing;
    private int top_margin;

    public PTBanner() {}

    /**
     * Copies only the keys present in the JSON; absent keys leave ints at 0 and strings null,
     * which UpdateBannerStyleBase treats as unset. optInt turns a value that is not a number into
     * 0.
     */
    public static PTBanner convertFromJson(JSONObject json) {
      if (json == null) {
        return null;
      }
      PTBanner banner = new PTBanner();
      if (json.opt("background_color") != null) {
        banner.background_color = json.optString("background_color");
      }
      if (json.opt("banner_height") != null) {
        banner.banner_height = json.optInt("banner_height");
      }
      if (json.opt("color") != null) {
        banner.color = json.optString("color");
      }
      if (json.opt("content") != null) {
        banner.content = json.optString("content");
      }
      if (json.opt("font") != null) {
        banner.font = json.optString("font");
      }
      if (json.opt("line_height") != null) {
        banner.line_height = json.optInt("line_height");
      }
      if (json.opt("size") != null) {
        banner.size = json.optInt("size");
      }
      if (json.opt("spacing") != null) {
        banner.spacing = json.optInt("spacing");
      }
      if (json.opt("top_margin") != null) {
        banner.top_margin = json.optInt("top_margin");
      }

      return banner;
    }

    public String getBackgroundColor() {
      return background_color;
    }

    public int getBannerHeight() {
      return banner_height;
    }

    public String getColor() {
      return color;
    }

    public String getContent() {
      return content;
    }

    /**
     * The font is resolved through PTBannerFonts on each call, so an unknown name falls back to
     * System Regular.
     */
    public Typeface getFont() {
      return PTBannerFonts.getBannerFont(font);
    }

    public int getLineHeight() {
      return line_height;
    }

    public int getSize() {
      return size;
    }

    public int getSpacing() {
      return spacing;
    }

    public int getTopMargin() {
      return top_margin;
    }
  }

  public static class PTBannerFonts {

    /**
     * Filled on the first lookup and reused after that; it is shared by banner fonts and slide
     * text fonts.
     */
    private static HashMap<String, Typeface> font_maps = new HashMap<>();
    private static void _initialize() {
      font_maps.clear();

      font_maps.put(
          "Montserrat Bold",
          Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), "fonts/Montserrat-Bold.ttf"));

      font_maps.put(
          "Montserrat Regular",
          Typeface.createFromAsset(
              PurpleRainApp.getLastInstance().getAssets(), "fonts/Montserrat-Regular.ttf"));

      font_maps.put("System Regular", Typeface.create((String) null, Typeface.NORMAL));
      font_maps.put("System Bold", Typeface.create((String) null, Typeface.BOLD));
      // Medium has no style of its own here and maps to the same normal weight as System Regular.
      font_maps.put("System Medium", Typeface.create((String) null, Typeface.NORMAL));
    }

    public static Typeface getBannerFont(String font) {
      // An empty map triggers the build, so the first font lookup from a banner or a slide pays
      // the cost of loading the asset fonts.
      if (font_maps != null && font_maps.size() == 0) {
        _initialize();
      }

      if (font_maps != null && font_maps.containsKey(font)) {
        return font_maps.get(font);
      }

      // Null or unrecognised names, including a banner with no font, get System Regular.
      return font_maps.get("System Regular");
    }
  }
}
