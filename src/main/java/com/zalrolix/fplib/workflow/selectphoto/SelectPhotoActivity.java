/*
 * Hosts the photo-selection screen by placing a SelectPhotoMainFragment in the layout's fragment
 * container and setting it up from intent extras. onCreate chooses a starting album, and onResume
 * hands that album or its source to the fragment. The lifecycle methods report start, stop, resume
 * and cancel to the callback sets held by FPLibManager. Activity results go either to the fragment
 * or to the Facebook provider's callback manager, depending on the request code. The static
 * showConfirmDialog lets other code show a confirm dialog on any activity.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;

import java.io.Serializable;

public class SelectPhotoActivity extends FBYActivity {
	private static final String TAG = "SelectPhotoActivity";
	private SelectPhotoMainFragment fragment;
	private Source source;
	private Album album;
	/**
	 * -1 means no theme was chosen from the intent, and getThemedContext then falls back to
	 * AppResources.Style.defaultTheme.
	 */
	private int theme = -1;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Keeps the fragment's current tab across a configuration change, returning 0 when no
		// fragment was created.
		return fragment == null ? 0 : fragment.getCurrentTab();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenLog.debug(TAG, "onCreate:  this = " + this);
		Intent intent = getIntent();

		// The theme has to be set before setContentView, or the layout would be inflated without
		// it.
		if (intent.getBooleanExtra("isFGStyle", false)) {
			theme = AppResources.Style.fgTheme;
			setTheme(theme);
		}

		setContentView(AppResources.Layout.activitySelectPhoto);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		FrameLayout fl_fragmentFrame = (FrameLayout) findViewById(AppResources.Id.fragmentContainer);

		// The fragment is created only when the layout holds the container, so later code has to
		// allow for a null fragment.
		if (fl_fragmentFrame != null) {
			fragment = new SelectPhotoMainFragment();

			if (intent != null) {
				// The mode arrives as an int ordinal, defaulting to MODE_SELECTPHOTO's ordinal,
				// and SelectMode.valueOf(int) maps it back.
				PhotoPicker.SelectMode mode = PhotoPicker.SelectMode
					.valueOf(intent.getIntExtra("mode", PhotoPicker.SelectMode.MODE_SELECTPHOTO.ordinal()));
				boolean singleMode = intent.getBooleanExtra("singlemode", false);
				boolean forceEnableSelectMode = intent.getBooleanExtra("forceEnableSelectMode", true);
				boolean noPNG = intent.getBooleanExtra("noPNG", false);
				boolean isSupportSquarePhoto = intent.getBooleanExtra("isSupportSquarePhoto", true);

				fragment.setNoPng(noPNG);
				fragment.setSupportSquarePhoto(isSupportSquarePhoto);

				fragment.setSelectMode(mode);
				fragment.setSingleMode(singleMode);
				fragment.setBackEnabled(forceEnableSelectMode);

				// An explicit "isSupportRecent" extra decides whether the recent tab is enabled.
				// Without it, PhotoBooks apps get true, because singleMode is true in this branch.
				// Other apps keep the fragment's own default, and the starting album is always the
				// latest one.
				if (singleMode && forceEnableSelectMode) {
					//if isSupportRecent default value is false.
					if (intent.hasExtra("isSupportRecent")) {
						boolean isSupportRecent = intent.getBooleanExtra("isSupportRecent", false);
						fragment.setRecentEnabled(isSupportRecent);
					}
					else if (AppContext.getAppName() == AppName.PhotoBooks) {
						fragment.setRecentEnabled(singleMode);
					}

					album = BaseGalleryProvider.getLatestAlbum();
				}
				else {
					// A "target_source" extra becomes an Album with only `from` set and no id.
					// Without it, the latest album is used.
					Serializable s = intent.getSerializableExtra("target_source");

					if (s != null) {
						Source targetSource = (Source) s;
						album = new Album();
						album.from = targetSource;
					}
					else {
						album = BaseGalleryProvider.getLatestAlbum();
					}
				}

				fragment.setTipsText(intent.getStringExtra("tips"));
			}

			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

			// The fragment was just created, so it is normally not added yet and replace puts it
			// into the container.
			if (fragment.isAdded()) {
				fragmentTransaction.show(fragment);
			}
			else {
				fragmentTransaction.replace(AppResources.Id.fragmentContainer, fragment);
			}

			// The commit can throw IllegalStateException if the state is already saved; it is
			// printed so that the callback check below still runs.
			try {
				fragmentTransaction.commit();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		// When the workflow callbacks report that they handled the intent, the Dropbox thumbnail
		// cacher is shut down.
		if (FPLibManager.getInstance().getWorkflowCallbacks() != null && FPLibManager.getInstance()
			.getWorkflowCallbacks().handleIntent(this, intent)) {
			DropboxThumbnailCacher.sharedController().ShutDown();
		}
	}

	@Override
	protected void onCleanup() {
		fragment = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		ScreenLog.debug(TAG, "onPause: this = " + this);
		unregisterPromoReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ScreenLog.debug(TAG, "onResume: this = " + this);

		// An album without an id is dropped to null, so only its source is restored and later
		// resumes skip this block. For example, target_source Facebook leads to
		// restoreSourceLocation(Facebook, null) and album = null. An album with an id is kept and
		// restored again on every resume.
		if (album != null) {
			source = album.from;

			if (album.id == null) {
				album = null;
			}

			fragment.restoreSourceLocation(source, album);
		}

		if (fragment != null && !fragment.isSingleMode()) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
		}

		// The static updater is told about resumes only in MODE_SELECTPHOTO.
		if (fragment != null && fragment.getSelectMode() == PhotoPicker.SelectMode.MODE_SELECTPHOTO &&
			SelectPhotoMainFragment.updater != null) {
			SelectPhotoMainFragment.updater.onSelectPhotoResumed(this);
		}

		if (FPLibManager.getInstance().getActivityCallbacks() != null) {
			FPLibManager.getInstance().getActivityCallbacks().onActivityResumed(this);
		}

		// This pairs with unregisterPromoReceiver in onPause, so the receiver is registered only
		// while the activity is resumed.
		registerPromoReceiver();
	}

	@Override
	protected void onPromoOverlaySuccess() {
		if (FPLibManager.getInstance().getActivityCallbacks() != null) {
			FPLibManager.getInstance().getActivityCallbacks().onPromoOverlaySuccess(this);
		}
	}

	protected Context getThemedContext() {
		// Wraps this activity in the intent-chosen theme, or in the default theme when theme is
		// still -1.
		return new ContextThemeWrapper(this, theme == -1 ? AppResources.Style.defaultTheme : theme);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// If super.onStart throws IllegalStateException, the app's main launcher activity is
		// started and this one finishes. The selection-started callback is then skipped.
		try {
			super.onStart();

			if (FPLibManager.getInstance().getSelectionCallbacks() != null) {
				FPLibManager.getInstance().getSelectionCallbacks().onSelectionStarted();
			}
		}
		catch (IllegalStateException ex) {
			DeviceUtils.launchMainLauncherActivity(this);
			this.finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (FPLibManager.getInstance().getSelectionCallbacks() != null) {
			FPLibManager.getInstance().getSelectionCallbacks().onSelectionStopped();
		}

		// Clears PhotoPicker's shown flag whenever the screen stops.
		if (PhotoPicker.isShown()) {
			PhotoPicker.resetIsShown();
		}
	}

	public static void showConfirmDialog(final PhotoPicker.SelectItemResult result, final Activity activity,
		final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
		// The dialog is built inside a Runnable handed to FPLibManager.post rather than at once.
		// The title is optional, while the message and both buttons are always set.
		FPLibManager.getInstance().post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				if (result.hintTitle != null) {
					builder.setTitle(result.hintTitle);
				}

				builder.setMessage(result.hintMessage);
				builder.setPositiveButton(activity.getString(AppResources.StringKeys.dialogPositive), positiveListener);
				builder.setNegativeButton(activity.getString(AppResources.StringKeys.dialogNegative), negativeListener);
				AlertDialog dialog = builder.create();
				dialog.show();
				// The buttons exist only after show(), so colouring has to come after it.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setTextColor(activity.getResources().getColor(AppResources.Color.dialogButtonText));
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
					.setTextColor(activity.getResources().getColor(AppResources.Color.dialogButtonText));
			}
		});
	}

	/**
	 * Re-selects the fragment's default tab; it does nothing when no fragment was created.
	 */
	public void refreshPhotos() {
		if (fragment != null) {
			fragment.selectDefaultTab();
		}
	}

	@Override
	public void onBackPressed() {
		// With no fragment, back behaves normally and the cancel is reported.
		if (fragment == null) {
			super.onBackPressed();

			if (FPLibManager.getInstance().getSelectionCallbacks() != null) {
				FPLibManager.getInstance().getSelectionCallbacks().onSelectionCancelled();
			}

			return;
		}

		// The cancel is reported only when the fragment returns true; false leaves the press to
		// the fragment alone.
		if (fragment.handleBackPress()) {
			super.onBackPressed();

			if (FPLibManager.getInstance().getSelectionCallbacks() != null) {
				FPLibManager.getInstance().getSelectionCallbacks().onSelectionCancelled();
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 101 and 3 belong to the fragment, and any other code is sent to the
		// Facebook provider's callback manager.
		if (requestCode == 101 || requestCode == 3) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
		else {
			try {
				FacebookGalleryProvider proxy = ((FacebookGalleryProvider) fragment.getGalleryProviders()
					.get(Source.Facebook));
				proxy.callbackManager.onActivityResult(requestCode, resultCode, data);
			}
			catch (final Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!DeviceUtils.isNetworkAvailable(FPLibManager.getInstance().getContext())) {
							ToastMessage
								.makeText(SelectPhotoActivity.this, AppResources.StringKeys.networkUnavailable, Toast.LENGTH_SHORT)
								.show();
						}

						try {
							refreshPhotos();
						}
						catch (Exception e2) {
							//ignore.
						}
					}
				});
				ScreenLog.error(TAG, e.toString());
			}
		}
	}
}
