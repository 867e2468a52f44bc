/*
 * Hosts the orders list fragment and passes three string extras of the opening intent to its
 * factory, with an up arrow that closes the screen.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.alnoro.jallator.FBYActivity;
import com.zalrolix.fptiles.ww.R;

/**
 * The "my orders" screen: hosts MyOrdersFragment with the extras its openers pass
 * ("notification_info", "from_where", "select_order_state").
 */
public class OrderHistoryActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fbyinviteandearn_activity);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.TXT_HISTORY);

        // Runs only on first creation, because after a recreation the fragment manager restores
        // the fragment itself and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frag, MyOrdersFragment.newInstance(
                            getIntent().getStringExtra("notification_info"),
                            getIntent().getStringExtra("from_where"),
                            getIntent().getStringExtra("select_order_state")), MyOrdersFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity instead of navigating to a parent; any other item
        // goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
