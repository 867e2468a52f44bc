/*
 * Shows a screen saying the shopping cart is empty. onCreate loads the layout, shows one message
 * view with the empty-cart text and turns on the up arrow. onResume sends a screen-enter tracking
 * event, and the home item leads back through onBackPressed.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.AppLogger;
import com.zalrolix.fptiles.ww.R;

public class EmptyShoppingCartActivity   extends FBYActivity {
	protected TextView emptyMessageView;

	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is reported through AppLogger instead of crashing the screen,
		// such as a null view from findViewById or a null action bar. Steps after the failing one
		// are then skipped.
		try{
			setContentView(R.layout.activity_emptyshoppingcart);
			ActivityNavigator.CommonSetActionbarIcon(this);
			
			emptyMessageView = (TextView) findViewById(R.id.no_products_subtotal);
			emptyMessageView.setVisibility(View.VISIBLE);
			emptyMessageView.setText(getResources().getText(R.string.empty_shopping_cart));
			
	
			actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}catch(Exception e){
			AppLogger.sendExceptionToGA(e);
		}
	}

	@Override
	protected void onResume() {
		// The event is sent on every resume, before the base class resumes.
		TrackerHelper.sendEvent(this, EmptyShoppingCartActivity.class.getName(),
				"Android-Screen-EmptyShoppingCart", "enter", Long.valueOf(1));

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Returns true if the user wants to go back
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return false;
	}
}
