/*
 * Shows upload progress for the photos in the cart and moves on to a cart screen once they are
 * uploaded. onCreate picks the mode from the "jumpParam" extra: upsell mode limits both the list
 * and the completion check to cart items of one upsell type. From onResume to onPause, a Timer
 * polls the Cart every 300 ms off the main thread. Each poll either rebuilds the items list and
 * posts an adapter refresh through handler, or cancels itself and posts navigation to the shopping
 * cart or the upsell cart. A broadcast receiver, registered over the same span, keeps the status
 * line in step with external storage mount changes.
 */
package com.alnoro.jallator.workflow.pages.uploading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.SelectedPhoto;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.utilities.networking.CartSyncManager;
import com.alnoro.jallator.utilities.networking.UploadManager;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.LoadFailure;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FBYUploadingProgressActivity extends FBYActivity {
    /**
     * NORMAL lists and waits on every cart item; UPSELL lists and waits only on the items of
     * upsellType.
     */
    public enum UploadMode {
        NORMAL, UPSELL
    }

    /**
     * Static, so it is shared by all instances of this screen; every onCreate overwrites it, and
     * the newest instance's mode wins.
     */
    private static UploadMode mode = UploadMode.NORMAL;

    private LayoutInflater inflater;
    private Timer pollTimer;
    /**
     * Created in the field initializer, so it posts to the thread that builds the activity; the
     * timer thread uses it to run adapter and navigation work there.
     */
    private Handler handler = new Handler();
    /**
     * Rebuilt by refreshItems: pending uploads first, one separator item, then finished uploads.
     * The adapter reads it by position.
     */
    List<CartItem> items;
    private ListView listView;
    private TextView statusText;
    private BroadcastReceiver mediaReceiver;
    private IntentFilter mediaFilter;
    private UploadListAdapter adapter;

    /**
     * Used only for thumbnail paths that start with "file:"; any other path loads with the
     * app-wide thumbnail options.
     */
    protected final ImageOptions thumbnailOptions = new ImageOptions.Builder()
            .setWidth(R.drawable.ic_empty)
            .setHeight(R.drawable.ic_error)
            .setCacheOnDisk(true)
            .setCacheInMemory(true)
            .setCenterCrop(false)
            .setPreview(true)
            .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .setBitmapConfig(Bitmap.Config.ARGB_8888)
            .setDisplayer(new BitmapDisplayer())
            .build();
    /**
     * Extras passed by the caller of the upsell flow; non-null here means upsell mode, and
     * goToUpsellCart forwards some of its entries.
     */
    private Bundle jumpParams;
    /**
     * Stays null in normal mode; in upsell mode it selects which cart items are listed and polled.
     */
    private UpsellProductRegistry.UpsellProductType upsellType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mere presence of the bundle selects upsell mode; its INTENT_PARAM_PRODUCT entry must
        // be a CheckoutFactory.CartType, otherwise the cast throws before the layout is set up.
        if ((jumpParams = getIntent().getBundleExtra("jumpParam")) != null) {
            mode = UploadMode.UPSELL;
            CheckoutFactory.CartType cartType = (CheckoutFactory.CartType) jumpParams.getSerializable("INTENT_PARAM_PRODUCT");
            upsellType = UpsellProductRegistry.productConvertToType(cartType);
        } else {
            mode = UploadMode.NORMAL;
        }

        // Setup errors are logged instead of crashing; the receiver and filter below are still
        // created, so onResume can register them.
        try {
            setContentView(R.layout.pt_upload_progress_activity);

            ActivityNavigator.CommonSetActionbarIcon(this);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.activity_uploading);

            inflater = LayoutInflater.from(this);

            statusText = (TextView) findViewById(R.id.text_sd_unmounted);
            listView = (ListView) findViewById(R.id.listView_upload);
            // The list is filled before the adapter is attached, so the first getCount already
            // sees the separator and any cart items.
            if (listView != null) {
                refreshItems();
                adapter = new UploadListAdapter(this);
                listView.setAdapter(adapter);
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }

        // Runs on each matching media broadcast and repeats the mounted or not mounted status that
        // onResume sets, so the line also updates while the screen is visible.
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String sdstatus = Environment.getExternalStorageState();
                    // Any state other than mounted, for example removed or shared, shows the red
                    // unmounted message.
                    if (sdstatus != null && sdstatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                        if (statusText != null) {
                            statusText.setText(R.string.str_waiting_uploading);
                            statusText.setTextColor(Color.BLACK);
                        }
                    } else {
                        if (statusText != null) {
                            statusText.setText(R.string.str_sd_card_unmounted);
                            statusText.setTextColor(Color.RED);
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
        // Media broadcasts carry a file URI as their data, and an IntentFilter with no data scheme
        // does not match intents that have data, so without this scheme the receiver would not
        // fire.
        mediaFilter.addDataScheme("file");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // force refresh
        UpsellManager.getInstance().refreshBannerStateNotify();
        super.onBackPressed();
    }

    /**
     * Called from every onResume; onPause and onStop cancel the timer and clear the field, so at
     * most one poll runs while the screen is in front.
     */
    private void startPolling() {
        // Timer(false) is not a daemon thread; the task runs on it, never on the main thread,
        // which is why all view and navigation work below goes through handler.
        pollTimer = new Timer(false);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Upsell mode looks only at the first cart item of upsellType; if there is
                    // none, get(0) throws, the outer catch logs it, and that tick ends without
                    // refreshing the list.
                    if (mode == UploadMode.UPSELL) {
                        CartItem item = Cart.getInstance().getItemsByType(upsellType).get(0);
                        if (item.getSelectedPhoto().isUploaded(item)) {
                            try {
                                // Cancelled before posting navigation so that later ticks cannot
                                // post a second cart launch.
                                pollTimer.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            goToUpsellCart();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                    } else if (Cart.getInstance().allPhotosValid()) {
                        try {
                            pollTimer.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The upsell source name chooses the destination:
                                        // "deeplink" and "drawer" open the upsell cart, and any
                                        // other name opens the regular cart. If getUpsellSource
                                        // returns null, the exception is printed and no navigation
                                        // happens, although the timer is already cancelled.
                                        switch (UpsellManager.getInstance().getUpsellSource().getSourceName()) {
                                            case "deeplink":
                                            case "drawer":
                                                goToUpsellCart();
                                                break;
                                            default:
                                                goToCart();
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    // Nothing is finished yet, so the list is rebuilt on the timer thread and the
                    // adapter is told on the main thread.
                    refreshItems();
                } catch (Exception ex) {
                    AppLogger.sendExceptionToGA(ex);
                    return;
                }

                try {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Assigning a new list to items does not by itself redraw the
                                // ListView; this call makes it query getCount and getView again.
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                // ignore it
                            }
                        }
                    });
                } catch (Exception e) {

                }
            }
        };
        // First run after 300 ms, then every 300 ms until cancelled.
        pollTimer.schedule(task, 300, 300);
        // Started on each poll start; this screen never stops it.
        CartSyncManager.sharedInstance().startTimer();
    }

    /**
     * A signed-in user goes straight to the cart. Otherwise sign-in opens with ForwardPage set to
     * the cart class name with the package prefix removed. For example,
     * "com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity" becomes
     * "workflow.pages.shoppingcart.ShoppingCartActivity". Both paths finish this screen, so Back
     * does not return to it.
     */
    private void goToCart() {
        try {
            // if user has no auth token, need to sign in first
            if (Account.hasLogin()) {
                Intent mainIntent = new Intent();
                mainIntent.setClass(FBYUploadingProgressActivity.this, ShoppingCartActivity.class);
                mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(mainIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else {
                Bundle data = new Bundle();
                // The "SelectPage" bundle is built here but is not attached to the sign-in intent.
                data.putInt("SelectPage", 1);

                Intent intent = new Intent(FBYUploadingProgressActivity.this, SigninActivity.class);
                intent.putExtra("ForwardPage",
                        ShoppingCartActivity.class.getName().replace("com.alnoro.jallator.", ""));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            }
            finish();
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Copies the product, order id, checkout way and pay method from jumpParams into the upsell
     * cart intent. If jumpParams is null, the upsell cart opens without these extras.
     */
    private void goToUpsellCart() {
        try {
            // if user has no auth token, need to sign in first
            if (Account.hasLogin()) {
                // A missing bundle is replaced with an empty one, so each getSerializable below
                // returns null and the upsell cart gets null extras instead of this code throwing.
                if (jumpParams == null) jumpParams = new Bundle();
                Intent mainIntent = new Intent(FBYUploadingProgressActivity.this, UpsellShoppingCartActivity.class);
                mainIntent.putExtra("INTENT_PARAM_PRODUCT", jumpParams.getSerializable("INTENT_PARAM_PRODUCT"));
                mainIntent.putExtra("INTENT_PARAM_ORDER_ID", jumpParams.getSerializable("INTENT_PARAM_ORDER_ID"));
                mainIntent.putExtra("INTENT_PARAM_CHECKOUT_WAY", jumpParams.getSerializable("INTENT_PARAM_CHECKOUT_WAY"));
                mainIntent.putExtra("PayMethod", jumpParams.getSerializable("PayMethod"));
                startActivity(mainIntent);
            } else {
                // Without login the sign-in screen forwards to the regular ShoppingCartActivity,
                // the same target as goToCart, and not to the upsell cart.
                Bundle data = new Bundle();
                data.putInt("SelectPage", 1);

                Intent intent = new Intent(FBYUploadingProgressActivity.this, SigninActivity.class);
                intent.putExtra("ForwardPage",
                        ShoppingCartActivity.class.getName().replace("com.alnoro.jallator.", ""));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            }
            // Finishing in both branches removes this screen from the back stack after any cart or
            // sign-in launch.
            finish();
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Called from onCreate on the main thread and from the poll task on the timer thread. It
     * builds the whole list in locals and only then assigns items. Example: cart items A uploaded,
     * B and C pending give [B, C, separator, A].
     */
    private void refreshItems() {
        List<CartItem> allItems = mode == UploadMode.UPSELL ? Cart.getInstance().getItemsByType(upsellType) : Cart.getInstance()
                .getItems();
        List<CartItem> uploadingItems = new ArrayList<CartItem>();
        List<CartItem> uploadedItems = new ArrayList<CartItem>();
        for (CartItem item : allItems) {
            // isUploaded takes the item as an argument, so upload state is judged per cart item
            // and not only per photo.
            if (!item.getSelectedPhoto().isUploaded(item)) {
                uploadingItems.add(item);
            } else {
                uploadedItems.add(item);
            }
        }
        List<CartItem> temp = new ArrayList<CartItem>();
        temp.addAll(uploadingItems);
        // insert an empty item as spliter
        temp.add(new CartItem());
        temp.addAll(uploadedItems);

        items = temp;
    }

    /**
     * One row layout serves both real items and the separator; getView switches which sections are
     * visible.
     */
    class UploadListAdapter extends BaseAdapter {

        /**
         * The context argument is ignored; the adapter uses the activity's inflater field instead.
         */
        public UploadListAdapter(Context context) {
        }

        public int getCount() {
            // items is null only if onCreate never reached refreshItems; an empty list then shows
            // no rows.
            return items != null ? items.size() : 0;
        }

        /**
         * Returning false makes the ListView ask isEnabled for each row, so the separator row can
         * be disabled.
         */
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * A row is disabled when its item id is null or empty, which covers the separator; if
         * reading the item throws, the row stays enabled.
         */
        public boolean isEnabled(int pos) {
            boolean enabled = true;
            try {
                CartItem item = (CartItem) getItem(pos);
                String itemId = item.getItemId();
                if (itemId == null || itemId.length() <= 0) {
                    enabled = false;
                }
            } catch (Exception e) {
            }
            return enabled;
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Row ids are positions, so the same item gets a new id after refreshItems moves it
         * between groups.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                CartItem item = (CartItem) getItem(position);
                final SelectedPhoto photo = item.getSelectedPhoto();
                // Falls back to the item's URI when there is no preview path, or when the preview
                // path is empty.
                final String thumbPath = (item.getPreviewPath() != null && !item.getPreviewPath().isEmpty()) ? item.getPreviewPath() : item.getUri();
                // The URI is kept separately as the lookup key for getItemByGroupId once the
                // thumbnail arrives.
                final String key = item.getUri();
                final String itemId = item.getItemId();

                View view = convertView;
                // Recycled rows keep whatever visibility the last binding set, so each branch
                // below sets every section it uses.
                if (view == null) {
                    view = inflater.inflate(R.layout.upload_progress_list_item_uploading, parent, false);
                }

                // A null item id throws here and ends in the catch, which returns null for the
                // row.
                if (itemId.length() < 1) { // itemId is empty, text spliter
                    view.findViewById(R.id.main_layout).setVisibility(View.GONE);
                    view.findViewById(R.id.btn_retry_delete).setVisibility(View.GONE);
                    view.findViewById(R.id.segment_spliter).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.segment_spliter).setVisibility(View.GONE);
                    View main_layout = view.findViewById(R.id.main_layout);
                    main_layout.setVisibility(View.VISIBLE);
                    final AppCompatButton itemView_button = (AppCompatButton) view.findViewById(R.id.btn_retry_delete);
                    itemView_button.setVisibility(View.GONE);

                    TextView itemView_text = (TextView) main_layout.findViewById(R.id.upload_list_item_completed);
                    if (photo.isUploaded(item)) {
                        main_layout.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
                        itemView_text.setText(R.string.str_upload_completed);
                        itemView_text.setVisibility(View.VISIBLE);
                    } else {
                        // The code reads photo.rotation as the upload fraction from 0 to 1: below
                        // 0.01 shows the waiting text; for example, 0.37 shows the progress bar at
                        // 37.
                        float percent = photo.rotation;
                        if (percent < 0.01f) {
                            main_layout.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
                            itemView_text.setText(R.string.str_waiting_to_upload);
                            itemView_text.setVisibility(View.VISIBLE);
                        } else {
                            main_layout.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.VISIBLE);
                            itemView_text.setVisibility(View.GONE);
                            ((ProgressBar) main_layout.findViewById(R.id.upload_list_item_progressbar))
                                    .setProgress((int) (percent * 100));
                        }

                        // The item is stored on the button because rows are recycled; the click
                        // handler reads the tag rather than a captured variable.
                        itemView_button.setTag(item);// set cart item object.
                        // photo.copies equal to 2 with photo.edited set hides the button; this is
                        // the state the retry click below creates.
                        if (photo.copies == 2 && photo.edited) {
                            itemView_button.setVisibility(View.GONE);
                        } else if (photo.copies > 1) {
                            itemView_button.setVisibility(View.VISIBLE);
                            if (photo.copies == 2) {
                                main_layout.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
                                itemView_text.setText(R.string.TXT_UPLOADING_STATUS_FAILED);
                                itemView_text.setVisibility(View.VISIBLE);

                                ViewCompat.setBackgroundTintList(itemView_button,
                                        ContextCompat.getColorStateList(FBYUploadingProgressActivity.this, R.color.btn_default_holo_light_color));
                                itemView_button.setText(R.string.strRetry);
                            } else {
                                itemView_text.setText(R.string.TXT_UPLOADING_STATUS_FAILED);
                                itemView_text.setVisibility(View.VISIBLE);

                                ViewCompat.setBackgroundTintList(itemView_button,
                                        ContextCompat.getColorStateList(FBYUploadingProgressActivity.this, R.color.btn_default_holo_red_light_color));
                                itemView_button.setText(R.string.strDelete);
                            }

                            itemView_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The button hides itself at once, before the next poll
                                    // redraws the row.
                                    view.setVisibility(View.GONE);
                                    final CartItem tag = (CartItem) view.getTag();
                                    final SelectedPhoto selectedPhoto = tag.getSelectedPhoto();
                                    if (selectedPhoto.copies == 2) {
                                        // The retry path only sets photo.edited; on later redraws
                                        // the first branch above then keeps the button hidden.
                                        selectedPhoto.edited = true;
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(FBYUploadingProgressActivity.this);
                                        builder.setTitle(R.string.DLG_TITLE_UPLOADDELETE);
                                        builder.setMessage(R.string.DLG_TXT_UPLOADDELETE);

                                        // Deletion happens only on OK; dismissing the dialog any
                                        // other way leaves the item untouched.
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                PTProject project = TileProjectManager.getInstance().getCurrentProject();
                                                // Without a current project the dialog closes and
                                                // nothing is removed.
                                                if (project != null) {
                                                    // Remove item from Cart
                                                    project.removeCartItem(tag);
                                                    // Remove file from upload manager
                                                    UploadManager.sharedController().removeUpload(tag.itemId);

                                                    // After the item is removed from the project and the
                                                    // upload is removed by item id, the user goes back
                                                    // to photo selection in the multi-tile workflow, or
                                                    // to the tile preview otherwise. This screen is not
                                                    // finished here.
                                                    if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
                                                        HomeBaseFragment._startSelectPhoto(FBYUploadingProgressActivity.this);
                                                    } else {
                                                        HomeBaseFragment._startTilePreview(FBYUploadingProgressActivity.this);
                                                    }
                                                }
                                            }
                                        });

                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                }
                            });
                        } else {
                            itemView_button.setVisibility(View.GONE);
                        }
                    }

                    ImageView itemView_image = (ImageView) main_layout.findViewById(R.id.upload_list_item_thumbnail);
                    if (itemView_image != null) {
                        itemView_image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // A bitmap already cached on the photo is shown at once. Otherwise the
                        // image view is hidden while the loader runs and a spinner is shown in its
                        // place.
                        Bitmap bmp = photo.getBitmap();
                        if (bmp == null) {
                            itemView_image.setVisibility(View.GONE);
                            final ProgressBar loadingBar = (ProgressBar) view.findViewById(R.id.loading);
                            // A non-empty path starting with "file:" uses thumbnailOptions; any
                            // other path, including an empty one, uses the app-wide thumbnail
                            // options.
                            ImageLoader.getInstance().loadIntoView(thumbPath, itemView_image, null,
                                    !TextUtils.isEmpty(thumbPath) && thumbPath.startsWith("file:") ? thumbnailOptions : PurpleRainApp.getThumbnailDisplayOptions(),
                                    new ImageLoadingListener2() {

                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                            loadingBar.setVisibility(View.VISIBLE);
                                            ImageView imageView = (ImageView) view;
                                            // Clears the bitmap left from a recycled row so the
                                            // old thumbnail does not show while loading.
                                            imageView.setImageBitmap(null);
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                                            loadingBar.setVisibility(View.GONE);
                                            // On failure the image view is shown again, even
                                            // though it has no loaded bitmap.
                                            view.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
                                            loadingBar.setVisibility(View.GONE);
                                            view.setVisibility(View.VISIBLE);

                                            // The loaded bitmap is stored on the photo of the cart
                                            // item found by the URI key, so later getView calls
                                            // take the cached path above instead of loading again.
                                            CartItem item = Cart.getInstance().getItemByGroupId(key);
                                            if (item != null) {
                                                SelectedPhoto selectedPhoto = item.getSelectedPhoto();
                                                if (selectedPhoto != null) {
                                                    selectedPhoto.setBitmap(loadedImage);
                                                }
                                            }

                                        }
                                    });
                        } else
                            itemView_image.setImageBitmap(bmp);
                    }
                }

                return view;

            } catch (Exception e) {
                AppLogger.sendExceptionToGA(e);
            }
            // Reached only after an exception, which has been logged.
            return null;
        }
    }

    @Override
    protected void onResume() {
        TrackerHelper.sendTaplyticsView(this, "UploadingProgress");

        // If reading the storage state throws, this default stands, and the red unmounted message
        // is shown.
        String sdstatus = "removed";
        try {
            sdstatus = Environment.getExternalStorageState();
        } catch (Exception e) {
        }
        if (sdstatus != null && sdstatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            if (statusText != null) {
                statusText.setText(R.string.str_waiting_uploading);
                statusText.setTextColor(Color.BLACK);
            }
        } else {
            if (statusText != null) {
                statusText.setText(R.string.str_sd_card_unmounted);
                statusText.setTextColor(Color.RED);
            }
        }

        // Registered here and unregistered in onPause; this pairing must stay, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(mediaReceiver, mediaFilter);
        // Polling starts on every resume, so returning to this screen resumes both the progress
        // updates and the completion check.
        startPolling();

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // onPause has usually cancelled and cleared the timer already; the null check makes
            // this a no-op in that case.
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            if (null != pollTimer) {
                // Cancelling here stops polling while another screen is in front; clearing the
                // field lets onStop skip a second cancel.
                pollTimer.cancel();
                pollTimer = null;
            }
        } catch (Exception e) {
        }

        unregisterReceiver(mediaReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through onBackPressed, so it gets the same banner refresh as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        // Returns true for every menu item, so no menu item falls through to the default handling.
        return true;
    }
}
