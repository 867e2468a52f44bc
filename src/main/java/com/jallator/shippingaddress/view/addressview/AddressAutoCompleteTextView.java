/*
 * Wraps a single-line auto-complete text box inside an address input layout. The box is created in
 * onFinishInflate, and text, item-click and validation calls are forwarded to it. highlight paints
 * the text and hint in the highlight colour and bolds them. The next non-empty text change calls
 * resetStyle, which restores the themed text colour, the normal typeface and the hint colour
 * captured at inflation. input is null until onFinishInflate runs, so the methods that touch it
 * need inflation to have finished.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.jallator.shippingaddress.ResourceIds;
import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;

public class AddressAutoCompleteTextView extends AddressTextInputLayout implements TextWatcher, AddressField {
    protected AppCompatAutoCompleteTextView input;
    private  int hintColor;

    public String getData() {
        return getTrimmedText();
    }

    public AddressAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean isValid() {
        // A hidden field is invalid even when it holds text, and a visible one needs at least one
        // non-whitespace character, so "  " fails.
        return getVisibility() == VISIBLE && !input.getText().toString().trim().isEmpty();
    }

    public String getTrimmedText() {
        return input.getText().toString().trim();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the box leaves any highlight in place; only text longer than zero resets the
        // style.
        if (s.length() > 0) {
            resetStyle();
        }
    }

    public Editable getText() {
        return input.getText();
    }

    public void setText(String s) {
        input.setText(s);
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        input.setOnItemClickListener(listener);
    }

    @Override
    protected void onFinishInflate() {
        input = new AppCompatAutoCompleteTextView(getContext());
        input.setBackground(null);
        input.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        addView(input);
        setHintEnabled(false);
        // The layout's own padding was moved to the inner box just above, and it is zeroed here so
        // it is not applied twice.
        setPadding(0, 0, 0, 0);
        // Read after the box is created and before any highlight, so it holds the default hint
        // colour that resetStyle restores.
        hintColor = input.getCurrentHintTextColor();
        input.addTextChangedListener(this);
        super.onFinishInflate();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void highlight() {
        input.setTextColor(getResources().getColor(ResourceIds.ColorIds.highlight));
        input.setTypeface(null, Typeface.BOLD);

        input.setHintTextColor(getResources().getColor(ResourceIds.ColorIds.highlight));

        input.setHint(Html.fromHtml("<b>" + input.getHint() + "</b>"));
    }

    public void resetStyle() {
        input.setTextColor(StorageUtils.getAttributeColor(getContext(), ResourceIds.AttrIds.textColor));
        input.setTypeface(null, Typeface.NORMAL);
        input.setHintTextColor(hintColor);
        // String.valueOf keeps only the characters of the current hint, which drops the bold span
        // that highlight added.
        input.setHint(Html.fromHtml(String.valueOf(input.getHint())));
    }
}
