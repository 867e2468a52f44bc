/*
 * Builds a vertical banner from JSON layout data. bindLayout picks the array for the device type,
 * clears the old children and adds one row per entry. A row is either a coloured line or centred
 * text, and text may be split into styled parts by character ranges, each drawn by addTextView.
 * Sizes and margins are scaled by ScreenScale, and values come from optString and optDouble. The
 * first row's top margin is kept in topMargin and set on this view's own layout params, both at
 * bind time and again on attach.
 */
package com.alnoro.jallator.workflow.pages.upsell.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveBannerView extends LinearLayout {
    /**
     * Per-device row array chosen in bindLayout; a null JSON keeps the array from the previous
     * bind.
     */
    private JSONArray deviceLayoutArray;
    private JSONArray layoutArray;
    /**
     * Scaled top margin of the first row in px, applied to this view's margin instead of the
     * row's.
     */
    private double topMargin = 0.0d;
    private ViewMode viewMode = ViewMode.EASEL;

    public enum ViewMode {
        PUZZLE,
        EASEL,
        ANIMATION
    }

    public LiveBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure(context, attrs);
    }

    public LiveBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context, attrs);
    }

    public LiveBannerView(Context context) {
        super(context);
        configure(context, null);
    }

    public void bindLayout(JSONObject json) {
        try {
            if (json != null) {
                // A 1x2 phone reads "s8", a 3x4 tablet reads "ipad" and every other device reads
                // "normal". A missing key gives a null array and so an empty banner.
                switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                    case PHONE_1x2:
                        this.deviceLayoutArray = json.optJSONArray("s8");
                        break;
                    case PAD_3x4:
                        this.deviceLayoutArray = json.optJSONArray("ipad");
                        break;
                    default:
                        this.deviceLayoutArray = json.optJSONArray("normal");
                        break;
                }
            }
            // Rows are read from layoutArray, which holds the same array as deviceLayoutArray, so
            // each row's fallback line is the row itself.
            this.layoutArray = this.deviceLayoutArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Children are removed before rows are added, so a rebind replaces the rows instead of
        // adding to them, even when no array is found.
        removeAllViews();
        int n = this.layoutArray != null ? this.layoutArray.length() : 0;
        for (int i = 0; i < n; i++) {
            // An entry that is not an object gives null and is skipped.
            JSONObject layoutLine = (this.layoutArray == null || this.layoutArray.length() <= i) ? null : this.layoutArray.optJSONObject(i);
            JSONObject deviceLayoutLine = (this.deviceLayoutArray == null || this.deviceLayoutArray.length() <= i) ? null : this.deviceLayoutArray.optJSONObject(i);
            if (layoutLine != null) {
                // A "line" entry becomes an empty TextView filled with the colour, acting as a
                // divider. A bad or missing colour leaves the background unset.
                if ("line".equalsIgnoreCase(layoutLine.optString("type"))) {
                    TextView textView = new TextView(getContext());
                    textView.setText((CharSequence) null);
                    String color = optString(layoutLine, deviceLayoutLine, "color");
                    try {
                        textView.setBackgroundColor(DeviceUtils.colorWithHexString(color));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LayoutParams params = new LayoutParams(0, 0);
                    // Width is scaled by ScreenScale, but height goes through dipToPixels instead.
                    params.width = (int) ScreenScale.getSizeAfterScale(optDouble(layoutLine, deviceLayoutLine, "width"));
                    params.height = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), (float) optDouble(layoutLine, deviceLayoutLine, "height"));
                    double scaledTopMargin = ScreenScale.getSizeAfterScale(optDouble(layoutLine, deviceLayoutLine, "top_margin"));
                    // The first row's margin is saved for this view rather than set on the row,
                    // and for a line row it takes effect only in onAttachedToWindow.
                    if (i == 0) {
                        this.topMargin = scaledTopMargin;
                    } else {
                        params.topMargin = (int) scaledTopMargin;
                    }
                    params.gravity = Gravity.CENTER;
                    addView(textView, params);
                } else {
                    String content = optString(layoutLine, deviceLayoutLine, "content");
                    FrameLayout contentLayout = new FrameLayout(getContext());
                    JSONArray subParts = layoutLine.optJSONArray("parts");
                    // With no parts, the whole content is one centred text. Otherwise each part is
                    // a slice of the content, and the slices sit side by side in a horizontal row
                    // centred in the frame.
                    if (subParts == null || subParts.length() <= 0) {
                        addTextView(contentLayout, layoutLine, deviceLayoutLine, content);
                    } else {
                        LinearLayout horizontalLayout = new LinearLayout(getContext());
                        horizontalLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                        contentLayout.addView(horizontalLayout);
                        ((FrameLayout.LayoutParams) horizontalLayout.getLayoutParams()).gravity = Gravity.CENTER;
                        for (int j = 0; j < subParts.length(); j++) {
                            try {
                                // A part with start 6 and length 5 on "Hello world" takes
                                // substring(6, 11), which is "world". Each part except the last
                                // gets a trailing space. A bad range or a missing text_range is
                                // printed and that part is dropped.
                                int startIndex = subParts.getJSONObject(j).optJSONObject("text_range").optInt("start");
                                String partText = content.substring(startIndex, subParts.getJSONObject(j).optJSONObject("text_range").optInt("length") + startIndex);
                                if (j < subParts.length() - 1) {
                                    partText = partText + " ";
                                }
                                // The part's own object is the main source of style, and the row
                                // is its fallback.
                                addTextView(horizontalLayout, subParts.getJSONObject(j), deviceLayoutLine, partText);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    double rawTopMargin = optDouble(layoutLine, deviceLayoutLine, "top_margin");
                    // For the first row the margin goes on this view's params at once and layout
                    // is requested. If no params exist yet, onAttachedToWindow applies the margin
                    // later.
                    if (i == 0) {
                        try {
                            this.topMargin = ScreenScale.getSizeAfterScale(rawTopMargin);
                            MarginLayoutParams parent = (MarginLayoutParams) getLayoutParams();
                            if (parent != null) {
                                parent.topMargin = (int) this.topMargin;
                                requestLayout();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        contentParams.topMargin = (int) ScreenScale.getSizeAfterScale(rawTopMargin);
                    }
                    contentParams.gravity = Gravity.CENTER;
                    addView(contentLayout, contentParams);
                }
            }
        }
        invalidate();
    }

    /**
     * The font is loaded from assets/fonts/<name>, and a failed load keeps the default typeface.
     * Size is in scaled design pixels, set in px. A size of 0 or a missing size keeps
     * the default.
     */
    private void addTextView(ViewGroup parent, JSONObject layoutLine, JSONObject deviceLayoutLine, String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        String font = optString(layoutLine, deviceLayoutLine, "font");
        if (!TextUtils.isEmpty(font)) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(getResources().getAssets(), String.format("fonts/%s", font));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (typeface != null) {
                textView.setTypeface(typeface);
            }
        }
        // A missing value gives 0 for both. Letter spacing is in ems, and line height is extra px
        // added with a multiplier of 1.
        textView.setLetterSpacing((float) optDouble(layoutLine, deviceLayoutLine, "spacing"));
        textView.setLineSpacing((float) optDouble(layoutLine, deviceLayoutLine, "line_height"), 1.0f);
        double size = optDouble(layoutLine, deviceLayoutLine, "size");
        if (size > 0.0d) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ScreenScale.getSizeAfterScale(size));
        }
        String color = optString(layoutLine, deviceLayoutLine, "color");
        if (!TextUtils.isEmpty(color)) {
            try {
                textView.setTextColor(DeviceUtils.colorWithHexString(color));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        textView.setGravity(Gravity.CENTER);
        parent.addView(textView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            ((MarginLayoutParams) getLayoutParams()).topMargin = (int) this.topMargin;
            requestLayout();
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configure(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    // Reads a string from the layout line, falling back to the device layout line when empty.
    private String optString(JSONObject layoutLine, JSONObject deviceLayoutLine, String key) {
        if (layoutLine != null) {
            // The null default makes a missing key return null rather than an empty string.
            String value = layoutLine.optString(key, null);
            return TextUtils.isEmpty(value) && deviceLayoutLine != null ? deviceLayoutLine.optString(key, null) : value;
        }
        return null;
    }

    // Reads a number from the layout line, falling back to the device layout line; missing values give 0.
    private double optDouble(JSONObject layoutLine, JSONObject deviceLayoutLine, String key) {
        double defaultValue = 0.0d;
        double value;
        if (layoutLine != null) {
            // optDouble gives NaN for a missing or non-numeric value, and that NaN is what
            // triggers the fallback. If both lines give NaN, the result is 0.
            value = layoutLine.optDouble(key);
            if (Double.isNaN(value) && deviceLayoutLine != null) {
                value = deviceLayoutLine.optDouble(key);
            }
        } else {
            value = 0.0d;
        }
        return !Double.isNaN(value) ? value : defaultValue;
    }
}
