/*
 * Single-line address field that builds its own TextInputEditText at inflation. It keeps its own
 * copy of the hint text and the default hint colour so its styling can switch between normal and
 * highlighted. A readOnly style attribute, read in the constructor, makes isValid pass whatever
 * the content or visibility. highlight colours and bolds text and hint, and the next non-empty
 * edit calls resetStyle, which restores the normal colour, the last style given to
 * setTypefaceStyle and the saved hint. Apart from setMaxLength, which skips its call while input
 * is null, the methods that use input need onFinishInflate to have run.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.jallator.shippingaddress.ResourceIds;
import com.google.android.material.textfield.TextInputEditText;

public class AddressEditView extends AddressTextInputLayout implements TextWatcher, AddressField{
    protected TextInputEditText input;
    private int hintColor;
    /**
     * Plain hint text kept apart from the field's own hint, which highlight replaces with bold
     * markup; it is set at inflation and by setHint.
     */
    private String hintText;
    /**
     * Style that resetStyle returns to; only setTypefaceStyle changes it.
     */
    private int typefaceStyle = Typeface.NORMAL;
    private boolean readOnly;

    public String getData() {
        return getTrimmedText();
    }

    public AddressEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.AddressEditView);
        // Defaults to false when the attribute is absent.
        readOnly = a.getBoolean(ResourceIds.StyleableIds.AddressEditView_readOnly, false);
        a.recycle();
    }

    @Override
    public boolean isValid() {
        if (readOnly) {
            // A read-only field counts as valid even when it is hidden or empty.
            return true;
        } else {
            return getVisibility() == VISIBLE && !input.getText().toString().trim().isEmpty();
        }
    }

    public String getTrimmedText() {
        return input.getText().toString().trim();
    }

    @Override
    public void setHint(CharSequence text) {
        super.setHint(text);
        // A null hint is stored as an empty string, so highlight and resetStyle never show the
        // word null.
        hintText = text != null ? text.toString() : "";
    }

    public void setMaxLength(int length) {
        // Before inflation there is no field and the limit is dropped. Afterwards this single
        // length filter replaces any filters set earlier, including those from setFilters.
        if (input != null) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(length);
            input.setFilters(FilterArray);
        }
    }

    public void resetStyle() {
        input.setTextColor(getResources().getColor(ResourceIds.ColorIds.textNormal));
        input.setTypeface(null, typefaceStyle);
        input.setHintTextColor(hintColor);
        input.setHint(Html.fromHtml(String.valueOf(hintText)));
    }

    @Override
    public void highlight() {
        input.setTextColor(getResources().getColor(ResourceIds.ColorIds.highlight));
        input.setTypeface(null, Typeface.BOLD);

        input.setHintTextColor(getResources().getColor(ResourceIds.ColorIds.highlight));

        // Built from the saved plain hint rather than the field's current hint, so repeated
        // highlights do not nest bold tags.
        input.setHint(Html.fromHtml("<b>" + hintText + "</b>"));
    }

    public void setTypefaceStyle(Typeface tf, int style) {
        input.setTypeface(tf, style);
        // Saved so that a later resetStyle keeps this style; the typeface argument is not saved,
        // and resetStyle passes null.
        typefaceStyle = style;
    }

    @Override
    public void afterTextChanged(Editable s) {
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

    public void setFilters(InputFilter[] filters) {
        input.setFilters(filters);
    }

    public void setInputType(int inputType) {
        input.setInputType(inputType);
    }


    @Override
    protected void onFinishInflate() {
        input =  new TextInputEditText(getContext());
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        addView(input);
        setHintEnabled(false);
        // Captured before any highlight, so it is the default colour that resetStyle goes back to.
        hintColor = input.getCurrentHintTextColor();
        // A field with no hint yields an empty string.
        hintText = input.getHint() != null ? input.getHint().toString() : "";
        input.addTextChangedListener(this);
        super.onFinishInflate();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

}
