/*
 * Supplies the header and sub-header texts of a set of slides, with their styling, and tells
 * registered views when they change. Slide JSON is loaded lazily into the static slideList from
 * AppPreferences under a locale-prefixed key, falling back to the bundled default_slides resource,
 * and parseSlides chooses the section by device type. update replaces the list, saves it and calls
 * slideUpdated on every observer still alive in slideObserver; getSlideList registers its caller
 * automatically. TextAttribute turns the string-valued JSON attributes into numbers, scaling the
 * top margin to the real screen width.
 */
package com.alnoro.jallator.info;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PTSliderText {
  private static List<Slide> slideList;

  /**
   * Observers are held through SoftReference so that registration does not keep them alive;
   * entries whose referent has been cleared stay in the list and are skipped by the null checks.
   */
  private static ArrayList<SoftReference<SlideUpdateObserver>> slideObserver = new ArrayList<>();
  /**
   * Reference screen widths in pixels for each device class; getMargin_top scales a margin from
   * these to the device's real width.
   */
  private static final float screen_pad_width = 1536;
  private static final float screen_s8_width = 1440;
  private static final float screen_normal_width = 1242;

  public static final String SLIDE_TEXT_LIST =  "slide_text_list";
  /**
   * An empty list counts as not loaded, so a failed load is retried on the next call. The caller
   * is registered even if loading fails, and repeat calls from the same observer do not add it
   * twice.
   */
  public static List<Slide> getSlideList(SlideUpdateObserver context) {
    if (slideList == null || slideList.size() <= 0) {
      String slides;

      try {
        // Each locale keeps its own saved slides, because the key is prefixed with the current
        // locale string.
        slides = AppPreferences.instance().getString(RegionHelper.getLocaleString() + SLIDE_TEXT_LIST, readLineOneStringFromRaw(R.raw.default_slides));

        JSONObject all = new JSONObject(slides);
        slideList = parseSlides(all);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    RegisterSlideUpdate(context);
    return slideList;
  }

  public static void unRegisterSlideUpdate(SlideUpdateObserver context) {
    SoftReference<SlideUpdateObserver> needToRemove = null;
    for(SoftReference<SlideUpdateObserver> t : slideObserver) {
      // Matching uses equals on the live referent, and only the first matching entry is removed.
      if (t != null && t.get() != null && t.get().equals(context)) {
        needToRemove = t;
        break;
      }
    }

    if (needToRemove != null) {
      slideObserver.remove(needToRemove);
    }
  }

  public static void RegisterSlideUpdate(SlideUpdateObserver context) {
    boolean needAdd = true;
    for(SoftReference<SlideUpdateObserver> t : slideObserver) {
      if (t != null && t.get() != null && t.get().equals(context)) {
        needAdd = false;
        break;
      }
    }

    if (needAdd)   slideObserver.add(new SoftReference<SlideUpdateObserver>(context));
  }

  /**
   * Tablets read android_tablet here. side1 to side3 are required and a missing one throws; side4
   * is added only when present, so the list holds three or four slides.
   */
  private static List<Slide> parseSlides(JSONObject content) throws JSONException {
    JSONObject screen;
    switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
      case PAD_3x4:
        screen = content.getJSONObject("android_tablet");
        break;

      case PHONE_1x2:
        screen = content.getJSONObject("android_s8");
        break;

      default:
        screen = content.getJSONObject("android_phone");
        break;
    }

    List<Slide> slides = new ArrayList<>();
    slides.add(Slide.convertFromJson(screen.getJSONObject("side1")));
    slides.add(Slide.convertFromJson(screen.getJSONObject("side2")));
    slides.add(Slide.convertFromJson(screen.getJSONObject("side3")));
    if (screen.has("side4")) {
      slides.add(Slide.convertFromJson(screen.getJSONObject("side4")));
    }
    return slides;
  }

  /**
   * Parsing comes first, so a malformed payload leaves the list, the saved copy and the observers
   * unchanged. Observers are called synchronously on the caller's thread with the new list.
   */
  public static void update(JSONObject content) {
    if (content != null) {
      try {
        slideList = parseSlides(content);
        AppPreferences.instance().putString(RegionHelper.getLocaleString() + SLIDE_TEXT_LIST, content.toString());
        for(SoftReference<SlideUpdateObserver> t : slideObserver) {
          if (t != null && t.get() != null) {
            t.get().slideUpdated(slideList);
          }
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Because the saved copy is gone, the next getSlideList call reloads from the bundled default.
   */
  public static void removeSavedSlides() {
    AppPreferences.instance().remove(RegionHelper.getLocaleString() + SLIDE_TEXT_LIST);
    slideList = null;
  }

  /**
   * Lines are joined without separators, which keeps a JSON file intact but drops its line breaks.
   * Returns null if the resource cannot be read.
   */
  public static String readLineOneStringFromRaw(int raw_file_id) {

    String line;
    String styles = "";
    InputStream is = null;
    BufferedReader reader = null;

    try
    {
      is = PurpleRainApp.getLastInstance().getResources().openRawResource(raw_file_id);
      reader = new BufferedReader(new InputStreamReader(is));

      while ((line = reader.readLine()) != null) {
        styles += line;
      }

      return styles;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      try {
        // Closing the reader also closes the stream it wraps, so the stream is closed directly
        // only when the reader was never created.
        if (reader != null) {
          reader.close();
        } else if (is != null) {
          is.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static class Slide {
    private TextAttribute header;
    private TextAttribute sub_header;

    public Slide() {

    }

    /**
     * Gson fills header and sub_header from keys of the same name; the attribute values stay
     * strings and TextAttribute converts them when they are read.
     */
    public static Slide convertFromJson(JSONObject json) {
      Gson gson = new Gson();

      return gson.fromJson(json.toString(), Slide.class);
    }

    public TextAttribute getHeader() {
      return header;
    }

    public void setHeader(TextAttribute header) {
      this.header = header;
    }

    public TextAttribute getSub_header() {
      return sub_header;
    }

    public void setSub_header(TextAttribute sub_header) {
      this.sub_header = sub_header;
    }

    public static class TextAttribute {
      private String content;
      private String font;
      private String size;
      private String spacing;
      private String color;
      private String top_margin;
      private String line_height;

      public String getContent() {
        return content;
      }

      public void setContent(String content) {
        this.content = content;
      }

      public Typeface getFont() {
        return PTBannerBase.PTBannerFonts.getBannerFont(font);
      }

      public void setFont(String font) {
        this.font = font;
      }

      /**
       * Falls back to 11 when size is empty or absent.
       */
      public int getSize() {
        int s = getInteger(size);
        return s == -1 ? 11 : s;
      }

      public void setSize(String size) {
        this.size = size;
      }

      public int getSpacing() {
        int s = getInteger(spacing);
        return s == -1 ? 0 : s;
      }

      public void setSpacing(String spacing) {
        this.spacing = spacing;
      }

      public String getHex() {
        return color;
      }

      public void setHex(String hex) {
        this.color = hex;
      }

      /**
       * Scales the design margin by the ratio of the real width to the reference width: a margin
       * of 60 on a 1080-pixel-wide default phone gives 1080 * 60 / 1242 ≈ 52.2, truncated to 52.
       */
      public int getMargin_top() {
        int s = getInteger(top_margin);
        if (s == -1) {
          return 0;
        } else {
          DisplayMetrics metrics = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();

          switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
              return (int)(metrics.widthPixels * s / screen_pad_width);

            case PHONE_1x2:
              return (int)(metrics.widthPixels * s / screen_s8_width);

            default:
              return (int)(metrics.widthPixels * s / screen_normal_width);
          }
        }
      }

      public void setMargin_top(String margin) {
        this.top_margin = margin;
      }

      public int getLine_height() {
        int s = getInteger(line_height);
        return s == -1 ? 0 : s;
      }

      public void setLine_height(String line_height) {
        this.line_height = line_height;
      }

      /**
       * Takes the first run of digits, so units and signs are dropped: 24px gives 24 and -5 gives
       * 5. Empty or null gives -1, which each getter maps to its own default.
       */
      private int getInteger(String string) {
        if (!TextUtils.isEmpty(string)) {
          Pattern pattern = Pattern.compile("\\d+");
          Matcher matcher = pattern.matcher(string);
          matcher.find();
          return Integer.parseInt(matcher.group());
        } else {
          return -1;
        }
      }
    }
  }

  public interface SlideUpdateObserver {
    void slideUpdated(List<PTSliderText.Slide> slides);
  }
}
