/*
 * Edits the gift message of one order (recipient name, message, sender) from values passed in the
 * launching Intent, then submits it. Save first sends the message to a server bad-word check. A
 * clean result, a failed request or an unreadable response all go to saveGiftMessage, which checks
 * length and required fields before SelfServiceOrderHelper submits with the orderId extra. When
 * bad words come back, a dialog explains this and their ranges are coloured in the message instead
 * of saving.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.view.GiftMessageView;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditGiftMessageActivity extends FBYActivity {
    private GiftMessageView giftMessageView;

    private String orderId;
    private AppCompatButton saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_gift_message);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.TXT_EDIT_GIFT_MESSAGE);

        // Passed unchanged to the submit request.
        orderId = getIntent().getStringExtra("orderId");

        // Must run before the button label is chosen, since the label reads the message set here.
        setupGiftMessageView((LinearLayout) findViewById(R.id.content_layout), getIntent());

        saveButton = (AppCompatButton) findViewById(R.id.bnt_save);
        if (giftMessageView != null) {
            // The label depends on whether the Intent carried a message: empty gives "add",
            // otherwise "update".
            if (TextUtils.isEmpty(giftMessageView.getMessage())) {
                saveButton.setText(R.string.TXT_ADD_GIFT_MESSAGE_BNT);
            } else {
                saveButton.setText(R.string.TXT_UPDATE_GIFT_MESSAGE_BNT);
            }
        }
        saveButton.setOnClickListener(view -> checkBadWords(view));
    }

    private void checkBadWords(View v) {
        if (giftMessageView == null) {
            return;
        }
        GiftMessageView.checkBadWord(giftMessageView.getMessage(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                handleBadWordCheck((JSONObject) response);
            }

            public void handleBadWordCheck(JSONObject response) {
                try {
                    // Expects a "badwords" object holding a "gift_message" array of {start_point,
                    // length}; a missing or empty array counts as clean. An exception while
                    // reading, such as a missing badwords object, goes to the catch, which saves
                    // anyway.
                    JSONObject badwords = response.optJSONObject("badwords");
                    JSONArray giftMessageBadWords = badwords.optJSONArray("gift_message");
                    if (giftMessageBadWords == null || giftMessageBadWords.length() == 0) {
                        // Setting the plain text again drops red spans left by an earlier check
                        // before saving.
                        giftMessageView.setMessage(giftMessageView.getMessage());
                        giftMessageView.moveCursorToEnd();
                        saveGiftMessage();
                        return;
                    }
                    if (EditGiftMessageActivity.this == null || EditGiftMessageActivity.this.isFinishing())
                        return;
                    // The dialog cannot be cancelled and does not save; the user has to edit the
                    // message and press Save again.
                    new AlertDialog.Builder(EditGiftMessageActivity.this)
                            .setTitle(R.string.TXT_GIFT_MESSAGE_BAD_WORDS_TITLE)
                            .setMessage(R.string.TXT_GIFT_MESSAGE_BAD_WORDS_MESSAGE)
                            .setPositiveButton(R.string.TXT_OK, (dialog, id) -> {
                                String msg = giftMessageView.getMessage();
                                SpannableStringBuilder sb = new SpannableStringBuilder(msg);
                                for (int i = 0; i < giftMessageBadWords.length(); i++) {
                                    ForegroundColorSpan fcsRed = new ForegroundColorSpan(getResources().getColor(R.color.invalid_caption_color));
                                    JSONObject badWord = giftMessageBadWords.optJSONObject(i);
                                    // Colours the range from start_point up to start_point plus
                                    // length; for example, start_point 6 and length 4 colour
                                    // characters 6 to 9.
                                    sb.setSpan(fcsRed, badWord.optInt("start_point"), badWord.optInt("start_point") + badWord.optInt("length"), 33);
                                }

                                giftMessageView.setMessage(sb);
                                giftMessageView.moveCursorToEnd();
                            }).setCancelable(false)
                            .create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                    saveGiftMessage();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // A failed check request still saves, without bad-word filtering.
                saveGiftMessage();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void saveGiftMessage() {
        // Both checks show their own dialog; either one returning true stops the submit.
        if (isMessageTooLong() || isMissingFields()) {
            return;
        }

        SelfServiceOrderHelper.getInstance().submitOrderRequest(this, orderId, giftMessageView.getName(), giftMessageView.getMessage(), giftMessageView.getSender());
    }

    private void setupGiftMessageView(LinearLayout contentLayout, Intent intent) {
        if (intent == null)
            return;

        giftMessageView = new GiftMessageView(this);
        contentLayout.addView(giftMessageView);

        // The default of 0 turns off the length check in isMessageTooLong.
        giftMessageView.setMaxWordCount(intent.getIntExtra("giftMessageMaxLimit", 0));
        giftMessageView.setName(intent.getStringExtra("giftName"));
        giftMessageView.setSender(intent.getStringExtra("giftFrom"));
        giftMessageView.setMessage(intent.getStringExtra("giftMessage"));
        giftMessageView.setShowEdit(false);
        giftMessageView.setShowWordCount(true);
    }

    private boolean isMessageTooLong() {
        if (giftMessageView == null) {
            return false;
        }

        // Compares the message's character length with getMaxWordCount; for example, a limit of
        // 150 and 151 characters shows the dialog and returns true.
        if (giftMessageView.getMaxWordCount() > 0 && giftMessageView.getMessage().length() > giftMessageView.getMaxWordCount()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.TITLE_GIFT_MESSAGE_TOO_LONG_TEXT)
                    .setMessage(R.string.TXT_MSG_CAPTION_TOO_LONG_TEXT_2)
                    .setPositiveButton(R.string.TXT_OK, (dialog, id) -> {
                        dialog.dismiss();
                    })
                    .create().show();

            return true;
        }
        return false;
    }

    private boolean isMissingFields() {
        if (giftMessageView == null) {
            return false;
        }

        // no action for hidden view
        if (giftMessageView.getVisibility() != View.VISIBLE) {
            return false;
        }

        // Name, message and sender are all required; any one empty blocks the save.
        if (TextUtils.isEmpty(giftMessageView.getName()) || TextUtils.isEmpty(giftMessageView.getMessage()) || TextUtils.isEmpty(giftMessageView.getSender())) {
            new AlertDialog.Builder(this).setMessage(R.string.TXT_GIFT_MESSAGE_INPUT_2)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes on the Up arrow; super is still called for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the keyboard when the screen pauses, using the gift view as its anchor.
        StatusBarUtils.hideSoftKeyboard(this, giftMessageView);
    }
}
