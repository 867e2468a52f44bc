/*
 * Keeps all of a caption's properties in one JSONObject and exposes typed getters and setters over
 * fixed keys, so that JSON document is the caption's whole state. The JSON constructor strips
 * every U+00A4 character from the input and any leading newlines from the "str" text.
 * writeToParcel stores the JSON as a single string, and the Parcel constructor parses it back.
 * Getters use opt lookups, so a missing key gives an empty string, false, or NaN instead of
 * throwing. Setters use put and can throw JSONException. The nested TextAlign enum maps the
 * "align" string to an enum and then to Android gravity flags.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;

import org.json.JSONException;
import org.json.JSONObject;

public class MDBaseCaption implements Parcelable {
	/**
	 * Single backing store: every accessor here and in subclasses reads or writes this object.
	 */
	protected JSONObject data;// captionData

	public static final Parcelable.Creator<MDBaseCaption> CREATOR = new Creator<MDBaseCaption>()
	{
		@Override
		public MDBaseCaption createFromParcel(Parcel src)
		{
			return new MDBaseCaption(src);
		}

		@Override
		public MDBaseCaption[] newArray(int size)
		{
			return new MDBaseCaption[size];
		}
	};

	public MDBaseCaption() {
		data = new JSONObject();
	}

	/**
	 * Serializing and reparsing removes the sign from every string value at once, nested ones
	 * included. The parsed result becomes data, so later edits do not touch the caller's
	 * JSONObject.
	 */
	public MDBaseCaption(JSONObject json) {
		// Remove the currency sign from the json text
		String jsonText = json.toString().replaceAll("\\u00A4", "");
		try {
			json = new JSONObject(jsonText);
			data = json;

			// Remove starting '\n'
			String str = getText();
			// Each pass removes one leading newline, so "\n\nHi" becomes "Hi"; because the string
			// starts with "\n", replaceFirst hits exactly that leading one.
			while (!TextUtils.isEmpty(str) && str.startsWith("\n")) {
				str = str.replaceFirst("\n", "");
			}

			// Written back even when nothing was stripped; a missing "str" reads as "" and is
			// stored as "".
			setText(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors writeToParcel: a null string, written when data was null, becomes an empty object.
	 */
	protected MDBaseCaption(Parcel src){
		String str = src.readString();
		try {
			if (str != null) {
				data = new JSONObject(str);
			} else {
				data = new JSONObject();
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	// Copy function
	public JSONObject copyJson() {
		JSONObject savedData = null;
		try {
			savedData = new JSONObject(data.toString());
			return savedData;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	public String getSlot() {
		return data.optString("slot");
	}

	public void setSlot(String slot) throws JSONException {
		data.put("slot", slot);
	}

	public String getText() {
		return data.optString("str");
	}

	public void setText(String str) throws JSONException {
		data.put("str", str);

	}

	public String getColor() {
		return data.optString("color");
	}

	public void setColor(String color) throws JSONException {
		data.put("color", color);
	}

	public void setFont(String fontUrl) throws JSONException {
		data.put("font", fontUrl);
	}

	public String getFont() {
		return data.optString("font");
	}

	public void setFaceUrl(String font) throws JSONException {
		data.put("face_url", font);
	}

	public String getFaceUrl() {
		return data.optString("face_url");
	}

	public void setLocalEdited(boolean isEdited) throws JSONException {
		data.put("is_local_edited", isEdited);
	}

	public boolean isLocalEdited() {
		return data.optBoolean("is_local_edited");
	}

	public boolean isTextSlotRecalculated() {
		return data.optBoolean("is_text_slot_recalculated", false);
	}

	public void setTextSlotRecalculated(boolean isRecalculated) throws JSONException {
		data.put("is_text_slot_recalculated", isRecalculated);
	}

	/**
	 * Defaults to true when the key is absent, while the other flags default to false.
	 */
	public boolean isTextSlotInitial() {
		return data.optBoolean("is_text_slot_initial", true);
	}

	public void setTextSlotInitial(boolean val) throws JSONException {
		data.put("is_text_slot_initial", val);
	}

	public void setHorizonPadding(float padding) throws JSONException {
		data.put("horizon_padding", padding);
	}

	public float getHorizonPadding() {
		// A missing key makes optDouble return NaN, so the result is Float.NaN and any arithmetic
		// on it stays NaN.
		return (float)data.optDouble("horizon_padding");
	}

	public String getAlignString() {
		return data.optString("align");
	}

	public enum TextAlign {
		LEFT("left"),
		CENTER("center"),
		RIGHT("right");

		private String value;
		private TextAlign(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}

		/**
		 * Case-insensitive match on the stored value, so "Right" gives RIGHT; null or any other
		 * text gives null.
		 */
		public static TextAlign fromString(String text) {
			if (text != null) {
				for (TextAlign b : TextAlign.values()) {
					if (text.equalsIgnoreCase(b.value)) {
						return b;
					}
				}
			}
			return null;
		}

		/**
		 * The vertical centering bit is always added, so RIGHT gives Gravity.RIGHT |
		 * Gravity.CENTER_VERTICAL. A null argument throws NullPointerException at the switch.
		 */
		public static int getGravity(TextAlign align) {
			int flag = Gravity.CENTER_HORIZONTAL;
			switch (align) {
				case LEFT:
					flag = Gravity.LEFT;
					break;
				case CENTER:
					flag = Gravity.CENTER_HORIZONTAL;
					break;
				case RIGHT:
					flag = Gravity.RIGHT;
					break;
				default:
					flag = Gravity.CENTER;
					break;
			}
			// Always compound with Gravity.CENTER_VERTICAL
			flag |= Gravity.CENTER_VERTICAL;
			return flag;
		}
	}
	/**
	 * A missing key reads as "", which fromString turns into null.
	 */
	public TextAlign getAlignment() {
		TextAlign align = TextAlign.fromString(data.optString("align"));
		return align;
	}

	/**
	 * Null removes the key, so a later getAlignment returns null rather than a stale value.
	 */
	public void setAlignment(TextAlign align) throws JSONException {
		if (align != null) {
			data.put("align", align.getValue());
		}
		else {
			data.remove("align");
		}
	}

	/**
	 * Stores the raw string without checking it; text other than left, center or right later reads
	 * back from getAlignment as null.
	 */
	public void setAlign(String align) throws JSONException {
		data.put("align", align);
	}

	public enum TextSize {
		SMALL("s"),
		MEDIUM("m"),
		BIG("l");

		private String value;
		private TextSize(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// The whole state travels as one JSON string; null data is written as null.
		dest.writeString(data == null ? null : data.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
