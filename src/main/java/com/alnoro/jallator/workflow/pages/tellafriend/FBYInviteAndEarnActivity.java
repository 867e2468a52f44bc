/*
 * Hosts the invite-and-earn screen by placing one of two fragments in R.id.frag, picked by whether
 * the account is on the baseline of the "invite_ui" variation. The "from" extra, read as the
 * rewards entry point, goes to the newly created fragment. onSaveInstanceState and
 * onActivityResult repeat the same variation check and forward to the fragment field for that
 * branch, so the check must give the same answer on every call for forwarding to reach the live
 * fragment.
 */
package com.alnoro.jallator.workflow.pages.tellafriend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

public class FBYInviteAndEarnActivity extends FBYActivity {
	
	FBYInviteAndEarnFragmentA fragmentA;
	FBYInviteAndEarnFragmentB fragmentB;
	
	RewardsManager.RewardsEntryPoint source;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fbyinviteandearn_activity);
		
		ActionBar actionbar = getSupportActionBar();
		// getSupportActionBar is used without a null check, so the theme must supply an action
		// bar.
		actionbar.setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.TXT_TITLE_INVITE_AND_EARN));
		
		source = (RewardsManager.RewardsEntryPoint) getIntent().getSerializableExtra("from");
		// On recreation the fragment manager has already restored the fragment in R.id.frag.
		// Reusing it instead of replacing it avoids creating a second instance with fresh state.
		// Only the fragment type that matches the current variation is reused.
		Object restored = savedInstanceState == null ? null : getSupportFragmentManager().findFragmentById(R.id.frag);
		if (Account.isVariationBaseline("invite_ui")) {
			if (restored instanceof FBYInviteAndEarnFragmentA) {
				fragmentA = (FBYInviteAndEarnFragmentA) restored;
			} else {
				fragmentA = FBYInviteAndEarnFragmentA.newInstacne(source);
				getSupportFragmentManager().beginTransaction().replace(R.id.frag, fragmentA).commit();
			}
		} else {
			if (restored instanceof FBYInviteAndEarnFragmentB) {
				fragmentB = (FBYInviteAndEarnFragmentB) restored;
			} else {
				fragmentB = FBYInviteAndEarnFragmentB.newInstacne(source);
				getSupportFragmentManager().beginTransaction().replace(R.id.frag, fragmentB).commit();
			}
		}
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ScreenLog.i("Twitter", "onNewIntent");
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (Account.isVariationBaseline("invite_ui")) {
			// A null field means no fragment exists for this branch, and the call is skipped.
			if (fragmentA != null) fragmentA.onSaveInstanceState(outState);
		} else {
			if (fragmentB != null) fragmentB.onSaveInstanceState(outState);
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (Account.isVariationBaseline("invite_ui")) {
			// The activity forwards results by hand, so the fragment receives them even when it
			// started the request through the activity.
			if (fragmentA != null) fragmentA.onActivityResult(requestCode, resultCode, data);
		} else {
			if (fragmentB != null) fragmentB.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * 取消自动旋转
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// Portrait is requested again after every configuration change; any exception is
			// logged, not rethrown.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception e) {
			AppLogger.error(e.toString());
		}
	}
}
