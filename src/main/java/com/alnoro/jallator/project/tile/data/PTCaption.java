/*
 * Extends MDMultiBaseCaption with the caption of a tile item, whose settings live in the
 * JSONObject data. loadFromJson reads the stored caption format into data through setters: an area
 * object of x, y, w and h, plus keys such as str, font and line_height. copyJson writes the same
 * keys back out, so its output can be read by loadFromJson. Parcelling writes all of data as a
 * string. Editor settings such as font size, spacing, style and the placement flag sit in data but
 * are left out of copyJson. Most geometry getters are aliases for the base class's slot and padded
 * values.
 */
package com.alnoro.jallator.project.tile.data;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.jallator.model.FontManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDMultiBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;

import org.json.JSONException;
import org.json.JSONObject;

public class PTCaption extends MDMultiBaseCaption implements Parcelable {
    /**
     * The owning item. It is not written to the parcel, so duplicate sets it again on the copy.
     */
    private PTItem item;

    public PTCaption() {
    }

    protected PTCaption(Parcel in) {
        super(in);
    }

    public PTCaption(PTItem item) {
        setItem(item);
        // Starts from empty data, then stores the slot as defaultPadding turned into a string.
        data = new JSONObject();
        try {
            setSlot(String.valueOf(defaultPadding));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PTCaption(PTItem item, JSONObject data) {
        this(item);
        loadFromJson(data);
    }

    public static final Creator<PTCaption> CREATOR = new Creator<PTCaption>() {
        @Override
        public PTCaption createFromParcel(Parcel source) {
            return new PTCaption(source);
        }

        @Override
        public PTCaption[] newArray(int size) {
            return new PTCaption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only data is written, as its string form or null; item and originalRect are not part of
        // the parcel.
        dest.writeString(data == null ? null : data.toString());
    }

    public PTCaption duplicate() {
        // The copy gets the same item. Its data is rebuilt by parsing the original's string, so
        // later changes to either JSON do not reach the other.
        PTCaption newCaption = DeviceUtils.copy(this, CREATOR);
        newCaption.setItem(this.item);
        try {
            newCaption.data = (new JSONObject(data.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newCaption;
    }

    public void setItem(PTItem item) {
        this.item = item;
    }

    public float getMaxHeight() {
        // optDouble returns NaN when max_h is missing or not a number. copyJson checks for NaN
        // before writing it.
        return (float) data.optDouble("max_h");
    }

    public void setMaxHeight(float value) {
        try {
            // org.json rejects NaN and infinite numbers with a JSONException, so storing NaN here
            // is caught and leaves max_h unset.
            data.put("max_h", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getText2() {
        return getText();
    }

    public void setText2(String value) {
        try {
            setText(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public FontStyle getTemplate() {
        return FontManager.getInstance().getFontByName(getFont());
    }

    /**
     * optString gives an empty string when line_breaks is missing.
     */
    public String getLineBreaks2() {
        return data.optString("line_breaks");
    }

    public void setLineBreaks(String value) {
        try {
            data.put("line_breaks", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTextLeading(float value) {
        try {
            data.put("text_leading", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public float getTextLeading() {
        return (float) data.optDouble("text_leading");
    }

    /**
     * getOrigin and getPosition return the same slot origin, and setSelectArea and setFrame below
     * both call setSlotRect.
     */
    public PointF getOrigin() {
        return getSlotOriginPx();
    }

    public PointF getPosition() {
        return getSlotOriginPx();
    }

    public PointF getSize() {
        return getSlotSizePx();
    }

    public Point getLayoutSize() {
        return getPaddedSize();
    }

    public Point getLayoutMargin() {
        return getPaddedOrigin();
    }

    public RectF getBounds() {
        return getPaddedRect();
    }

    public float getRotation() {
        return getSlotRotation();
    }

    /** The height of one line slot in the area's pixels (default_h is a share of the area's height). */
    public float getSlotHeight() {
        return getBaseHeightPx();
    }

    public void setSelectArea(RectF rect, boolean updateBounds) {
        setSlotRect(rect, updateBounds);
    }

    public void setFrame(RectF rect, boolean updateBounds) {
        setSlotRect(rect, updateBounds);
    }

    /** Sets the area the caption is placed in; the line height follows it, in that area's pixels. */
    public void setArea(RectF rect){
        setBaseRect(rect);
        // The line height is recomputed only when default_h holds a number. getSlotHeight derives
        // it from the base rect, so the base rect has to be set first.
        if (!Float.isNaN(getDefaultHeight())) {
            try {
                setLineHeight(getSlotHeight());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public RectF getArea(){
        return getBaseRect();
    }

    public void loadFromJson(JSONObject jsonData) {
        try {
            String jsonString = jsonData.toString();
            // The data is serialized and every U+00A4 character is removed from the text before it
            // is parsed again. The setters below read this cleaned copy.
            String formattedJsonString = jsonString.replaceAll("\\u00A4", "");
            JSONObject realJsonData = new JSONObject(formattedJsonString);
            JSONObject areaData = realJsonData.optJSONObject("area");
            // Without an area object, x, y, width and height keep their earlier values.
            if (areaData != null) {
                setX((float) areaData.optDouble("x"));
                setY((float) areaData.optDouble("y"));
                setWidth((float) areaData.optDouble("w"));
                setHeight((float) areaData.optDouble("h"));
            }
            // Numeric keys missing from the JSON come through optDouble as NaN and are passed to
            // the setters as they are.
            setSlotRotation((float) realJsonData.optDouble("slot_rotate"));
            setMaxHeight((float) realJsonData.optDouble("max_h"));

            // setText can throw JSONException, and the shared catch then skips every setter after
            // it.
            setText(realJsonData.optString("str"));
            setColor(realJsonData.optString("color"));
            setFont(realJsonData.optString("font"));
            setLineHeight((float) realJsonData.optDouble("line_height"));
            setDefaultHeight((float) realJsonData.optDouble("default_h"));
            setSlotScale((float) realJsonData.optDouble("slot_scale"));
            setLineBreaks(realJsonData.optString("line_breaks"));
            setTopSpacing((float) realJsonData.optDouble("top_spacing"));
            setTextSlotRecalculated(realJsonData.optBoolean("is_text_slot_recalculated"));

            setTextLeading((float) realJsonData.optDouble("text_leading"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The text goes out with its line breaks through getTextWithLineBreaks, and line_breaks is
     * written as well. Editor keys such as font_size, style and is_positioned are not copied, so
     * they are lost when a caption is rebuilt from this output.
     */
    @Override
    public JSONObject copyJson() {
        JSONObject newJson = new JSONObject();
        JSONObject areaData = new JSONObject();
        try {
            areaData.put("x", getX());
            areaData.put("y", getY());
            areaData.put("w", getWidth());
            areaData.put("h", getHeight());
            newJson.put("area", areaData);
            newJson.put("slot_rotate", getSlotRotation());
            if (!Float.isNaN(getMaxHeight())) {
                newJson.put("max_h", getMaxHeight());
            }

            newJson.put("str", getTextWithLineBreaks());
            newJson.put("color", getColor());
            newJson.put("font", getFont());
            newJson.put("line_height", getLineHeight());
            newJson.put("default_h", getDefaultHeight());
            newJson.put("slot_scale", getSlotScale());
            newJson.put("line_breaks", getLineBreaks2());
            newJson.put("top_spacing", getTopSpacing());

            newJson.put("is_text_slot_recalculated", isTextSlotRecalculated());
            newJson.put("text_leading", getTextLeading());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return newJson;
    }

    // ---- Text settings and placement state of the tile editor (EditorActivity, EditCaptionHelper) ----

    private RectF originalRect;

    public void setStyle(String style) throws JSONException {
        data.put("style", style);
    }

    /** Font size in the area's pixels at slot scale 1 (font_size is a share of the area's height). */
    public float getFontSize() {
        // Example: font_size 0.1 with a base rect 500 pixels high gives 50. A missing font_size
        // reads as 0, so the result is 0.
        return (float) data.optDouble("font_size", 0) * getBaseRect().height();
    }

    /**
     * The value is stored unscaled. It has to be the share of the area's height that getFontSize
     * multiplies, not pixels.
     */
    public void setFontSize(float size) throws JSONException {
        data.put("font_size", size);
    }

    public void setOriginalFontSize(float size) throws JSONException {
        data.put("original_font_size", size);
    }

    /**
     * Unlike the other editor setters, this one catches JSONException itself instead of passing it
     * to the caller.
     */
    public void setLineSpacing(float spacing) {
        try {
            data.put("line_spacing", spacing);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setOriginalLineSpacing(float spacing) throws JSONException {
        data.put("original_line_spacing", spacing);
    }

    public void setMaxLines(int lines) throws JSONException {
        data.put("max_lines", lines);
    }

    public void setLetterSpacing(float spacing) throws JSONException {
        data.put("letter_spacing", spacing);
    }

    public void setPlaceholder(String text) throws JSONException {
        data.put("placeholder", text);
    }

    public void setHighlightColor(String color) throws JSONException {
        data.put("highlight_color", color);
    }

    /** Whether the text has been placed on the canvas once. */
    public boolean isPositioned() {
        // Reads false when is_positioned has never been set.
        return data.optBoolean("is_positioned", false);
    }

    public void setPositioned(boolean positioned) throws JSONException {
        data.put("is_positioned", positioned);
    }

    /** The slot rect this editing session started from. */
    public void setOriginalRect(RectF rect) {
        // Kept in a plain field outside data, so it is neither parcelled nor written by copyJson.
        // getLastTextRect hands back this same rect.
        originalRect = rect;
    }

    public RectF getLastTextRect() {
        return originalRect;
    }
}
