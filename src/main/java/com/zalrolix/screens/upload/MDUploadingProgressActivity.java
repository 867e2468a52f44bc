/*
 * Shows the upload progress of cart items and moves the user on once the relevant uploads are
 * ready. onCreate picks UPSELL or NORMAL mode from the "jumpParam" bundle, builds the first list
 * and prepares a storage-state receiver. onResume registers that receiver, shows the storage state
 * and starts a 300 ms timer. On each tick the timer asks MDCart whether the items are ready; if
 * they are, it cancels itself and posts a finish or a checkout, and otherwise it posts a list
 * rebuild to the main thread. onPause and onStop cancel the timer, so polling runs only while the
 * screen is resumed, and CartItemAdapter draws the rows from items.
 */
package com.zalrolix.screens.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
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

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.color.ColorUtils;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.zalrolix.AppNavigator;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.ItemUploadInfo;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.common.MenuHelper;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.DynamicProductDesign;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MDUploadingProgressActivity  extends MDActivity
{
	/**
	 * UPSELL is chosen when the activity is started with a "jumpParam" bundle, and it limits both
	 * polling and the list to items of one product type; NORMAL covers the whole cart.
	 */
	public enum Mode {
		NORMAL,
		UPSELL,
	}


	private Timer timer;
	private TextView statusText;

	private ProductType product = null;
	private boolean isGiftBlanket = false;

	/**
	 * Static, so it is shared by every instance of this activity; each onCreate overwrites it, and
	 * the timer task reads it through the class name.
	 */
	private static Mode mode = Mode.NORMAL;
	private Bundle jumpParams = null;

	private CartItemAdapter adapter;
	private ListView listView;

	private BroadcastReceiver mediaReceiver;
    private IntentFilter mediaFilter;

    private LayoutInflater inflater;
    /**
     * The list the adapter renders. rebuildItemList replaces it rather than changing it in place,
     * and the timer only ever posts that rebuild to the main thread, where the adapter reads it.
     */
    List<MDCartItem> items;

    /**
     * Set by checkOut after navigating away, so the next onPause finishes this screen; onResume
     * clears it again.
     */
    private boolean shouldFinish = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);

		// Whether jumpParams is present decides the mode. In NORMAL mode product keeps its
		// previous value, which is null on a new instance.
		jumpParams = getIntent().getBundleExtra("jumpParam");
		isGiftBlanket = getIntent().getBooleanExtra("isGiftBlanket", false);
		if(jumpParams != null)
		{
			mode = Mode.UPSELL;
			product = (ProductType)jumpParams.getSerializable("INTENT_PARAM_PRODUCT");
        }
		else
		{
			mode = Mode.NORMAL;
        }

    	// Layout setup is guarded, so a failure leaves the view fields null; statusText is
    	// null-checked wherever it is used, and the adapter is created only when the list view
    	// exists.
    	try
    	{
            setContentView(AppResources.LayoutIds.activity_uploading_progress);

			if(isGiftBlanket)
			{
				applyThemeColor(this);
			}
            MenuHelper.CommonSetActionbarIcon(this);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(AppResources.StringIds.uploading_progress_title);

            inflater = LayoutInflater.from(this);
            statusText = (TextView)findViewById(AppResources.Ids.storage_status_text);

            listView = (ListView)findViewById(AppResources.Ids.upload_list);
            if(listView!=null)
            {
            	// The list must be built before the adapter is attached so that the first getCount
            	// sees the items.
            	rebuildItemList();
            	adapter = new CartItemAdapter(this);
            	listView.setAdapter(adapter);
            }
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}

        // The receiver reads the current storage state instead of the intent action, so all three
        // filtered broadcasts run the same mounted check that onResume does.
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(action)) {
                        if (statusText != null) {
                            statusText.setText(AppResources.StringIds.storage_available_message);
                            statusText.setTextColor(Color.BLACK);
                        }
                    } else {
                        if (statusText != null) {
                            statusText.setText(AppResources.StringIds.storage_unavailable_message);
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
        // Media broadcasts carry a file: data URI, so without this scheme the filter would not
        // match them.
        mediaFilter.addDataScheme("file");
     }

	/**
	 * 应用样式
	 */
	private void applyThemeColor(BaseActivity baseActivity)
	{
		//应用主题色
		DynamicProductDesign productDesign = DynamicTemplateManager.getInstance().getExtraTemplate("designer");
		// The status bar and toolbar are recoloured only when the "designer" template gives a
		// non-empty hex colour; otherwise the default theme stays.
		if (!TextUtils.isEmpty(productDesign.toolbarStyle.color))
		{
			int colorInt = ColorUtils.colorWithHexString(productDesign.toolbarStyle.color);
			StatusBarUtils.setWindowStatusBarColorByColorValue(baseActivity, colorInt);
			baseActivity.getToolbar().setBackgroundColor(colorInt);
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState)
	{
    	super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
		// The upsell manager is notified before the default back handling runs; the toolbar home
		// button also ends up here through onOptionsItemSelected.
		MyDealsUpsellManager.getInstance().notifyCallback();
    	super.onBackPressed();
    }

    /**
     * Created on the main thread together with the activity, so runnables posted from the timer
     * thread run on the UI thread, where views may be touched.
     */
    private Handler handler = new Handler();
    private void startPolling()
    {
        // A new non-daemon timer is made on every onResume, and onPause and onStop cancel it and
        // null it out.
        timer = new Timer(false);
    	TimerTask task = new TimerTask()
    	{
			@Override
			public void run()
			{
				try
				{
					boolean completed = false;
					if(MDUploadingProgressActivity.mode==Mode.UPSELL)
					{
						// In UPSELL mode only the items of the product type must be ready, and
						// this check runs on the timer thread.
						completed = MDCart.getInstance().isReadyForType(product);

						if(completed)
						{
							try
							{
								// Cancelling from inside the task stops any further ticks, and the
								// return below skips this tick's list refresh.
								timer.cancel();
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							try {
								handler.post(new Runnable() {
									@Override
									public void run() {
										try {
											// In the gift blanket flow the screen returns
											// RESULT_OK to its caller instead of checking out.
											if (isGiftBlanket) {
												setResult(RESULT_OK);
												finish();
											} else {
												checkOut();
											}
										} catch (Exception e1) {
											e1.printStackTrace();
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}

							return;
						}
					}
					else
					{
						// In NORMAL mode every cart item must be ready.
						completed = MDCart.getInstance().isAllItemsReady();
						if (completed)
						{
							try
							{
								timer.cancel();
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							try {
								handler.post(new Runnable() {
									@Override
									public void run() {
										try {
											// Only the "deeplink" and "drawer" groups check out
											// automatically. For any other group the screen stays
											// open with this timer stopped until the next
											// onResume.
											String groupName = MyDealsUpsellManager.getInstance().getGroup().getName();
											switch (groupName) {
												case "deeplink":
												case "drawer":
													checkOut();
													break;
												default:
													break;
											}
										} catch (Exception e1) {
											e1.printStackTrace();
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}

							return;
						}
					}

					// Items are not ready yet, so the list is rebuilt and redrawn on the main
					// thread, which updates status and progress on every tick.
					try
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									rebuildItemList();
									adapter.notifyDataSetChanged();
								} catch (Exception e)
								{
									e.printStackTrace();
								}

							}
						});
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
    	};

    	// The first run comes after 300 ms and then one every 300 ms. This timer only watches
    	// results; the uploads themselves are started by UploadPoller, which ticks every 2000 ms
    	// and ignores repeated start calls while it runs.
    	timer.schedule(task, 300, 300);

    	// start the upload poller, if it is not running yet.
      	UploadPoller.sharedInstance().start();
    }

    /**
     * Finishing is deferred to the next onPause through shouldFinish, instead of calling finish
     * while the navigation is being started.
     */
    private void checkOut()
    {
		AppNavigator.myDealsCheckOut(false);
		shouldFinish = true;
	}

	private void openUpsellScreen()
	{
		Intent i;
		// The BLANKET, MASK, MUG, PILLOW, JOURNAL and DYNAMIC types go to
		// MDUpsellTemplateActivity, with DYNAMIC also marked isFromUploading; any other type goes
		// to MDUpsellActivity.
		switch (MyDealsUpsellManager.getInstance().getCurrentUpsell().getType())
		{
			case BLANKET:
			case MASK:
			case MUG:
			case PILLOW:
			case JOURNAL:
				i = new Intent(this, MDUpsellTemplateActivity.class);
				break;
			case DYNAMIC:
				i = new Intent(this, MDUpsellTemplateActivity.class);
				i.putExtra("isFromUploading", true);
				break;
			default:
				i = new Intent(this, MDUpsellActivity.class);
				break;
		}
		// The order data received in jumpParams is passed on unchanged; jumpParams is non-null
		// only when onCreate chose UPSELL.
		i.putExtra("orderInfo", jumpParams.getSerializable("orderInfo"));
 		i.putExtra("OrderSummary", jumpParams.getSerializable("OrderSummary"));
 		i.putExtra("ShippingMethod", jumpParams.getSerializable("ShippingMethod"));
 		i.putExtra("INTENT_PARAM_FROM_MYDEALS", jumpParams.getSerializable("INTENT_PARAM_FROM_MYDEALS"));
 		i.putExtra("PayMethod", jumpParams.getSerializable("PayMethod"));
		i.putExtra("INTENT_PARAM_PRODUCT", jumpParams.getSerializable("INTENT_PARAM_PRODUCT"));
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// CLEAR_TOP drops any activities above an existing instance of the target, and this screen
		// then finishes itself.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * Puts the not-ready items first, then one separator, then the ready items. For example, A
	 * ready, B not ready and C ready give [B, separator, A, C]. The separator is added even for an
	 * empty cart, so the adapter always has at least one row.
	 */
	private void rebuildItemList()
    {
    	List<MDCartItem> nonReadyItems = new ArrayList<MDCartItem>();
    	List<MDCartItem> readyItems = new ArrayList<MDCartItem>();
    	List<MDCartItem> theItems;

		if(mode==Mode.UPSELL)
		{
			theItems = MDCart.getInstance().getItemsForType(product);
		}
		else
		{
    		theItems = MDCart.getInstance().getItems();
    	}

    	for(MDCartItem item : theItems)
    	{
    		if(!item.getUploadInfo().isUploadReady(item)) {
				nonReadyItems.add(item);
			}
    		else
    		{
    			readyItems.add(item);
    		}
    	}

    	items = new ArrayList<MDCartItem>();
    	items.addAll(nonReadyItems);
    	// The adapter treats a row whose item id has length 0 as this separator.
    	items.add(new MDCartItem()); // to add a separator
    	items.addAll(readyItems);
    }


    @Override
    protected void onResume()
    {
        // If the storage query throws, this fallback value leads to the red "unavailable" message.
        String extStorage = "removed";
        try {
            extStorage = Environment.getExternalStorageState();
        } catch (Exception e) {
        }
        if (extStorage != null && extStorage.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            if (statusText != null) {
                statusText.setText(AppResources.StringIds.storage_available_message);
                statusText.setTextColor(Color.BLACK);
            }
        } else {
            if (statusText != null) {
                statusText.setText(AppResources.StringIds.storage_unavailable_message);
                statusText.setTextColor(Color.RED);
            }
        }

        // The receiver is registered here and unregistered in onPause, keeping the two calls
        // paired across resume and pause.
        registerReceiver(mediaReceiver, mediaFilter);

    	startPolling();

		// Clearing the flag stops an earlier checkout from finishing the screen at a later pause.
		shouldFinish = false;

		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		try
		{
			// onPause has usually cancelled the timer already; the null check then makes this a
			// no-op.
			if(timer!=null)
			{
				timer.cancel();
				timer = null;
			}
		} catch (Exception e)
		{
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			if(timer!=null)
			{
				timer.cancel();
				timer = null;
			}
		}
		catch(Exception ex)
		{
		}

        unregisterReceiver(mediaReceiver);

        try
        {
            // After checkOut, the screen finishes once the navigation pauses it.
            if (shouldFinish)
            {
                finish();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

	}

	class CartItemAdapter extends BaseAdapter
	{
		public CartItemAdapter(Context ctx)
		{
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// Separator rows are disabled through isEnabled, so not every item is enabled.
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			try
			{
				// A row with a null or empty item id is the separator and cannot be selected; if
				// the lookup throws, the row is treated as enabled.
				MDCartItem item = (MDCartItem) getItem(position);
				String hash = item.getItemId();
				return hash != null && hash.length() > 0;
			} catch (Exception ex)
			{
				return true;
			}
		}

		@Override
		public int getCount()
		{
			try
			{
				return items != null ? items.size() : 0;
			} catch (Exception ex)
			{
				return 0;
			}
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position serves as the id because the list is rebuilt on every tick.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				MDCartItem item = (MDCartItem) getItem(position);
				ItemUploadInfo uploadInfo = item.getUploadInfo();

				// The thumbnail uses the preview when there is one and falls back to the item uri;
				// fullResUri is kept so the item can be found again after the asynchronous load.
				String uri = (item.getPreview()!=null && !item.getPreview().isEmpty()) ? item.getPreview() : item.getUri();
				String fullResUri = item.getUri();

				String hash = item.getItemId();

				if (convertView == null)
				{
					convertView = inflater.inflate(AppResources.LayoutIds.item_uploading_progress, parent, false);
				}

                // For the separator row, status and retry are hidden, and the "ready" header is
                // shown only if at least one item is ready. The loop stops at the first ready item
                // it finds.
                if (hash.length() < 1)
                {
					convertView.findViewById(AppResources.Ids.item_status_layout).setVisibility(View.GONE);
					convertView.findViewById(AppResources.Ids.retry_button).setVisibility(View.GONE);

					boolean isAllReady = false;
					for(int i=0; i<items.size(); ++i){
						if (items.get(i) != null
								&& items.get(i).getUploadInfo() != null
								&& items.get(i).getUploadInfo().isUploadReady(items.get(i))){
							isAllReady = true;
							break;
						}
					}
					if (isAllReady){
						convertView.findViewById(AppResources.Ids.ready_items_header).setVisibility(View.VISIBLE);
					}

					return convertView;
				}
                else
				{
                    // Recycled views may have shown the header as a separator, so it is hidden on
                    // normal rows.
                    convertView.findViewById(AppResources.Ids.ready_items_header).setVisibility(View.GONE);
                }

                View statusLayout = convertView.findViewById(AppResources.Ids.item_status_layout);
                statusLayout.setVisibility(View.VISIBLE);

				AppCompatButton retryBtn = (AppCompatButton)convertView.findViewById(AppResources.Ids.retry_button);
				retryBtn.setVisibility(View.GONE);

				TextView statusText = (TextView)statusLayout.findViewById(AppResources.Ids.item_status_text);

				// A ready item shows the done text. Below 0.01 progress the row shows the waiting
				// text; otherwise it shows the bar at progress times 100, so 0.42 becomes 42.
				if(uploadInfo.isUploadReady(item))
				{
					statusLayout.findViewById(AppResources.Ids.item_progress_bar).setVisibility(View.GONE);

					statusText.setText(AppResources.StringIds.upload_done_message);
					statusText.setVisibility(View.VISIBLE);
				}
				else
				{
					float progress = uploadInfo.uploadProgress;
					if(progress<0.01f)
					{
						statusLayout.findViewById(AppResources.Ids.item_progress_bar).setVisibility(View.GONE);

						statusText.setText(AppResources.StringIds.upload_waiting_message);
						statusText.setVisibility(View.VISIBLE);
					}
					else
					{
						statusLayout.findViewById(AppResources.Ids.item_progress_bar).setVisibility(View.VISIBLE);
						statusText.setVisibility(View.GONE);

						ProgressBar progressBar = (ProgressBar)statusLayout.findViewById(AppResources.Ids.item_progress_bar);
						progressBar.setProgress((int)(progress*100));
					}

					// The tag carries the item to the click listener, because the view can be
					// rebound to a different item.
					retryBtn.setTag(item);

					// retryCount 2 with readyFlag set means a retry is already queued, so no
					// button is shown. Above 1, a count of 2 gives Retry and a higher count gives
					// Remove. Counts 0 and 1 show no button, and UploadPoller retries count 1 by
					// itself.
					if(uploadInfo.retryCount==2 && uploadInfo.readyFlag)
					{
						retryBtn.setVisibility(View.GONE);
					}
					else if(uploadInfo.retryCount>1)
					{
						retryBtn.setVisibility(View.VISIBLE);

						if(uploadInfo.retryCount==2)
						{
							statusLayout.findViewById(AppResources.Ids.item_progress_bar).setVisibility(View.GONE);

							statusText.setText(AppResources.StringIds.upload_failed_message);
							statusText.setVisibility(View.VISIBLE);

                            ViewCompat.setBackgroundTintList(retryBtn, ContextCompat.getColorStateList(MDUploadingProgressActivity.this, AppResources.Colors.retry_button_tint));
							retryBtn.setText(AppResources.StringIds.retry_label);
						}
						else
						{
							statusText.setText(AppResources.StringIds.upload_failed_message);
							statusText.setVisibility(View.VISIBLE);

                            ViewCompat.setBackgroundTintList(retryBtn, ContextCompat.getColorStateList(MDUploadingProgressActivity.this, AppResources.Colors.remove_button_tint));
							retryBtn.setText(AppResources.StringIds.remove_label);
						}

						retryBtn.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View view) {
								// Hiding the button at once prevents a second tap; the next 300 ms
								// refresh redraws the row.
								view.setVisibility(View.GONE);

								MDCartItem item = (MDCartItem)view.getTag();
								ItemUploadInfo uploadInfo = item.getUploadInfo();

								// Retry sets readyFlag, which UploadPoller's retry pass accepts
								// for count 2. Remove takes the item out of the cart, rebuilds the
								// list and, in UPSELL mode, opens the upsell screen.
								if(uploadInfo.retryCount==2)
								{
									uploadInfo.readyFlag = true;
								}
								else
								{
									MDCart.getInstance().removeItem(item);
									// update the layouts.
									try
									{
										rebuildItemList();

										if(adapter != null)
											adapter.notifyDataSetChanged();
									}
									catch (Throwable t)
									{
										t.printStackTrace();
									}
									if (mode== Mode.UPSELL)
									{
										openUpsellScreen();
                                    }
								}
							}
						});
					}
					else
					{
							retryBtn.setVisibility(View.GONE);
					}
				}

				ImageView itemImg = (ImageView)statusLayout.findViewById(AppResources.Ids.item_thumbnail);
				if(itemImg!=null)
				{
					itemImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// Caching the bitmap keeps the 300 ms refreshes from reloading it; the image
					// loader runs only when no bitmap is cached yet.
					Bitmap bm = uploadInfo.getCachedBitmap();

					if(bm==null)
					{
						itemImg.setVisibility(View.GONE);
						// A null tag lets onLoadingComplete keep the loaded image; a Bitmap tag
						// set by a later rebind takes precedence over it.
						itemImg.setTag(null);

						final ProgressBar progressBar = (ProgressBar)convertView.findViewById(AppResources.Ids.thumbnail_progress_bar);

                        ImageLoader.getInstance().displayIntoViewWithListener(uri, itemImg, FPLibManager.getThumbnailDisplayOptions(true),
                                new ImageLoadingListener2() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        progressBar.setVisibility(View.VISIBLE);
                                        ((ImageView) view).setImageBitmap(null);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                                        progressBar.setVisibility(View.GONE);
                                        view.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        progressBar.setVisibility(View.GONE);
                                        view.setVisibility(View.VISIBLE);

                                        // A row rebound to an item with a cached thumbnail keeps
                                        // showing that thumbnail.
                                        if (view.getTag() instanceof Bitmap) {
                                            ((ImageView) view).setImageBitmap((Bitmap) view.getTag());
                                        }

                                        // The item is looked up again by full-resolution uri
                                        // because it may have been removed meanwhile; the null
                                        // checks skip caching in that case.
                                        MDCartItem item = MDCart.getInstance().findItemByUri(fullResUri);
                                        if (item != null) {
                                            ItemUploadInfo uploadInfo = item.getUploadInfo();
                                            if (uploadInfo != null) {
                                                uploadInfo.setCachedBitmap(loadedImage);
                                            }
                                        }
                                    }
                                });
					}
					else
					{
						// The tag records the bitmap shown here so that a pending load's
						// completion callback does not replace it.
						itemImg.setTag(bm);
						itemImg.setVisibility(View.VISIBLE);
						convertView.findViewById(AppResources.Ids.thumbnail_progress_bar).setVisibility(View.GONE);
						itemImg.setImageBitmap(bm);
					}
				}

				return convertView;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return null;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button acts as back, and every menu item is reported as handled.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;

			default:
				return true;
		}
	}
}
