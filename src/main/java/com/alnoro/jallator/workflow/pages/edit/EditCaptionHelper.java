/*
 * Supports in-place editing of a tile caption in an EditText. addEditText sets up the field (input
 * type by language and line mode, colors, touch, focus and IME handlers), then attaches a
 * CaptionTextWatcher and an IllegalCharFilter. On each change the watcher lays the text out inside
 * the caption's base rect with refreshCaptionContentAndFontSize and splits it into an accepted
 * part and an overflow part. It keeps that split in a CaptionTag set as the EditText's tag, colors
 * the overflow with a second span, and moves the caption frame and its TextTouchView to fit.
 * changeTextColor and onClickDone read that same tag and the shared two-slot span array (slot 0
 * for accepted text, slot 1 for overflow), and onClickDone either trims blank overflow, warns, or
 * saves the text into the item.
 */
package com.alnoro.jallator.workflow.pages.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.model.FontManager;
import com.alnoro.jallator.project.tile.data.PTCaption;
import com.alnoro.jallator.project.tile.data.PTItem;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.edit.slot.TextSlotConfig;
import com.alnoro.jallator.workflow.pages.edit.menuview.WDCaptionMenuManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.mask.CaptionLayout;
import com.zalrolix.screens.mydeals.upsell.product.mask.CaptionLayout.CaptionLayoutResult;
import com.zalrolix.views.TextTouchView;

import org.json.JSONException;

public class EditCaptionHelper {

    /**
     * Callbacks the host implements. onEdited fires when the text differs from its starting value,
     * after any color change, and after a font change applied without the warning dialog.
     * onCaptionProcessed fires after each layout pass, onDone after the Done button saves,
     * onImeDone on the keyboard's Done action, and onFocused on tap or focus gain.
     */
    public static interface CaptionEditListener {
        public void onDone(boolean needRefresh);

        public void onCaptionProcessed(PTCaption caption, CaptionTag tag, Editable editable);

        public void onFocused();

        public void onEdited();

        void onImeDone();
    }

    /**
     * Result of the latest layout, stored as the EditText's view tag. acceptedText is the prefix
     * that fits, overflowText is the rest, and isValid is true only when there is no overflow;
     * empty text counts as valid.
     */
    public static class CaptionTag {
        public boolean isValid = false;// 文字是否合法
        public String acceptedText;// 可接受的文字
        public String overflowText;// 超出的文字

        public CaptionTag() {
            reset();
        }

        /**
         * afterTextChanged calls this before every non-empty layout so that overflow from a
         * previous pass never carries over.
         */
        public void reset() {
            isValid = false;
            overflowText = "";
            acceptedText = "";
        }
    }

    /**
     * Runs on every insertion. Emoji input is dropped outright, characters outside the template's
     * supported code points are stripped or dropped, and right-to-left characters are removed.
     * Each of these cases shows the same warning dialog.
     */
    public static class IllegalCharFilter implements InputFilter {
        private AlertDialog alertDialog = null;
        private PTCaption caption;

        public IllegalCharFilter(EditText editText, PTCaption caption) {
            super();
            this.caption = caption;
            // The dialog is built once per filter and reused; showAlert only shows it when it is
            // not already visible, so repeated bad input never stacks dialogs.
            alertDialog = new AlertDialog.Builder(editText.getContext())//
                    .setTitle(R.string.DLG_TITLE_IILEGAL_CHAR)//
                    .setMessage(R.string.DLG_TEXT_IILEGAL_CHAR)//
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only the inserted slice source[start, end) is checked; dest is not read apart from
            // the dstart/dend test below.
            String sourceStr = source.subSequence(start, end).toString();

            // If emoji filtering changes anything at all, returning "" cancels the whole
            // insertion.
            String sourceStrFilterEmoji = emojExcludeFilter(sourceStr);
            if (!sourceStr.equals(sourceStrFilterEmoji)) {
                showAlert();
                return "";
            }
            String temStr = "";
            // tem is the insertion as returned by filterBaseOnCodePoint against the template's
            // supported code points.
            String tem = LegacyUtils.filterBaseOnCodePoint(temStr, "", sourceStr, caption.getTemplate().getSupportedCodePoints());
            if (!TextUtils.equals(tem, sourceStr)) {
                // Only an insertion of the full source at position 0 that replaces nothing keeps
                // the reduced string tem. Any other insertion containing an unsupported character
                // is dropped entirely.
                if (source.length() == (end - start) && start == 0 && end == source.length() && dstart == 0 && dend == 0) {
                    showAlert();
                } else {
                    showAlert();
                    return "";
                }
                return tem;
            }
            // The RTL check runs only when the code point check left the text unchanged. Returning
            // r replaces the insertion with what remains, and returning null accepts the original
            // source as is, per the InputFilter contract.
            String r = RTLExcludeFilter(tem);
            if (!tem.equals(r)) {
                showAlert();
                return r;
            }
            return null;
        }

