/*
 * Abstract base activity that adds toolbar styling, an orientation guard and a language-update
 * receiver to the shared BaseActivity lifecycle. The receiver passes only the
 * "action.language.update" action on to onBroadcastReceived. onDestroy unregisters broadcasts
 * through unregisterBroadcast and prints any exception instead of throwing it. The remaining
 * lifecycle overrides only call super, so subclasses such as the loading screen add their own
 * steps on top.
 */
package com.zalrolix.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.zalrolix.mydeaslib.AppResources;

/*
 * Global activity configuration for MyDeals.
 */
public abstract class MDActivity extends BaseActivity
{
	public static String TAG = "MDActivity";

	private final BroadcastReceiver languageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
	        // The constant is compared first, so an intent with a null action is ignored instead
	        // of throwing.
	        if ("action.language.update".equals(intent.getAction())) {
				onBroadcastReceived();
	        }
		}
	};

	protected boolean initialized = false;

	// ************************************
	// Life cycle
	// ************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// On API level 26 (VERSION_CODES.O) orientation requests are dropped. On every other level
		// they pass through unchanged.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			super.setRequestedOrientation(requestedOrientation);
		}
	}
	// ************************************
	// State manage
	// ************************************

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// ************************************
	// Basic initialization
	// ************************************

	@Override
	public void onToolbarReady()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// With options 0 and mask 2, only the flag bits in mask 2 are cleared. All other display
		// options keep their current values.
		getSupportActionBar().setDisplayOptions(0, 2);

		getSupportActionBar().setHomeAsUpIndicator(AppResources.DrawableIds.actionBarIcon);

		// set action bar theme
		getSupportActionBar().getThemedContext().getTheme().applyStyle(AppResources.StyleIds.actionBarTheme, true);

		// findViewById returns null when the layout has no such view, and the resulting exception
		// is swallowed so toolbar setup still completes.
		try {
			findViewById(AppResources.Ids.toolbarExtraView).setVisibility(View.GONE);
		} catch (Exception ex) {
		}

	}

	@Override
	protected void onCleanup() {

	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// super.onDestroy runs first. A failure to unregister is only printed, so destruction is
		// never interrupted.
		try {
			unregisterBroadcast();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

}
