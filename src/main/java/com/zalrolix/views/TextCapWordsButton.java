/*
 * Button that recases its text on every setText while capWords is on: title case when
 * isTitleCaseLocale is true, sentence case otherwise, both through TextCasingUtils. capWords comes
 * from the textCapWords styled attribute and defaults to true.
 */
package com.zalrolix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.alnoro.wrenda.commonlibrary.config.RegionChecks;
import com.alnoro.wrenda.commonlibrary.tools.text.TextCasingUtils;
import com.zalrolix.mydeaslib.AppResources.StyleableIds;

/**
 * 
 * Button that converts its text to title case (IE, UK and US) or to sentence
 * case (other regions) when word capitalisation is enabled.
 */

public class TextCapWordsButton extends AppCompatButton {

	private boolean capWords;

	public TextCapWordsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.TextCapWordsButton, 0, 0);
		capWords = a.getBoolean(StyleableIds.TextCapWordsButton_textCapWords, true);
		a.recycle();
		
		// During super() capWords is still false, so text from the layout passed through uncased;
		// setting it again applies the casing.
		if (capWords) {
			setText(getText());
		}
	}

	/**
	 * Only later setText calls are affected; the text already shown keeps its casing.
	 */
	public void setTextCapWords(boolean capWords) {
		this.capWords = capWords;
		invalidate();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (capWords) {
			String casedText = null;
			if (isTitleCaseLocale()) {
				// Null or empty text is turned into "" before conversion.
				casedText = TextCasingUtils.titleCaseConversion(!TextUtils.isEmpty(text) ? text.toString() : "");
			} else {
				casedText = TextCasingUtils.sentenceCasingConversion(!TextUtils.isEmpty(text) ? text.toString() : "");
			}
			// Falls back to the uncased text when the conversion returns null.
			super.setText(casedText == null ? text.toString() : casedText, type);
		} else {
			super.setText(text, type);
		}
	}
	
	public boolean isTitleCaseLocale() {
		if (RegionChecks.isIE() || RegionChecks.isUK() || RegionChecks.isUS()) {
			return true;
		} else {
			return false;
		}
	}

}
