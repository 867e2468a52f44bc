/*
 * Base fragment for holiday card screens that reads screen metrics at creation, lets the user pick
 * one photo for a card, renders caption text and formats prices. The picker callback writes the
 * chosen photo into the shared MDHolidayCardCart singleton, keyed by templateID, so a subclass
 * must set templateID before calling selectPhotoForCard. After the cart is updated, the given
 * CardView redraws its photo and onPhotoSelectionDone runs as a subclass hook. getTextImage merges
 * the template's caption slot settings with the requested text, color and size, then hands them to
 * JallaTorHolidayApi.renderText.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.base.BaseFragment;
import com.alnoro.wrenda.commonlibrary.price.PriceFormatter;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.retrofit.JallaTorHolidayApi;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardView;
import com.zalrolix.screens.mydeals.upsell.holidaycard.controller.HolidayCardController;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;

import java.util.ArrayList;
import java.util.HashMap;

public class MDBaseHolidayCardFragment extends BaseFragment {
	/**
	 * Shared decode settings for subclasses: images are cached in memory and on disk and decoded
	 * as full ARGB_8888 bitmaps.
	 */
	protected final ImageOptions imageOptions = new ImageOptions.Builder()
			.setCacheInMemory(true)
			.setCacheOnDisk(true)
			.setSampleMode(ImageScaleType.IN_SAMPLE_INT)
			.setBitmapConfig(Bitmap.Config.ARGB_8888)
			.setDisplayer(new BitmapDisplayer())
			.build();
	protected DisplayMetrics displayMetrics;
	protected View fragmentView;
	protected String templateID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Filled from the application context's default display, so displayMetrics stays null
		// until onCreate has run.
		displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void release() {
	}
	
	protected void selectPhotoForCard(final CardView cardView, final CardView.Callback callback) {
		SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
		PhotoPicker.show(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, null, false, true,
				true, new PhotoPicker.PhotoPickerCallback() {
					@Override
					public ArrayList<String> getInitialSelection() {
						return null;
					}

					@Override
					public void onActivityClosed(Activity activity) {
						
					}

					@Override
					public void onSelectionChanged() {
						
					}

					@Override
					public void onSelectionFinished(Context context) {
						// Unregisters the picker listener once selection ends.
						PhotoPicker.removeSelectPhotoPickerListener();
					}

					@Override
					public void onSourceOpened(Activity context, final Source source) {
					}

					@Override
					public PhotoPicker.SelectItemResult getConfirmResult() {
						return PhotoPicker.SelectItemResult.CAN_SELECT;
					}

					@Override
					public PhotoPicker.SelectItemResult getSelectResult(Photo data) {
						if (data != null) {
							// Rejects any item whose runtime class name ends in "Album", so a
							// folder entry in the list cannot be taken as a photo.
							if (data.getClass().getName().endsWith("Album")) {
								return PhotoPicker.SelectItemResult.CANNOT_SELECT;
							}
						}

						// Limit file size at 50MB
						if (data != null && !TextUtils.isEmpty(data.size) && Long.valueOf(data.size) > 50 * 1024 * 1024) {
							// Reached when size parses above 52,428,800 bytes (50 × 1024 × 1024),
							// e.g. "60000000", which yields a dialog result with localized title
							// and content instead of a plain refusal. A non-numeric size makes
							// Long.valueOf throw NumberFormatException.
							PhotoPicker.SelectItemResult result = PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG;
							String title = com.zalrolix.fplib.Localizer.getString(R.string.large_image_pop_up_title);
							result.setHints(com.zalrolix.fplib.Localizer.getString(R.string.large_image_pop_up_content), title);
							return result;
						}

						return PhotoPicker.SelectItemResult.CAN_SELECT;
					}

					@Override
					public void onPhotoDeselected(Photo data) {

					}

					@Override
					public boolean isSelectionLocked() {
						return false;
					}

					@Override
					public String getSelectCountText(PhotoPicker.SelectMode mode, int customInt) {
						return null;
					}

					@Override
					public void onConfirmRequested(Fragment currentFragment) {

					}

					@Override
					public void onPhotoSelected(String albumID, final Photo item, Album album,
							WDFaceResult faceResult) {
						// Local photos use their path as both the main and the low-res path, with
						// no fallback, and do not notify HolidayCardController. Edit info is
						// cleared so earlier crops or edits are not applied to the new photo.
						if (item.from == Source.Local) {
							MDHolidayCardCart.CardItem cardItem = MDHolidayCardCart.getInstance().updatePhoto(templateID, item.path, null, item.path, item);
							cardItem.setEditInfo(null);
							cardItem.setFaceInfo(faceResult);
						} else {
							if (item.from == Source.OneDrive || item.from == Source.Dropbox ||
									item.from == Source.DropboxListAll || item.from == Source.GoogleDrive) {
								MDHolidayCardCart.getInstance().getItemByTemplateID(templateID);
							}

							MDHolidayCardCart.CardItem newCardItem;
							// Paths differ by source: JallaTor goes through its own cart method,
							// Dropbox passes no fallback path, Google Drive uses lowResPath as the
							// main path, and every other source passes path with pathFallBack.
							if (item.from == Source.JallaTor) {
								newCardItem = MDHolidayCardCart.getInstance().updatePhotoFromJallaTor(templateID, item.path,
										null, item.lowResPath, item);
							} else if (item.from == Source.Dropbox || item.from == Source.DropboxListAll)
								newCardItem = MDHolidayCardCart.getInstance().updatePhoto(templateID, item.path,
										null, item.lowResPath, item);
							else if (item.from == Source.GoogleDrive) {
								// For Google Drive, use lowResPath
								newCardItem = MDHolidayCardCart.getInstance().updatePhoto(templateID, item.lowResPath,
										item.pathFallBack, item.lowResPath, item);
							} else
								newCardItem = MDHolidayCardCart.getInstance().updatePhoto(templateID, item.path,
									item.pathFallBack, item.lowResPath, item);

							// Copies the album ID, name and photo ID from the picked item onto the
							// cart's photo record.
							MDHolidayCardCart.PhotoItem photoItem = newCardItem.getPhotoItem();
							photoItem.albumname = albumID;
							photoItem.itemName = item.name;
							photoItem.photoid = item.id;

							String itemID = newCardItem.getPhotoItemId();
							// We start a new edit info.
							newCardItem.setEditInfo(null);
							newCardItem.setFaceInfo(faceResult);

							// Notifies the controller by the photo item ID, which happens only for
							// non-local sources.
							HolidayCardController.sharedController().updateItem(itemID);
						}
						// Runs for every source, after the cart update, so the view reads the
						// photo just stored.
						cardView.refreshPhoto(true, callback);

						onPhotoSelectionDone();
					}
				});
	}

	protected void onPhotoSelectionDone() {
		// Subclass override this to know the selection is done
	}
	
	/**
	 * Starts from the caption slot's options map when it has one; otherwise builds a map from the
	 * slot's align, font, kerning and leading. Text, color and size are then always overwritten
	 * with the arguments, and width and height are only logged. The result arrives asynchronously
	 * through the callback.
	 */
	protected static void getTextImage(String text, int fontSize, int textColor, final int width, final int height,
									   final MDHolidayCardTemplate holidayCardTemplate, final JallaTorHolidayApi.ResponseCallback callback) {
		HashMap<String, String> paramsMap = holidayCardTemplate.getHolidayCardTemplateCaptionSlot().getOptionsMap();
		if (paramsMap == null) {
			paramsMap = new HashMap<>();
			paramsMap.put("align", holidayCardTemplate.getHolidayCardTemplateCaptionSlot().align);
			paramsMap.put("font", holidayCardTemplate.getHolidayCardTemplateCaptionSlot().fontName);
			paramsMap.put("kerning", holidayCardTemplate.getHolidayCardTemplateCaptionSlot().kerning);
			paramsMap.put("leading", holidayCardTemplate.getHolidayCardTemplateCaptionSlot().leading);
		}
		// Text passes through MDHolidayCardCart.filterText before rendering.
		paramsMap.put("text", MDHolidayCardCart.filterText(text));
		paramsMap.put("color", DeviceUtils.hexStringForColor(textColor));
		paramsMap.put("size", String.valueOf(fontSize));
		ScreenLog.d("TextRender", "target width: " + width + " target height: " + height);
		JallaTorHolidayApi.getInstance().renderText(paramsMap, callback);
	}

	protected String formatPrice(float price) {
		// Whole amounts use the integer overload: 12.0f gives (int)1200 % 100 == 0, so
		// getRegionPrice(12). 12.5f gives 1250 % 100 == 50 and uses the float overload. Float
		// rounding can push an amount such as 12.07f to 1206, which is still non-zero and still
		// takes the float path.
		return (int)(price * 100) % 100 == 0 ? PriceFormatter.getRegionPrice((int)price) : PriceFormatter.getRegionPrice(price);
	}
}
