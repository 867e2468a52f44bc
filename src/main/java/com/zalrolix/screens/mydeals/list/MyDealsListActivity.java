/*
 * Shows the list of upsell deals after an order, from the app drawer or from a deeplink, as a
 * RecyclerView whose rows preview each product with the user's photo. onCreate builds the list
 * from the upsell manager's offers, logs the list view, may show a promo dialog, and may open one
 * deal at once when the intent's "ui" extra names it. The nested adapter picks a source photo from
 * the cart or from a downloaded URL, fits it into a product template, and stores the result in a
 * shared LruCache keyed by SKU so later binds skip the work. openDeal maps the deal's product type
 * to the screen that sells it. Item views are tracked once per SKU while scrolling, and clicks are
 * tracked on open.
 */
package com.zalrolix.screens.mydeals.list;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.config.RegionChecks;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.StringUtils;
import com.zalrolix.AppNavigator;
import com.zalrolix.DealsManager;
import com.zalrolix.PageTemplate;
import com.zalrolix.mug.LoginManager2;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MenuHelper;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.DefaultPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.OrderType;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampManager;
import com.zalrolix.screens.mydeals.upsell.mc.McManager;
import com.zalrolix.screens.mydeals.upsell.page.MDFullScreenImageActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDAnimationGifPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDFCPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDGiftPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDGiftPCAReactiveActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDInkPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.PcaVideoPlayer;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookGifPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoTileGifPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.TilesPCUActivity;
import com.zalrolix.screens.upload.UploadController;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.zalrolix.views.MessageDialog;
import com.zalrolix.views.VisibilityWatchableProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Most state comes from the MyDealsUpsellManager singleton. The header flags decide whether
 * adapter position 0 is a header row. So every conversion between adapter and data positions must
 * go through toDataPosition.
 */
public class MyDealsListActivity extends MDBaseUpsellActivity {


	public static final String TAG = "MyDealsListActivity";

	private ArrayList<UpsellProductFactory.UpsellOffer> dealItems = null;
	private MyDealsAdapter adapter;
	private LinearLayoutManager layoutManager;
	/**
	 * Read once when the activity object is built. The adapter reads this field directly to choose
	 * the photo shown in "normal" entry mode.
	 */
	private List<MDCart.MDCartItem> cartItems                     = MDCart.getInstance().getSelectedItems();
	ImageLoader appImageManager;
	private ImageOptions imageOptions;
	private Dialog dialog;
	/**
	 * Copied from the manager in the constructor. onCreate clears only the manager's copy, so this
	 * field keeps the value read at construction.
	 */
	private boolean showPromoOnLaunch;
	private boolean hasBannerHeader;
	/**
	 * Can be switched off by onCreate when the promo dialog is shown, and re-synced from the
	 * manager in onRestart. Together with hasBannerHeader it controls the header row and the
	 * position shift.
	 */
	private boolean hasPromoHeader;
	/**
	 * True whenever the manager's holiday theme is off. It selects the compact layout, colours and
	 * visibility in both the dialog and the header row.
	 */
	private boolean isCompactVariant;
	private GifImageView dialogGif;
	/**
	 * Set by each HeaderViewHolder constructor, so it points at the most recently created header
	 * view. onStop uses it to pause that GIF.
	 */
	private GifImageView headerGif;
	/**
	 * Frame drawable size, decoded in onCreate. Only the width is used: it scales the frame
	 * drawable to the row height when binding.
	 */
	private int thumbnailWidth;
	private int thumbnailHeight;
	private RecyclerView recyclerView;
	private DeeplinkUtils entryPoint;
	/**
	 * SKUs already reported as viewed. It keeps the scroll listener from sending more than one
	 * ItemView event per SKU while this activity lives.
	 */
	private HashMap<String, Boolean> trackedKeys = new HashMap<String, Boolean>();

	/**
	 * Runs before onCreate, so the manager must already hold the current group and display flags
	 * when the activity is instantiated.
	 */
	public MyDealsListActivity() {
		appImageManager = ImageLoader.getInstance();
		entryPoint = MyDealsUpsellManager.getInstance().getGroup();

		showPromoOnLaunch = MyDealsUpsellManager.getInstance().shouldShowPromoOnLaunch();
		hasBannerHeader = MyDealsUpsellManager.getInstance().isBannerHeaderEnabled();
		hasPromoHeader = MyDealsUpsellManager.getInstance().isPromoHeaderEnabled();
		isCompactVariant = !MyDealsUpsellManager.getInstance().isHolidayTheme();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.activity_my_deals_list);

		// The personalised title needs both ready deals and a non-empty first name. Otherwise the
		// generic title string is used.
		if (DealsManager.getInstance().isDealsReady()
				&& !TextUtils.isEmpty(LoginManager2.getInstance().getUser().firstName)) {
			// For names ending in s or S, every "'s" in the format string becomes a bare
			// apostrophe before the name is inserted, so a name like "Chris" does not get a
			// trailing "'s".
			if (LoginManager2.getInstance().getUser().firstName.endsWith("s") || LoginManager2.getInstance().getUser().firstName.endsWith(
					"S")) {
				setTitle(String.format(getString(AppResources.StringIds.my_deals_title_name).replace("'s", "'"),
						LoginManager2.getInstance().getUser().firstName));
			}
			else {
				setTitle(String.format(getString(AppResources.StringIds.my_deals_title_name), LoginManager2.getInstance().getUser().firstName));
			}
		}
		else {
			setTitle(AppResources.StringIds.my_deals_title);
		}

		// Resets the upsell state before the list is read. Expired upsells are dropped first, so
		// the list never contains them.
		McManager.getInstance().reset();
		MyDealsUpsellManager.getInstance().clearCartItems();
		MyDealsUpsellManager.getInstance().removeExpiredUpsells();

		dealItems = MyDealsUpsellManager.getInstance().getUpsellList();
		// With a null or empty offer list there is nothing to show. The main launcher opens and
		// this activity finishes, and none of the later setup runs.
		if (dealItems == null || dealItems.size() == 0) {
			DeviceUtils.launchMainLauncherActivity(this);
			finish();
			return;
		}

		layoutManager = new LinearLayoutManager(this);
		adapter = new MyDealsAdapter(this, dealItems);

