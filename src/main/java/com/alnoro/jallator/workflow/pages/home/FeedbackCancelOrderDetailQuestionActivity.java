/*
 * Holds the second step of cancelling an order, where the user types a free-text reason. It reads
 * the order id and the chosen reason code from the launching intent, and adds a Submit action that
 * is always shown. Submit passes the id, the code and the typed text to
 * SelfServiceOrderHelper.cancelOrder.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.zalrolix.fptiles.ww.R;

public class FeedbackCancelOrderDetailQuestionActivity extends FBYActivity {
    private String orderId;
    private String reason;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedbackquestiondetailpage);
        ActionBar storeActionBar = getSupportActionBar();
        if (storeActionBar != null) {
            storeActionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.CANCEL_ORDER_QUESTION_TITLE);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Both extras are passed to cancelOrder unchanged, so they are null if the launcher
            // did not supply them.
            orderId = intent.getStringExtra("orderId");
            reason = intent.getStringExtra("reason");
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id is reused as the menu item id, and onOptionsItemSelected matches
        // against that same value.
        final MenuItem itemSubmit = menu.add(0,
                R.string.TXT_CANCEL_ORDER_DETAIL_SUBMIT,
                0,
                this.getString(R.string.TXT_CANCEL_ORDER_DETAIL_SUBMIT));
        itemSubmit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            super.onBackPressed();
        } else if (itemId == R.string.TXT_CANCEL_ORDER_DETAIL_SUBMIT) {
            EditText edit = (EditText) findViewById(R.id.cancel_order_detail_reason);
            String reasonText = edit.getText().toString();
            // After submitting, control still falls through to super.onOptionsItemSelected.
            SelfServiceOrderHelper.getInstance().cancelOrder(this, orderId, reason, reasonText );
        }
        return super.onOptionsItemSelected(item);
    }
}
