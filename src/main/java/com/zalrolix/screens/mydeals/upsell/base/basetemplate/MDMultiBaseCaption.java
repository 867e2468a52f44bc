/*
 * Adds layout geometry to the JSON-backed caption. The JSON holds the slot position and size as
 * fractions of a base rectangle, while baseRect, slotRect, paddedRect and clipBounds are pixel
 * rectangles held only in memory. setBaseRect has to come before setSlotRect and the translate and
 * scale methods, because updateNormalizedBounds divides by baseRect, and the default empty
 * rectangle gives NaN or infinite fractions. paddedRect is slotRect widened on both sides by the
 * stored horizontal padding, which derives from the static defaultPadding and the slot scale. Only
 * the JSON survives parceling, so an unparceled caption starts with empty rectangles.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MDMultiBaseCaption extends MDBaseCaption implements Parcelable{
    /**
     * JSON key for the rotation; it is only stored and never applied to the rectangles.
     */
    public final static String SLOT_ROTATE = "slot_rotate";
    /**
     * JSON key for the accumulated scale factor, which multiplies the padding and base height.
     */
    public final static String SLOT_SCALE = "slot_scale";

    /**
     * Static and shared by every caption: setPadding on any instance changes it for all of them.
     * Its initial value is 10 dp converted to pixels.
     */
    public static int defaultPadding = StatusBarUtils.dp2px(10.0f);

    /**
     * setBaseRect keeps the caller's object itself, so the caller's later changes to it shift
     * every normalized value computed afterwards.
     */
    private RectF baseRect = new RectF();

    /**
     * Null until setClipBounds is called; this class only stores and returns it.
     */
    private RectF clipBounds = null;

    public MDMultiBaseCaption() {

    }

    protected MDMultiBaseCaption(Parcel src){
        super(src);
    }

    public MDMultiBaseCaption(JSONObject json) {
        super(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        super.writeToParcel(dest, flag);
    }

    public void setBaseRect(RectF rect) {
        baseRect = rect;
    }

    public RectF getBaseRect() {
        return baseRect;
    }

    public RectF getPaddedRect() {
        return paddedRect;
    }

    public void setClipBounds(RectF rect) {
        clipBounds = rect;
    }

    public RectF getClipBounds() {
        return clipBounds;
    }

    /**
     * The ratio is taken against the old default before it is replaced. For example, stored
     * padding 30 with default 10 gives 3, so a new padding of 12 stores 36. A negative ratio falls
     * back to 1. A missing horizon_padding makes the ratio NaN, which is not below zero, and
     * JSONObject rejects the NaN product with the JSONException caught below.
     */
    public void setPadding(int padding) {
        float scale = getHorizonPadding() / MDMultiBaseCaption.defaultPadding;
        MDMultiBaseCaption.defaultPadding = padding;
        scale = scale < 0 ? 1.0f : scale;
        try {
            setHorizonPadding(padding * scale);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Padding = defaultPadding × scale × slot scale. For example, 10 × 2 × 1.5 stores 30. The
     * scale == 1 branch gives the same result. paddedRect is not rebuilt here; that happens on the
     * next setSlotRect.
     */
    public void applyScale(float scale) {
        try {
            // apply our editor slot scale
            float editScale = getSlotScale();
            if (scale == 1.0f) {
                setHorizonPadding(defaultPadding * editScale);
            }
            else {
                setHorizonPadding(defaultPadding * scale * editScale);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public RectF getSlotRect() {
        return slotRect;
    }

    /**
     * Keeps the caller's rectangle and moves it in place in later translate or scale calls.
     * Vertical padding is always zero, so paddedRect only grows sideways.
     */
    public void setSlotRect(RectF rect, boolean updateBounds) {
        slotRect = rect;
        if(updateBounds) {
            updateNormalizedBounds();
        }

        // recalculate padded bounds from the horizontal padding
        float paddingHorizontal = getHorizonPadding();
        updatePaddedRect(paddingHorizontal, 0, paddingHorizontal, 0);
    }

    /**
     * Both rectangles shift by the same offsets, so the padding around the slot is preserved
     * before the fractions are recomputed.
     */
    public void translateSlot(float x, float y) {
        Matrix postTransform = new Matrix();
        postTransform.postTranslate(x, y);
        postTransform.mapRect(slotRect);
        postTransform.mapRect(paddedRect);

        updateNormalizedBounds();
    }

    /**
     * paddedRect is scaled about the slot's center too, so its margins scale with it. The stored
     * factor accumulates: 1.5 followed by 2 stores 3. horizon_padding itself is left unchanged.
     */
    public void scaleSlot(float scale) {
        Matrix postTransform = new Matrix();
        postTransform.postScale(scale, scale, slotRect.centerX(), slotRect.centerY());
        postTransform.mapRect(slotRect);
        postTransform.mapRect(paddedRect);

        updateNormalizedBounds();

        scale = getSlotScale() * scale;

        try {
            data.put(SLOT_SCALE, scale);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same effect as setSlotRotation, but it catches the JSONException instead of throwing it.
     */
    public void rotateSlot(float rotation) {
        try {
            data.put(SLOT_ROTATE, rotation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts pixels to fractions of baseRect. For example, base (100,50,500,350) and slot
     * (200,110,400,170) give x = 0.25, y = 0.2, w = 0.5, h = 0.2.
     */
    private void updateNormalizedBounds() {
        if (baseRect != null) {
            float x, y, w, h;
            try {
                x = (slotRect.left - baseRect.left) / baseRect.width();
                y = (slotRect.top - baseRect.top) / baseRect.height();
                w = slotRect.width() / baseRect.width();
                h = slotRect.height() / baseRect.height();
                setX(x);
                setY(y);
                setWidth(w);
                setHeight(h);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like the other numeric getters here, a missing key yields NaN.
     */
    public float getX() {
        return (float)data.optDouble("x");
    }

    public void setX(float x) throws JSONException {
        data.put("x", x);
    }

    public float getY() {
        return (float) data.optDouble("y");
    }

    public void setY(float y) throws JSONException {
        data.put("y", y);
    }

    public float getWidth() {
        return (float) data.optDouble("w");
    }

    public void setWidth(float w) throws JSONException {
        data.put("w", w);
    }

    public void setHeight(float h) throws JSONException {
        data.put("h", h);
    }

    public float getHeight() {
        return (float) data.optDouble("h");
    }

    /**
     * Fraction of the base height that getBaseHeightPx scales into pixels.
     */
    public void setDefaultHeight(float h) throws JSONException {
        data.put("default_h", h);
    }

    public float getDefaultHeight() {
        return (float) data.optDouble("default_h");
    }

    public void setTopSpacing(float h) throws JSONException {
        data.put("top_spacing", h);
    }

    public float getTopSpacing() {
        return (float) data.optDouble("top_spacing");
    }

    public float getSlotRotation() {
        return (float) data.optDouble(SLOT_ROTATE, 0);
    }

    public void setSlotRotation(float v) throws JSONException {
        data.put(SLOT_ROTATE, v);
    }

    public float getSlotScale() {
        return (float) data.optDouble(SLOT_SCALE, 1.0f);
    }

    public void setSlotScale(float v) throws JSONException {
        data.put(SLOT_SCALE, v);
    }

    public float getLineHeight() {
        return (float) data.optDouble("line_height");
    }

    public void setLineHeight(float lineHeight) throws JSONException {
        data.put("line_height", lineHeight);
    }

    // slot rect
    protected RectF slotRect = new RectF();
    /**
     * Slot bounds grown by the padding; its contents are overwritten in place, so getPaddedRect
     * always returns this same instance.
     */
    private RectF paddedRect = new RectF();

    /**
     * Expands outward from slotRect. For example, left 200 and right 400 with padding 12 become
     * 188 and 412.
     */
    protected void updatePaddedRect(float left, float top, float right, float bottom) {
        if (slotRect == null) {
            return;
        }

        paddedRect.left = slotRect.left - left;
        paddedRect.top = slotRect.top - top;
        paddedRect.right = slotRect.right + right;
        paddedRect.bottom = slotRect.bottom + bottom;
    }

    /**
     * Dimensions are rounded to whole pixels with Math.round, so a width of 224.5 becomes 225.
     */
    public Point getPaddedSize() {
        Point size;
        if (paddedRect == null) {
            size = new Point(0, 0);
        }
        else {
            size = new Point(Math.round(paddedRect.width()), Math.round(paddedRect.height()));
        }
        return size;
    }

    public Point getPaddedOrigin() {
        Point origin;
        if (paddedRect == null) {
            origin = new Point(0, 0);
        }
        else {
            origin = new Point(Math.round(paddedRect.left), Math.round(paddedRect.top));
        }
        return origin;
    }

    /**
     * Inverse of updateNormalizedBounds: base 400×300 with w 0.5 and h 0.2 gives 200×60.
     */
    public PointF getSlotSizePx() {
        if (baseRect == null) {
            return new PointF(0, 0);
        }
        PointF slotSize = new PointF();
        slotSize.x = baseRect.width()* getWidth();
        slotSize.y = baseRect.height() * getHeight();
        return slotSize;
    }

    /**
     * With base (100,50,500,350), x 0.25 and y 0.2 give (200,110).
     */
    public PointF getSlotOriginPx() {
        if (baseRect == null) {
            return new PointF(0, 0);
        }

        PointF slotOrigin = new PointF();
        slotOrigin.x = baseRect.width() * getX() + baseRect.left;
        slotOrigin.y = baseRect.height() * getY() + baseRect.top;
        return slotOrigin;
    }

    /**
     * Reads "3,8" as [3, 8] and skips pieces that are not integers. A missing or empty value gives
     * null, and so does a string of only commas, because split drops trailing empty strings and
     * returns an empty array.
     */
    public ArrayList<Integer> getLineBreaks() {
        String value = data.optString("line_breaks");
        if (!TextUtils.isEmpty(value)) {
            String[] values = value.split(",");
            if(values.length <= 0) {
                return null;
            }
            ArrayList<Integer> lineBreaks = new ArrayList<>();
            for (String v : values) {
                try {
                    int v2 = Integer.parseInt(v);
                    lineBreaks.add(v2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return lineBreaks;
        }
        return null;
    }

    /**
     * [3, 8] is stored as "3,8"; a null or empty list stores "", which getLineBreaks reads back as
     * null.
     */
    public void setLineBreaks(ArrayList<Integer> lineBreaks) {
        try {
            String value = "";
            if (lineBreaks != null) {
                for (int i = 0; i < lineBreaks.size(); i++) {
                    value += String.valueOf(lineBreaks.get(i).intValue());
                    if (i != lineBreaks.size() - 1) {
                        value += ",";
                    }
                }
            }
            data.put("line_breaks", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Text block height: base height times line height.
    public float getTextBlockHeight(){
        return getBaseHeightPx() * getLineHeight();
    }

    /**
     * Base height 300 × default_h 0.1 × slot scale 2 gives 60; getTextBlockHeight with line_height
     * 1.5 then gives 90.
     */
    public float getBaseHeightPx(){
        return baseRect.height() * getDefaultHeight() * getSlotScale();
    }

    /**
     * Splits the text at each stored offset. A segment that does not already end in '\n' gets a
     * U+00A4 marker, the same character the JSON constructor strips. For example, "Hello world"
     * with offsets [5] becomes "Hello¤ world".
     */
    public String getTextWithLineBreaks() {
        String text = getText();
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // generate text with spec line break
        ArrayList<Integer> offsets = getLineBreaks();
        if (offsets != null && offsets.size() > 0) {
            StringBuilder textBuilder = new StringBuilder();
            int position;
            StringBuilder textLine;
            int indexS = 0;
            int indexE;
            try {
                for (int i = 0; i <= offsets.size(); i++) {
                    if (i > 0) {
                        indexS = offsets.get(i - 1);
                        if (i == offsets.size()) {
                            indexE = text.length();
                            // The tail segment is skipped when the last offset already reaches the
                            // end of the text.
                            if (!(indexE > offsets.get(i - 1))) {
                                continue;
                            }
                        } else {
                            indexE = offsets.get(i);
                        }
                    } else {
                        indexE = offsets.get(i);
                    }
                    textLine = new StringBuilder(text.substring(indexS, indexE));
                    if (i != offsets.size()) {
                        position = indexE - 1;
                        if (text.charAt(position) != '\n') {
                            textLine.append('\u00A4');
                        }
                    }
                    textBuilder.append(textLine);
                }
            } catch (Exception e) {
                // An offset beyond the text or out of order makes substring throw, and the plain
                // text is returned instead.
                e.printStackTrace();
                textBuilder = new StringBuilder(getText());
            }
            text = textBuilder.toString();
        }
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a caption from its JSON alone; the pixel rectangles are not restored.
     */
    public static final Parcelable.Creator<MDMultiBaseCaption> CREATOR = new Creator<MDMultiBaseCaption>()
    {
        @Override
        public MDMultiBaseCaption createFromParcel(Parcel src)
        {
            return new MDMultiBaseCaption(src);
        }

        @Override
        public MDMultiBaseCaption[] newArray(int size)
        {
            return new MDMultiBaseCaption[size];
        }
    };
}