		// set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(AppResources.Ids.deals_list);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		// The listener gets an already-shifted data position from the adapter, so it can index
		// dealItems directly.
		adapter.setClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				UpsellProductFactory.UpsellOffer deal = dealItems.get(position);
				openDeal(deal);
			}
		});

		// Each tracked SKU uses the first product of its deal. Clearing here makes ItemView events
		// fire again when a new instance is created.
		trackedKeys.clear();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Walks every visible adapter position on each scroll callback. Header rows are
				// skipped by checking the view type, and the range check guards against positions
				// outside the data list.
				if (layoutManager != null) {
					int first = layoutManager.findFirstVisibleItemPosition();
					int last = layoutManager.findLastVisibleItemPosition();

					for (int i = first; i <= last; ++i) {
						if (MyDealsListActivity.this.adapter.getItemViewType(i) == MyDealsAdapter.TYPE_BODY) {
							int dataPosition = toDataPosition(i);
							if (dealItems != null && dealItems.size() > 0 && dataPosition >= 0 && dataPosition < dealItems.size()) {
								UpsellProductFactory.UpsellOffer deal = dealItems.get(dataPosition);
								String key = deal.getProducts().get(0).getSku();
								Boolean seen = trackedKeys.get(key);
								// A null or false entry means not yet reported. The key is stored
								// before tracking, so a quick second scroll cannot report it
								// twice.
								if (seen == null || !seen.booleanValue()) {
									trackedKeys.put(key, true);
									trackMyDealsEvent(TrackingManager.EventType.ItemView, deal.getType().getName(), key);
								}
							}
						}
					}
				}
			}
		});

		// Display quick look if applicable
		if (showPromoOnLaunch) {
			// The manager flag is cleared so the dialog appears only once. hasPromoHeader is
			// turned off so the list does not also show the promo header while the dialog is up.
			MyDealsUpsellManager.getInstance().setShowPromoOnLaunch(false);
			hasPromoHeader = false;
			showPromoDialog();
		}

		// Setup image options
		int placeholderWidth = AppResources.DrawableIds.image_loading;
		// Despite the names, these hold drawable ids. The first is the loading image shown while
		// empty, the second the error image.
		int placeholderHeight = AppResources.DrawableIds.image_empty;
		// These options are used only for tile previews. They cache on disk and in memory,
		// centre-crop, and decode in RGB_565 with power-of-two sampling to keep bitmap memory low.
		imageOptions = new ImageOptions.Builder()
				.setEmptyImage(placeholderWidth)
				.setErrorImage(placeholderHeight)
				.setCacheOnDisk(true)
				.setCacheInMemory(true)
				.setCenterCrop(true)
				.setPreview(true)
				.setBitmapConfig(Bitmap.Config.RGB_565)
				.setDisplayer(new BitmapDisplayer())
				.setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.build();

		// With inJustDecodeBounds only the frame's size is read and no pixels are allocated.
		BitmapFactory.Options bitmapInfo = new BitmapFactory.Options();
		bitmapInfo.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.deal_frame, bitmapInfo);
		// The bounds are scaled by inTargetDensity / inDensity. For example, outWidth 200 with
		// inDensity 160 and inTargetDensity 320 gives thumbnailWidth 400.
		thumbnailWidth = (int) (1.0f * bitmapInfo.outWidth * bitmapInfo.inTargetDensity / bitmapInfo.inDensity);
		thumbnailHeight = (int) (1.0f * bitmapInfo.outHeight * bitmapInfo.inTargetDensity / bitmapInfo.inDensity);

		// Reports that the list itself was shown. A null uid stands for no specific product.
		postMyDealChoice("mydeals", null);
		MyDealsUpsellManager.getInstance().markOrderPendingUpsell();

		// Check if there is a dialog
		if (!TextUtils.isEmpty(MyDealsUpsellManager.getInstance().getSourceUrl())) {
			// show message
			final String sourceUrl = MyDealsUpsellManager.getInstance().getSourceUrl();

			// A pending message from the manager is shown once and then cleared, so returning to
			// the list does not show it again.
			new MessageDialog(MyDealsListActivity.this, false) {
				@Override
				protected String getMessage() {
					return sourceUrl;
				}
			}.show();
			MyDealsUpsellManager.getInstance().setSourceUrl(null);
		}

		MyDealsUpsellManager.getInstance().setUpsellActive(true);

		// Process default selection, if any
		String defaultUi = getIntent().getStringExtra("ui");
		// The "ui" extra is matched without regard to case against each offer's UI key. Only the
		// first match is opened.
		if (!TextUtils.isEmpty(defaultUi)) {
			for (UpsellProductFactory.UpsellOffer upsellItem : dealItems) {
				if (defaultUi.equalsIgnoreCase(upsellItem.getUiKey())) {
					openDeal(upsellItem);
					break;
				}
			}
		}
	}

	/**
	 * Opens the screen for one deal. First it records the product and order key in the manager,
	 * then posts the choice, then starts a screen based on the product type, and finally tracks
	 * the click.
	 */
	private void openDeal(UpsellProductFactory.UpsellOffer deal) {
		MyDealsUpsellManager.getInstance().setDealOpened(false);

		ProductConfig config = deal.getProducts().get(0);
		String productKey = config.getSku();
		String productButton = deal.getDefaultAction();
		// The order key is the deal's default action when one is set, otherwise the first
		// product's SKU. When both are missing, the product is set without an order key.
		ProductType productType = deal.getType();

		// Set product
		if (productButton != null && !TextUtils.isEmpty(productButton)) {
			MyDealsUpsellManager.getInstance().setProductUpsellAndOrder(productType, deal, productButton);
		}
		else if (productKey != null) {
			MyDealsUpsellManager.getInstance().setProductUpsellAndOrder(productType, deal, productKey);
		}
		else {
			MyDealsUpsellManager.getInstance().setProductAndUpsell(productType, deal);
		}

		// Post choice and load screen
		String typeName = deal.getType().getName();

		// Dynamic deals report their configured dynamic name instead of the type name. The click
		// event at the end still uses the type name.
		if (deal.getType() == ProductType.DYNAMIC) {
			typeName = config.getDynamicName();
		}

		// The deal-level button name and URL are written into the first product's config before
		// any screen opens. Every product screen started below therefore sees them.
		if (!TextUtils.isEmpty(deal.getCtaButtonName())) {
			config.setButton(deal.getCtaButtonName());
		}

		if (!TextUtils.isEmpty(deal.getCtaButtonUrl())) {
			config.setExternalUrl(deal.getCtaButtonUrl());
		}

		postMyDealChoice(typeName, productKey);

		if (productType == ProductType.PHOTOBOOK) {
			Intent upsellIntent = new Intent(MyDealsListActivity.this, PhotoBookPCUActivity.class);
			upsellIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
			upsellIntent.addCategory(Intent.CATEGORY_DEFAULT);

			startActivity(upsellIntent);
		}
		else if (productType == ProductType.INK) {
			Intent upsellIntent = new Intent(MyDealsListActivity.this, MDInkPCAActivity.class);
			upsellIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
			upsellIntent.addCategory(Intent.CATEGORY_DEFAULT);

			startActivity(upsellIntent);
		}
		else if (productType == ProductType.FC) {
			Intent upsellIntent = new Intent(MyDealsListActivity.this, MDFCPCAActivity.class);
			upsellIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
			upsellIntent.addCategory(Intent.CATEGORY_DEFAULT);

			startActivity(upsellIntent);
		}
		else if (productType == ProductType.GIFT) {
			Intent upsellIntent = new Intent(MyDealsListActivity.this, MDGiftPCAActivity.class);
			upsellIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
			// The dialog flag is true only when the order-complete message flag is exactly "1".
			upsellIntent.putExtra("INTENT_PARAM_SHOW_DIALOG", "1".equals(config.getShowOrderCompleteMessage()));
			upsellIntent.addCategory(Intent.CATEGORY_DEFAULT);

			startActivity(upsellIntent);
		}
		else if (productType == ProductType.GIFT_GIF) {
			Intent upsellIntent = new Intent(MyDealsListActivity.this, MDGiftPCAReactiveActivity.class);
			upsellIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
			upsellIntent.putExtra("INTENT_PARAM_SHOW_DIALOG", "1".equals(config.getShowOrderCompleteMessage()));
			upsellIntent.addCategory(Intent.CATEGORY_DEFAULT);

			startActivity(upsellIntent);
		}
		else if (productType == ProductType.GIFT_VIDEO) {
			// Video gifts start no activity. The player is given the config directly.
			PcaVideoPlayer.getInstance().play(this, config);

		}
		else if (productType == ProductType.PHOTOTILE) {
			Intent upsellIntent = new Intent(MyDealsListActivity.this, TilesPCUActivity.class);
			upsellIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
			upsellIntent.addCategory(Intent.CATEGORY_DEFAULT);

			startActivity(upsellIntent);
		}
		else if (productType == ProductType.ANIMATION_GIF) {
			Intent upsellIntent = new Intent(MyDealsListActivity.this, MDAnimationGifPCAActivity.class);
			upsellIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
			upsellIntent.addCategory(Intent.CATEGORY_DEFAULT);

			startActivity(upsellIntent);
		}
		else if (productType == ProductType.PHOTOBOOK_GIF) {
			Intent upsellIntent = new Intent(MyDealsListActivity.this, PhotoBookGifPCUActivity.class);
			upsellIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
			upsellIntent.addCategory(Intent.CATEGORY_DEFAULT);

			startActivity(upsellIntent);
		}
		else if (productType == ProductType.PHOTOTILES_GIF) {
			Intent upsellIntent = new Intent(MyDealsListActivity.this, PhotoTileGifPCUActivity.class);
			upsellIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
			upsellIntent.addCategory(Intent.CATEGORY_DEFAULT);

			startActivity(upsellIntent);
		}
		else if (productType == ProductType.HOLIDAY_CARD) {
			// The holiday card and stamp flows both record where the user came from: drawer when
			// the group is from the drawer, otherwise mydeals.
			MyDealsSource nativeSource = DeeplinkUtils.isFromDrawer(MyDealsUpsellManager.getInstance().getGroup()) ? MyDealsSource.drawer : MyDealsSource.mydeals;

			MDCardCacheManager.getInstance().setHolidaySource(nativeSource);
			// When the card offer was already shown, the card screen opens directly. Otherwise the
			// full-screen image screen opens first at screen 0.
			if (MDCardCacheManager.getInstance().hasPCUShown()) {
				Intent upsellCardIntent = new Intent(MyDealsListActivity.this, MDHolidayCardActivity.class);
				upsellCardIntent.putExtra("INTENT_PARAM_FROM", UpsellSource.CHECKOUT);
				upsellCardIntent.putExtra("INTENT_PARAM_HAS_SCREEN_0", false);
				upsellCardIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
				upsellCardIntent.addCategory(Intent.CATEGORY_DEFAULT);

				startActivity(upsellCardIntent);
			}
			else {
				Intent upsellCardIntent = new Intent(MyDealsListActivity.this, MDFullScreenImageActivity.class);
				upsellCardIntent.putExtra("INTENT_PARAM_FROM", DeeplinkUtils.isFromDrawer(MyDealsUpsellManager.getInstance().getGroup()) ? UpsellSource.LEFT_DRAWER : UpsellSource.CHECKOUT);
				upsellCardIntent.putExtra("INTENT_PARAM_SRCEEN", 0);
				upsellCardIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
				upsellCardIntent.addCategory(Intent.CATEGORY_DEFAULT);

				startActivity(upsellCardIntent);
			}
		}
		else if (productType == ProductType.STAMP) {
			MyDealsSource nativeSource = DeeplinkUtils.isFromDrawer(MyDealsUpsellManager.getInstance().getGroup()) ? MyDealsSource.drawer : MyDealsSource.mydeals;

			InkStampManager.getInstance().setProductType(nativeSource);

			Intent upsellCardIntent = new Intent(MyDealsListActivity.this, MDSelfInkStampActivity.class);
			upsellCardIntent.putExtra("INTENT_PARAM_FROM", UpsellSource.CHECKOUT);
			upsellCardIntent.putExtra("INTENT_PARAM_HAS_SCREEN_0", false);
			upsellCardIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
			upsellCardIntent.addCategory(Intent.CATEGORY_DEFAULT);

			startActivity(upsellCardIntent);
		}
		else {
			Intent upsellIntent;
			// Types not handled above fall into this switch. Dynamic, journal, mug, mask, pillow
			// and blanket go to the template screen, and every other type goes to the generic
			// upsell screen.
			switch (productType) {
				case DYNAMIC:
					if (config.isWelcome()) {
						upsellIntent = new Intent(MyDealsListActivity.this, MDFullScreenImageActivity.class);
						// A dynamic deal marked as welcome opens the full-screen image screen with
						// screen index 24 instead of the template screen.
						upsellIntent.putExtra("INTENT_PARAM_SRCEEN", 24);
					}
					else {
						upsellIntent = new Intent(MyDealsListActivity.this, MDUpsellTemplateActivity.class);
					}

					break;
				case JOURNAL:
				case MUG:
				case MASK:
				case PILLOW:
				case BLANKET:
					upsellIntent = new Intent(MyDealsListActivity.this, MDUpsellTemplateActivity.class);
					break;
				default:
					upsellIntent = new Intent(MyDealsListActivity.this, MDUpsellActivity.class);
					break;
			}

			upsellIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
			upsellIntent.addCategory(Intent.CATEGORY_DEFAULT);

			startActivity(upsellIntent);
		}


		// productKey is the first product's SKU even when the default action was used as the order
		// key.
		trackMyDealsEvent(TrackingManager.EventType.ItemClick, deal.getType().getName(), productKey);
	}

	/**
	 * True only for a new order that entered from the drawer or a deeplink. This one test sets the
	 * toolbar inset, the up arrow, and whether back leaves through the no-thanks path.
	 */
	private boolean isNewOrderFlow() {
		return ((DeeplinkUtils.isFromDrawer(MyDealsUpsellManager.getInstance().getGroup()) || DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup()))
				&& MyDealsUpsellManager.getInstance().getOrderType() == OrderType.NEW_ORDER);
	}

	/**
	 * Builds the modal promo dialog. Every size comes from a 1025-unit-wide design scaled to 3.7/5
	 * of the screen width.
	 */
	private void showPromoDialog() {
		View quickLook = LayoutInflater.from(this).inflate(AppResources.LayoutIds.dialog_quick_look, null, false);
		// For a 1080 px wide screen the dialog is 1080 / 5 * 3.7 = 799.2, so it is 799 px wide,
		// and ratio = 799.2 / 1025 ≈ 0.780. The height is 1452 * 0.780 ≈ 1132 px.
		float ratio = DeviceUtils.getScreenWidth(this) / 5f * 3.7f / 1025;
		int dialogWidth = (int) (DeviceUtils.getScreenWidth(this) / 5f * 3.7f);
		int dialogHeight = (int) (1452f * ratio);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dialogWidth, dialogHeight);
		dialog = new Dialog(this, AppResources.StyleIds.quick_look_dialog);
		dialog.setContentView(quickLook, layoutParams);
		dialog.getWindow().setBackgroundDrawableResource(AppResources.DrawableIds.dialog_background);

		// Setup quick look
		dialogGif = (GifImageView) dialog.findViewById(AppResources.Ids.gif_image);
		dialogGif.setImageResource(AppResources.DrawableIds.quick_look_gif);
		ImageView buttonImage = (ImageView) dialog.findViewById(AppResources.Ids.top_image);
		LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) buttonImage.getLayoutParams();
		// The top image keeps the template's top rectangle in design units, converted to pixels
		// with the same ratio.
		buttonParams.width = (int) (PageTemplate.dialogTopRect.width() * ratio);
		buttonParams.height = (int) (PageTemplate.dialogTopRect.height() * ratio);
		buttonParams.topMargin = (int) (PageTemplate.dialogTopRect.top * ratio);

		TextView welcomeText = (TextView) dialog.findViewById(AppResources.Ids.welcome_text);
		LinearLayout.LayoutParams paramsForText = (LinearLayout.LayoutParams) welcomeText.getLayoutParams();
		paramsForText.topMargin = DeviceUtils.dipToPixels(this, isCompactVariant ? 0f : 10f);
		paramsForText.leftMargin = DeviceUtils.dipToPixels(this, 5f);
		paramsForText.rightMargin = DeviceUtils.dipToPixels(this, 5f);
		paramsForText.width = layoutParams.width - DeviceUtils.dipToPixels(this, 10f);
		// The welcome text fills the gap between the bottom of the top rectangle and the top of
		// the bottom rectangle, scaled by ratio.
		paramsForText.height = (int) ((PageTemplate.dialogBottomRect.top - PageTemplate.dialogTopRect.top - PageTemplate.dialogTopRect.height()) * ratio);
		welcomeText.setLayoutParams(paramsForText);
		if (LoginManager2.getInstance().hasUser() && !TextUtils.isEmpty(LoginManager2.getInstance().getUser().firstName)) {
			welcomeText.setText(String.format(getString(AppResources.StringIds.quick_look_welcome_name), LoginManager2.getInstance().getUser().firstName));
		}
		else {
			welcomeText.setText(getString(AppResources.StringIds.quick_look_welcome));
		}

		ImageView skipImage = (ImageView) dialog.findViewById(AppResources.Ids.bottom_image);
		LinearLayout.LayoutParams layoutParamsForCancel = (LinearLayout.LayoutParams) skipImage.getLayoutParams();
		layoutParamsForCancel.width = (int) (PageTemplate.dialogBottomRect.width() * ratio);
		layoutParamsForCancel.height = (int) (PageTemplate.dialogBottomRect.height() * ratio);
		Button cancelButton = (Button) dialog.findViewById(AppResources.Ids.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		TextView skipText = (TextView) dialog.findViewById(AppResources.Ids.skip_text);
		// The underline on the skip text appears only in the non-compact variant. Both variants
		// draw it anti-aliased.
		if (!isCompactVariant) {
			skipText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		}
		skipText.getPaint().setAntiAlias(true);
		skipText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				exitWithNoThanks();
			}
		});

		// The compact variant shows the static images and hides the GIF. The default variant does
		// the opposite.
		dialogGif.setVisibility(isCompactVariant ? View.INVISIBLE : View.VISIBLE);
		buttonImage.setVisibility(isCompactVariant ? View.VISIBLE : View.INVISIBLE);
		skipImage.setVisibility(isCompactVariant ? View.VISIBLE : View.INVISIBLE);
		welcomeText.setTextColor(ContextCompat.getColor(AppContext.getApplication().getApplicationContext(), isCompactVariant ? AppResources.ColorIds.compact_text : AppResources.ColorIds.default_text));
		ViewCompat.setBackgroundTintList(cancelButton, isCompactVariant ? ContextCompat.getColorStateList(this, AppResources.ColorIds.compact_button) : ContextCompat
				.getColorStateList(this, AppResources.ColorIds.default_button));

		// The dialog can be closed only with the cancel button or the skip text. Back and outside
		// touches are ignored.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Showing a dialog on a finishing activity would fail, so it is shown only while the
		// activity is still alive.
		if (!MyDealsListActivity.this.isFinishing()) {
			dialog.show();
		}

		// The window size is set after show() so the window matches the computed width and height
		// without decor padding.
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams windowParams = window.getAttributes();
		windowParams.width = (int) (DeviceUtils.getScreenWidth(this) / 5f * 3.7f);
		windowParams.height = dialogHeight;
		window.setAttributes(windowParams);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu has a single no-thanks item. The -1 is passed through to the helper as is.
		MenuHelper.CommonMenuCreation(menu, AppResources.StringIds.no_thanks, -1);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection returns true. Home acts only for the deals or deeplink groups, and
		// any other item is consumed with no action.
		if (item.getItemId() == AppResources.Ids.menu_no_thanks) {
			exitWithNoThanks();
		} else if (item.getItemId() == android.R.id.home && (DeeplinkUtils.isDeals(MyDealsUpsellManager.getInstance().getGroup()) || DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup()))) {
			onBackPressed();
		}

		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// The promo header flag may have changed while another screen was open. Rebinding lets the
		// adapter add or drop the header row and the position shift.
		if (hasPromoHeader != MyDealsUpsellManager.getInstance().isPromoHeaderEnabled()) {
			hasPromoHeader = MyDealsUpsellManager.getInstance().isPromoHeaderEnabled();
			adapter.notifyDataSetChanged();
		}

		if (!showPromoOnLaunch && dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back from a deal screen unlocks row clicks, which stay locked after the first
		// tap, and rebinds the rows.
		if (adapter != null) {
			adapter.setClickLocked(false);
			adapter.notifyDataSetChanged();
		}

		// In the new-order flow the title inset is negative so the title sits next to the up
		// arrow. Otherwise the normal 16 dp inset is used.
		getToolbar().setContentInsetsRelative(DeviceUtils.dipToPixels(this, isNewOrderFlow() ? -16f : 16f), 0);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(isNewOrderFlow());
		}

		// Reset on each resume, matching openDeal, which clears the same flag before starting a
		// deal screen.
		MyDealsUpsellManager.getInstance().setDealOpened(false);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The dialog GIF is restarted on start and stopped on stop. The header GIF is only stopped
		// here.
		if (dialogGif != null && dialogGif.getDrawable() instanceof GifDrawable) {
			((GifDrawable) dialogGif.getDrawable()).start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (dialogGif != null && dialogGif.getDrawable() instanceof GifDrawable) {
			((GifDrawable) dialogGif.getDrawable()).stop();
		}

		if (headerGif != null && headerGif.getDrawable() instanceof GifDrawable) {
			((GifDrawable) headerGif.getDrawable()).stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// After destroy the adapter is gone. onResume checks for null before using it.
		adapter = null;
		appImageManager = null;
	}

	/*
	Only exit this way if from DRAWER/DEEPLINK using NEW_ORDER
	 */
	@Override
	public void onBackPressed() {
		// The back key does nothing outside the new-order flow. In that flow it leaves through the
		// same no-thanks path as the menu item.
		if (isNewOrderFlow()) {
			exitWithNoThanks();
		}
	}

	/**
	 * Closes any open promo dialog, resets the upload controller, and lets the navigator leave My
	 * Deals.
	 */
	private void exitWithNoThanks() {
		if (dialog != null) {
			dialog.cancel();
		}

		UploadController.sharedController().reset();
		AppNavigator.myDealsNoThanks(this);
		if (!DeeplinkUtils.isFromDrawer(MyDealsUpsellManager.getInstance().getGroup())) {
			DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup());
		}
	}

	/**
	 * Fire-and-forget report of a list choice. The result is only logged and never changes the UI,
	 * so failures are silent apart from a debug log line.
	 */
	public static void postMyDealChoice(String dealChoice, String uid) {
		DeeplinkUtils dealGroup = MyDealsUpsellManager.getInstance().getGroup();
		// The entry label checks drawer first, then deeplink, then falls back to mydeals.
		String entry_ui = DeeplinkUtils.isFromDrawer(dealGroup) ? "drawer" : DeeplinkUtils.isFromDeeplink(dealGroup) ? "pcu_deeplink" : "mydeals";

		RetrofitManager.request(RetrofitManager.getService(FPApiStores.class).trackingMyDealsListChoice(dealChoice, uid, entry_ui, MyDealsUpsellManager.getInstance().getStoredOrderId()), new ApiCallback() {

			@Override
			public void onSuccess(Object data) {
				handleResponse((JSONObject) data);
			}

			public void handleResponse(JSONObject jsonObject) {
				Log.d("MyDeals Tracking", "SUCCESS");
			}

			@Override
			public void onFailure(String msg) {
				Log.d("MyDeals Tracking", "FAILED" + msg);
			}

			@Override
			public void onFinish() {

			}
		});
	}

	/**
	 * Builds the analytics payload from the entry label, the stored order id, the product type
	 * name and the SKU, then sends it as a My_Deals item event.
	 */
	public void trackMyDealsEvent(TrackingManager.EventType event, String product, String productId) {
		DeeplinkUtils dealGroup = MyDealsUpsellManager.getInstance().getGroup();
		// Only two labels exist here, so a deeplink entry is reported as mydeals_after_pcu.
		String entry_ui = DeeplinkUtils.isFromDrawer(dealGroup) ? "mydeals_drawer" : "mydeals_after_pcu";

		String itemAnalyticInfo = TrackingManager.getInstance().buildOrderInfo(entry_ui, MyDealsUpsellManager.getInstance().getStoredOrderId(), product, productId);
		TrackingManager.getInstance().trackItemEvent(event, TrackingManager.TrackingSource.My_Deals, itemAnalyticInfo, null);
	}

	/**
	 * If there is a view at position 0, the data begins at position 1.
	 *
	 * @param position
	 * @return data position
	 */
	public int toDataPosition(int position) {
		// Shifts by one when a header row occupies position 0. For example, with a header, adapter
		// position 3 becomes data index 2, and the header itself maps to -1.
		return (hasPromoHeader || hasBannerHeader) ? position - 1 : position;
	}

	/**
	 * Receives the clicked view and the data position (header already subtracted), not the adapter
	 * position.
	 */
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	/**
	 * Binds two row types: an optional header at position 0 and one product row per offer. Product
	 * rows render asynchronously loaded images into template frames and remember the result in the
	 * manager's shared cache.
	 */
	public static class MyDealsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public final static int TYPE_HEADER = 0;
		public final static int TYPE_BODY = 1;

		private ArrayList<UpsellProductFactory.UpsellOffer> items;
		private OnItemClickListener clickListener;
		private Context context;
		private MyDealsListActivity activity;
		/**
		 * Shared cache owned by the upsell manager and keyed by SKU. Values are CachedItemState
		 * objects, and a hit lets bind skip all image loading.
		 */
		private androidx.collection.LruCache<String, Object> itemStates = MyDealsUpsellManager.getInstance().getUpsellCache();
		/**
		 * Turned on by the first row tap and off again in the activity's onResume, so taps that
		 * arrive while a deal screen is opening are dropped.
		 */
		private boolean clickLocked = false;

		/**
		 * The context must be a MyDealsListActivity, because the adapter reads that activity's
		 * fields and calls its methods.
		 */
		public MyDealsAdapter(Context context, ArrayList<UpsellProductFactory.UpsellOffer> data) {
			this.context = context;
			this.activity = (MyDealsListActivity) context;
			this.items = data;
		}

		public void setClickLocked(boolean locked) {
			clickLocked = locked;
		}

		public void setClickListener(OnItemClickListener onItemClickListener) {
			clickListener = onItemClickListener;
		}

		/**
		 * Everything needed to redraw a product row without reloading. Banner-style products fill
		 * template, matrix and bitmap or previewBitmap. Photo products fill the edit helper,
		 * bitmap, crop rectangle and scaled corners.
		 */
		public static class CachedItemState {
			public PageTemplate template;
			public FrameLayout.LayoutParams layoutParams;
			public MDPhotoEditHelper editHelper;
			public Bitmap bitmap;
			public RectF cropRect;
			public float[] cornerValues;

			public Matrix matrix;
			public Bitmap previewBitmap;

			public CachedItemState(PageTemplate template, FrameLayout.LayoutParams params) {
				this.template = template;
				this.layoutParams = params;
			}

			public CachedItemState(PageTemplate template, FrameLayout.LayoutParams params, MDPhotoEditHelper photoHelper, Bitmap bitmap, RectF cropRect, float[] cornerValues) {
				this.template = template;
				this.layoutParams = params;
				this.editHelper = photoHelper;
				this.bitmap = bitmap;
				this.cropRect = cropRect;
				this.cornerValues = cornerValues;
			}

			public CachedItemState() {
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The header flags are checked again here as well as in getItemViewType, so a header
			// view type is never inflated once both flags are off.
			if (viewType == TYPE_HEADER && (activity.hasPromoHeader || activity.hasBannerHeader)) {
				return new HeaderViewHolder(LayoutInflater.from(context).inflate(AppResources.LayoutIds.item_my_deals_header, parent, false));
			}
			else {
				return new PhotoViewHolder(LayoutInflater.from(context).inflate(AppResources.LayoutIds.item_my_deals, parent, false));
			}
		}

		@Override
		public int getItemViewType(int position) {
			// Only position 0 can be a header, and only while at least one header flag is set.
			if (position == 0 && (activity.hasPromoHeader || activity.hasBannerHeader)) {
				return TYPE_HEADER;
			}
			else {
				return TYPE_BODY;
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			// Header binding sizes views from the template's header rectangle times the holder's
			// scale factor. It then chooses the banner, compact or GIF layout.
			if (getItemViewType(position) == TYPE_HEADER) {
				final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerHolder.actionContainer.getLayoutParams();
				params.height = (int) (PageTemplate.headerRect.top * headerHolder.scale);
				headerHolder.actionContainer.setLayoutParams(params);

				if (LoginManager2.getInstance().hasUser() && !TextUtils.isEmpty(LoginManager2.getInstance().getUser().firstName)) {
					headerHolder.welcomeText.setVisibility(View.VISIBLE);
					headerHolder.welcomeText.setText(String.format(activity.getString(AppResources.StringIds.header_welcome_name), LoginManager2.getInstance().getUser().firstName));
				}
				else {
					headerHolder.welcomeText.setVisibility(View.INVISIBLE);
				}

				LinearLayout.LayoutParams background_params = (LinearLayout.LayoutParams) headerHolder.backgroundImage.getLayoutParams();
				background_params.width = (int) (PageTemplate.headerRect.width() * headerHolder.scale);
				background_params.height = (int) (PageTemplate.headerRect.height() * headerHolder.scale);
				headerHolder.backgroundImage.setLayoutParams(background_params);

				headerHolder.actionText.getPaint().setAntiAlias(true);
				headerHolder.actionText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.exitWithNoThanks();
					}
				});

				// Banner mode collapses the content area to zero height until the banner arrives,
				// so no empty gap shows. A null banner keeps it at zero.
				if (activity.hasBannerHeader) {
					final ViewGroup.LayoutParams bannerParams = headerHolder.contentContainer.getLayoutParams();
					bannerParams.height = 0;

					headerHolder.contentContainer.setLayoutParams(bannerParams);
					headerHolder.bottomContainer.setVisibility(View.GONE);
					headerHolder.headerGifView.setVisibility(View.GONE);
					headerHolder.divider.setVisibility(View.GONE);
					BannerLoader.getInstance().loadBannerInto(MyDealsUpsellManager.getInstance().getCacheKey(), headerHolder.decorImage, new BannerLoader.BannerListener() {
						@Override
						public void onLoadingCompleted(final String imageUri, final View view, final Bitmap loadedImage) {
							if (loadedImage != null) {
								int displayWidth = DeviceUtils.getScreenWidth(activity);
								ViewGroup.LayoutParams dividerParams = headerHolder.divider.getLayoutParams();
								// For a 1080 px screen the divider becomes (int)(1080 * 6 / 11) +
								// 1 = 589 + 1 = 590 px.
								dividerParams.width = (int) (((float) displayWidth) * 6f / 11f) + 1;
								headerHolder.divider.setLayoutParams(dividerParams);

								bannerParams.width = displayWidth;
								// The banner fills the screen width and keeps its aspect. For
								// example, a 1200x400 banner on a 1080 px screen gets height 1080
								// * 400 / 1200 = 360 px.
								bannerParams.height = (int) (bannerParams.width * (((float) loadedImage.getHeight()) / loadedImage.getWidth()));
								headerHolder.contentContainer.setLayoutParams(bannerParams);

								headerHolder.decorImage.setImageBitmap(loadedImage);
								headerHolder.decorImage.setScaleType(ImageView.ScaleType.FIT_XY);
							}
							else {
								bannerParams.height = 0;
								headerHolder.contentContainer.setLayoutParams(bannerParams);
							}
						}
					});
				}
				else {
					headerHolder.decorImage.setVisibility(View.GONE);
					headerHolder.divider.setVisibility(View.VISIBLE);

					// The compact header is shorter than the default 732-unit design. With scale ≈
					// 0.671 (1080 px screen) it is rint(732 * 0.671 * 0.65) = 319 px on phones and
					// 245 px at the 0.5 tablet ratio.
					if (activity.isCompactVariant) {
						RecyclerView.LayoutParams rootParams = (RecyclerView.LayoutParams) headerHolder.rootView.getLayoutParams();
						float ratio = DeviceUtils.isPossibleTabletDevice(AppContext.getApplication()) ? 0.5f : 0.65f;
						rootParams.height = (int) Math.rint(732f * headerHolder.scale * ratio);
						headerHolder.headerGifView.setVisibility(View.GONE);
						// This changes the action container params object that was already applied
						// above with the template-based height.
						params.height = (int) (DeviceUtils.dipToPixels(activity, 30f) * headerHolder.scale);
						headerHolder.bottomContainer.setVisibility(View.VISIBLE);
						headerHolder.backgroundImage.setVisibility(View.VISIBLE);
						headerHolder.welcomeText.setVisibility(View.GONE);
						headerHolder.actionContainer.setVisibility(View.VISIBLE);
						headerHolder.actionText.setVisibility(View.VISIBLE);
						headerHolder.welcomeText.setTextColor(ContextCompat.getColor(AppContext.getApplication().getApplicationContext(), AppResources.ColorIds.compact_text));
					}
					else {
						headerHolder.headerGifView.setVisibility(View.VISIBLE);
						headerHolder.backgroundImage.setVisibility(View.INVISIBLE);
						headerHolder.welcomeText.setTextColor(ContextCompat.getColor(AppContext.getApplication(), AppResources.ColorIds.default_text));
						headerHolder.headerGifView.setImageResource(AppResources.DrawableIds.header_gif);
					}
				}
			}
			else {
				// Body binding has three stages. First it picks a source photo, then draws the
				// preview from cache, from a fresh load or from a placeholder, and last it sets
				// fonts and texts.
				final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
				// The click goes through the data position taken at tap time from the holder's
				// layout position, so it stays right after rows move.
				if (clickListener != null) {
					photoHolder.rootView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (clickLocked) {
								return;
							}

							clickLocked = true;
							clickListener.onItemClick(v, activity.toDataPosition(photoHolder.getLayoutPosition()));
						}
					});
				}

				// Only the first product of each deal drives the preview and the cache key.
				UpsellProductFactory.UpsellOffer deal = items.get(activity.toDataPosition(photoHolder.getLayoutPosition()));
				ProductConfig config = deal.getProducts().get(0);
				String key = config.getSku();
				MDCart.MDCartItem item = null;
				String photoString = null;
				String cacheKey = null;

				// The entry group decides where the photo comes from. "normal" uses the cart,
				// while drawer and deeplink use the manager's photo URL. For any other name,
				// photoString and item stay null.
				switch (activity.entryPoint.getName()) {

					case "normal":
						// Starts from the first cart item and looks for a better match for the
						// product's shape. When no item matches, the first item is kept.
						if (activity.cartItems != null && !activity.cartItems.isEmpty()) {
							item = activity.cartItems.get(0);

							for (MDCart.MDCartItem mdCartItem : activity.cartItems) {
								// Frames and posters take the first item that is not square.
								if (UpsellProductFactory.getInstance().isFrame(key) || UpsellProductFactory.getInstance().isPoster(key)) {
									if (!mdCartItem.isSquareAspect()) {
										item = mdCartItem;
										break;
									}
								}
								else if (UpsellProductFactory.getInstance().isGiftbox(key)) {
									// Giftboxes stop at the first wide item that has 4x6 metadata.
									// Until then a tall item with 4x6 metadata replaces a current
									// item that is not tall.
									if (!mdCartItem.isWideAspect() || mdCartItem.getMergedMeta("4x6") == null) {
										try {
											if (!item.isTallAspect() && mdCartItem.isTallAspect() && mdCartItem.getMergedMeta("4x6") != null) {
												item = mdCartItem;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									else {
										item = mdCartItem;
										break;
									}
								}
								else if (UpsellProductFactory.getInstance().isTshirt(key)
										|| UpsellProductFactory.getInstance().isEasel(key)
										|| UpsellProductFactory.getInstance().isCanvas(key)) {
									if (mdCartItem.isTallAspect()) {
										item = mdCartItem;
										break;
									}
								}
								else if (UpsellProductFactory.getInstance().isTote(key)) {
									// Totes prefer wide photos in the UK region and tall photos
									// elsewhere.
									boolean isMatch = RegionChecks.isUK() ? mdCartItem.isWideAspect() : mdCartItem.isTallAspect();
									if (isMatch) {
										item = mdCartItem;
										break;
									}
								}
							}

							// In cart mode the preview is a local preview and no thumbnail cache
							// key is used.
							photoString = item.getPreview();
							cacheKey = null;
							break;
						}
						// An empty cart falls back to the drawer/deeplink photo
					case "drawer":
					case "deeplink":
						// A new empty cart item carries the face result and edit state for the URL
						// photo.
						item = new MDCart.MDCartItem();
						photoString = MyDealsUpsellManager.getInstance().getPhotoUrl();
						cacheKey = MyDealsUpsellManager.getInstance().buildThumbnailKey(photoString);
						boolean fromCache = false;
						if (!TextUtils.isEmpty(cacheKey)) {
							// The photo is used only when its cached PNG already exists at the
							// user photo path plus ".png".
							String filePath = BannerLoader.getInstance().getUserPhotoDir(cacheKey) + ".png";
							File bannerFile = new File(filePath);
							if (bannerFile.exists()) {
								fromCache = true;
							}
						}

						// Without a cached file, a download into the cache starts and photoString
						// is cleared. This row then takes the template-placeholder path, and a
						// later rebind can find the file.
						if (!fromCache) {
							BannerLoader.getInstance().loadBannerFromUrl(photoString, cacheKey, new ImageSize(1000, 1000), new ImageView(activity), -1, null);
							photoString = null;
						}
						break;
				}

				// Maps the frame drawable's width to the row height. For example, a 900 px wide
				// frame in a 491 px row gives scale ≈ 0.545.
				float scale = photoHolder.scale / (activity.thumbnailWidth);
				Matrix previewMatrix = new Matrix();
				previewMatrix.postScale(scale, scale);

				photoHolder.thumbnail.setScaleType(ImageView.ScaleType.MATRIX);
				photoHolder.thumbnail.setImageMatrix(previewMatrix);

				// Photo-tile products draw up to four cart previews in separate tile views instead
				// of one main photo.
				if (key.equals("phototiles_pca") || key.startsWith("phototiles_pca")) {
					final PageTemplate template = PageTemplate.createTemplate(null, 0, 0, key);
					DeviceUtils.setImageResource(AppContext.getApplication(), photoHolder.thumbnail, template.frameResId);

					// PHOTO_TILE templates have four tiles and the others three. The fourth tile
					// view is made visible only for PHOTO_TILE.
					final int maxPhotosCount = (template.type == PageTemplate.TemplateType.PHOTO_TILE) ? 4 : 3;
					photoHolder.mainPhoto.setVisibility(View.GONE);
					photoHolder.tilePhoto1.setVisibility(View.VISIBLE);
					photoHolder.tilePhoto2.setVisibility(View.VISIBLE);
					photoHolder.tilePhoto3.setVisibility(View.VISIBLE);

					if (template.type == PageTemplate.TemplateType.PHOTO_TILE) {
						photoHolder.tilePhoto4.setVisibility(View.VISIBLE);
					}

					final List<String> previewUrls = new ArrayList<String>();
					final List<MDCart.MDCartItem> previewItems = new ArrayList<MDCart.MDCartItem>();
					// Tiles use cart previews only in "normal" mode. Other entry modes leave the
					// list empty and show the placeholder.
					boolean fromCart = TextUtils.equals(activity.entryPoint.getName(), "normal");
					if (fromCart) {
						if (activity.cartItems != null && activity.cartItems.size() > 0) {
							for (MDCart.MDCartItem cartItem : activity.cartItems) {
								if (!TextUtils.isEmpty(cartItem.getPreview())) {
									previewUrls.add(cartItem.getPreview());
									previewItems.add(cartItem);
								}
							}
						}
					}
					else {
						previewUrls.clear();
					}

					if (previewUrls.size() > 0) {
						final CustomPhotoView[] photographs = {photoHolder.tilePhoto1, photoHolder.tilePhoto2, photoHolder.tilePhoto3, photoHolder.tilePhoto4};
						// Loads at most maxPhotosCount previews. Each loaded bitmap goes to the
						// tile at its own index.
						for (int i = 0; i < previewUrls.size() && i < maxPhotosCount; i++) {
							final MDCart.MDCartItem tileItem = previewItems.get(i);
							final int tilePosition = i;
							final List<String> finalPreviews = previewUrls;

							BannerLoader.getInstance().loadImageWithOptions(previewUrls.get(i),
									new ImageSize(512, 512),
									activity.imageOptions,
									null,
									new ImageLoadingListener2() {
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											// Tile ratio maps template units to pixels: row height
											// divided by template width.
											float ratio = photoHolder.scale / template.templateWidth;
											bindTilePhoto(loadedImage, ratio, tilePosition, template, tileItem, config, photographs);
											// When the last available preview loads and there are
											// fewer than four, its bitmap is repeated into each
											// remaining slot up to index 3. For example, with two
											// previews, slots 2 and 3 get preview 1's bitmap.
											if (tilePosition == finalPreviews.size() - 1 && finalPreviews.size() < 4) {
												for (int j = tilePosition + 1; j < 4; j++) {
													bindTilePhoto(loadedImage, ratio, j, template, tileItem, config, photographs);
												}
											}
										}
									}
							);
						}
					}
					else {
						// A template placeholder above 0 wins over the default tiles preview
						// drawable.
						if (template.placeholderResId > 0) {
							photoHolder.thumbnail.setImageResource(template.placeholderResId);
						}
						else {
							photoHolder.thumbnail.setImageResource(AppResources.DrawableIds.default_tiles_preview);
						}

						photoHolder.progressBar.setVisibility(View.GONE);
					}

					// A flagged deal with a configuration string loads that string as a badge
					// image. The badge stays hidden until it has loaded.
					if (deal.isFlagged() && !TextUtils.isEmpty(deal.getConfiguration())) {
						photoHolder.badge.setVisibility(View.GONE);
						final UpsellProductFactory.UpsellOffer finalDeal = deal;
						BannerLoader.getInstance().loadBannerAuto(deal.getConfiguration(), new ImageSize(512, 512), new BannerLoader.BannerListener() {
							@Override
							public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									int width = loadedImage.getWidth();
									int height = loadedImage.getHeight();
									// The badge is 30% of the row height wide and keeps the
									// image's aspect. For example, 491 * 0.3 = 147 px wide, and a
									// 200x100 image gives (int)(147 * 0.5) = 73 px tall.
									int badgeWidth = (int) (photoHolder.scale * 0.3f);
									photoHolder.badge.setImageBitmap(loadedImage);

									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(badgeWidth, (int) (badgeWidth * (((float) height) / width)));
									params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									photoHolder.badge.setScaleType(ImageView.ScaleType.FIT_XY);
									photoHolder.badge.setLayoutParams(params);

									// The badge appears at once only when the progress bar is not
									// visible. Otherwise the listener below shows it when the bar
									// hides and hides it while the bar shows.
									if (photoHolder.progressBar.getVisibility() != View.VISIBLE) {
										photoHolder.badge.setVisibility(View.VISIBLE);
									}

									if (finalDeal.isFlagged() && !TextUtils.isEmpty(finalDeal.getConfiguration())) {
										photoHolder.progressBar.setVisibilityChangeListener(new VisibilityWatchableProgressBar.VisibilityChangeListener() {
											@Override
											public void onVisibilityChanged(View changedView, int visibility) {
												if (visibility != View.VISIBLE) {
													photoHolder.badge.setVisibility(View.VISIBLE);
												}
												else {
													photoHolder.badge.setVisibility(View.GONE);
												}
											}
										});
									}
								}
								else {
									photoHolder.badge.setImageBitmap(null);
								}
							}
						});
					}
					else {
						// Rows without a badge drop any listener left from an earlier bind of this
						// recycled holder.
						photoHolder.progressBar.setVisibilityChangeListener(null);
						photoHolder.badge.setVisibility(View.GONE);
					}
				}
				else {
					// Single-photo products hide the tile views and use the main photo view.
					photoHolder.mainPhoto.setVisibility(View.VISIBLE);
					photoHolder.tilePhoto1.setVisibility(View.GONE);
					photoHolder.tilePhoto2.setVisibility(View.GONE);
					photoHolder.tilePhoto3.setVisibility(View.GONE);
					photoHolder.tilePhoto4.setVisibility(View.GONE);

					if (deal.isFlagged() && !TextUtils.isEmpty(deal.getConfiguration())) {
						photoHolder.badge.setVisibility(View.GONE);
						final UpsellProductFactory.UpsellOffer finalDeal = deal;
						BannerLoader.getInstance().loadBannerAuto(deal.getConfiguration(), new ImageSize(512, 512), new BannerLoader.BannerListener() {
							@Override
							public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									int width = loadedImage.getWidth();
									int height = loadedImage.getHeight();
									int badgeWidth = (int) (photoHolder.scale * 0.3f);
									photoHolder.badge.setImageBitmap(loadedImage);

									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(badgeWidth, (int) (badgeWidth * (((float) height) / width)));
									params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									photoHolder.badge.setScaleType(ImageView.ScaleType.FIT_XY);
									photoHolder.badge.setLayoutParams(params);

									if (photoHolder.progressBar.getVisibility() != View.VISIBLE) {
										photoHolder.badge.setVisibility(View.VISIBLE);
									}

									if (finalDeal.isFlagged() && !TextUtils.isEmpty(finalDeal.getConfiguration())) {
										photoHolder.progressBar.setVisibilityChangeListener(new VisibilityWatchableProgressBar.VisibilityChangeListener() {
											@Override
											public void onVisibilityChanged(View changedView, int visibility) {
												if (visibility != View.VISIBLE) {
													photoHolder.badge.setVisibility(View.VISIBLE);
												}
												else {
													photoHolder.badge.setVisibility(View.GONE);
												}
											}
										});
									}
								}
								else {
									photoHolder.badge.setImageBitmap(null);
								}
							}
						});
					}
					else {
						photoHolder.progressBar.setVisibilityChangeListener(null);
						photoHolder.badge.setVisibility(View.GONE);
					}

					// A cache hit rebuilds the row from the stored template, bitmaps and helper.
					// Nothing is loaded and the progress bar is hidden.
					CachedItemState state = (CachedItemState) itemStates.get(key);
					if (state != null) {
						PageTemplate nTemplate = state.template;
						FrameLayout.LayoutParams layoutParams = state.layoutParams;
						Matrix matrix = state.matrix;
						Bitmap bitmap = state.bitmap;
						Bitmap previewBitmap = state.previewBitmap;
						MDPhotoEditHelper photoHelper = state.editHelper;
						RectF cropRect = state.cropRect;
						float[] cornerValues = state.cornerValues;
						final CustomPhotoView mainPhoto = photoHolder.mainPhoto;

						DeviceUtils.setImageResource(AppContext.getApplication(), photoHolder.thumbnail, nTemplate.frameResId);

						// Giftbox entries restore the photo in frame mode. Tall cart items also
						// get the rotated matrix, as on first load.
						if (nTemplate.type.getName().startsWith(ProductType.GIFTBOX.getName())) {
							if (layoutParams != null && photoHelper != null) {
								mainPhoto.setLayoutParams(layoutParams);
								mainPhoto.setPhoto(photoHelper, bitmap, cropRect, cornerValues, CustomPhotoView.ViewMode.FRAME_MODE);
								// item comes from the entry-mode switch above and is null when the
								// entry name matched none of its cases.
								if (item.isTallAspect()) {
									MDPhotoEditHelper.MDImageMeta meta = new MDPhotoEditHelper.MDImageMeta(photoHelper.getImageMeta());

									Matrix baseMatrix = new Matrix(photoHelper.getMatrix(meta));
									// Rotates -90 degrees about the origin, which moves the image
									// into negative y. Translating down by the layout height
									// brings it back into view.
									baseMatrix.postRotate((float) Math.toDegrees(-Math.PI / 2), 0, 0);
									baseMatrix.postTranslate(0, layoutParams.height);

									mainPhoto.setImageMatrix(baseMatrix);
								}
							}
						}
						else if (nTemplate.type.getName().startsWith("holidaycard") || nTemplate.type.getName().startsWith("gift")) {
							// Holiday card and gift entries show the stored banner bitmap in the
							// frame view and hide the main photo. Without a stored bitmap they
							// show the placeholder.
							if (bitmap != null && matrix != null) {
								photoHolder.thumbnail.setImageBitmap(bitmap);
								photoHolder.thumbnail.setImageMatrix(matrix);
								photoHolder.mainPhoto.setVisibility(View.GONE);
							}
							else {
								photoHolder.thumbnail.setImageResource(nTemplate.placeholderResId);
							}
						}
						else if (nTemplate.type.getName().startsWith(ProductType.DYNAMIC.getName())) {
							// Dynamic entries draw the stored background preview behind the photo,
							// then restore the photo from its helper.
							if (previewBitmap != null && matrix != null) {
								photoHolder.thumbnail.setImageBitmap(previewBitmap);
								photoHolder.thumbnail.setImageMatrix(matrix);
							}
							else {
								photoHolder.thumbnail.setImageResource(nTemplate.placeholderResId);
							}

							if (layoutParams != null) {
								mainPhoto.setLayoutParams(layoutParams);
								mainPhoto.setPhoto(photoHelper, bitmap, cropRect, cornerValues, CustomPhotoView.ViewMode.FRAME_MODE);
							}
						}
						else {
							if (layoutParams != null) {
								mainPhoto.setLayoutParams(layoutParams);
								mainPhoto.setPhoto(photoHelper, bitmap, cropRect, cornerValues, CustomPhotoView.ViewMode.FRAME_MODE);
							}
						}

						photoHolder.progressBar.setVisibility(View.GONE);
						photoHolder.thumbnail.setVisibility(View.VISIBLE);
						photoHolder.thumbnail.setTag(key);
						photoHolder.mainPhoto.setTag(key);
					}
					else {
						// A cache miss clears both images and shows progress. It also tags both
						// views with the SKU, so late callbacks can tell whether the holder now
						// shows another product.
						photoHolder.progressBar.setVisibility(View.VISIBLE);
						photoHolder.mainPhoto.setImageBitmap(null);
						photoHolder.thumbnail.setImageBitmap(null);
						photoHolder.thumbnail.setTag(key);
						photoHolder.mainPhoto.setTag(key);

						// A source photo goes through the full template pipeline. Without one, the
						// template placeholder or banner path further down is used.
						if (photoString != null && !TextUtils.isEmpty(photoString)) {
							final String productKey = key;
							final MDCart.MDCartItem localItem = item;
							final UpsellProductFactory.UpsellOffer cacheDeal = deal;
							final ProductConfig cacheConfig = config;

							// The same ImageSize(1000, 1000) and cache key used in the entry-mode
							// switch, so a file cached there is reused.
							BannerLoader.getInstance().loadBannerFromUrl(photoString, cacheKey, new ImageSize(1000, 1000), new ImageView(activity), -1, new BannerLoader.BannerListener() {
								@Override
								public void onLoadingCompleted(String imageUri, View view, final Bitmap loadedImage) {
									final CustomPhotoView photograph = photoHolder.mainPhoto;

									// The tag check drops results that arrive after the holder was
									// rebound to another SKU.
									if (loadedImage != null && productKey.equals(photograph.getTag())) {
										try {
											// Face detection runs only for URL photos (not
											// "normal" mode) whose item has no face data. The
											// first result is kept in the manager and reused for
											// every later row.
											if (!localItem.hasFace() && !TextUtils.equals(activity.entryPoint.getName(), "normal")) {

												if (MyDealsUpsellManager.getInstance().getFaceResult() == null) {
													MyDealsUpsellManager.getInstance().setFaceResult(FaceDetector.getInstance().detect(loadedImage));
												}

												localItem.applyFaceResult(MyDealsUpsellManager.getInstance().getFaceResult());
											}
										} catch (Exception e) {
											e.printStackTrace();
										}

										PageTemplate template = PageTemplate.createTemplate(loadedImage, 0, 0, productKey);

										// Dynamic deals take the template built from their list
										// item when one exists, otherwise the SKU template.
										if (cacheDeal.getType() == ProductType.DYNAMIC) {
											PageTemplate dynamicValue = PageTemplate.createTemplate(loadedImage, 0, 0, cacheDeal.getListItem());
											if (dynamicValue != null) {
												template = dynamicValue;
											}
										}

										// Template units to pixels: row height divided by template
										// width.
										final float scale = photoHolder.scale / (template.templateWidth);

										// Compute offset
										PointF offset = computeOffset(template, cacheConfig);
										final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
										// The photo box grows by the safe-area offset and moves up
										// and left by half of it, so it stays centred on the
										// template's photo rectangle. For example, photoRect left
										// 100, width 400 and offset.x 40 give width 440 and left
										// 80, both times scale.
										layoutParams.width = (int) ((template.photoRect.width() + offset.x) * scale);
										layoutParams.height = (int) ((template.photoRect.height() + offset.y) * scale);
										layoutParams.leftMargin = (int) ((template.photoRect.left - offset.x / 2) * scale);
										layoutParams.topMargin = (int) ((template.photoRect.top - offset.y / 2) * scale);
										photograph.setLayoutParams(layoutParams);

										// Corner values are scaled into pixels in a new array, so
										// the template's own values stay unchanged.
										final float[] corners = new float[template.corners.length];
										for (int i = 0; i < template.corners.length; i++) {
											corners[i] = template.corners[i] * scale;
										}

										// The mask is the photo box in pixels and becomes the crop
										// rectangle for the edit helpers.
										final float maskWidth = layoutParams.width;
										final float maskHeight = layoutParams.height;
										float baseWidth = loadedImage.getWidth();
										float baseHeight = loadedImage.getHeight();

										photoHolder.progressBar.setVisibility(View.GONE);
										photoHolder.mainPhoto.setVisibility(View.VISIBLE);
										photoHolder.thumbnail.setVisibility(View.VISIBLE);
										photoHolder.thumbnail.setImageResource(template.frameResId);

										// Holiday card and gift templates show the deal picture
										// instead of the user photo. Without a picture they show
										// the placeholder and cache nothing.
										if (template.type.getName().startsWith("holidaycard") || template.type.getName().startsWith("gift")) {
											if (TextUtils.isEmpty(cacheDeal.getPicture())) {
												photoHolder.thumbnail.setImageResource(template.placeholderResId);
											}
											else {
												// While the picture loads, progress shows and both
												// image views are hidden.
												photoHolder.progressBar.setVisibility(View.VISIBLE);
												photoHolder.mainPhoto.setVisibility(View.INVISIBLE);
												photoHolder.thumbnail.setVisibility(View.INVISIBLE);
												final PageTemplate pcuTemplate = template;

												// Call banner loader again with passed in parameters.
												BannerLoader.getInstance().loadBanner(cacheDeal.getPicture(), new ImageSize(1500, 500), new ImageView(activity), template.frameResId, new BannerLoader.BannerListener() {
													@Override
													public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
														photoHolder.progressBar.setVisibility(View.GONE);
														photoHolder.thumbnail.setVisibility(View.VISIBLE);

														if (loadedImage != null && productKey.equals(photoHolder.thumbnail.getTag())) {
															// Stretches the picture into a square whose side is
															// the row height. For example, a 1500x500 image
															// scaled by 491/1500 and 491/500 becomes 491x491.
															Matrix matrix = new Matrix();
															matrix.postScale(photoHolder.scale / loadedImage.getWidth(), photoHolder.scale / loadedImage.getHeight());

															photoHolder.thumbnail.setImageMatrix(matrix);
															photoHolder.thumbnail.setImageBitmap(loadedImage);

															// Any old entry for this SKU is removed before the
															// new state is stored.
															CachedItemState state = new CachedItemState(pcuTemplate, layoutParams);
															itemStates.remove(productKey);
															itemStates.put(productKey, state);
															state.matrix = matrix;
															state.bitmap = loadedImage;
														}
													}
												});
											}
										}
										else if (template.type.getName().startsWith("photobook")) {
											// Create photo helper
											MDPhotoEditHelper photoHelper = localItem.initEditHelperWithSizes(cacheConfig.getSizeText(), new SizeF(StringUtils.stringToFloat(
													cacheConfig.getWidth()), StringUtils.stringToFloat(cacheConfig.getHeight())), new SizeF(maskWidth,
													maskHeight),
													new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()),
													false);

											// Set image to preview
											photograph.setPhoto(photoHelper, loadedImage, new RectF(0, 0, maskWidth, maskHeight), corners, CustomPhotoView.ViewMode
													.FRAME_MODE);
											// Photobooks size the helper from the product's
											// physical width and height, parsed from strings, and
											// store the full photo state for later binds.
											CachedItemState state = new CachedItemState(template, layoutParams, photoHelper, loadedImage, new RectF(0, 0, maskWidth, maskHeight), corners);
											itemStates.put(productKey, state);
										}
										else if (template.type.getName().startsWith(ProductType.GIFTBOX.getName())) {
											// Create photo helper
											MDPhotoEditHelper photoHelper = new DefaultPhotoEditHelper(cacheConfig.getSizeText(),
													4.0f, 6.0f, localItem.isTallAspect() ? new SizeF(maskHeight, maskWidth) : new SizeF(maskWidth, maskHeight),
													new RectF(0, 0, 0, 0),
													new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()));

											// The giftbox helper uses a fixed 4 by 6 size, and
											// tall items swap the mask sides. Saved "4x6" metadata
											// on the item, when present, is applied and refreshed
											// before drawing.
											MDPhotoEditHelper.MDImageMeta refMeta = localItem.getMergedMeta("4x6");

											if (refMeta != null) {
												photoHelper.applyMeta(refMeta);
												photoHelper.refresh();
											}

											photograph.setPhoto(photoHelper, loadedImage, new RectF(0, 0, maskWidth, maskHeight), corners, CustomPhotoView.ViewMode
													.FRAME_MODE);

											// The same rotate-and-translate as the cached path,
											// using maskHeight here in place of
											// layoutParams.height.
											if (localItem.isTallAspect()) {
												MDPhotoEditHelper.MDImageMeta meta = new MDPhotoEditHelper.MDImageMeta(photoHelper.getImageMeta());

												Matrix baseMatrix = new Matrix(photoHelper.getMatrix(meta));
												baseMatrix.postRotate((float) Math.toDegrees(-Math.PI / 2), 0, 0);
												baseMatrix.postTranslate(0, maskHeight);

												photograph.setImageMatrix(baseMatrix);
											}

											// The unrotated state is cached. The rotation is
											// applied again from the item's aspect when restored.
											CachedItemState state = new CachedItemState(template, layoutParams, photoHelper, loadedImage, new RectF(0, 0, maskWidth,
													maskHeight), corners);
											itemStates.put(productKey, state);
										}
										else if (template.type.getName().startsWith(ProductType.DYNAMIC.getName())) {
											// Dynamic templates load a background image first. The
											// photo is placed only after it arrives, and only if
											// the holder still shows this SKU.
											photoHolder.progressBar.setVisibility(View.VISIBLE);
											photoHolder.mainPhoto.setVisibility(View.GONE);
											photoHolder.thumbnail.setVisibility(View.GONE);
											final PageTemplate pcuTemplate = template;

											// Call banner loader again with passed in parameters.
											BannerLoader.getInstance().loadBanner(template.photoBackgroundUrl, new ImageSize(800, 800), photoHolder.thumbnail, template.placeholderResId, new BannerLoader.BannerListener() {
												@Override
												public void onLoadingCompleted(String imageUri, View view, Bitmap previewImage) {
													photoHolder.progressBar.setVisibility(View.GONE);
													photoHolder.mainPhoto.setVisibility(View.VISIBLE);

													photoHolder.thumbnail.setVisibility(View.VISIBLE);
													// previewImage is the background, while loadedImage
													// from the outer callback stays the user photo
													// placed in the mask.
													if (previewImage != null && productKey.equals(photoHolder.thumbnail.getTag())) {
														Matrix matrix = new Matrix();
														matrix.postScale(photoHolder.scale / previewImage.getWidth(), photoHolder.scale / previewImage.getHeight());
														photoHolder.thumbnail.setImageMatrix(matrix);
														photoHolder.thumbnail.setImageBitmap(previewImage);

														final DealListItem listItem = cacheDeal.getListItem();
														// Without list items the background stays but no
														// photo is placed or cached.
														if (listItem != null && listItem.getItems() != null && !listItem.getItems().isEmpty()) {
															MDPhotoEditHelper photoHelper;
															// A list with exactly two items sizes the helper
															// from the product's width and height. Other counts
															// use the mask size for both sizes.
															if (cacheDeal.getListItem().getItems().size() == 2) {
																photoHelper = localItem.initEditHelperWithFloats(cacheConfig.getSizeText(), StringUtils.stringToFloat(
																		cacheConfig.getWidth()), StringUtils.stringToFloat(cacheConfig.getHeight()), new SizeF(maskWidth,
																		maskHeight), new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage
																		.getHeight()), false);
															}
															else {
																photoHelper = localItem.initEditHelperWithSizes(cacheConfig.getSizeText(), new SizeF(maskWidth,
																		maskHeight), new SizeF(maskWidth, maskHeight),
																		new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()),
																		false);
															}

															photograph.setPhoto(photoHelper, loadedImage, new RectF(0, 0, maskWidth, maskHeight), corners,
																	CustomPhotoView.ViewMode.FRAME_MODE);

															// Both the background matrix and bitmap are cached,
															// so a rebind can redraw the row without loading.
															CachedItemState state = new CachedItemState(pcuTemplate, layoutParams, photoHelper, loadedImage, new RectF(0, 0, maskWidth, maskHeight), corners);
															state.matrix = matrix;
															state.previewBitmap = previewImage;
															itemStates.remove(productKey);
															itemStates.put(productKey, state);
														}
													}
												}
											});
										}
										else {
											MDPhotoEditHelper photoHelper;

											// Frames use a default helper with the product's
											// physical size. Saved metadata under the default
											// cache prefix is applied when present, and its errors
											// are only printed.
											if (template.type.getName().startsWith(ProductType.FRAME.getName())) {
												photoHelper = new DefaultPhotoEditHelper(cacheConfig.getSizeText(),
														StringUtils.stringToFloat(cacheConfig.getWidth()), StringUtils.stringToFloat(cacheConfig.getHeight()),
														new SizeF(maskWidth, maskHeight),
														new RectF(0, 0, 0, 0),
														new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()));
												try {
													MDPhotoEditHelper.MDImageMeta refMeta = localItem.getMergedMeta(MDBaseUpsellFragment.defaultCachePrefix);

													if (refMeta != null) {
														photoHelper.applyMeta(refMeta);
														photoHelper.refresh();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
											else if (template.type.getName().startsWith("canvas")
													|| template.type.getName().startsWith(ProductType.EASEL.getName())
													|| template.type.getName().startsWith(ProductType.TOTE.getName())
													|| template.type.getName().startsWith(ProductType.PILLOW.getName())
													|| template.type.getName().startsWith(ProductType.PLATE.getName())
													|| template.type.getName().startsWith(ProductType.GROCERY.getName())
													|| template.type.getName().startsWith(ProductType.TSHIRT.getName())) {
												// These product families size the helper from the
												// product's physical width and height.
												photoHelper = localItem.initEditHelperWithSizes(cacheConfig.getSizeText(), new SizeF(StringUtils.stringToFloat(cacheConfig.getWidth()),
														StringUtils.stringToFloat(cacheConfig.getHeight())), new SizeF(maskWidth, maskHeight),
														new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()),
														false);
											}
											else if (template.type.getName().startsWith(ProductType.JOURNAL.getName())
													|| template.type.getName().startsWith(ProductType.ORNAMENT.getName())
													|| template.type.getName().startsWith(ProductType.WOODENHEART.getName())
													|| template.type.getName().startsWith(ProductType.MUG.getName())
													|| template.type.getName().startsWith(ProductType.MAGNET.getName())) {
												// These product families pass the mask size as both
												// the product and mask size.
												photoHelper = localItem.initEditHelperWithSizes(cacheConfig.getSizeText(), new SizeF(maskWidth,
														maskHeight), new SizeF(maskWidth, maskHeight),
														new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()),
														false);
											}
											else {
												// Any other template uses the float-based
												// initialiser with the product's width and height.
												photoHelper = localItem.initEditHelperWithFloats(cacheConfig.getSizeText(), StringUtils.stringToFloat(cacheConfig.getWidth()),
														StringUtils.stringToFloat(cacheConfig.getHeight()), new SizeF(maskWidth,
																maskHeight),
														new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()),
														false);
											}

											photograph.setPhoto(photoHelper, loadedImage, new RectF(0, 0, maskWidth, maskHeight), corners, CustomPhotoView.ViewMode
													.FRAME_MODE);

											CachedItemState state = new CachedItemState(template, layoutParams, photoHelper, loadedImage, new RectF(0, 0, maskWidth, maskHeight), corners);
											itemStates.put(productKey, state);
										}
									}
								}
							});
						}
						else {
							// Without a source photo the row shows a template preview. It is built
							// without a bitmap, and dynamic deals use their list item template
							// when one exists.
							final PageTemplate pcuTemplate = resolveTemplate(key, deal);
							// With no template the row shows the default preview and returns. That
							// return also skips the typeface binding at the end of this method.
							if (pcuTemplate == null) {
								photoHolder.thumbnail.setImageResource(AppResources.DrawableIds.default_preview);
								photoHolder.progressBar.setVisibility(View.GONE);
								// The title, subtitle, price and shipping texts are set before
								// returning.
								photoHolder.titleText.setText(deal.getItemTitle());
								photoHolder.descriptionText.setText(deal.getSubtitle());
								photoHolder.detailText.setText(deal.getPrice());
								photoHolder.priceText.setText(deal.getShipping());
								return;
							}

							// Holiday card and gift templates show the deal picture when it has
							// one, otherwise the template placeholder.
							if (pcuTemplate.type.getName().startsWith("holidaycard") || pcuTemplate.type.getName().startsWith("gift")) {
								if (TextUtils.isEmpty(deal.getPicture())) {
									photoHolder.progressBar.setVisibility(View.GONE);
									photoHolder.mainPhoto.setVisibility(View.VISIBLE);
									photoHolder.thumbnail.setVisibility(View.VISIBLE);
									photoHolder.thumbnail.setImageResource(pcuTemplate.placeholderResId);
								}
								else {
									final String productKey = key;
									// The banner loads straight into the thumbnail with a default
									// banner fallback. The cached state has no layout params, so a
									// rebind shows only the picture.
									BannerLoader.getInstance().loadBanner(deal.getPicture(), new ImageSize(1500, 500), photoHolder.thumbnail, AppResources.DrawableIds.default_banner,
											new BannerLoader.BannerListener() {
												@Override
												public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
													if (loadedImage != null && productKey.equals(photoHolder.thumbnail.getTag())) {
														photoHolder.mainPhoto.setVisibility(View.VISIBLE);
														photoHolder.progressBar.setVisibility(View.GONE);
														photoHolder.thumbnail.setVisibility(View.VISIBLE);
														Matrix matrix = new Matrix();
														matrix.postScale(photoHolder.scale / loadedImage.getWidth(), photoHolder.scale / loadedImage.getHeight());
														photoHolder.thumbnail.setImageMatrix(matrix);
														photoHolder.thumbnail.setImageBitmap(loadedImage);

														// Uses the same square stretch as the other picture
														// loads and stores the state under the SKU.
														CachedItemState itemState = new CachedItemState(pcuTemplate, null);
														itemState.matrix = matrix;
														itemState.bitmap = loadedImage;
														itemStates.remove(productKey);
														itemStates.put(productKey, itemState);
													}
												}
											});
								}
							}
							else if (pcuTemplate.type.getName().startsWith(ProductType.DYNAMIC.getName())) {
								// Dynamic templates with no background URL show their placeholder,
								// or the default preview when the placeholder id is not above 0.
								if (TextUtils.isEmpty(pcuTemplate.backgroundUrl)) {
									if (pcuTemplate.placeholderResId > 0) {
										photoHolder.thumbnail.setImageResource(pcuTemplate.placeholderResId);
									}
									else {
										photoHolder.thumbnail.setImageResource(AppResources.DrawableIds.default_preview);
									}

									photoHolder.progressBar.setVisibility(View.GONE);
								}
								else {
									// Both views stay hidden until the background arrives. The
									// callback makes them visible again whether or not the load
									// succeeded.
									photoHolder.mainPhoto.setVisibility(View.GONE);
									photoHolder.thumbnail.setVisibility(View.GONE);
									final String productKey = key;

									// Call banner loader again with passed in parameters.
									BannerLoader.getInstance().loadBanner(pcuTemplate.backgroundUrl, new ImageSize(800, 800), photoHolder.thumbnail, pcuTemplate.placeholderResId, new BannerLoader.BannerListener() {
										@Override
										public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
											photoHolder.progressBar.setVisibility(View.GONE);
											photoHolder.mainPhoto.setVisibility(View.VISIBLE);
											photoHolder.thumbnail.setVisibility(View.VISIBLE);
											if (loadedImage != null && productKey.equals(photoHolder.thumbnail.getTag())) {
												Matrix matrix = new Matrix();
												matrix.postScale(photoHolder.scale / loadedImage.getWidth(), photoHolder.scale / loadedImage.getHeight());
												photoHolder.thumbnail.setImageMatrix(matrix);
												photoHolder.thumbnail.setImageBitmap(loadedImage);

												// Stored as previewBitmap, the field the cached
												// dynamic path reads.
												CachedItemState state = new CachedItemState(pcuTemplate, null);
												state.matrix = matrix;
												state.previewBitmap = loadedImage;
												itemStates.remove(productKey);
												itemStates.put(productKey, state);
											}
										}
									});
								}
							}
							else {
								// All other templates without a source photo show a static
								// placeholder with no progress.
								if (pcuTemplate.placeholderResId > 0) {
									photoHolder.thumbnail.setImageResource(pcuTemplate.placeholderResId);
								}
								else {
									photoHolder.thumbnail.setImageResource(AppResources.DrawableIds.default_preview);
								}

								photoHolder.progressBar.setVisibility(View.GONE);
							}
						}
					}
				}

				// Set up typeface
				Typeface boldCondensedFont = Typeface.createFromAsset(AppContext.getApplication().getAssets(), "fonts/Montserrat-Bold.ttf");
				// Fonts are loaded from assets on every body bind and applied to all four text
				// views.
				Typeface condensedFont = Typeface.createFromAsset(AppContext.getApplication().getAssets(), "fonts/Montserrat-Regular.ttf");
				photoHolder.titleText.setTypeface(boldCondensedFont);
				photoHolder.descriptionText.setTypeface(condensedFont);
				photoHolder.detailText.setTypeface(condensedFont);
				photoHolder.priceText.setTypeface(condensedFont);

				// On screens narrower than 600 dp, t-shirt titles get a fixed 110 dp width.
				if (key.startsWith("tshirt_") && DeviceUtils.getScreenWidth((FragmentActivity) context) < DeviceUtils.dipToPixels(AppContext.getApplication(), 600f)) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoHolder.titleText.getLayoutParams();
					params.width = DeviceUtils.dipToPixels(AppContext.getApplication(), 110f);
				}
				photoHolder.titleText.setText(deal.getItemTitle());
				// Title colour follows the activity's compact variant, like the dialog text.
				photoHolder.titleText.setTextColor(ContextCompat.getColor(AppContext.getApplication().getApplicationContext(), activity.isCompactVariant ? AppResources.ColorIds.compact_text : AppResources.ColorIds.default_text));
				photoHolder.descriptionText.setText(deal.getSubtitle());
				photoHolder.detailText.setText(deal.getPrice());
				photoHolder.priceText.setText(deal.getShipping());
			}
		}

		/**
		 * Returns null when the SKU yields no template and the deal is not dynamic, or when the
		 * dynamic list item yields none either. The caller then shows the default preview.
		 */
		private PageTemplate resolveTemplate(String key, UpsellProductFactory.UpsellOffer deal) {
			PageTemplate template = PageTemplate.createTemplate(null, 2, 1, key);
			if (deal != null && deal.getType() == ProductType.DYNAMIC) {
				PageTemplate dynamicValue = PageTemplate.createTemplate(null, 2, 1, deal.getListItem());
				if (dynamicValue != null) {
					template = dynamicValue;
				}
			}

			return template;
		}

		/**
		 * Turns the product's safe-area margins into template units. Each margin is doubled to
		 * cover both sides, then scaled by photoRect size over safe-area size.
		 */
		private PointF computeOffset(PageTemplate template, ProductConfig cacheConfig) {
			float pdfWidth = (float) cacheConfig.getSafeAreaWidth();
			float pdfHeight = (float) cacheConfig.getSafeAreaHeight();
			float xOffset = (float) (cacheConfig.getSafeAreaX() * 2.0);
			float yOffset = (float) (cacheConfig.getSafeAreaY() * 2.0);
			// A zero safe-area width or height gives no offset instead of dividing by zero. For
			// example, safe width 1000, margin x 50 and photoRect width 400 give 400 / 1000 * 100
			// = 40.
			xOffset = pdfWidth == 0 ? 0 : template.photoRect.width() / pdfWidth * xOffset;
			yOffset = pdfHeight == 0 ? 0 : template.photoRect.height() / pdfHeight * yOffset;
			// NaN from the inputs is reset to 0, so layout math never gets NaN.
			if (Float.isNaN(xOffset)) {
				xOffset = 0;
			}
			if (Float.isNaN(yOffset)) {
				yOffset = 0;
			}

			return new PointF(xOffset, yOffset);
		}

		@Override
		public int getItemCount() {
			// One extra row for the header whenever either header flag is on.
			return !activity.hasPromoHeader && !activity.hasBannerHeader ? items.size() : items.size() + 1;
		}

		/**
		 * Lays out one tile from the template's tile rectangle and corner list at the given index,
		 * scaled by ratio. It then gives the tile its own edit helper sized from the product's
		 * physical size and the tile size.
		 */
		private void bindTilePhoto(Bitmap bitmap, float ratio, int position, PageTemplate template, MDCart.MDCartItem tileItem, ProductConfig cacheConfig, CustomPhotoView... photographs) {
			// Set-up frame mask layout
			FrameLayout.LayoutParams tileLayoutParams = (FrameLayout.LayoutParams) photographs[position].getLayoutParams();
			// position indexes both the views array and the template's tile arrays, so it must be
			// below the number of tiles the template defines and below four.
			tileLayoutParams.leftMargin = (int) (template.tileRects[position].left * ratio);
			tileLayoutParams.topMargin = (int) (template.tileRects[position].top * ratio);
			tileLayoutParams.width = (int) (template.tileRects[position].width() * ratio);
			tileLayoutParams.height = (int) (template.tileRects[position].height() * ratio);
			photographs[position].setLayoutParams(tileLayoutParams);

			// Create photo helper
			MDPhotoEditHelper photographHelper = tileItem.initEditHelperWithSizes(cacheConfig.getSizeText(),
					new SizeF(StringUtils.stringToFloat(cacheConfig.getWidth()), StringUtils.stringToFloat(cacheConfig.getHeight())),
					new SizeF(tileLayoutParams.width, tileLayoutParams.height),
					new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()),
					false);

			float[] tileCorners = new float[template.tileCorners[position].length];
			for (int i = 0; i < template.tileCorners[position].length; i++) {
				tileCorners[i] = template.tileCorners[position][i] * ratio;
			}

			// Set image to preview
			photographs[position].setPhoto(photographHelper, bitmap, new RectF(0, 0, tileLayoutParams.width, tileLayoutParams.height), tileCorners, CustomPhotoView.ViewMode.FRAME_MODE);
			// Forces a redraw, since the layout params object was changed in place.
			photographs[position].invalidate();
		}

		/**
		 * Inner class, so it can read the adapter's context and activity fields and register its
		 * GIF view with the activity.
		 */
		public class HeaderViewHolder extends RecyclerView.ViewHolder {

			public GifImageView headerGifView;
			public TextView actionText;
			public LinearLayout actionContainer;
			public TextView welcomeText;
			public ImageView backgroundImage;
			public LinearLayout bottomContainer;
			public View divider;
			public ImageView decorImage;
			public ViewGroup contentContainer;

			View rootView;
			/**
			 * Unitless factor from the 732-unit header design to pixels, so the header is about
			 * 5/11 of the screen width tall.
			 */
			float scale;

			public HeaderViewHolder(View itemView) {
				super(itemView);

				rootView = itemView;
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
				// For a 1080 px screen: 1080 / 11 * 5 = 490.9, / 732 ≈ 0.671, and the row height
				// is rint(732 * 0.671) = 491 px.
				scale = DeviceUtils.getScreenWidth((FragmentActivity) context) / 11f * 5f / 732f;
				params.height = (int) Math.rint(732f * scale);

				backgroundImage = (ImageView) itemView.findViewById(AppResources.Ids.background_image);
				welcomeText = (TextView) itemView.findViewById(AppResources.Ids.welcome_text);
				actionContainer = (LinearLayout) itemView.findViewById(AppResources.Ids.action_container);
				actionText = (TextView) itemView.findViewById(AppResources.Ids.skip_text);
				headerGifView = (GifImageView) itemView.findViewById(AppResources.Ids.gif_image);
				// Each new header holder replaces the activity's reference, which onStop uses to
				// pause the GIF.
				activity.headerGif = headerGifView;
				bottomContainer = (LinearLayout) itemView.findViewById(AppResources.Ids.bottom_container);
				contentContainer = (ViewGroup) itemView.findViewById(AppResources.Ids.banner_container);
				divider = itemView.findViewById(AppResources.Ids.divider);
				decorImage = (ImageView) itemView.findViewById(AppResources.Ids.banner_image);
			}
		}

		/**
		 * Holds the views of one product row. The thumbnail draws the frame or background and
		 * mainPhoto the fitted user photo. The four tile views are used only by photo-tile
		 * products.
		 */
		public class PhotoViewHolder extends RecyclerView.ViewHolder {

			public ImageView thumbnail;
			public CustomPhotoView mainPhoto;
			public CustomPhotoView tilePhoto1;
			public CustomPhotoView tilePhoto2;
			public CustomPhotoView tilePhoto3;
			public CustomPhotoView tilePhoto4;
			public ImageView badge;
			public TextView titleText;
			public TextView descriptionText;
			public TextView detailText;
			public TextView priceText;
			public ImageView cornerImage;
			public VisibilityWatchableProgressBar progressBar;

			View rootView;
			float scale;

			public PhotoViewHolder(View itemView) {
				super(itemView);

				rootView = itemView;
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
				// Unlike the header holder, scale here is the row height in pixels (5/11 of the
				// screen width). Bind code divides it by template or image widths to get scale
				// factors.
				scale = DeviceUtils.getScreenWidth((FragmentActivity) context) / 11f * 5f;
				params.height = (int) scale;

				thumbnail = (ImageView) itemView.findViewById(AppResources.Ids.thumbnail);
				mainPhoto = (CustomPhotoView) itemView.findViewById(AppResources.Ids.main_photo);
				tilePhoto1 = (CustomPhotoView) itemView.findViewById(AppResources.Ids.tile_photo_1);
				tilePhoto2 = (CustomPhotoView) itemView.findViewById(AppResources.Ids.tile_photo_2);
				tilePhoto3 = (CustomPhotoView) itemView.findViewById(AppResources.Ids.tile_photo_3);
				tilePhoto4 = (CustomPhotoView) itemView.findViewById(AppResources.Ids.tile_photo_4);
				badge = (ImageView) itemView.findViewById(AppResources.Ids.badge);
				titleText = (TextView) itemView.findViewById(AppResources.Ids.title_text);
				descriptionText = (TextView) itemView.findViewById(AppResources.Ids.description_text);
				detailText = (TextView) itemView.findViewById(AppResources.Ids.detail_text);
				priceText = (TextView) itemView.findViewById(AppResources.Ids.price_text);
				cornerImage = (ImageView) itemView.findViewById(AppResources.Ids.corner_image);
				progressBar = (VisibilityWatchableProgressBar) itemView.findViewById(AppResources.Ids.progress_bar);
			}
		}
	}
}
