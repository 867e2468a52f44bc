/*
 * Compound view for a gift's recipient name, sender and message, inflated from GiftMessageBinding
 * in every constructor. The name and sender fields drop typed or pasted chunks with angle brackets
 * or characters TextSanitizer removes, and report every change to their listeners. The message
 * field also drops newlines. Its watcher resizes a two-part usage bar, recolours the counter,
 * highlights text past the limit and notifies its listener. The limit is compared with character
 * length and starts at 0, so setMaxWordCount must be called before the counter is meaningful.
 * checkBadWord is a static helper that sends a message to the server's bad-word check.
 */
package com.alnoro.jallator.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alnoro.jallator.InputSanitizer;
import com.alnoro.jallator.main.giftmessage.GiftMessageBinding;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.text.TextSanitizer;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftMessageView extends ConstraintLayout {
    private EditText nameInput;
    private EditText senderInput;
    private ImageView editButton;
    private EditText messageInput;
    private TextView wordCountText;
    private View usedBar;
    private View remainingBar;
    private GiftMessageBinding binding;
    /**
     * Both flags are still false when initViews runs, so the edit icon and counter start hidden
     * until their setters are called.
     */
    private boolean editVisible;
    private boolean wordCountVisible;
    /**
     * Compared with the message's character length; 0 until setMaxWordCount.
     */
    private int maxWordCount = 0;
    private NameChangedListener nameChangedListener;
    private MessageChangedListener messageChangedListener;
    private SenderChangedListener senderChangedListener;

    public GiftMessageView(Context context) {
        super(context);
        initViews();
    }

    public GiftMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GiftMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Passing true attaches the inflated layout as children of this view.
        binding = GiftMessageBinding.inflate(LayoutInflater.from(getContext()), this, true);

        nameInput = binding.etName;
        senderInput = binding.etSender;
        editButton = binding.editIcon;
        messageInput = binding.etMessage;
        wordCountText = binding.tvWordCount;
        usedBar = binding.vWordCount;
        remainingBar = binding.vWordCountRemainder;

        editButton.setVisibility(editVisible ? VISIBLE : GONE);
        wordCountText.setVisibility(wordCountVisible ? VISIBLE : GONE);
        usedBar.setVisibility(wordCountVisible ? VISIBLE : GONE);
        remainingBar.setVisibility(wordCountVisible ? VISIBLE : GONE);

        nameInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        nameInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);
        // Filters run in order: the angle-bracket filter first, then filterName on what it lets
        // through.
        nameInput.setFilters(new InputFilter[] {
                new InputSanitizer.AngleBracketFilter(), GiftMessageView::filterName
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every edit, including text set through setName.
                if (nameChangedListener != null) {
                    nameChangedListener.isChanged(s.toString());
                }
            }
        });

        senderInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        senderInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);
        senderInput.setFilters(new InputFilter[] {
                new InputSanitizer.AngleBracketFilter(), GiftMessageView::filterSender
        });
        senderInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (senderChangedListener != null) {
                    senderChangedListener.isChanged(s.toString());
                }
            }
        });

        // Together with unlimited max lines, this makes the message wrap instead of scrolling
        // sideways.
        messageInput.setHorizontallyScrolling(false);
        messageInput.setMaxLines(Integer.MAX_VALUE);
        // One span instance is reused so removeSpan can find and detach the same object later.
        final ForegroundColorSpan spanColor = new ForegroundColorSpan(getContext().getResources().getColor(R.color.invalid_caption_color));
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ((ConstraintLayout.LayoutParams) usedBar.getLayoutParams()).horizontalWeight = s.length();
                ((ConstraintLayout.LayoutParams) remainingBar.getLayoutParams()).horizontalWeight = maxWordCount - s.length();

                // The weights above split the bar by characters used and remaining; 130 of 150
                // gives 130:20.
                if (s.length() > maxWordCount) {
                    usedBar.setBackgroundResource(R.color.invalid_caption_color);
                    wordCountText.setTextColor(getContext().getResources().getColor(R.color.invalid_caption_color));
                } else if (s.length() >= maxWordCount - 20 && s.length() <= maxWordCount) {
                    // Within 20 characters of the limit the bar turns the warning colour; with a
                    // limit of 150, lengths 130 to 150.
                    usedBar.setBackgroundResource(R.color.clr_text_discount);
                    wordCountText.setTextColor(getContext().getResources().getColor(R.color.clrTabTextNormal));
                } else {
                    usedBar.setBackgroundResource(R.color.clrGray);
                    wordCountText.setTextColor(getContext().getResources().getColor(R.color.clrTabTextNormal));
                }

                // Over the limit the count shows negated: 160 characters against 150 displays
                // -160.
                wordCountText.setText(getContext().getString(R.string.TXT_GIFT_MESSAGE_WORD_COUNT, s.length() > maxWordCount ? -s.length() : s.length(), maxWordCount));
                if (s.length() > maxWordCount) {
                    // Colours only the characters past the limit; setSpan on an attached span
                    // moves it to the new range.
                    s.setSpan(spanColor, maxWordCount, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    s.removeSpan(spanColor);
                }

                // The listener receives plain text without spans.
                if (messageChangedListener != null) {
                    messageChangedListener.isChanged(s.toString());
                }
            }
        });
        // filterMessage rejects chunks with illegal characters, then filterNewlines rejects any
        // chunk with a newline, so pasting multi-line text inserts nothing.
        messageInput.setFilters(new InputFilter[] {
                GiftMessageView::filterMessage, GiftMessageView::filterNewlines
        });
    }

    /**
     * Returning "" discards the whole inserted chunk, not just the bad characters, while null
     * keeps it unchanged. Pasting a word with one disallowed character inserts nothing.
     */
    private static CharSequence filterName(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String txt = source.subSequence(start, end).toString();
        String resultTxt = TextSanitizer.removeIllegalCharactor(txt);
        if (!txt.equals(resultTxt)) {
            // Not allowed characters found, replace with empty string.
            return "";
        }
        return null;
    }

    /**
     * Same rule as filterName, for the sender field.
     */
    private static CharSequence filterSender(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String txt = source.subSequence(start, end).toString();
        String resultTxt = TextSanitizer.removeIllegalCharactor(txt);
        if (!txt.equals(resultTxt)) {
            // Not allowed characters found, replace with empty string.
            return "";
        }
        return null;
    }

    /**
     * Same rule as filterName, applied first in the message field's chain.
     */
    private static CharSequence filterMessage(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String txt = source.subSequence(start, end).toString();
        String resultTxt = TextSanitizer.removeIllegalCharactor(txt);
        if (!txt.equals(resultTxt)) {
            // Not allowed characters found, replace with empty string.
            return "";
        }
        return null;
    }

    /**
     * Any chunk holding a newline is rejected whole, so pressing Enter adds nothing.
     */
    private static CharSequence filterNewlines(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String txt = source.subSequence(start, end).toString();
        String resultTxt = txt.replace("\n", "");
        if (!txt.equals(resultTxt)) {
            // Newline characters found, replace with empty string.
            return "";
        }
        return null;
    }


    public int getMaxWordCount() {

        return maxWordCount;
    }

    /**
     * Refreshes the counter text and remaining weight but not the used weight, colours or span;
     * those update on the next message edit.
     */
    public void setMaxWordCount(int maxWordCount) {
        this.maxWordCount = maxWordCount;

        String text = getContext().getString(R.string.TXT_GIFT_MESSAGE_WORD_COUNT, messageInput.getText().length(), maxWordCount);
        wordCountText.setText(text);
        ((ConstraintLayout.LayoutParams) remainingBar.getLayoutParams()).horizontalWeight = maxWordCount;
    }

    /**
     * Returns "" rather than null when the field is not bound.
     */
    public String getName() {
        if (nameInput != null) {
            return nameInput.getText().toString();
        } else {
            return "";
        }
    }

    public void setName(String text) {
        if (nameInput != null) {
            nameInput.setText(text);
        }
    }

    public String getSender() {
        if (senderInput != null) {
            return senderInput.getText().toString();
        } else {
            return "";
        }
    }

    public void setSender(String text) {
        if (senderInput != null) {
            senderInput.setText(text);
        }
    }

    public String getMessage() {
        if (messageInput != null) {
            return messageInput.getText().toString();
        } else {
            return "";
        }
    }

    /**
     * Puts the cursor after the last character of the message.
     */
    public void moveCursorToEnd() {
        if (messageInput != null) {
            messageInput.setSelection(messageInput.getText().length());
        }
    }

    /**
     * Setting text fires the message watcher, which updates the counter and notifies the listener.
     */
    public void setMessage(CharSequence text) {
        if (messageInput != null) {
            messageInput.setText(text);
        }
    }

    public void setMessage(String text) {
        if (messageInput != null) {
            messageInput.setText(text);
        }
    }

    /**
     * The null checks allow this to run before the views are bound.
     */
    public void setShowWordCount(boolean show) {
        wordCountVisible = show;
        if (wordCountText != null) {
            wordCountText.setVisibility(wordCountVisible ? VISIBLE : GONE);
        }
        if (usedBar != null) {
            usedBar.setVisibility(wordCountVisible ? VISIBLE : GONE);
        }
        if (remainingBar != null) {
            remainingBar.setVisibility(wordCountVisible ? VISIBLE : GONE);
        }
    }

    public void setShowEdit(boolean show) {
        editVisible = show;
        if (editButton != null) {
            editButton.setVisibility(editVisible ? VISIBLE : GONE);
        }
    }

    /**
     * Unlike the show setters, these assume initViews has already bound the views.
     */
    public void setEditOnClickListener(OnClickListener listener) {
        editButton.setOnClickListener(listener);
    }

    public void setNameOnFocusChangeListener(OnFocusChangeListener listener) {
        nameInput.setOnFocusChangeListener(listener);
    }

    /**
     * One listener per field; a new one replaces the old, and null stops notifications.
     */
    public void setNameChangedListener(NameChangedListener listener) {
        nameChangedListener = listener;
    }

    public void setMessageChangedListener(MessageChangedListener listener) {
        messageChangedListener = listener;
    }

    public void setSenderChangedListener(SenderChangedListener listener) {
        senderChangedListener = listener;
    }

    /**
     * Puts the message under "gift_message" and sends it through the Retrofit service, with 0
     * passed as given; the callback receives the server's JSON reply.
     */
    public static void checkBadWord(String giftMessage, ApiCallback<JSONObject> callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("gift_message", giftMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FPApiStores service = RetrofitManager.getService(FPApiStores.class);
        RetrofitManager.request(service.checkBadWords(object, 0), callback);
    }

    /**
     * Each listener receives the field's full text after every change.
     */
    public interface NameChangedListener {
        void isChanged(String  name);
    }

    public interface MessageChangedListener {
        void isChanged(String  name);
    }

    public interface SenderChangedListener {
        void isChanged(String  name);
    }
}
