/*
 * Shows the upload progress of photos for the cart's last-edited template and checks out
 * automatically once the cart reports that template's uploads done. refreshCardItems rebuilds
 * cardItems from the singleton cart: pending items first, then a blank separator item, then
 * completed ones. UploadListAdapter renders that list. Each onResume refreshes the storage status,
 * registers a media receiver, and calls startRefreshing. startRefreshing polls the cart every 300
 * ms and asks the controller and poller to upload pending photos. onPause and onStop cancel the
 * timer, and onPause unregisters the receiver. Rows offer a retry or replace action for failed
 * uploads; replace deletes the photo and closes the screen with result 3.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.zalrolix.AppNavigator;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.common.MenuHelper;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.controller.HolidayCardController;
import com.zalrolix.screens.upload.UploadPoller;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MDHolidayCardUploadActivity extends MDActivity {

    private ListView listView;
    private UploadListAdapter adapter;
    private TextView storageStatusView;
    /**
     * Replaced as a whole by refreshCardItems rather than edited, and read by the adapter on every
     * call.
     */
    List<MDHolidayCardCart.CardItem> cardItems;

    private Timer refreshTimer;
    private IntentFilter mediaFilter;
    private BroadcastReceiver mediaReceiver;
    /**
     * Created with the activity on the main thread, so runnables posted from the timer thread run
     * on the UI thread.
     */
    private Handler handler = new Handler();
    private LayoutInflater inflater;
    /**
     * Read once in onCreate from the cart. It selects which items are listed and which template's
     * completion ends the screen.
     */
    private String templateId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup is swallowed. The null checks on storageStatusView and adapter
        // elsewhere allow for views that were never found.
        try {
            MDHolidayCardCart cart = MDHolidayCardCart.getInstance();
            templateId = cart.getLastEditTemplateId();

            MenuHelper.CommonSetActionbarIcon(this);
            setContentView(AppResources.LayoutIds.activity_holiday_card_upload);

            // Add back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(AppResources.StringIds.holiday_card_upload_title);

            inflater = LayoutInflater.from(this);

            storageStatusView = (TextView) findViewById(AppResources.Ids.storage_status_text);
            listView = (ListView) findViewById(AppResources.Ids.upload_list);
            if (listView != null) {
                refreshCardItems();
                adapter = new UploadListAdapter(this);
                listView.setAdapter(adapter);
            }
        } catch (Exception e) {
        }

        // Updates the storage text whenever a registered media event arrives: black "available"
        // when mounted, red "unavailable" for any other state.
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
                        if (storageStatusView != null) {
                            storageStatusView.setText(AppResources.StringIds.storage_available);
                            storageStatusView.setTextColor(Color.BLACK);
                        }
                    } else {
                        if (storageStatusView != null) {
                            storageStatusView.setText(AppResources.StringIds.storage_unavailable);
                            storageStatusView.setTextColor(Color.RED);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        // Media mount broadcasts carry a file: data URI, and an IntentFilter with actions but no
        // scheme would not match them.
        mediaFilter.addDataScheme("file");
    }

    private void startRefreshing() {
        // A fresh timer is made on every call, because onPause and onStop cancel and drop the
        // previous one, and a cancelled Timer cannot be rescheduled.
        refreshTimer = new Timer(false);
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    MDHolidayCardCart cart = MDHolidayCardCart.getInstance();
                    // Once the cart reports the template done, the timer stops itself and the
                    // screen checks out. Otherwise the list is rebuilt.
                    if (cart.isUploadDone_CurrentTemplate(templateId)) {
                        try {
                            refreshTimer.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        checkOutAndFinish();
                    } else {
                        // The list swap and adapter notification have to happen on the UI thread,
                        // hence the post through the handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    refreshCardItems();
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                }
            }
        };
        // First check after 300 ms, then every 300 ms until cancelled here, in onPause or in
        // onStop.
        refreshTimer.schedule(refreshTask, 300, 300);

        // Start uploading
        HolidayCardController.sharedController().uploadPending(templateId);
        UploadPoller.sharedInstance().start();

    }

    /**
     * Runs on the timer thread. Checkout and finish share one try, so if checkout throws, the
     * activity stays open.
     */
    private void checkOutAndFinish() {
        try {
            AppNavigator.myDealsCheckOut(false);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Items with no photo item are dropped. Example: photos A (uploading), B (done) and C
     * (uploading) give [A, C, blank, B]. The separator is always present, even when both groups
     * are empty.
     */
    private void refreshCardItems() {
        MDHolidayCardCart cart = MDHolidayCardCart.getInstance();
        List<MDHolidayCardCart.CardItem> cardItemList = cart.getItemsByTemplateId(templateId);
        List<MDHolidayCardCart.CardItem> uploadingItems = new ArrayList<MDHolidayCardCart.CardItem>();
        List<MDHolidayCardCart.CardItem> doneItems = new ArrayList<MDHolidayCardCart.CardItem>();
        for (MDHolidayCardCart.CardItem adCardItem : cardItemList) {
            MDHolidayCardCart.PhotoItem photoItem = adCardItem.getPhotoItem();
            if (photoItem == null) {
                continue;
            }
            if (!photoItem.uploadCompleted) {
                uploadingItems.add(adCardItem);
            } else {
                doneItems.add(adCardItem);
            }

        }

        List<MDHolidayCardCart.CardItem> combinedItems = new ArrayList<MDHolidayCardCart.CardItem>();
        combinedItems.addAll(uploadingItems);
        combinedItems.add(new MDHolidayCardCart.CardItem()); // Add an empty item to separate the two lists
        combinedItems.addAll(doneItems);
        cardItems = combinedItems;
    }

    @Override
    protected void onResume() {
        // Used if the storage query throws; any state other than mounted, including this one,
        // shows the red unavailable text.
        String storageState = "removed";
        try {
            storageState = Environment.getExternalStorageState();
        } catch (Exception e) {
        }

        if (storageState != null && storageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            if (storageStatusView != null) {
                storageStatusView.setText(AppResources.StringIds.storage_available);
                storageStatusView.setTextColor(Color.BLACK);
            }
        } else {
            if (storageStatusView != null) {
                storageStatusView.setText(AppResources.StringIds.storage_unavailable);
                storageStatusView.setTextColor(Color.RED);
            }
        }

        // Paired with unregisterReceiver in onPause. Both must run once per resume and pause
        // cycle, since unregistering a receiver that is not registered throws.
        registerReceiver(mediaReceiver, mediaFilter);

        startRefreshing();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onPause normally cancels and nulls the timer first, so this check makes the second
        // cancel a no-op.
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception e) {
        }

        // Not wrapped in try like the timer cancel, so it relies on the registration made in
        // onResume.
        unregisterReceiver(mediaReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuHelper.CommonMenuCreation(menu, false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as back. Every item, handled or not, is reported as consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    class UploadListAdapter extends BaseAdapter {

        public UploadListAdapter(Context context) {
        }

        @Override
        public int getCount() {
            // Zero rows until refreshCardItems has run once.
            return cardItems != null ? cardItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return cardItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False makes ListView ask isEnabled per row, so the separator row cannot be selected.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows with a non-empty photo id are enabled; the rest are disabled. If the lookup
            // throws, enabled stays true.
            boolean enabled = true;
            try {
                MDHolidayCardCart.CardItem item = (MDHolidayCardCart.CardItem) getItem(position);
                String photoId = item.getPhotoItemId();
                if (photoId != null && photoId.length() > 0) {
                    return true;
                }
                enabled = false;
            } catch (Exception e) {
            }

            return enabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            try {
                MDHolidayCardCart.CardItem item = (MDHolidayCardCart.CardItem) getItem(position);
                MDHolidayCardCart.PhotoItem photoItem = item.getPhotoItem();
                String photoId = item.getPhotoItemId();
                String imagePath = null;
                if (photoItem != null) {
                    // An empty or missing preview falls back to the photo's uri as the thumbnail
                    // source.
                    imagePath = (photoItem.preview == null || photoItem.preview.isEmpty()) ? photoItem.uri : photoItem.preview;
                }

                if (convertView == null) {
                    convertView = inflater.inflate(AppResources.LayoutIds.holiday_card_upload_item, parent, false);
                }
                v = convertView;

                // The blank separator row, or any item without a photo item or id, shows only the
                // separator view. The recycled row's other parts are hidden.
                if (photoItem == null || photoId.length() < 1) {
                    v.findViewById(AppResources.Ids.progress_layout).setVisibility(View.GONE);
                    v.findViewById(AppResources.Ids.retry_button).setVisibility(View.GONE);
                    v.findViewById(AppResources.Ids.separator_view).setVisibility(View.VISIBLE);
                    return v;
                }

                String text = photoItem.uri;

                View tempText = v.findViewById(AppResources.Ids.separator_view);
                // Each visibility below is set on every call, because convertView may carry the
                // state of a different row.
                tempText.setVisibility(View.GONE);

                View progressLayout = v.findViewById(AppResources.Ids.progress_layout);
                progressLayout.setVisibility(View.VISIBLE);

                final AppCompatButton retryButton = (AppCompatButton) v.findViewById(AppResources.Ids.retry_button);
                retryButton.setVisibility(View.GONE);

                TextView progressText = (TextView) progressLayout.findViewById(AppResources.Ids.progress_text);
                // Completed items skip the retry block, so their retry button stays hidden from
                // the reset above.
                if (photoItem.uploadCompleted) {
                    // Upload finished: hide the progress bar and show the completed text
                    progressLayout.findViewById(AppResources.Ids.upload_progress_bar).setVisibility(View.GONE);
                    progressText.setText(AppResources.StringIds.upload_complete);
                    progressText.setVisibility(View.VISIBLE);
                } else {
                    // Progress is read as a fraction. Below 0.01 counts as not started; otherwise
                    // it is scaled by 100 for the bar.
                    if (photoItem.uploadProgress < 0.01f) {
                        // No progress yet: show the waiting text
                        progressLayout.findViewById(AppResources.Ids.upload_progress_bar).setVisibility(View.GONE);
                        progressText.setText(AppResources.StringIds.waiting_to_upload);
                        progressText.setVisibility(View.VISIBLE);
                    } else {
                        // If it's uploading, we show the progress bar
                        progressLayout.findViewById(AppResources.Ids.upload_progress_bar).setVisibility(View.VISIBLE);
                        progressText.setVisibility(View.GONE);
                        ProgressBar progressBar = (ProgressBar) progressLayout.findViewById(AppResources.Ids.upload_progress_bar);
                        progressBar.setProgress(photoItem.uploadProgress * 100);
                    }
                    // The click handler reads the item from this tag rather than the captured one,
                    // because the button is reused across rows.
                    retryButton.setTag(item);
                    // Status 2 is the retryable failure. Once the user has tapped retry, the
                    // button stays hidden on later refreshes. Statuses above 2 show a replace
                    // action instead, and statuses 1 or below show nothing.
                    if (photoItem.uploadStatus == 2 && photoItem.manuelRetried){
                        // Already retried manually, so the retry button stays hidden
                        retryButton.setVisibility(View.GONE);
                    } else if (photoItem.uploadStatus > 1) {
                        retryButton.setVisibility(View.VISIBLE);
                        if (photoItem.uploadStatus == 2) {
                            progressLayout.findViewById(AppResources.Ids.upload_progress_bar).setVisibility(View.GONE);
                            progressText.setText(AppResources.StringIds.upload_failed);
                            progressText.setVisibility(View.VISIBLE);
                            // Different color
                            ViewCompat.setBackgroundTintList(retryButton, ContextCompat.getColorStateList(MDHolidayCardUploadActivity.this, AppResources.ColorIds.retry_button_tint));
                            retryButton.setText(AppResources.StringIds.retry);
                        } else {
                            progressText.setText(AppResources.StringIds.upload_failed);
                            progressText.setVisibility(View.VISIBLE);
                            ViewCompat.setBackgroundTintList(retryButton, ContextCompat.getColorStateList(MDHolidayCardUploadActivity.this, AppResources.ColorIds.replace_button_tint));
                            retryButton.setText(AppResources.StringIds.replace_photo);
                        }

                        retryButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Hide retry
                                view.setVisibility(View.GONE);

                                MDHolidayCardCart.PhotoItem photoItem = ((MDHolidayCardCart.CardItem) view.getTag()).getPhotoItem();
                                // A retry only marks the item. The next 300 ms refresh redraws the
                                // row through the first branch above, which keeps the button
                                // hidden.
                                if (photoItem.uploadStatus == 2) {
                                    photoItem.manuelRetried = true;
                                } else {
                                    // Remove the photo and close the screen
                                    MDHolidayCardCart.getInstance()
                                            .deletePhotoItem(photoItem);
                                    try {
                                        refreshCardItems();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } catch (Throwable e) {
                                    }
                                    // Result code 3 tells the caller that the photo was removed
                                    // and must be replaced.
                                    setResult(3);
                                    finish();
                                }
                            }
                        });

                    } else {
                        retryButton.setVisibility(View.GONE);
                    }
                }

                // Image view is inside the progress layout.
                ImageView imageView = (ImageView) progressLayout.findViewById(AppResources.Ids.thumbnail_image);

                if (imageView != null) {
                    // The listener reads the item from the view's tag when loading completes. The
                    // thumbnail is stored only when the view still shows the item the load began for.
                    imageView.setTag(item);
                    final MDHolidayCardCart.CardItem boundItem = item;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // A cached thumbnail is shown directly. Otherwise the image is loaded with a
                    // spinner and stored back on the photo item when it arrives.
                    if (photoItem.thumbnail == null) {
                        imageView.setVisibility(View.GONE);
                        final ProgressBar progressBar = (ProgressBar) v.findViewById(AppResources.Ids.thumbnail_progress);
                        ImageLoader.getInstance()
                                .displayIntoViewWithListener(imagePath, imageView, FPLibManager.getThumbnailDisplayOptions(true), new ImageLoadingListener2() {

                                    @Override
                                    public void onLoadingStarted(String imageUri, View loadedView) {
                                        // Clears any bitmap left by a recycled row while the new
                                        // one loads.
                                        progressBar.setVisibility(View.VISIBLE);
                                        ((ImageView) loadedView).setImageBitmap(null);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View loadedView, LoadFailure failure) {
                                        progressBar.setVisibility(View.GONE);
                                        loadedView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                                        MDHolidayCardCart.CardItem item = (MDHolidayCardCart.CardItem) loadedView.getTag();
                                        // The row was rebound during the load, so the late bitmap
                                        // is discarded. The current item's cached thumbnail is
                                        // shown instead, if it has one.
                                        if (item != boundItem) {
                                            if (item != null && item.getPhotoItem() != null && item.getPhotoItem().thumbnail != null) {
                                                ((ImageView) loadedView).setImageBitmap(item.getPhotoItem().thumbnail);
                                            }
                                            return;
                                        }
                                        progressBar.setVisibility(View.GONE);
                                        loadedView.setVisibility(View.VISIBLE);
                                        if (item != null) {
                                            MDHolidayCardCart.PhotoItem photoItem = item.getPhotoItem();
                                            if (photoItem != null) {
                                                photoItem.thumbnail = loadedImage;
                                            }
                                        }
                                    }
                                });
                    } else {
                        imageView.setImageBitmap(photoItem.thumbnail);
                        imageView.setVisibility(View.VISIBLE);
                        v.findViewById(AppResources.Ids.thumbnail_progress).setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                // Rethrowing turns any rendering error into a crash instead of returning a null
                // row view.
                throw new RuntimeException(e);
            }

            return v;
        }
    }
}
