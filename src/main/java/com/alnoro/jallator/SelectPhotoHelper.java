/*
 * Builds the photo picker's title and handles its Done/Next tap in the tile project workflow.
 * getSelectPhotoTitle picks a title from the select mode, the current project's page count and
 * template, and the cart's item count. ProcessingNextOperation checks the selection. It either
 * shows a promo overlay once and reports the count to the server, or, once DeveloperPreferences is
 * ready and the network is up, calls goNextActivity. goNextActivity counts cart items per source
 * for analytics and calls doGotoSelectLayoutPage, which asks for confirmation, stops, or hands off
 * to the updater or the layout page. It then stores the current album.
 */
package com.alnoro.jallator;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.PriceLoadCallback;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fptiles.ww.R;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class SelectPhotoHelper {
    /**
     * Any exception during the lookup, such as a missing project or template, is logged and yields
     * an empty title.
     */
    public static String getSelectPhotoTitle(PhotoPicker.SelectMode selectMode, int maxSelectCount) {
        String title = "";
        try
        {
            // A project with no pages, or either single-choice mode, gets a generic title: the
            // single-photo text in the multi-tiles workflow, otherwise the plural text.
            if(TileProjectManager.getInstance().getCurrentProject().getPageCount()==0 || selectMode==PhotoPicker.SelectMode.MODE_SINGLECHOICE || selectMode==PhotoPicker.SelectMode.MODE_SINGLECHOICE_NODUPLICATE) {
                if(PTSelectMultiActivity.enterMultiTilesWorkflow()){
                	title = RegionHelper.getString(R.string.TXT_SELECT_PHOTO);
                }else {
	                title = RegionHelper.getString(R.string.TXT_SELECT_PHOTOS_TITLE);
                }                
            }else{
            	 // With a template, the title shows the cart count against the template's photo
            	 // slots.
            	 String layoutName = TileProjectManager.getInstance().getCurrentProject().getTemplateId();
                 if(!TextUtils.isEmpty(layoutName)){
                 	LayoutTemplate lt = LayoutManager.getInstance().findTemplate(layoutName);
                 	int cartCount = Cart.getInstance().getItemCount();
                 	// Example: 3 cart items and a 4-slot template format TXT_SELECT_COUNT_TITLE_3
                 	// with 3 and 4.
                 	title = String.format(RegionHelper.getString(R.string.TXT_SELECT_COUNT_TITLE_3), cartCount, lt.getPhotoSlots().size());
                 	// When the cart holds more items than the template has slots, the slot title
                 	// is replaced by a plain count: TITLE_5 for 1 item, TITLE_4 for more, e.g. 6
                 	// items for 4 slots gives TITLE_4 with 6.
                 	if(cartCount>lt.getPhotoSlots().size()){
                 		int latestCount = Cart.getInstance().getItemCount();
                 		if(latestCount>cartCount){
                 			cartCount = latestCount;
                 		}
                     	if(cartCount==0){
                     		title = RegionHelper.getString(R.string.TXT_SELECT_PHOTOS_TITLE);
                     	}else if(cartCount==1){
                     		title = String.format(RegionHelper.getString(R.string.TXT_SELECT_COUNT_TITLE_5), cartCount);
                     	}else{
                     		title = String.format(RegionHelper.getString(R.string.TXT_SELECT_COUNT_TITLE_4), cartCount);
                     	}
                 	}             	
                 }
                 else{
                	 // Without a template the title depends on the cart size alone: 1 gives
                	 // TITLE_5, 0 or more than 1 gives TITLE_4.
                	 int cartCount = Cart.getInstance().getItemCount();
                	 if(cartCount==1){
                		title = String.format(RegionHelper.getString(R.string.TXT_SELECT_COUNT_TITLE_5), cartCount);
                	 }else{
                     	title = String.format(RegionHelper.getString(R.string.TXT_SELECT_COUNT_TITLE_4), cartCount);
                	 }                    		
                 }                
            }            
            
        }catch(Exception ex)
        {
        	AppLogger.error(ex.toString());
        	title = "";
        }
        return title;
    }
 // Processing the click on the "Done"/"Next" button
    public static void ProcessingNextOperation(final SelectPhotoMainFragment fragment) {
        // Handles the Done/Next tap; a null fragment is ignored.
        if (fragment == null) return;

        // The selection size is read once here and passed on to the navigation steps.
        int mCurrentSelectItemCount = fragment.getSelectedIds().size();

        // The cast requires the fragment to be hosted by a SelectPhotoActivity.
        final SelectPhotoActivity activity = (SelectPhotoActivity) fragment.getActivity();
        AnalyticsTracker.photoSelectionScreenNextButtonTapped();

        // With nothing selected, single-choice-no-duplicate mode outside multi-tiles simply goes
        // back. Every other case shows a toast asking for photos.
        if (fragment.getSelectedIds().size() <= 0) {
            if (fragment.getSelectMode() == PhotoPicker.SelectMode.MODE_SINGLECHOICE_NODUPLICATE) {
                if(PTSelectMultiActivity.enterMultiTilesWorkflow()){
                	ToastMessage.makeText(activity, RegionHelper.getString(R.string.select_photos_to_continue), 0).show();
                }else {
	                activity.onBackPressed();
                }                
            } else {
                ToastMessage.makeText(activity, RegionHelper.getString(R.string.select_photos_to_continue), 0).show();
            }

        } else {
            // Only these three modes go further; in any other mode a non-empty selection does
            // nothing here.
            if (fragment.getSelectMode() == PhotoPicker.SelectMode.MODE_SELECTPHOTO ||
                    fragment.getSelectMode() == PhotoPicker.SelectMode.MODE_SINGLECHOICE_NODUPLICATE || fragment.getSelectMode() == PhotoPicker.SelectMode.MODE_SELECTPHOTO_POP_NODUPLICATE) {

                //// metadata analysis use select photo numbers ////
                boolean isGetSelectPhotoNumbers = DeveloperPreferences.getRemind10PhotosDeeplink() ||  DeveloperPreferences.getRemind10PhotosServer();

                int cart_count = mCurrentSelectItemCount;

                // The initial count is set only while it is zero or below, so the first confirmed
                // selection size is kept.
                if (Cart.getInstance().getSelectPhotoInitialCount() <= 0) {
                    Cart.getInstance().setSelectPhotoInitialCount(cart_count);
                }

                // The overlay replaces navigation, so the user stays on the picker. It needs a
                // reminder flag on, no last order number, the overlay not yet shown and at most 10
                // photos, e.g. 7 photos with no prior order.
                if (isGetSelectPhotoNumbers && TextUtils.isEmpty(Account.getLastOrderNo()) && !Cart.getInstance().isSelectPhotoOverlayShown() && cart_count <= 10) {

                    PromoOverlayDialog overlayDialog = new PromoOverlayDialog(activity) {
                        @Override
                        protected String getUrl() {
                            return ServerUrls.urlSelectPhotoOverlay();
                        }
                    };
                    overlayDialog.show();
                    // Set right after showing the overlay, so the next tap skips it and goes on to
                    // navigation.
                    Cart.getInstance().setSelectPhotoOverlayShown(true);

                    String key = "select_photo";
                    // Reports the selected count under the key select_photo; success and failure
                    // are only logged.
                    ServerApi.getsInstance().getSelectPhotoNumbers(cart_count, key, new ServerApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            ScreenLog.debug("trackGetSelectPhotoNumbers-onSuccess", result != null ? result.toString() : "");
                        }
                        @Override
                        public void onError(JSONObject result) {
                            ScreenLog.debug("trackGetSelectPhotoNumbers-onFailed", result != null ? result.toString() : "");
                        }
                    });
                } else {
                    // Once DeveloperPreferences is ready, the user moves on only when the network
                    // is available; the return skips the update request below.
                    if (DeveloperPreferences.isReady()) {
                        if (!LegacyUtils.isNetworkAvailable(activity)) {
                            ToastMessage.makeText(activity, R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                        } else {
                            // Dropbox thumbnail caching is shut down before leaving the picker.
                            DropboxThumbnailCacher.sharedController().ShutDown();
                            goNextActivity(fragment,mCurrentSelectItemCount);

                            // Facebook event
                            TrackerHelper.trackFacebookEvent(activity, "Selected Photos", mCurrentSelectItemCount);
                        }
                        return;
                    }

                    // Not ready yet: request an update and finish once it completes
                    fragment.showProgress(RegionHelper.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER),
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));

                    // A weak reference keeps the pending callback from holding the fragment; if
                    // the fragment is gone when the update completes, nothing happens.
                    WeakReference<SelectPhotoMainFragment> fragmentRef = new WeakReference<>(fragment);
                    // Requests an update and calls finishDelayed on the fragment when it
                    // completes.
                    DeveloperPreferences.requestUpdate(new PriceLoadCallback() {
                        @Override
                        public void onComplete() {
                            if (fragmentRef.get() != null) {
                                fragmentRef.get().finishDelayed();
                            }
                        }
                    }, null);
                }
            }
        }
    }

    /**
     * Tallies every cart item, not just the current selection, by source; a source without a case
     * in the switch is not counted. It then navigates and afterwards stores the album.
     */
    protected static void goNextActivity(SelectPhotoMainFragment fragment, int mCurrentSelectItemCount) {

        if (fragment == null) return;

        List<CartItem> list = Cart.getInstance().getItems();

        AmplitudeTracker.PhotoCounts photoCounts = new AmplitudeTracker.PhotoCounts();

        for (CartItem it : list) {
            switch (it.getSource()) {
                case Facebook:
                    photoCounts.facebookPhotos++;
                    break;
                case JallaTor:
                    photoCounts.freePrintPhotos++;
                    break;
                case Dropbox:
                    photoCounts.dropboxPhotos++;
                    break;
                case Picasa:
                    photoCounts.googlePhotos++;
                    break;
                case Instagram:
                    photoCounts.instagramPhotos++;
                    break;
                case Local:
                    photoCounts.localPhotos++;
                    break;
                case GoogleDrive:
                    photoCounts.googleDrivePhotos++;
                    break;
                case OneDrive:
                    photoCounts.oneDrivePhotos++;
                    break;
            }
        }

        // Amplitude status update
        AnalyticsTracker.photoSelectionPhotosConfirmed(photoCounts);

        doGotoSelectLayoutPage(fragment,mCurrentSelectItemCount);

        // In multi-select mode with an open album, that album is saved as LatestAlbum together
        // with all selected albums, then the fragment's current album is cleared.
        if (!fragment.isSingleMode() && fragment.getCurrentAlbum() != null) {
            BaseGalleryProvider.saveAlbumToPersitData(fragment.getCurrentAlbum(), "LatestAlbum", fragment.getCurrentSource());
            BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
            fragment.setCurrentAlbum((Album) null);
        }
    }

    /**
     * A null fragment is ignored; a zero count makes the activity rebuild its options menu.
     */
    protected static void doGotoSelectLayoutPage(SelectPhotoMainFragment fragment, int mCurrentSelectItemCount) {
        if(fragment==null) return;
        if (mCurrentSelectItemCount <= 0) {
        	fragment.getActivity().invalidateOptionsMenu();
        }

        // If has confirm item, pop up confirm dlg
        if (fragment != null && SelectPhotoMainFragment.updater != null) {
            // The static updater decides. ASK_CONFIRM_SELECT opens a dialog whose action runs
            // finishSelectConfirm; any other non-selectable result stops without navigating.
            PhotoPicker.SelectItemResult rt = SelectPhotoMainFragment.updater.getConfirmType();
            if (rt==PhotoPicker.SelectItemResult.ASK_CONFIRM_SELECT) {
             SelectPhotoMainFragment.showConfirmDialog(rt, fragment.getActivity(),  (dialog, which) -> finishSelectConfirm(fragment,dialog,which), null);
             return;
            }else if (!rt.isSelectable()) {
                return;
            }
        }

        // Select layout
        if (SelectPhotoMainFragment.updater != null) {
            // With an updater, the selection is handed to it; without one, the layout selection
            // page is started through HomeBaseFragment.
            SelectPhotoMainFragment.updater.onSelectionFinished(fragment.getActivity());
        } else {
            HomeBaseFragment.startSelectPhotoLayout(fragment.getActivity());
        }
    }

    /**
     * Finishes the activity first, then passes the same activity to the updater's
     * onSelectionFinished if an updater exists.
     */
    private static void finishSelectConfirm(SelectPhotoMainFragment fragment, DialogInterface dialog, int i) {

        fragment.getActivity().finish();
        if (SelectPhotoMainFragment.updater != null) {
            SelectPhotoMainFragment.updater.onSelectionFinished(fragment.getActivity());
        }
    }
}
