package com.alnoro.jallator.workflow.pages.home;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.alnoro.jallator.FBYActivity;
import com.zalrolix.fptiles.ww.R;

/**
 * "E-mail us": hosts the contact-us topics (FeedbackQuestionTempFragment), which read this
 * screen's Intent ("is_popup_from_livehelp") and lead to the order screens or the feedback form.
 */
public class FeedbackMailActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_mail);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.contact_us);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.feedback_mail_content, new FeedbackQuestionTempFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
