/*
 * Holds the first step of cancelling an order. It builds one tappable row per reason from a JSON
 * array, taken from DeveloperPreferences or, when that is null, from built-in defaults. Each row's
 * tag holds its JSON object, which the click listener reads. A reason with msg 1 opens the detail
 * screen with the order id and reason id, the id "0" goes back, and any other reason cancels the
 * order at once with empty detail text.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackCancelOrderQuestionActivity extends FBYActivity {

    /**
     * reasonTitles and reasonIds are parallel arrays, with index i pairing a title with its id.
     * buildDefaultReasons loops over reasonTitles.length and indexes reasonIds, so both arrays
     * must keep the same length and order.
     */
    private int[] reasonTitles = new int[]{
            R.string.CANCEL_ORDER_QUESTION_NOT_CANCEL,
            R.string.CANCEL_ORDER_QUESTION_ADD_OR_REMOVE,
            R.string.CANCEL_ORDER_QUESTION_FASTER,
            R.string.CANCEL_ORDER_QUESTION_NOT_MEAN,
            R.string.CANCEL_ORDER_QUESTION_CANCEL
    };
    /**
     * The click listener treats "0" as the "do not cancel" choice.
     */
    private String[] reasonIds = new String[]{ "0", "202", "203", "204", "205" };

    private String orderId;

    private class CancelReasonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // onCreate sets each row's tag to its reason JSONObject, so the tag carries the id,
            // caption and msg fields.
            JSONObject dictionary = (JSONObject) v.getTag();
            if (dictionary != null) {
                String caption = dictionary.optString("id");
                // optInt returns 0 when "msg" is missing, so such a reason skips the detail
                // screen.
                boolean needDetail = (dictionary.optInt("msg") == 1);
                if (needDetail) {
                    Intent intent = new Intent(FeedbackCancelOrderQuestionActivity.this, FeedbackCancelOrderDetailQuestionActivity.class);
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("reason", caption);
                    FeedbackCancelOrderQuestionActivity.this.overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.no_animation);
                    startActivity(intent);
                } else {
                    // "Do not cancel"
                    if (caption.equals("0")) {
                        FeedbackCancelOrderQuestionActivity.super.onBackPressed();
                    } else {
                        // Reasons that need no detail send an empty string as the detail text.
                        SelfServiceOrderHelper.getInstance().cancelOrder(FeedbackCancelOrderQuestionActivity.this, orderId, caption, "");
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedbackquestiontemp);

        ActionBar storeActionBar = getSupportActionBar();
        if (storeActionBar != null) {
            storeActionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.CANCEL_ORDER_QUESTION_TITLE);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            orderId = intent.getStringExtra("orderId");
        }

        TextView title = findViewById(R.id.contactUsQuestionTitle);
        title.setAllCaps(false);
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.CANCEL_ORDER_QUESTION_SUBTITLE);

        LinearLayout container = findViewById(R.id.contactUsQuestionContainer);
        // A non-null preference list fully replaces the defaults; it is not merged with them.
        JSONArray reasons = DeveloperPreferences.getCancelReasons();
        if (reasons == null) {
            reasons = buildDefaultReasons();
        }

        for (int i = 0; i < reasons.length(); i++) {
            JSONObject item = reasons.optJSONObject(i);
            // Each row is inflated with no parent and is only added to the container afterwards.
            LinearLayout root = (LinearLayout) View.inflate(this, R.layout.contact_us_item, null);
            if (root != null) {
                root.setTag(item);
                root.setOnClickListener(new CancelReasonClickListener());
                bindReasonCaption(root, item.optString("caption"));
                container.addView(root);

                // With 5 reasons, row 0 gets the top background and a divider after it, rows 1 to
                // 3 each get a divider after them, and row 4 gets the bottom background with no
                // divider. With a single reason, only the i == 0 branch runs, which gives it the
                // top background and a trailing divider.
                if (i == 0) {
                    root.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                    addDivider(container);
                } else if (i == (reasons.length() - 1)){
                    root.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                } else {
                    addDivider(container);
                }
            }
        }
    }

    private JSONArray buildDefaultReasons() {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < reasonTitles.length; i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", reasonIds[i]);
                jsonObject.put("caption", getResources().getString(reasonTitles[i]));
                // Only the last default reason, index 4 with id "205", gets msg 1, so it alone
                // leads to the detail screen.
                jsonObject.put("msg", (i == reasonTitles.length - 1) ? 1 : 0);
                array.put(jsonObject);
            }
        } catch (JSONException e) {
            // If a put fails, the array is returned holding only the reasons added before the
            // failure.
            e.printStackTrace();
        }
        return array;
    }

    private void addDivider(LinearLayout container) {
        TextView divider = new TextView(this);
        // The divider is a plain TextView, 1dp high, filled with the border color.
        divider.setHeight(LegacyUtils.dipToPixels(1));
        divider.setBackgroundColor(ContextCompat.getColor(this, R.color.contact_us_border));
        container.addView(divider);
    }

    private void bindReasonCaption(LinearLayout root, String name) {
        ImageView iconImageView = root.findViewById(R.id.contactUsQuestionIcon);
        iconImageView.setVisibility(View.GONE);
        TextView text = root.findViewById(R.id.contactUsQuestionText);
        text.setText(name);

        // Because the icon is set to GONE just above, this check always holds and the 15dp left
        // padding is always applied.
        if (iconImageView.getVisibility() == View.GONE) {
            // No icon shown, so indent the text ourselves
            text.setPadding(LegacyUtils.dipToPixels(15), 0, 0, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The result of super.onOptionsItemSelected is still returned after going back.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