        private void showAlert() {
            if (alertDialog != null && !alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * RTL 文字过滤
     */
    public static String RTLExcludeFilter(String sourceStr) {
        // Works per UTF-16 char and keeps, in order, every char whose directionality is none of
        // the four right-to-left classes. For example, a Latin letter, an Arabic letter and a
        // digit give just the letter and the digit. It returns "" for null or empty input and when
        // every char is removed.
        if (TextUtils.isEmpty(sourceStr)) {
            return "";
        }
        StringBuffer stringBuff = new StringBuffer();
        for (int i = 0; i < sourceStr.length(); i++) {
            char ch = sourceStr.charAt(i);
            if (!(Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT//
                    || Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC//
                    || Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING//
                    || Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE)) {
                stringBuff.append(ch);
            }
        }
        if (stringBuff.length() <= 0) {
            return "";
        }
        return stringBuff.toString();
    }

    /**
     * 文字排版，计算可显示的文字和字体大小
     */
    public static CaptionLayoutResult refreshCaptionContentAndFontSize(PTCaption caption, TextSlotConfig captionStyle, String text) {
        // Returns null when the style or the text is null. Otherwise it fills a CaptionLayout with
        // autoFit on and returns its result, whose text field the watcher treats as the part that
        // fits.
        if (captionStyle != null && text != null) {
            CaptionLayout captionLayout = new CaptionLayout();
            captionLayout.font = FontManager.getInstance().getFontByName(caption.getFont());
            captionLayout.text = text;
            // Font size and vertical padding are scaled by the slot scale, while the caption's
            // horizontal padding is used as stored. Example: size 20 at scale 1.5 gives 30; a
            // vertical padding of 4 removes 12 from the height.
            float scale = caption.getSlotScale();
            float fontSize = caption.getFontSize() * scale;
            float verticalPadding = scale * captionStyle.verticalPadding * 2.0f;
            float maxHeight = caption.getBaseRect().height() - verticalPadding;
            float maxWidth = caption.getBaseRect().width() - caption.getHorizonPadding() * 2.0f;
            // A maxLines value of zero or less means no line limit, and spacing is a fraction of
            // the scaled size; for example, 0.2 at size 30 gives 6.
            if (captionStyle.maxLines <= 0) {
                captionLayout.lineSpacing = captionStyle.lineSpacing * fontSize;
            } else {
                // 限制行数时高度不超过最大行数
                captionLayout.lineSpacing = 0.0f;
                // Example: base rect 300x100, horizontal padding 10, scale 1.5, padding 4, size
                // 30, maxLines 2 gives bounds 280 wide and min(60, 88) = 60 high.
                maxHeight = Math.min(captionStyle.maxLines * fontSize, maxHeight);
            }
            captionLayout.fontSize = fontSize;
            captionLayout.bounds = new RectF(0.0f, 0.0f, maxWidth, maxHeight);
            captionLayout.config = captionStyle;
            captionLayout.autoFit = true;
            return captionLayout.layout();
        }
        return null;
    }

    /**
     * 显示文字不能超过区域的警告框
     * 
     * @param context
     */
    public static void alertToCaptionTooLong(Context context) {
        // Builds and shows a new dialog on each call; onClickDone uses it when the overflow holds
        // more than blank space.
        AlertDialog alert = new AlertDialog.Builder(context)//
                .setTitle(R.string.TITLE_CAPTION_TOO_LONG_TEXT)//
                .setMessage(R.string.TXT_MSG_CAPTION_TOO_LONG_TEXT)//
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
        alert.show();
    }

    /**
     * Relays each edit into layout, coloring and positioning. It holds the tag, the spans and the
     * charAdded state across callbacks, so each EditText needs its own instance.
     */
    public static class CaptionTextWatcher implements TextWatcher {

        /**
         * The same CaptionTag object is reset and set as the view tag on every pass, so anyone
         * holding the tag sees the latest split.
         */
        CaptionTag tag = new CaptionTag();
        EditText editText;
        /**
         * Array owned by the caller and shared with changeTextColor. Slot 0 colors the accepted
         * text and slot 1 the overflow; both are created lazily and reused.
         */
        private MyForegroundSpan[] spans;
        private PTCaption caption;
        FBYActivity activity;
        String colorHex;
        private CaptionEditListener listener;
        private TextSlotConfig captionStyle;
        /**
         * Snapshot taken at construction; every later text that differs from it reports onEdited.
         */
        private String originalText;
        private Vibrator vibrator;
        /**
         * Set in beforeTextChanged and consumed by the vibration step, so only a one-char net
         * growth can vibrate.
         */
        private boolean charAdded = false;

        public CaptionTextWatcher(FBYActivity mActivity, PTCaption caption, EditText editText, TextSlotConfig captionStyle,
                MyForegroundSpan[] spans, CaptionEditListener listener) {
            this.activity = mActivity;
            this.editText = editText;
            this.captionStyle = captionStyle;
            this.caption = caption;
            this.spans = spans;
            this.listener = listener;
            originalText = caption.getText2();
            // The vibrator is fetched once from the activity and reused on each overflow.
            vibrator = (Vibrator) mActivity.getSystemService(mActivity.VIBRATOR_SERVICE);

        }

        /**
         * Does nothing; all work waits for afterTextChanged, when the editable is final.
         */
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            // By the TextWatcher contract the second int is the number of chars being replaced and
            // the third the number of new chars. The test is therefore true when the edit grows
            // the text by exactly one, for example typing one letter (0 replaced, 1 added).
            if ((count - before) == 1) {
                charAdded = true;
            } else {
                charAdded = false;
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Read on each pass, but only used when span slot 0 has not been created yet.
            colorHex = caption.getColor();// 获取颜色
            String text = editable.toString();

            // Compares with the text at construction, so onEdited fires on every change while the
            // text differs from it, not just the first.
            if (!TextUtils.equals(originalText, editable.toString())) {
                this.listener.onEdited();
            }
            // 字符串不为空时重新排版
            CaptionLayoutResult captionLayoutResult = null;
            String acceptedText = null;
            // Empty text skips layout and gives a valid tag with empty parts, so the span set
            // below covers length 0.
            if (!TextUtils.isEmpty(editable.toString())) {
                tag.reset();
                // 文字排版
                captionLayoutResult = EditCaptionHelper.refreshCaptionContentAndFontSize(caption, captionStyle, text);
                // If layout yields null or empty text, the tag stays reset (invalid, empty
                // accepted text) and is not set again here; a view already holding this same
                // object still sees the reset.
                acceptedText = captionLayoutResult != null ? captionLayoutResult.text : null;
                if (!TextUtils.isEmpty(acceptedText)) {
                    if (!text.equals(acceptedText)) {
                        // The overflow is taken as everything after the accepted prefix. Example:
                        // "HelloWorld" with accepted "Hello" gives overflow "World" and isValid
                        // false.
                        String overflowText = text.substring(acceptedText.length());
                        tag.isValid = overflowText.length() > 0 ? false : true;
                        char firstOverChar = overflowText.charAt(0);
                        char lastAcceptedChar = acceptedText.charAt(acceptedText.length() - 1);
                        // When the two chars on either side of the cut form an emoji string, the
                        // cut moves one char later so the emoji is kept whole. The overflow
                        // shrinks by one, and the tag is valid only if nothing remains.
                        String overcharString = String.valueOf(new char[] { lastAcceptedChar, firstOverChar });
                        if (DeviceUtils.isEmojiString(overcharString)) {
                            // 如果取舍掉Emoji
                            acceptedText = acceptedText + firstOverChar;
                            if (overflowText.length() >= 1) {
                                overflowText = overflowText.substring(1);
                            }
                            tag.isValid = overflowText.length() == 0;
                        }
                        tag.acceptedText = acceptedText;
                        tag.overflowText = overflowText;
                    } else {
                        tag.isValid = true;
                        tag.acceptedText = text;
                    }
                    editText.setTag(tag);
                }

            } else {
                tag.isValid = true;
                tag.acceptedText = "";
                tag.overflowText = "";
                editText.setTag(tag);

            }
            // 清除旧的颜色样式
            if (spans[0] != null) {
                // Both blocks remove every MyForegroundSpan in the editable, not only the stored
                // ones. They run only once a slot has been created, so the first pass skips
                // removal before the spans are reapplied at new offsets.
                MyForegroundSpan[] foregroundSpans = editable.getSpans(0, editable.length(), MyForegroundSpan.class);
                for (MyForegroundSpan span : foregroundSpans) {
                    editable.removeSpan(span);
                }
            }
            // A second pass over the same span class; removal here finds nothing left if the first
            // block already ran.
            if (spans[1] != null) {
                MyForegroundSpan[] foregroundSpans = editable.getSpans(0, editable.length(), MyForegroundSpan.class);
                for (MyForegroundSpan span : foregroundSpans) {
                    editable.removeSpan(span);
                }
            }
            // Created with the caption color only once; later color changes swap slot 0 through
            // changeTextColor instead.
            if (spans[0] == null) {
                spans[0] = new MyForegroundSpan(DeviceUtils.colorWithHexString(colorHex));
            }
            // Covers [0, accepted length), for example 0 to 5 for "Hello". Being exclusive at both
            // ends, it does not grow with typing at its edges; the next pass recomputes it.
            editable.setSpan(spans[0], 0, tag.acceptedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // With focus, overflow turns the parent background to the invalid color and may
            // vibrate; valid text gets the light button color. Without focus, valid text leaves a
            // transparent background.
            if (editText.hasFocus()) {
                if (!tag.isValid) {
                    if (spans[1] == null) {
                        spans[1] = new MyForegroundSpan(PurpleRainApp.getLastInstance().getResources().getColor(R.color.invalid_caption_color));
                    }
                    editable.setSpan(spans[1], tag.acceptedText.length(), editable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((View) editText.getParent()).setBackgroundResource(R.color.invalid_caption_color);

                    // 震动
                    if (charAdded) {
                        // Vibrates for 100 ms, then clears the flag so the same edit cannot
                        // vibrate twice.
                        vibrator.vibrate(100);
                        charAdded = false;
                    }

                } else {
                    ((View) editText.getParent()).setBackgroundResource(R.color.button_light_color);
                }

            } else {
                if (!tag.isValid) {
                    if (spans[1] == null) {
                        spans[1] = new MyForegroundSpan(PurpleRainApp.getLastInstance().getResources().getColor(R.color.invalid_caption_color));
                    }
                    editable.setSpan(spans[1], tag.acceptedText.length(), editable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((View) editText.getParent()).setBackgroundResource(R.color.invalid_caption_color);
                } else {
                    ((View) editText.getParent()).setBackgroundResource(android.R.color.transparent);
                }
            }
            // Runs even when there is no layout result (empty text); positioning then falls back
            // to a zero width and the 40 px placeholder.
            updateCaptionLayout(caption, tag.acceptedText, captionLayoutResult);

            // The listener is null-checked here, while the onEdited call above assumes it is
            // present.
            if (listener != null) {
                listener.onCaptionProcessed(caption, tag, editable);
            }
        }

        /**
         * 调整Caption的位置
         */
        public void updateCaptionLayout(PTCaption caption, String acceptedText, CaptionLayoutResult captionLayoutResult) {
            // The activity is cast to EditorActivity, so the FBYActivity given to the constructor
            // must be one.
            TextTouchView textTouchView = null;
            if (activity != null) {
                textTouchView = ((EditorActivity) activity).getTextTouchView();
            }
            if (caption != null && caption.getBaseRect() != null) {
                // Without a layout result the view's text size, line breaks and text stay as they
                // were, and only the frame moves.
                if (captionLayoutResult != null) {
                    if (textTouchView != null) {
                        // 设置文字大小
                        if (captionLayoutResult.textSize > 0) {
                            textTouchView.setTextSize(TypedValue.COMPLEX_UNIT_PX, captionLayoutResult.textSize);
                        }
                        // 设置行信息
                        textTouchView.setLineBreaks(captionLayoutResult.lineBreaks);
                        // 设置文字
                        textTouchView.setText(acceptedText);
                    }
                    // 调整行信息
                    caption.setLineBreaks(captionLayoutResult.lineBreaks);
                }
                // Horizontal placement runs first, then vertical placement for multi-line styles
                // only. Both write through caption.setFrame and then copy the padded frame into
                // the view's layout params.
                positionHorizontally(textTouchView, caption, caption.getHorizonPadding(), captionLayoutResult != null ? captionLayoutResult.width : 0,
                        captionLayoutResult != null ? captionLayoutResult.widthMax : false);

                if (captionStyle.isMultiLine()) {
                    if (captionLayoutResult != null) {
                        positionVertically(textTouchView, caption, captionLayoutResult.lineCount, captionLayoutResult.fixedMaxHeight);
                    }
                }

                // Marks the caption as locally edited on every pass; a JSON failure is only
                // logged.
                try {
                    caption.setLocalEdited(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        private void positionHorizontally(TextTouchView tv, PTCaption caption, float padding, float suggestedWidth,
                boolean widthMax) {
            // The allowed horizontal span is the base rect inset by the padding on each side.
            float minLeft = caption.getBaseRect().left + padding;
            float maxRight = caption.getBaseRect().right - padding;
            RectF newRect = caption.getSlotRect();
            // For multi-line styles the flag from layout is replaced. Example: base width 300 and
            // padding 10 make a width of 280 full-width and 279 not.
            if (captionStyle.isMultiLine()) {
                // the text takes the full width once it reaches the safe area minus both paddings
                widthMax = suggestedWidth >= (caption.getBaseRect().width() - padding * 2);
            }

            // Full width centers the text in the padded area. Example: base width 300, width 200,
            // padding 10 gives offset 40, so the frame runs from base.left+50 to base.left+250. A
            // negative offset is clamped to 0.
            if (widthMax) {

                // center the text inside the safe area
                float offset = (caption.getBaseRect().width() - suggestedWidth) / 2 - padding;
                if (offset < 0) {
                    offset = 0;
                }
                maxRight = maxRight - offset;

                newRect.left = minLeft + offset;
                newRect.right = Math.min(newRect.left + suggestedWidth, maxRight);
                caption.setFrame(newRect, true);

                if (tv != null) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tv.getLayoutParams();
                    layoutParams.width = caption.getPaddedSize().x;
                    layoutParams.leftMargin = caption.getPaddedOrigin().x;
                    tv.setLayoutParams(layoutParams);
                }
            } else {
                // calc the overflow
                float overflowCapsuleEnd = caption.getOrigin().x + suggestedWidth;
                // overflow is how far the text, started at the caption's current origin x, would
                // pass maxRight.
                float overflow = overflowCapsuleEnd - maxRight;
                float currentCenter = newRect.centerX();

                // Example: minLeft 10, maxRight 290, origin 200, width 120 gives overflow 30. With
                // 190 px free on the left, the center is kept (230) and the right edge is clamped
                // to 290, giving 170 to 290. With less free room than the overflow, the frame
                // fills minLeft to maxRight.
                if (overflow > 0) {
                    // need to move the caption
                    if (caption.getOrigin().x - minLeft < overflow) {
                        newRect.left = minLeft;
                        newRect.right = maxRight;
                    } else {
                        newRect.right = Math.min(currentCenter + suggestedWidth / 2, maxRight);
                        newRect.left = newRect.right - suggestedWidth;
                    }
                } else {
                    if (suggestedWidth != 0 && newRect.left == overflowCapsuleEnd) {
                        return;
                    }

                    // Empty text gets a 40 px frame centered on the current center; for example,
                    // center 150 gives 130 to 170, with left never below minLeft.
                    if (suggestedWidth == 0) {
                        // for the blank empty text
                        suggestedWidth = 40;
                    }
                    newRect.left = Math.max(currentCenter - suggestedWidth / 2, minLeft);
                    newRect.right = newRect.left + suggestedWidth;
                }
                caption.setFrame(newRect, true);

                // Width and left margin come from the caption's padded size and origin after
                // setFrame, so the view follows the new frame.
                if (tv != null) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tv.getLayoutParams();
                    layoutParams.width = caption.getPaddedSize().x;
                    layoutParams.leftMargin = caption.getPaddedOrigin().x;
                    tv.setLayoutParams(layoutParams);
                }
            }
        }

        /**
         * current only handle the center align case.
         */
        private void positionVertically(TextTouchView tv, PTCaption caption, int lineCount, boolean fixedMaxHeight) {
            // 单行高度
            float indexSpace = caption.getLineHeight();
            // 计算行距
            float lineSpace = captionStyle.lineSpacing * indexSpace * (lineCount - 1);
            // 文字高度 文字高度+上下边距+行距
            float textHeight = indexSpace * lineCount + caption.getSlotScale() * captionStyle.verticalPadding * 2 + lineSpace;

            // Example: line height 30, 3 lines, spacing 0.2, scale 1.5, padding 4 gives 30*3 + 12
            // + 12 = 114. overflow is how far a frame of that height, started at origin y, would
            // pass the base rect's bottom.
            float overflow = caption.getOrigin().y + textHeight - caption.getBaseRect().bottom;
            RectF newRect = caption.getSlotRect();
            // When the slot is already at least that tall and the layout used a fixed max height,
            // the frame is left as it is.
            if (newRect.height() >= textHeight && fixedMaxHeight) {
                return;
            }
            float currentCenter = newRect.centerY();
            // Mirrors the horizontal rule. Too little room above to absorb the overflow fills the
            // whole base rect height; otherwise the center is kept with the bottom clamped, or,
            // with no overflow, the top is clamped to the base rect.
            if (overflow > 0) {
                // need to move the caption
                if (caption.getOrigin().y - caption.getBaseRect().top < overflow) {
                    newRect.top = caption.getBaseRect().top;
                    newRect.bottom = caption.getBaseRect().bottom;
                } else {
                    newRect.bottom = Math.min(currentCenter + textHeight / 2, caption.getBaseRect().bottom);
                    newRect.top = newRect.bottom - textHeight;
                }
            } else {
                newRect.top = Math.max(currentCenter - textHeight / 2, caption.getBaseRect().top);
                newRect.bottom = newRect.top + textHeight;
            }

            caption.setFrame(newRect, true);

            if (tv != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tv.getLayoutParams();
                layoutParams.height = caption.getPaddedSize().y;
                layoutParams.topMargin = caption.getPaddedOrigin().y;
                tv.setLayoutParams(layoutParams);
            }
        }

    }

    /**
     * Foreground span that remembers its color. For the invalid color it clears any shader on the
     * paint, because a paint shader would otherwise be drawn instead of the plain color.
     */
    public static class MyForegroundSpan extends ForegroundColorSpan {

        private int color;

        public MyForegroundSpan(int color) {
            super(color);
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // The invalid color is looked up from resources on each draw, not cached.
            if (this.color == PurpleRainApp.getLastInstance().getResources().getColor(R.color.invalid_caption_color)) {
                tp.setShader(null);
            }
            super.updateDrawState(tp);
        }
    }

    /**
     * Returns false for empty input, and true only when removeIllegalCharactorEmoji returns a
     * non-null string that differs from the input.
     */
    public static boolean hasAsianChar(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        // 排除emoji字符
        String tem = DeviceUtils.removeIllegalCharactorEmoji(str, false);
        if (tem != null && !tem.equals(str)) {
            return true;
        }
        return false;
    }

    /**
     * 颜色切换
     */
    public static void changeTextColor(EditText editText, PTCaption caption, String colorHex, MyForegroundSpan[] spans, CaptionEditListener listener) {
        // Saves the color to the caption (JSON errors are only logged), sets the text color, and
        // picks a black background for light colors and white otherwise.
        try {
            caption.setColor(colorHex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int color = DeviceUtils.colorWithHexString(colorHex);
        editText.setTextColor(color);
        if (DeviceUtils.isLightColor(color)) {
            editText.setBackgroundColor(Color.BLACK);
        } else {
            editText.setBackgroundColor(Color.WHITE);
        }
        // The spans are rebuilt only once a layout tag exists. The clamp to the editable length
        // covers text that became shorter than the accepted part since the last layout, and the
        // overflow span is set only when text extends past the accepted part.
        if (editText.getTag() != null) {
            CaptionTag tag = (CaptionTag) editText.getTag();
            Editable editable = editText.getEditableText();
            if (spans[0] != null) {
                editable.removeSpan(spans[0]);
            }
            if (spans[1] != null) {
                editable.removeSpan(spans[1]);
            }
            spans[0] = new MyForegroundSpan(color);
            editable.setSpan(spans[0], 0, Math.min(tag.acceptedText.length(), editable.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!tag.isValid) {
                if (spans[1] == null) {
                    spans[1] = new MyForegroundSpan(PurpleRainApp.getLastInstance().getResources().getColor(R.color.invalid_caption_color));
                }
                if (editable.length() > tag.acceptedText.length()) {
                    editable.setSpan(spans[1], tag.acceptedText.length(), editable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // Called unconditionally, so the listener must not be null.
        listener.onEdited();
    }

    /**
     * 字体切换
     */
    public static void changeTextFont(final Context context, final EditText editText, final FontStyle preFont, final FontStyle newFont, final PTCaption caption, final WDCaptionMenuManager captionMenuManager, CaptionEditListener listener) {
        // Warns only when switching from a font that supports these chars to one that does not,
        // while the text holds them. That path returns without applying the font or calling
        // onEdited; pressing OK hands the change to applyFont.
        if (preFont != null && preFont.supportsAsianChars() && newFont != null && !newFont.supportsAsianChars() && hasAsianChar(editText.getText().toString())) {
            AlertDialog dialog = new AlertDialog.Builder(context)//
                    .setTitle(RegionHelper.getString(R.string.DLG_TITLE_LANGUAGE_SUPPORT))//
                    .setMessage(RegionHelper.getString(R.string.DLG_TXT_LANGUAGE_SUPPORT))//
                    .setPositiveButton(RegionHelper.getString(R.string.TXT_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyFont(captionMenuManager, newFont, dialog, which);
                        }
                    }).create();

            dialog.show();
            return;

        } else {
            // Stores the font name, switches the typeface, and re-sets the same text so the filter
            // and watcher run again and layout uses the new font; the caret then goes to the end.
            if (newFont != null) {
                try {
                    caption.setFont(newFont.getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                editText.setTypeface(newFont.getTypeface());
            }
            // 重新设置文字以应用新字体
            editText.setText(editText.getText());
            editText.setSelection(editText.getText().length());
        }
        listener.onEdited();
    }

    /**
     * Ignores the dialog and button index, and reports a change from the default font to the new
     * one to the menu manager when one is given.
     */
    private static void applyFont(final WDCaptionMenuManager captionMenuManager, final FontStyle newFont, DialogInterface dialog, int which) {
        if (captionMenuManager != null) {
            captionMenuManager.onFontChanged(FontManager.getInstance().getDefaultFont(), newFont);
        }
    }

    /**
     * Fixed size; setTextSize(float) reads it as scaled pixels.
     */
    public static float getTextSize() {

        return 18;

    }

    /**
     * Dutch and French locales always get multi-line input with horizontal scrolling and a Done
     * action, whatever supportMultiLine says. Other locales get either wrapping lines with a Next
     * action or a single line with Done.
     */
    public static void addEditText(final EditText editText, final PTCaption caption, boolean supportMultiLine, CaptionTextWatcher textWatcher,
            final CaptionEditListener listener) {
        if (RegionHelper.isLaunguageNL() || RegionHelper.isLaunguageFR()) {
            editText.setHorizontallyScrolling(true);
            editText.setMinimumHeight(LegacyUtils.dipToPixels(60));
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        } else {
            if (supportMultiLine) {
                editText.setSingleLine(false);
                editText.setHorizontallyScrolling(false);
                editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else {
                editText.setSingleLine();
                editText.setHorizontallyScrolling(true);
                editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }

        }
        // Existing text is kept; otherwise the caption text is used with emoji removed. The
        // watcher and filter are attached only at the end, so this initial text is neither
        // filtered nor laid out here. The caption must be non-null, as the color and typeface
        // steps below read it.
        editText.setText(TextUtils.isEmpty(editText.getText()) ? (caption != null ? emojExcludeFilter(caption.getText()) : "") : editText.getText().toString());
        editText.setTextSize(getTextSize());

        // Text color comes from Color.parseColor, while the black or white background choice uses
        // DeviceUtils' parsing and lightness test.
        if (!TextUtils.isEmpty(caption.getColor())) {
            editText.setTextColor(Color.parseColor(caption.getColor()));
            if (DeviceUtils.isLightColor(DeviceUtils.colorWithHexString(caption.getColor()))) {
                editText.setBackgroundColor(Color.BLACK);
            } else {
                editText.setBackgroundColor(Color.WHITE);
            }
        }

        editText.setTypeface(caption.getTemplate().getTypeface());
        editText.setGravity(Gravity.CENTER);
        editText.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release within twice the right compound drawable's width from the right
                    // edge clears the text and consumes the event. Example: width 600 with a 40 px
                    // drawable clears at x of 520 or more. This requires a right drawable to be
                    // set; other releases report onFocused and fall through.
                    if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= (editText.getWidth() - editText.getCompoundDrawables()[2].getBounds().width() * 2)) {
                        editText.setText("");
                        return true;
                    }
                    if (listener != null) {
                        listener.onFocused();
                    }
                }
                return false;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Re-applies the current selection start, then colors the parent by the tag's
                // validity on focus gain and makes it transparent on focus loss.
                EditText mEdittext = (EditText) v;
                if (mEdittext.getText() != null) {
                    mEdittext.setSelection(mEdittext.getSelectionStart());
                }
                if (hasFocus) {
                    boolean isValid = true;
                    if (v.getTag() != null) {
                        if (v.getTag() instanceof CaptionTag) {
                            isValid = ((CaptionTag) v.getTag()).isValid;
                        }
                    }
                    if (!isValid) {
                        ((View) v.getParent()).setBackgroundResource(R.color.invalid_caption_color);
                    } else {
                        ((View) v.getParent()).setBackgroundResource(R.color.button_light_color);
                    }
                    if (listener != null) {
                        listener.onFocused();
                    }
                } else {
                    ((View) v.getParent()).setBackgroundResource(R.color.transparent);
                }
            }
        });

        // The Done action is consumed only when a listener exists; Next and other actions keep
        // their default handling.
        editText.setOnEditorActionListener((TextView textView, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && listener != null) {
                listener.onImeDone();
                return true;
            }
            return false;
        });

        // Focus and the caret at the end are set before the watcher is attached, so these steps
        // trigger no layout.
        editText.requestFocus();
        if (editText.getText() != null) {
            editText.setSelection(editText.getText().length());
        }

        ((View) editText.getParent()).setBackgroundResource(R.color.button_light_color);

        // API 24 以下重置文字横向缩放
        if (Build.VERSION.SDK_INT < 24) {
            editText.setTextScaleX(1.0f);
        }
        // Attached last. From here on every edit, including the setText in changeTextFont and
        // onClickDone, passes through the filter and the watcher.
        editText.addTextChangedListener(textWatcher);
        editText.setFilters(new InputFilter[] { new IllegalCharFilter(editText, caption) });

    }

    /**
     * Delegates wholly to DeviceUtils; addEditText and IllegalCharFilter both use it.
     */
    public static String emojExcludeFilter(String sourceStr) {
        return DeviceUtils.removeIllegalCharactorEmojiFromSamsung(sourceStr);

    }

    /**
     * Returns false without saving when the caption or the EditText is null.
     */
    private static boolean saveCaption(PTItem item, PTCaption caption, EditText editText) {
        if (caption == null) {
            return false;
        }
        if (editText == null) {
            return false;
        }

        // Character 160 is turned into a plain space before the text is stored in text2 and the
        // caption is handed to the item.
        caption.setText2(editText.getText().toString().replace((char) (160), ' '));
        item.setCaption(caption);

        return true;

    }

    /**
     * 点击完成按钮时调用
     */
    public static boolean onClickDone(PTItem item, PTCaption caption, EditText editText, Context context, CaptionEditListener listener) {
        // A null tag (no layout has run) saves directly. An invalid tag either trims blank
        // overflow and saves, or shows the too-long dialog and stops without saving or calling
        // onDone. The method returns true in all cases.
        CaptionTag tag = (CaptionTag) editText.getTag();

        if (tag != null) {
            // 超出部分只有空白时视为占位字符
            boolean isPlaceHolderStr = false;
            // Character 160 is turned into a space before trim, because trim only drops chars up
            // to the space; so "  " counts as placeholder overflow while " x" does not.
            if (!TextUtils.isEmpty(tag.overflowText)) {
                isPlaceHolderStr = TextUtils.isEmpty(tag.overflowText.replace((char) (160), ' ').trim());
            }

            if (!tag.isValid) {
                if (isPlaceHolderStr) {
                    // Re-setting the text to the accepted part runs the filter and watcher again
                    // before saving.
                    editText.setText(tag.acceptedText);
                } else {
                    alertToCaptionTooLong(context);
                    return true;
                }
            }

        }
        // The save result is passed to onDone as its refresh flag, so a null caption or EditText
        // reports false.
        boolean saveFlag = saveCaption(item, caption, editText);
        if (listener != null) {
            listener.onDone(saveFlag);
        }
        return true;

    }
}
