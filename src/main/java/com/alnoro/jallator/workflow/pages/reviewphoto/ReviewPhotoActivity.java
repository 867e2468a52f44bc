/*
 * Shows the printable photos of an order in a grid, fetched from the server. onCreate builds the
 * fragment and the adapters, then loadPhotos sends the request. On success the shared photoAdapter
 * is filled, and the fragment's grid displays it. An error may show a dialog with text from the
 * server and schedule the request again on the handler. Between onResume and onPause the activity
 * observes connectivity and, when the network is gone, hides the progress bar and shows a toast.
 */
package com.alnoro.jallator.workflow.pages.reviewphoto;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.NetConnectionChangedReceiver;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fplib.workflow.selectphoto.common.AlbumAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.BasePhotoAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.OnlinePhotoAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewPhotoActivity extends FBYActivity implements Observer {

  /**
   * The grid fragment; it reads photoAdapter from this activity and receives the showProgress and
   * hideProgress calls.
   */
  private ReviewPhotoFragment fragment;
  private NetConnectionChangedReceiver netReceiver = new NetConnectionChangedReceiver();
  private ProgressDialog progressDialog;
  private AlertDialog alertDialog;
  public AlbumAdapter albumAdapter;
  public BasePhotoAdapter photoAdapter;
  private ArrayList<Photo> photos = new ArrayList<Photo>();
  /**
   * True while a request is in flight or a retry is waiting, false once the photos arrive or an
   * error ends the retries.
   */
  private boolean loading = false;
  /**
   * Created during construction, so retries posted here run on the main thread.
   */
  private Handler handler = new Handler();

  public String albumId;
  public String orderId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reviewphoto);
    ActivityNavigator.CommonSetActionbarIcon(this);
    Intent i = getIntent();
    albumId = i.getStringExtra("album_id");
    orderId = i.getStringExtra("order_id");
    // A new activity instance starts with this field null, so each onCreate makes a fresh fragment
    // that replaces whatever is in content_layout.
    if (fragment == null) {
      fragment = ReviewPhotoFragment.newInstance(this, Source.JallaTor, albumId);
    }
    showFragment(fragment);

    // The fragment commit above is asynchronous, so its onCreateView runs after the adapters exist
    // and can bind photoAdapter to the grid.
    setupAdapters(savedInstanceState);
    loadPhotos(orderId);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    setTitle(R.string.TXT_REVIEW_PHOTOS_TITLE);

    progressDialog = new ProgressDialog(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Shows progress, then requests the printable photos for orderId. Both callbacks run against
   * this activity's fields. On success the list is rendered; on error the response decides whether
   * to stop or to call this method again later.
   */
  public void loadPhotos(final String orderId) {
    loading = true;
    fragment.showProgress();
    ServerApi.getsInstance().getPrintablePhotos(orderId, new ServerApi.ApiCallback() {
      @Override
      public void onSuccess(JSONObject response) {
        ScreenLog.info("success - customer.get_printable_thumbnail_photos", response.toString());
        loading = false;
        showPhotos(response);
      }

      @Override
      public void onError(JSONObject response) {
        ScreenLog.info("failed - customer.get_printable_thumbnail_photos", String.valueOf(response));
        // Only an error carrying next_request, while the screen is still open, can show a dialog or
        // schedule a retry; any other error just ends loading and hides the progress indicator.
        if (response != null && response.has("next_request") && !isFinishing() && !isDestroyed()) {
          // A next_request that isn't a number reads as 0, which reposts the retry with no delay.
          long nextRequest = response.optLong("next_request");
          // The dialog appears only when both title and message are present and not null. Any
          // dialog still showing is dismissed first, so at most one is open.
          if (!response.isNull("title") && !response.isNull("message")) {
            if (alertDialog != null && alertDialog.isShowing()) {
              alertDialog.dismiss();
            }
            alertDialog = new AlertDialog.Builder(ReviewPhotoActivity.this)
                .setTitle(response.optString("title"))
                .setMessage(response.optString("message"))
                .setPositiveButton(R.string.TXT_OK, (dialog, which) -> dismissDialog(dialog, which))
                .setCancelable(true)
                .create();
            alertDialog.show();
          }
          // A negative value ends the retries. A value of 0 or more posts loadPhotos again, e.g. 3
          // gives a 3000 ms delay, and each later error carrying next_request can chain another
          // retry.
          if (nextRequest < 0) {
            loading = false;
            fragment.hideProgress();
          } else {
            loading = true;
            // the server tells after how many seconds to ask again
            handler.postDelayed(() -> retryLoad(orderId) , nextRequest * 1000);
          }
        } else {
          loading = false;
          fragment.hideProgress();
        }
      }

      private void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
      }

      private void retryLoad(String orderId) {
        loadPhotos(orderId);
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Drops any pending retry so loadPhotos is not called after the user leaves.
    handler.removeCallbacksAndMessages(null);
    super.onBackPressed();
  }

  /**
   * Rebuilds the photos list from the response's list array, taking each entry's thumbnail_url and
   * url. Without a list key the adapter, progress bar and dialog are left as they are.
   */
  private void showPhotos(JSONObject response) {
    if (photos == null) {
      photos = new ArrayList<>();
    } else {
      photos.clear();
    }
    if (response.has("list")) {
      JSONArray jsonPhotos = response.optJSONArray("list");
      for (int i = 0; i < jsonPhotos.length(); i++) {
        Photo photo = new Photo();
        photo.thumbPath = jsonPhotos.optJSONObject(i).optString("thumbnail_url");
        photo.path = jsonPhotos.optJSONObject(i).optString("url");
        photos.add(photo);
      }
      photoAdapter.addAll(photos);
      photoAdapter.notifyDataSetChanged();
      fragment.hideProgress();

      // A success closes any error dialog left over from an earlier retry and forgets it.
      if (alertDialog != null && alertDialog.isShowing()) {
        alertDialog.dismiss();
      }
      alertDialog = null;
    }
  }

  /**
   * Dismissal errors are logged rather than thrown.
   */
  public void dismissProgressDialog() {
    try {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    } catch (Exception e) {
      AppLogger.error(e.toString());
    }
  }

  public void updateTitle() {
    try {
      setTitle(R.string.TXT_REVIEW_PHOTOS_TITLE);
    } catch (Exception e) {
      AppLogger.error(e.toString());
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    dismissProgressDialog();
    updateTitle();
    // Sends a screen-enter tracking event on every resume, not only the first.
    TrackerHelper.sendEvent(this, ReviewPhotoActivity.class.getName(), "Android-Screen-ReviewPhoto", "enter", 1L);
    // Observing and registering here pairs with the removal in onPause, so update() is called only
    // while the screen is in the foreground.
    if (this.netReceiver != null) {
      this.netReceiver.getConnectionObservable().addObserver(this);
      registerReceiver(this.netReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    try {
      // Cancels pending retries and clears the image loader's memory cache; any failure here is
      // ignored.
      handler.removeCallbacksAndMessages(null);
      ImageLoader.getInstance().clearMainMemory();
    } catch (Exception e) {
    }

    // Lets the fragment drop its references to this activity and to its grid.
    if (null != fragment) {
      fragment.release();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (this.netReceiver != null) {
      this.netReceiver.getConnectionObservable().deleteObserver(this);
      unregisterReceiver(this.netReceiver);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home arrow behaves like back, which also cancels pending retries. Every other item goes
    // to the shared menu handler, and true is returned for every item.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else {
      ActivityNavigator
          .CommangMenuOperation(this, this, 0, item);
    }
    return true;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    try {
      super.onConfigurationChanged(newConfig);
      // After any configuration change the orientation is forced back to portrait.
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setupAdapters(Bundle savedInstanceState) {
    albumAdapter = new AlbumAdapter(this, false);
    // The photo adapter has selection turned off, and taps are handled by the fragment's item
    // click listener.
    photoAdapter = new OnlinePhotoAdapter(this);
    photoAdapter.enableSelect(false);
  }

  /**
   * Called from the fragment's layout listener. A NullPointerException is ignored when the
   * adapters are not set yet.
   */
  public void setImageSize(int width, int height) {
    try {
      albumAdapter.setupImageSize(width, height);
      photoAdapter.setupImageSize(width, height);
    } catch (NullPointerException ignored) {
    }
  }

  @Override
  public void update(Observable observable, Object data) {
    try {
      // Only the offline case acts. Regaining a connection neither hides anything nor reloads the
      // photos.
      if (!LegacyUtils.isNetworkAvailable(this)) {
        if (fragment == null) {
          return;
        }
        fragment.hideProgress();
        ToastMessage.makeText(this, R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
      }
    } catch (Exception e) {
      AppLogger.error(e.toString());
    }
  }

  private void showFragment(Fragment fragment) {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // An already added fragment is just shown; otherwise it replaces the contents of
    // content_layout. If commit throws IllegalStateException, for example after state was saved,
    // the transaction is committed without that check.
    if (fragment.isAdded()) {
      ft.show(fragment);
    } else {
      ft.replace(R.id.content_layout, fragment);
    }
    try {
      ft.commit();
    } catch (IllegalStateException e) {
      ft.commitAllowingStateLoss();
    }
  }
}
