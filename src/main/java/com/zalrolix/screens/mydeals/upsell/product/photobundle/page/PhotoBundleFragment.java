/*
 * Shows a photo bundle product page. It loads a top banner, either an image or a live banner
 * described by JSON, and then, once the photo container has a measured size, builds a PCUView from
 * the "default_template_id" template and item. Picking a photo for a slot copies the current cart
 * item's preview into every slot, and edits to one photo spread to the other slots. Next calls
 * hasSelectedPhotos, which writes counts, finish and image meta into selectedCartItem, locks the
 * controls and registers this fragment as the upsell callback; resetSelection undoes that. The
 * fields selectedCartItem, sizeTemplate, mOrderFinished, mAfterDownloadCart and mOrientation are
 * shared across these steps, and layoutSizeTemplate fills the pageLayouts that setControlsEnabled
 * later toggles.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.page;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.DefaultPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.UpsellNavigator;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.PhotoBundleFactory;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItem;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItemManager;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundlePhoto;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleTemplate;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleTemplate.Orientation;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.TemplateRect;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.TemplateRegistry;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class PhotoBundleFragment extends MDBaseDesignFragment implements MyDealsUpsellManager.UpsellCallback {
	
	protected RelativeLayout mBannerLayout;
	private Button mNext;
	private TextView mAction;
	private ImageView mBannerImage;
	private RelativeLayout mContainerLayout;
	/**
	 * PCUView rebuilt by every buildPhotoLayout call that has a positive size and a template; it
	 * stays null until then, and getViewBitmap dereferences it.
	 */
	private PCUView mView;
	/**
	 * Template looked up in buildPhotoLayout; hasSelectedPhotos and the photo callbacks read it,
	 * so a layout must have run first.
	 */
	private PhotoBundleTemplate mTemplate;
	/**
	 * Product configs from the manager; the first is the default sizeTemplate, and
	 * refreshPurchaseState sums upsell counts over every SKU in this list.
	 */
	private List<UpsellProductFactory.ProductConfig> mAllowedSizes;
	/**
	 * layoutSizeTemplate shrinks the fit-center size to 80% of the available area.
	 */
	final float DEFAULT_SCALE = 0.8f;
	/**
	 * True once the order is committed, by hasSelectedPhotos or by reopening from My Deals with an
	 * existing bundle; while true, refreshButton leaves Next alone and setControlsEnabled keeps
	 * the inputs disabled.
	 */
	private boolean mOrderFinished = false;
	/**
	 * Set by markNeedsRefresh and consumed by the next onResume, which resets the selection once.
	 */
	private boolean mAfterDownloadCart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Clears the manager's callback so it no longer points at this fragment after destruction.
		MyDealsUpsellManager.getInstance().setCallback((MyDealsUpsellManager.UpsellCallback)null);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// mNext is null when onCreateView returned early for a disallowed product, so
		// refreshButton would fail without this guard.
		if( mNext==null )
			return;

		this.refreshButton();

		// The flag is cleared after one reset, so later resumes leave the selection alone.
		if( mAfterDownloadCart )
		{
			this.resetSelection();
			mAfterDownloadCart = false;
		}
	}

	@Override
	public void onPurchaseStateChanged(boolean buysomething) {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the root gets a white background so the page is opaque.
		rootView = inflater.inflate(AppResources.LayoutIds.fragment_photo_bundle,null);
		rootView.setBackgroundColor(Color.WHITE);

		// A disallowed product finishes the activity and returns a bare root without wiring any
		// field, which is why onResume checks mNext.
		if( !isProductAllowed() ) {
			if(getActivity() != null)
				getActivity().finish();
			return rootView;
		}

		mContainerLayout = (RelativeLayout) rootView.findViewById(AppResources.Ids.photo_container);
		mBannerLayout = (RelativeLayout)rootView.findViewById(AppResources.Ids.banner_layout);
		viewPager = (ViewPager)rootView.findViewById(AppResources.Ids.view_pager);
		mNext = (Button)rootView.findViewById(AppResources.Ids.next_button);
		mAction = (TextView)rootView.findViewById(AppResources.Ids.action_text);

		mBannerImage = (ImageView) rootView.findViewById(AppResources.Ids.banner_image);
		initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductConfig(), mBannerImage);
		String bannerUrl = MyDealsUpsellManager.getInstance().getProductConfig().getBannerUrl();
		if (!TextUtils.isEmpty(bannerUrl)) {
			// image banners are loaded directly, anything else is a live banner description
			if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
			    BannerLoader.getInstance().loadBannerInto(bannerUrl, mBannerImage, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                        // Stretches the banner to screen width and keeps the bitmap's aspect, e.g.
                        // screen 1080 and bitmap 600x200 give height 1080*200/600 = 360; with a
                        // null bitmap the params are kept as they are.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (bitmap != null) {
                            params.width = DeviceUtils.getScreenWidth(getActivity());
                            params.height = (DeviceUtils.getScreenWidth(getActivity()) * bitmap.getHeight()) / bitmap.getWidth();
						}
                        view.setLayoutParams(params);
                        ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);

                        // force relayout
						new Handler().post(() -> {
							// The two posts defer the rebuild until the banner's new params have
							// been applied, so the container's width and height reflect the space
							// left for the photos.
							mContainerLayout.post(() -> {
								buildPhotoLayout(mContainerLayout.getWidth(), mContainerLayout.getHeight());
							});
						});

                    }
                });
			} else {
				// Non-image URLs are fetched as JSON; addLiveBanner schedules its own relayout on
				// success, while a failure only relayouts and leaves mBannerImage visible.
				RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiCallback() {
					@Override
					public void onSuccess(Object result) {
						addLiveBanner((JSONObject) result);
					}

					@Override
					public void onFailure(String errorMsg) {
						// relayout even if the banner request fails
						new Handler().post(() -> {
							mContainerLayout.post(() -> {
								buildPhotoLayout(mContainerLayout.getWidth(), mContainerLayout.getHeight());
							});
						});
					}

					@Override
					public void onFinish() {
					}
				});
			}

		} else {
			// force relayout
			new Handler().post(() -> {
				mContainerLayout.post(() -> {
					buildPhotoLayout(mContainerLayout.getWidth(), mContainerLayout.getHeight());
				});
			});
		}

		// The config must list at least one product, because the first one is taken as the default
		// sizeTemplate.
		mAllowedSizes = MyDealsUpsellManager.getInstance().getProductConfig().getProducts();
		sizeTemplate = mAllowedSizes.get(0);

		boolean isMyDealsLaunch = fromMyDeals;
		String selectedSize = null;
		// Opening from My Deals with a PHOTOBUNDLE entry already in the cart makes the first entry
		// the manager's cart item, takes its first key as the size, and locks the page as an
		// already finished order.
		if(isMyDealsLaunch && MDCart.getInstance().getItemsForType(ProductType.PHOTOBUNDLE) != null && MDCart.getInstance().getItemsForType(ProductType.PHOTOBUNDLE).size() > 0) {
			MyDealsUpsellManager.getInstance().setCartItem(MDCart.getInstance().getItemsForType(ProductType.PHOTOBUNDLE).get(0));
			selectedSize = selectedCartItem.getKeysForType(ProductType.PHOTOBUNDLE).get(0);

			mOrderFinished = true;
			this.setControlsEnabled();
			this.refreshPurchaseState();
		} else {
			// Without an existing bundle, the split order id is matched against SKUs.
			selectedSize = MyDealsUpsellManager.getInstance().getSplitOrderId();
		}

		// The last config whose SKU equals selectedSize wins, e.g. configs A and B with
		// selectedSize "B" select B; no match keeps the first config.
		for( UpsellProductFactory.ProductConfig c : mAllowedSizes ) {
			if( selectedSize!=null && !TextUtils.isEmpty(selectedSize) && selectedSize.equals(c.getSku()) )
				sizeTemplate = c;
		}



		// Underlines the action text and smooths its edges.
		mAction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mAction.getPaint().setAntiAlias(true);
		mAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any text other than the default string means a purchase is showing, so a tap
				// resets it; with the default text, the activity navigates with or without a cart
				// depending on selectedCartItem.
				if( !getString(AppResources.StringIds.action_default).equals(mAction.getText().toString()) )
					PhotoBundleFragment.this.resetSelection();
				else if ( selectedCartItem!=null ) {
					if( getActivity() instanceof UpsellNavigator) {
						((UpsellNavigator)getActivity()).onActionWithCart();
					}
				} else {
					if( getActivity() instanceof UpsellNavigator) {
						((UpsellNavigator)getActivity()).onActionWithoutCart();
					}
				}
			}
		});
		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hasSelectedPhotos has side effects: it commits the bundle to the cart or shows a
				// dialog, and navigation happens only when it returns true.
				if( PhotoBundleFragment.this.hasSelectedPhotos() && getActivity() instanceof UpsellNavigator) {
					((UpsellNavigator)getActivity()).onNext();
				}
			}
		});

		return rootView;
	}

	/**
	 * Next follows whether a cart item is selected, but only before the order is finished; after
	 * that, setControlsEnabled's disabled state stands.
	 */
	private void refreshButton() {
		if( !mOrderFinished ) {
			mNext.setEnabled(selectedCartItem != null);
		}
	}

	/**
	 * Adds a live banner built from the response's "value" object; without a context or that
	 * object nothing is added, but the relayout below is still scheduled.
	 */
	private void addLiveBanner(JSONObject jsonObj) {
		if(getContext() != null){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			);
			LiveBannerView liveBanner = new LiveBannerView(getContext());

			if (jsonObj != null) {
				JSONObject content = null;
				content = jsonObj.optJSONObject("value");
				if (jsonObj != null && content != null){
					mBannerImage.setVisibility(View.GONE);
					liveBanner.bindLayout(content);
					liveBanner.setLayoutParams(params);
					RelativeLayout bannerLayout = (RelativeLayout) rootView.findViewById(AppResources.Ids.banner_layout);
					bannerLayout.addView(liveBanner);
				}
			}
		}

		// force relayout
		new Handler().post(() -> {
			mContainerLayout.post(() -> {
				buildPhotoLayout(mContainerLayout.getWidth(), mContainerLayout.getHeight());
			});
		});
	}

	private void buildPhotoLayout(int width, int height){
		// The container has not been measured yet; the posted relayouts call this again later.
		if( width<=0 || height<=0 )
			return;

		// Clears the previous view so repeated calls after a banner load or an orientation change
		// replace it rather than stacking.
		mContainerLayout.removeAllViews();
		PhotoBundleItem item = PhotoBundleItemManager.getInstance().getItem("default_template_id");
		mTemplate = TemplateRegistry.getInstance().getTemplate("default_template_id");
		// Without the default item or template the container stays empty.
		if( mTemplate==null ||
				item==null )
			return;

		TemplateRect templateRect = new TemplateRect();
		// The frame drawable follows the current orientation, and the template rect spans the
		// whole template size.
		templateRect.drawableId = getOrientation().isLandscape() ? AppResources.DrawableIds.frame_landscape : AppResources.DrawableIds.frame_portrait;
		templateRect.left = 0;
		templateRect.top = 0;
		templateRect.right = mTemplate.getWidth();
		templateRect.bottom = mTemplate.getHeight();
		int templateId = templateRect.drawableId;

		UpsellTemplate template = new UpsellTemplate();
		template.width = mTemplate.getWidth();
		template.height = mTemplate.getHeight();
		template.rects = new RectF(templateRect.left, templateRect.top, templateRect.right, templateRect.bottom);
		template.margins = new int[]{ 0, 0, 0, 0, 0, 0, 0, 0 };
		// Slot geometry is computed for the container's current size, along with the picture slot
		// ids and the ids of empty slots.
		HashMap<String, PCUView.ImageSlot> slotData = PhotoBundleFactory.getInstance().buildPhotoMap(mTemplate, getOrientation(), null, templateId, width, height, template);
		ArrayList<String> pictureIds = PhotoBundleFactory.getInstance().getSlotIds(mTemplate, getOrientation());
		ArrayList<String> captionIds = PhotoBundleFactory.getInstance().getEmptySlotIds(mTemplate, getOrientation());
		PCUView.ViewState state = new PCUView.ViewState(true, true, true, false);
		mView = PhotoBundleFactory.getInstance().createView(getActivity(), slotData, pictureIds, captionIds, state, new PCUView.PCUViewListener() {
			@Override
			public void onLayoutStart(PCUView view) {
				// Each layout pass turns editing, enabling and touch back on for the new view.
				view.setEditable(true);
				view.setEnabled(true);
				view.setTouchEnabled(true);
			}

			@Override
			public void onLayoutFinished(PCUView view) {
				// Once slots are laid out, Next is re-evaluated against the selection.
				refreshButton();
			}

			@Override
			public void onLoadFailed(PCUView view) {
			}

			@Override
			public void onImageClick(PCUView view, String key) {
			}

			@Override
			public void onPhotoClick(PCUView view, String key) {
				// Tapping a slot opens a single-choice picker for that slot's key.
				launchTemplatePicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, mContainerLayout, mView, null, key, new PCUPhotoView.ImageLoadListener() {
					@Override
					public void onLoadStarted(PCUPhotoView view) {
					}

					@Override
					public void onLoadComplete(PCUPhotoView pcuPhotoView) {
						// The picked photo's shape sets the orientation: wider than tall gives
						// Landscape, e.g. 4000x3000, while a square or a tall photo gives
						// Portrait; on a change the slots are reread for the new orientation.
						Orientation currentOrientation = getOrientation();
						ArrayList<PhotoSlot> slots = mTemplate.getSlots(currentOrientation);
						if( slots==null )
							return;
						PhotoBundlePhoto photo = item.getPhoto(slots.get(0).slotId);
						Orientation o = photo.getWidth() > photo.getHeight() ? Orientation.Landscape : Orientation.Portrait;
						boolean changedOrientation = currentOrientation != o;
						if( changedOrientation ) {
							PhotoBundleFragment.this.setOrientation(o);
							slots = mTemplate.getSlots(o);
						}
						// the picked photo is copied into every slot of the bundle
						for( int index=0; index<slots.size(); index++ ) {
							PhotoSlot slot = slots.get(index);
							// Slot 0 already holds the picked photo, and each later slot gets a
							// new photo carrying the current cart item's preview path.
							if( index > 0 ) {
								PhotoBundlePhoto toApply = new PhotoBundlePhoto();
								toApply.setPhotoPath(MyDealsUpsellManager.getInstance().getCurrentCartItem().getPreview());
								toApply.setSlotId(slot.slotId);
								item.addPhoto(toApply);
							}

							// An orientation change alters the frame and slot geometry, so the
							// whole layout is rebuilt instead of updating slots in place.
							if( changedOrientation ) {
								new Handler().post(new Runnable() {
									@Override
									public void run() {
										postRelayout();
									}
								});
							} else {
								// Without an orientation change, each slot's view is updated in
								// place with the preview, sized to that slot.
								Point retinaWorkSize = new Point((int) (slot.width), (int) (slot.height));
								PCUView.ImageSlot finishSlot = new PCUView.ImageSlot(MyDealsUpsellManager.getInstance().getCurrentCartItem().getPreview(), MyDealsUpsellManager.getInstance().getCurrentCartItem().getItemId(), retinaWorkSize);
								mView.updatePhoto(slot.slotId, mView.putItemData(slot.slotId, finishSlot), true, null);
							}
						}
					}

					@Override
					public void onLoadFailed(PCUPhotoView pcuPhotoView) {
					}

					// Posting to the container defers the rebuild until after its next layout
					// pass, so its size is current.
					private void postRelayout() {
						mContainerLayout.post(new Runnable() {
							@Override
							public void run() {
								relayout();
							}
						});
					}

					private void relayout() {
						PhotoBundleFragment.this.buildPhotoLayout(mContainerLayout.getWidth(), mContainerLayout.getHeight());
					}
				});
			}

			@Override
			public void onPhotoEdited(PCUView view, String key, MDPhotoEditHelper maskHelper) {
				// Stores the edited meta on the edited photo, then pushes the preview with that
				// meta to slots 1 onward; it stops if the photo, the slots or the current cart
				// item is missing.
				PhotoBundlePhoto photo = item.getPhoto(key);
				if( photo==null )
					return;
				photo.setImageMeta(maskHelper.getImageMeta());
				ArrayList<PhotoSlot> slots = mTemplate.getSlots(getOrientation());
				if( slots==null || MyDealsUpsellManager.getInstance().getCurrentCartItem()==null )
					return;
				// apply the edit of the first photo to the other slots
				for( int index=1; index<slots.size(); index++ ) {
					PhotoSlot slot = slots.get(index);
					final PhotoBundlePhoto iPhoto = item.getPhoto(slot.slotId);
					// Only slots still lacking meta receive the edited photo's meta here; the load
					// callback below replaces it with the meta the view computed.
					if( iPhoto!=null && iPhoto.getImageMeta()==null )
						iPhoto.setImageMeta(photo.getImageMeta());
					Point retinaWorkSize = new Point((int) (slot.width), (int) (slot.height));
					PCUView.ImageSlot finishSlot = new PCUView.ImageSlot(MyDealsUpsellManager.getInstance().getCurrentCartItem().getPreview(), MyDealsUpsellManager.getInstance().getCurrentCartItem().getItemId(), retinaWorkSize);
					// PCUPhotoView lays the photo out by a slot's meta whenever it has one.
					finishSlot.imageMeta = photo.getImageMeta();

					if( mView!=null )
						mView.updatePhoto(slot.slotId, mView.putItemData(slot.slotId, finishSlot), true, new PCUPhotoView.ImageLoadListener() {
							@Override
							public void onLoadStarted(PCUPhotoView view) {
							}

							@Override
							public void onLoadComplete(PCUPhotoView view) {
								// After loading, the slot's model keeps the meta its own edit
								// helper derived for that slot's size.
								if( iPhoto!=null )
									iPhoto.setImageMeta(((MDPhotoEditHelper) view.getImageTouchView().getMaskHelper()).getImageMeta());
							}

							@Override
							public void onLoadFailed(PCUPhotoView view) {
							}
						});
				}
			}
		});
		mContainerLayout.addView(mView);
	}

	@Override
	protected List<MDCart.MDCartItem> getCartItems() {
		// Refreshes the cached cartItems from MDCart on every call.
		cartItems = MDCart.getInstance().getItems();
		return cartItems;
	}

	@Override
	public Bitmap getViewBitmap(View view) {
		// Ignores the passed view and snapshots mView; each photo's warning view is paired with
		// its current visibility and handed to getViewBitmapHidingViews as a view to hide.
		HashMap<String, PCUPhotoView> photos = mView.getPhotoViewMap();
		HashMap<View, Integer> hideViews = new HashMap<>();
		for( PCUPhotoView photoView : photos.values() ) {
			hideViews.put(photoView.getWarningView(), photoView.getWarningView().getVisibility());
		}
		return getViewBitmapHidingViews(mView, hideViews);
	}


	@Override
	public boolean hasSelectedPhotos() {
		MDCart.MDCartItem cartItem = selectedCartItem;
		UpsellProductFactory.ProductConfig select = sizeTemplate;

		PhotoBundleItem item = PhotoBundleItemManager.getInstance().getItem("default_template_id");
		if( cartItem==null ) { // no photo in the bundle yet: the user is asked for one
			new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setMessage(getString(AppResources.StringIds.missing_one_photo, select.getText()))
					.setPositiveButton(AppResources.StringIds.ok, null).show();
			return false;
		}

		// The photo in the "8x10" slot supplies the meta stored with the SKU at count 1; item,
		// mTemplate and that photo must exist here.
		PhotoBundlePhoto testPhoto = item.getPhoto(mTemplate.getSlotId("8x10"));
		cartItem.setCountAndMeta(select.getSku(), 1, testPhoto.getImageMeta());

		RadioGroup radioGroup = (RadioGroup)rootView.findViewById(AppResources.Ids.finish_group);
		// The finish is matte when the matte radio button is checked and glossy otherwise, and it
		// applies to every size.
		boolean isMatteFinish = radioGroup.getCheckedRadioButtonId() == AppResources.Ids.finish_matte;
		Set<String> sizes = select.getSizes().keySet();
		// For each size key of sizeTemplate, the count rises by 1 and the photo in that size's
		// slot supplies the exif meta; the last-selected size is saved and restored around setting
		// it, so it ends unchanged.
		for( String size : sizes ) {
			PhotoBundlePhoto photo = item.getPhoto(mTemplate.getSlotId(size));
			String finish = isMatteFinish ? MDCart.matteValue : MDCart.glossyValue;
			cartItem.addPhotoCount(size, 1, true);
			cartItem.setExifMeta(size, photo.getImageMeta());
			cartItem.setFinish(size, finish);
			String lastSize = cartItem.getLastSelectSize();
			cartItem.setLastSelectSize(size);
			cartItem.setLastSelectSize(lastSize);
		}

		mOrderFinished = true;
		this.setControlsEnabled();
		this.refreshPurchaseState();

		// Registering here is what lets onCartDownloaded set mAfterDownloadCart.
		// resetSelection removes the registration again.
		MyDealsUpsellManager.getInstance().setCallback(this);

		return true;
	}

	/**
	 * Drops the current size from the cart item, unlocks the controls, refreshes the purchase
	 * state and stops listening for upsell callbacks.
	 * It needs selectedCartItem, or the manager's cart item, to be non-null whenever sizeTemplate is set.
	 */
	public void resetSelection() {
		// Falls back to the manager's current cart item so the SKU can still be removed.
		if( selectedCartItem==null ) {
			selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
		}
		if( sizeTemplate!=null )
			selectedCartItem.removeItemPhoto(sizeTemplate.getSku());

		mOrderFinished = false;
		this.setControlsEnabled();
		this.refreshPurchaseState();

		MyDealsUpsellManager.getInstance().setCallback((MyDealsUpsellManager.UpsellCallback)null);
	}

	public void refreshPurchaseState() {
		// Sums the upsell counts of every allowed SKU in the selected item, e.g. counts 0 and 1
		// give 1, which counts as purchased; any positive total reports true to the listener.
		boolean completelyDownloaded = false;
		int downloadSize = 0;
		MDCart.MDCartItem cartItem = selectedCartItem;
		if( cartItem!=null ) {
			for( UpsellProductFactory.ProductConfig config : mAllowedSizes ) {
				downloadSize += cartItem.getUpsellCount(config.getSku());
			}
		}
		completelyDownloaded = downloadSize>0;
		if( completelyDownloaded ) {
			mAction.setVisibility(View.VISIBLE);
			listener.onPurchaseStateChanged(true);
		} else {
			// Only the unpurchased state restores the default text, which the action click reads
			// to decide between resetting and navigating.
			mAction.setText(getString(AppResources.StringIds.action_default));
			mAction.setVisibility(View.VISIBLE);
			listener.onPurchaseStateChanged(false);
		}
	}

	public void setControlsEnabled() {
		MDCart.MDCartItem cartItem = selectedCartItem;
		// Next and the first page's input are enabled before the order is finished and disabled
		// after.
		if( !mOrderFinished ) {
			mNext.setEnabled(true);
			// pageLayouts may still be null or empty before layoutSizeTemplate has run. The
			// exception is printed and ignored, so the Next button state still applies.
			try {
				pageLayouts[0].setEnabled(true);
				pageLayouts[0].findViewById(AppResources.Ids.photo_input).setEnabled(true);
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		} else {
			mNext.setEnabled(false);
			try {
				pageLayouts[0].setEnabled(false);
				pageLayouts[0].findViewById(AppResources.Ids.photo_input).setEnabled(false);
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}
	}

	@Override
	public void layoutSizeTemplate(ViewGroup layout, UpsellTemplate template, int margin, int padding, final int i) {
		// Sizes one page of the pager: the placeholder, the photo frame and the input, then wires
		// the first page's tap or crop load.
		if( layout==null )
			return;

		final ViewGroup placeholder = (ViewGroup) layout.findViewById(AppResources.Ids.photo_placeholder);
		ProgressBar mProgress = (ProgressBar) layout.findViewById(AppResources.Ids.placeholder_progress);
        FrameLayout containerLayout = (FrameLayout) placeholder.findViewById(AppResources.Ids.photo_frame);
		layout.findViewById(AppResources.Ids.placeholder_background).setVisibility(View.VISIBLE);
		layout.findViewById(AppResources.Ids.placeholder_background).setBackgroundDrawable(getResources().getDrawable(AppResources.DrawableIds.placeholder_frame));

		// Available area is the measured size minus margin and padding on both sides, e.g. width
		// 1000 with margin 20 and padding 10 gives 940.
		int squareEdge = layout.getMeasuredWidth() - 2 * margin - 2 * padding;
		int squareHeight = layout.getMeasuredHeight() - 2 * margin - 2 * padding;

		float w, h;
		int width, height;
		 // A wide-aspect item forces landscape, with the longer template side as the width.
		 if(selectedCartItem != null && selectedCartItem.isWideAspect()) {
			 w = (float)Math.max(template.width, template.height);
			 h = (float)Math.min(template.width, template.height);
			 width = Math.max(template.width, template.height);
			 height = Math.min(template.width, template.height);
		 } else {
			 w = (float)template.width;
			 h = (float)template.height;
			 width = template.width;
			 height = template.height;
		 }

			float scaleForFitCenter = DeviceUtils.getScaleForFitCenter(squareEdge, squareHeight, (int)w, (int)h);
		// The photo is drawn at 80% of the size that fits the area.
		float finalScale = this.DEFAULT_SCALE * scaleForFitCenter;
		float finalWidth = w * finalScale;
		float finalHeight = h * finalScale;

		// Removes only the first child whose class is exactly CustomPhotoView, so a relayout does
		// not stack copies.
		for( int m=0; m<containerLayout.getChildCount(); m++ ) {
			View testChild = containerLayout.getChildAt(m);
			if( testChild.getClass().equals( CustomPhotoView.class ) ) {
				containerLayout.removeView(testChild);
				break;
			}
		}

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)placeholder.getLayoutParams();
		// The placeholder is the photo size plus padding on each side.
		layoutParams.width = (int)(finalWidth + 2*padding);
		layoutParams.height = (int)(finalHeight + 2*padding);
		placeholder.setLayoutParams(layoutParams);

		final ImageView phBorderIndicator = (ImageView) layout.findViewById(AppResources.Ids.border_indicator);
		mProgress.setVisibility(View.GONE);
        placeholder.setVisibility(View.VISIBLE);
        phBorderIndicator.setVisibility(View.GONE);
		// When created here the array holds one entry, so i must then be 0.
		if( pageLayouts==null ) {
			pageLayouts = new LinearLayout[1];
		}

		phBorderIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams((int)finalWidth, (int)finalHeight);
        containerParams.gravity = Gravity.TOP|Gravity.LEFT;

		 containerLayout.setVisibility(View.GONE);
		final ImageTouchView imgInputPlaceholder = (ImageTouchView) layout.findViewById(AppResources.Ids.photo_input);
		imgInputPlaceholder.setVisibility(View.VISIBLE);
		// The input's parent becomes the page layout, sized to the photo and pinned to the
		// top-left.
		this.pageLayouts[i] = (LinearLayout)imgInputPlaceholder.getParent();
		this.pageLayouts[i].setVisibility(View.VISIBLE);
		this.pageLayouts[i].setLayoutParams(containerParams);
		if(Build.VERSION.SDK_INT >= 21){
			this.pageLayouts[i].findViewById(AppResources.Ids.photo_input).setElevation(10);
		}

		// An existing cart item locks the input; without one, it stays tappable.
		if (selectedCartItem != null){
	        this.pageLayouts[i].setEnabled(false);
			this.pageLayouts[i].findViewById(AppResources.Ids.photo_input).setEnabled(false);
		}else{
			this.pageLayouts[i].setEnabled(true);
			this.pageLayouts[i].findViewById(AppResources.Ids.photo_input).setEnabled(true);
		}

	// Only the first page gets content: an add-photo prompt that opens the crop picker when
	// nothing is selected, otherwise the crop image loaded with its own progress bar.
	if(i==0) {
		if (selectedCartItem == null) {
			((LinearLayout) imgInputPlaceholder.getParent()).setBackgroundColor(Color.TRANSPARENT);
			imgInputPlaceholder.setImageResource(AppResources.DrawableIds.add_photo);
			((LinearLayout) imgInputPlaceholder.getParent()).findViewById(AppResources.Ids.hover_text).setVisibility(View.INVISIBLE);
			((TextView) ((LinearLayout) imgInputPlaceholder.getParent()).findViewById(AppResources.Ids.hover_text)).setText("");
			this.pageLayouts[0].setEnabled(true);

			this.pageLayouts[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchCropPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, layout,
                            imgInputPlaceholder, containerParams);
                }
            });
            layout.findViewById(AppResources.Ids.hover_text).setVisibility(View.VISIBLE);
        } else {
            mProgress = (ProgressBar) layout.findViewById(AppResources.Ids.crop_progress);
            loadCropImage(layout, imgInputPlaceholder, mProgress, containerParams, false);

        }
    }
}

	public void refreshSizeBanner(final boolean isFirstTime) {
		// Finds the current page's container by tag plus currentIndex and returns if it is absent.
		ViewGroup parent = (ViewGroup)viewPager.findViewWithTag("select_size_image_container"+currentIndex);
		if( parent==null )
			return;
		UpsellProductFactory.ProductConfig config = sizeTemplate;
		HashMap<String, UpsellProductFactory.ProductConfig.SizeOption> map = config.getSizes();
		UpsellProductFactory.ProductConfig.SizeOption normalSize = null;
		// Takes the size option with index 0, the last one if several match, and returns if none.
		for( String key : map.keySet() ) {
			UpsellProductFactory.ProductConfig.SizeOption iSize = map.get(key);
			if( iSize!=null && iSize.getIndex()==0 )
				normalSize = iSize;
		}
		if( normalSize==null )
			return;
		// The longer side becomes height and the shorter width, e.g. 4 and 6 give the label "4*6",
		// or "6*4" for a wide-aspect item; there is no description without a cart item.
		int height = Math.max(normalSize.getHeight(), normalSize.getWidth());
		int width = Math.min(normalSize.getHeight(), normalSize.getWidth());

		SizeDescriptions.PhotoDimensions description = selectedCartItem != null ?
				(selectedCartItem.isWideAspect() ? SizeDescriptions.createSizeDescription(TextUtils.concat(String.valueOf(height), "*", String.valueOf(width)).toString(), height*width, height, width, height, width, 105)
						: SizeDescriptions.createSizeDescription(TextUtils.concat(String.valueOf(width), "*", String.valueOf(height)).toString(), width*height, width, height, width, height, 105))
				: null;

		UpsellTemplate templateImage = UpsellTemplate.createUpsellTemplate(null, description, MyDealsUpsellManager.getInstance().getProductConfig().getType());

		// photoPadding is passed as the margin and borderWidth as the padding, laying out the
		// pager's current page.
		layoutSizeTemplate(parent, templateImage, photoPadding, borderWidth, viewPager.getCurrentItem());
	}

	@Override
	public void applyUpsellBitmap(UpsellProductFactory.ProductConfig config, Bitmap bitmap, ViewGroup container, ViewGroup.LayoutParams cellParams, ImageTouchView targetView, boolean isFromClick) {
        // A click only relayouts the current page; otherwise an edit helper is built for the
        // loaded bitmap.
        if ( isFromClick ){
			this.refreshSizeBanner(true);
		} else {
			HashMap<String, UpsellProductFactory.ProductConfig.SizeOption> map = config.getSizes();
			UpsellProductFactory.ProductConfig.SizeOption normalSize = null;
			for( String key : map.keySet() ) {
				UpsellProductFactory.ProductConfig.SizeOption iSize = map.get(key);
				if( iSize!=null && iSize.getIndex()==0 )
					normalSize = iSize;
			}
			if( normalSize==null )
				return;

			// Area, rounded sizes and exact sizes all come from the index-0 size option.
			final SizeDescriptions.PhotoDimensions sizeDescription =
 					SizeDescriptions.createSizeDescription("1.438x1.438"
					, (int) (Float.valueOf(normalSize.getWidth()) * Float.valueOf(normalSize.getHeight()))
					, Math.round(Float.valueOf(normalSize.getWidth()))
					, Math.round(Float.valueOf(normalSize.getHeight()))
					, Float.valueOf(normalSize.getWidth())
					, Float.valueOf(normalSize.getHeight())
					, 300);

			final float templateWidth;
			final float templateHeight;
			final int mCellWidth;
			final int mCellHeight;
			// Wide items make both cell and template landscape; otherwise the template follows the
			// cell's shape, e.g. a 300x400 cell with a 4x6 size gives a 4x6 template.
			if (selectedCartItem != null && selectedCartItem.isWideAspect()) {
				mCellWidth = Math.max(cellParams.height, cellParams.width);
				mCellHeight = Math.min(cellParams.height, cellParams.width);
				templateWidth = Math.max(sizeDescription.height, sizeDescription.width);
				templateHeight = Math.min(sizeDescription.height, sizeDescription.width);
			} else {
				mCellWidth = cellParams.width;
				mCellHeight = cellParams.height;
				templateWidth = mCellWidth > mCellHeight ? Math.max(sizeDescription.height, sizeDescription.width) : Math.min(sizeDescription.height, sizeDescription.width);
				templateHeight = mCellHeight > mCellWidth ? Math.max(sizeDescription.height, sizeDescription.width) : Math.min(sizeDescription.height, sizeDescription.width);
			}
			DefaultPhotoEditHelper maskHelper =
					new DefaultPhotoEditHelper(
							sizeDescription.size.name
							, new SizeF(templateWidth, templateHeight)
							, new SizeF(mCellWidth, mCellHeight)
							, new RectF(0, 0, 0, 0)
							, new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));

					maskHelper.setProductType(ProductType.PHOTOBUNDLE);

			// selectedCartItem must be non-null on this path.
			final MDPhotoEditHelper finalMaskHelper = selectedCartItem.initEditInfo(maskHelper,
					new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()),
					false);
			// Attaches the helper to the target view and extends its touch area to the
			// placeholder.
			setupImageTouchView(targetView, finalMaskHelper, container, cellParams);
			setTouchDelegateArea(container.findViewById(AppResources.Ids.photo_placeholder), targetView);
		}
	}

	@Override
	public void markNeedsRefresh() {
		// Makes the next onResume reset the selection.
		mAfterDownloadCart = true;
	}

	public Orientation getOrientation() {
		return mOrientation;
	}

	public void setOrientation(Orientation orientation) {
		mOrientation = orientation;
	}

	/**
	 * Starts as Portrait and changes only when a picked photo's shape differs, which rebuilds the
	 * layout.
	 */
	private Orientation mOrientation = Orientation.Portrait;
}
