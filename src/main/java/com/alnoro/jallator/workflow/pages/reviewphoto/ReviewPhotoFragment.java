/*
 * Displays the activity's photoAdapter as a grid of square cells and opens a full screen browser
 * when a cell is tapped. The fragment takes the adapter from its ReviewPhotoActivity and sends
 * each new cell size back through setImageSize. The activity shows and hides the progress bar
 * around its loads. Cell width is the screen width minus the 2dp gaps, divided by 4 columns in
 * portrait or 8 in landscape, and it is recomputed on every layout pass.
 */
package com.alnoro.jallator.workflow.pages.reviewphoto;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.FullScreenPhotoBrowserActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayAdapterView;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayGridView;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;

public class ReviewPhotoFragment extends FBYBaseFragment {

  /**
   * Set by newInstance, or taken from getActivity in onCreateView when null. release clears it.
   */
  public ReviewPhotoActivity activity;

  private TwoWayGridView gridView;
  private ProgressBar progressBar;
  private RelativeLayout emptyView;
  private Bundle savedState = null;
  private static int landscapeColumns = 8;
  /**
   * Static, so all instances share it; it is overwritten in onCreateView and on every layout pass.
   */
  private static int columnCount = 4;

  /**
   * The activity goes into a field rather than the arguments, so a fragment recreated by the
   * system gets its activity from getActivity in onCreateView.
   */
  public static ReviewPhotoFragment newInstance(ReviewPhotoActivity activity, Source source, String albumId) {
    ReviewPhotoFragment reviewFragment = new ReviewPhotoFragment();
    reviewFragment.activity = activity;
    Album album = new Album();
    album.id = albumId;
    return reviewFragment;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    savedState = savedInstanceState;
    View view = inflater.inflate(R.layout.fragment_review_photo, container, false);

    // Only on API 18 is the root view's layer type set to none. A failure is logged and setup
    // continues.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
      try {
        view.setLayerType(View.LAYER_TYPE_NONE, null);
      } catch (Exception e) {
        ScreenLog.error(ReviewPhotoFragment.class.getSimpleName(), "turn off hardware acceleration failed!");
      }
    }

    // Any exception in this setup is swallowed and the inflated view is still returned, possibly
    // with no adapter or listeners attached.
    try {
      if (activity == null) {
        activity = (ReviewPhotoActivity) getActivity();
      }
      columnCount = 4;
      gridView = view.findViewById(R.id.grid);
      gridView.setNumColumns(columnCount);
      gridView.setNumRows(-1);

      gridView.setScrollDirectionPortrait(0);
      gridView.setScrollDirectionLandscape(1);
      gridView.setHorizontalSpacing(LegacyUtils.dipToPixels(2));
      gridView.setVerticalSpacing(LegacyUtils.dipToPixels(2));

      view.findViewById(R.id.web).setVisibility(View.GONE);

      progressBar = view.findViewById(R.id.progressIndicator);
      // progressBar is assigned just above, so the bar is visible from the start. Earlier
      // showProgress calls from the activity found it null and did nothing.
      showProgress();

      DisplayMetrics displayMetrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      // For example, a 1080 px width with 6 px gaps gives (1080 − 3×6) / 4 = 265 after integer
      // division.
      int size = (displayMetrics.widthPixels - (columnCount - 1) * LegacyUtils.dipToPixels(2)) / columnCount;
      gridView.setColumnWidth(size);
      gridView.setRowHeight(size);

      // recompute the cell size whenever the layout (e.g. orientation) changes
      gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
          // gridView is null after release, which makes this listener do nothing.
          if (gridView == null) {
            return;
          }
          DisplayMetrics displayMetrics = new DisplayMetrics();
          getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
          int screenWidth;
          // Landscape means width exceeds height, and both branches measure the width. For
          // example, 1920 px in landscape with 6 px gaps gives (1920 − 7×6) / 8 = 234.
          if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            screenWidth = displayMetrics.widthPixels;
            columnCount = landscapeColumns;
          } else {
            screenWidth = displayMetrics.widthPixels;
            columnCount = 4;
          }

          // Next, this size is also pushed to the activity's adapters, so the image size follows
          // each layout pass.
          int size = (screenWidth - (columnCount - 1) * LegacyUtils.dipToPixels(2)) / columnCount;
          gridView.setColumnWidth(size);
          gridView.setRowHeight(size);
          ((ReviewPhotoActivity) getActivity()).setImageSize(size, size);
        }
      });
      gridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(TwoWayAdapterView<?> parent, View v, int position, long id) {
          openPhotoBrowser(position);
        }
      });

      // The adapter belongs to the activity and must already exist, which setupAdapters in
      // onCreate provides.
      gridView.setAdapter(activity.photoAdapter);
      emptyView = view.findViewById(R.id.emptyPhotoView);
    } catch (Exception e) {

    }
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void release() {
    activity = null;
    gridView = null;
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  public void showProgress() {
    // Both methods accept a null bar. hideProgress uses INVISIBLE, so the bar keeps its layout
    // space.
    if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  public void hideProgress() {
    if (progressBar != null) {
      progressBar.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Opens the full screen browser with all photos, starting at the clicked one.
   */
  public boolean openPhotoBrowser(int position) {
    try {
      // Nothing opens when the list is null or empty.
      ArrayList<String> imgUrls = collectPhotoUrls();
      if (null != imgUrls && imgUrls.size() > 0) {
        // The tapped position is matched by path to an index in the url list, because
        // collectPhotoUrls skips null items.
        int cur_select_index = indexOfPhoto(activity.photoAdapter.getItem(position));
        Intent intent = new Intent(getActivity(), FullScreenPhotoBrowserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("ImageUrlList", imgUrls);
        bundle.putInt("CurrentPosition", cur_select_index);
        bundle.putInt("SelectedItems", 1);
        bundle.putBoolean("isFromReviewPhotos", true);
        intent.putExtras(bundle);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
      }
    } catch (Exception e) {
    }
    // Returns false in every case, even after starting the browser, and any exception is ignored.
    return false;
  }

  /**
   * Collects the path of each non-null adapter item in adapter order. Returns null if the activity
   * or its adapter becomes null during the loop. An exception on a single item is reported and
   * that item is skipped.
   */
  private ArrayList<String> collectPhotoUrls() {
    // collect photo urls
    ArrayList<String> imgUrls = new ArrayList<String>();
    Photo curPhoto = null;
    int photoSize = activity.photoAdapter.getCount();
    for (int i = 0; i < photoSize; i++) {
      curPhoto = null;
      try {
        if (activity == null) {
          return null;
        }
        if (activity.photoAdapter != null) {
          curPhoto = activity.photoAdapter.getItem(i);
        } else {
          return null;
        }
        if (curPhoto != null) {
          imgUrls.add(curPhoto.path);
        }
      } catch (Exception e) {
        AppLogger.sendExceptionToGA(e);
      }
    }

    return imgUrls;
  }

  /**
   * Counts the items before the first one whose path equals photo.path, ignoring case, so with
   * duplicates the first match wins. With paths [a, B, c] and photo b the result is 1; with no
   * match the result equals the item count.
   */
  private int indexOfPhoto(Photo photo) {
    int index = 0;
    int photoSize = activity.photoAdapter.getCount();
    for (int i = 0; i < photoSize; i++) {
      Photo curPhoto = activity.photoAdapter.getItem(i);
      if (curPhoto != null && curPhoto.path.compareToIgnoreCase(photo.path) == 0) {
        break;
      }
      index++;
    }

    return index;
  }
}
