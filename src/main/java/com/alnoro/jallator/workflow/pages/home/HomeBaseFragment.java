/*
 * Runs the photo-tiles workflow that starts from the home screen. A single static
 * PhotoPickerCallback responds to picker events by adding or removing photos in the current tile
 * project and the Cart singleton. The static launcher methods then pick the next screen from the
 * caller's activity class, A/B flags and the saved "last_screen" and "is_continue" preferences.
 * startSelectPhotoLayout is the central router, and onSelectionFinished calls back into it when
 * picking ends. Most callback methods and routing branches call getCurrentProject() without a null
 * check, so a project must be current before the picker or the router runs.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SelectPhotoHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.UploadManager;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesActivity;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesStripActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.FPPTSelectLayoutActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.PhotoPickerCallback;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectItemResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectMode;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;

public class HomeBaseFragment extends FBYBaseFragment {

    /**
     * One callback instance is shared by every PhotoPicker.show call in this class. It holds no
     * fields of its own, so all selection state lives in the Cart and TileProjectManager
     * singletons.
     */
    public static PhotoPickerCallback selectPhotoCallback = new PhotoPickerCallback() {
        @Override
        public void onActivityClosed(Activity callActivity) {

        }

        @Override
        public SelectItemResult getSelectResult(Photo photo) {
            // Items are refused when their runtime class name ends with "Album". The test is on
            // the class name string, not on a declared type.
            if (photo != null && photo.getClass().getName().endsWith("Album")) {
                return SelectItemResult.CANNOT_SELECT;
            }
            // A new pick is blocked with a dialog only when all of these hold: a project exists,
            // it has a layout id, its photo count is capped, the multi-tiles workflow is off, and
            // the count already equals the maximum. Example: with a maximum of 6, having 6 photos
            // returns CANNOT_SELECT_DIALOG, while having 5 falls through to the size check.
            if (TileProjectManager.getInstance().getCurrentProject() != null
                    && !TextUtils.isEmpty(TileProjectManager.getInstance().getCurrentProject().getLayoutId())
                    && !TileProjectManager.getInstance().getCurrentProject().hasUnlimitedPhotos()
                    && !PTSelectMultiActivity.enterMultiTilesWorkflow() && (TileProjectManager.getInstance().getCurrentProject().getPhotoCount() == TileProjectManager.getInstance().getCurrentProject().getMaxPhotoCount())) {

                SelectItemResult result = SelectItemResult.CANNOT_SELECT_DIALOG;
                // The title hint is null, so only the message text is supplied to the dialog.
                result.setHints(null, RegionHelper.getString(R.string.MAXIMUN_PHOTO_NORMAL_MSG));
                return result;
            }
            // Only a non-empty size string is checked. It is parsed as a long and compared with
            // 52428800, which is 50 × 1024 × 1024. A size of 52428801 gets the too-large dialog,
            // while 52428800 itself passes. A non-numeric size makes Long.valueOf throw
            // NumberFormatException.
            if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size).longValue() > 52428800) {
                SelectItemResult result = SelectItemResult.CANNOT_SELECT_DIALOG;
                String content = RegionHelper.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
                result.setHints(RegionHelper.getString(R.string.TXT_FILE_TOO_LARGE_TITLE), content);
                return result;
            }
            return SelectItemResult.CAN_SELECT;
        }

        @Override
        public SelectItemResult getConfirmResult() {
            // Confirming is never blocked here; limits are enforced item by item in
            // getSelectResult.
            return SelectItemResult.CAN_SELECT;
        }

        @Override
        public void onPhotoSelected(String id, Photo photo, Album album, WDFaceResult faceResult) {
            // Local photos pass photo.path where remote photos pass photo.lowResPath. This branch
            // also sets no remote id, tag or photo id on the new item.
            if (photo.from == com.zalrolix.fplib.workflow.selectphoto.common.Source.Local) {
                Cart cart = Cart.getInstance();
                cart.getItemByPhotoId(photo.id);

                CartItem nCartItem = TileProjectManager.getInstance().getCurrentProject().addPhoto(photo.path, null, photo.path, photo, true).getCartItem();
                if (nCartItem.isAlmostSquare()) {
                    nCartItem.setUseQuantityRecord(0);
                }
            } else {

                Cart cart = Cart.getInstance();
                if (cart.getItemByPhotoId(photo.id) == null) { // check group
                    cart.getItemByGroupId(photo.path);
                }
                CartItem newCartItem = null;

                // JallaTor
                if (photo.from == com.zalrolix.fplib.workflow.selectphoto.common.Source.JallaTor) {

                    // Remote sources take three paths. JallaTor photos go through
                    // addJallaTorPhoto. The two Dropbox sources pass null for the second path. All
                    // other sources pass photo.pathFallBack there.
                    newCartItem = TileProjectManager.getInstance().getCurrentProject().addJallaTorPhoto(photo.path, null, photo.lowResPath, photo, true).getCartItem();
                } else if (photo.from == com.zalrolix.fplib.workflow.selectphoto.common.Source.Dropbox
                        || photo.from == com.zalrolix.fplib.workflow.selectphoto.common.Source.DropboxListAll) {

                    newCartItem = TileProjectManager.getInstance().getCurrentProject().addPhoto(photo.path, null, photo.lowResPath, photo, true).getCartItem();
                } else {
                    newCartItem = TileProjectManager.getInstance().getCurrentProject().addPhoto(photo.path, photo.pathFallBack, photo.lowResPath, photo, true).getCartItem();

                }
                // The picker's id becomes the remote id and photo.id becomes the photo id.
                // onPhotoDeselected and getInitialSelection later find items through
                // Cart.getItemByPhotoId and getPhotoId, so these lookups depend on that id.
                newCartItem.setRemoteId(id);
                newCartItem.setTag(photo.name);
                newCartItem.setPhotoId(photo.id, true);
                // An item reported as almost square has its quantity-record use set to 0, the same
                // rule the local branch applies.
                if (newCartItem.isAlmostSquare()) {
                    newCartItem.setUseQuantityRecord(0);
                }

            }
        }

        @Override
        public void onPhotoDeselected(Photo data) {
            Cart cart = Cart.getInstance();
            // Nothing happens when no cart item carries this photo id. Otherwise the item id is
            // captured first and is then used to drop the matching upload after the photo leaves
            // the project.
            CartItem cartItem = cart.getItemByPhotoId(data.id);
            if (cartItem != null) {
                String cartItemId = cartItem.getItemId();
                TileProjectManager.getInstance().getCurrentProject().removePhoto(data.id);
                UploadManager.sharedController().removeUpload(cartItemId);
            }
        }

        @Override
        public ArrayList<String> getInitialSelection() {
            ArrayList<String> result = new ArrayList<String>();
            Cart cart = Cart.getInstance();
            // Empty ids are skipped, and an id shared by several items is listed once.
            for (CartItem item : cart.getItems()) {
                String id = item.getPhotoId();
                if (!TextUtils.isEmpty(id) && !result.contains(id)) {
                    result.add(id);
                }
            }
            return result;

        }

        @Override
        public void onSelectionChanged() {

        }

        @Override
        public boolean isSelectionLocked() {
            // While the multi-tiles workflow is active the selection is locked. The same flag
            // makes _startSelectPhoto open the picker in single-choice mode.
            return PTSelectMultiActivity.enterMultiTilesWorkflow();
        }

        @Override
        public void onSourceOpened(Activity callActivity, Source source) {
            // Opening the JallaTor source launches the account login flow; other sources open with
            // no extra step.
            if (source == Source.JallaTor) {
                Account.LaunchLoginViewWithinFlowEvent(callActivity, source);
            }

        }

        @Override
        public void onConfirmRequested(Fragment fragment) {
            // Only SelectPhotoMainFragment instances are forwarded; other fragment types are
            // ignored.
            if (fragment instanceof SelectPhotoMainFragment) {
                SelectPhotoHelper.ProcessingNextOperation((SelectPhotoMainFragment) fragment);
            }

        }

        @Override
        public String getSelectCountText(SelectMode selectMode, int itemCount) {
            return SelectPhotoHelper.getSelectPhotoTitle(selectMode, itemCount);

        }

        @Override
        public void onSelectionFinished(Context context) {
            // The cart item count is saved under "tracking_select_photo_count" before the
            // project's selection is finished and the next screen is chosen.
            AppPreferences.instance().putInt("tracking_select_photo_count", Cart.getInstance().getItemCount());
            if (TileProjectManager.getInstance().getCurrentProject() != null) {
                TileProjectManager.getInstance().getCurrentProject().finishPhotoSelection();
            }

            // The context is cast to Activity, so this callback must receive an activity context.
            // Where the user goes next then depends on that activity's class.
            HomeBaseFragment.startSelectPhotoLayout((Activity) context);
        }
    };

    @Override
    protected void release() {

    }

    /**
     * Routes to the next workflow screen based on the caller's class. From SelectPhotoActivity it
     * opens style selection when needGotoSelectStyle() is true, and otherwise calls
     * nextOperationFromSelectPhoto. From the layout screen it applies the layout and opens the
     * preview. From the style screen it goes to nextOperationFromSelectPhoto. From the multi
     * screen it opens the picker. Any other caller may skip photo selection or show the multi
     * chooser.
     */
    public static void startSelectPhotoLayout(Activity parent) {

        // From StartActivity the workflow is prepared first. If a promo overlay is showing, the
        // method returns and nothing is launched. Otherwise execution continues to the class
        // checks below.
        if (parent instanceof com.alnoro.jallator.workflow.pages.home.StartActivity) {

            if (PromoOverlayManager.getInstance().isOverlayOnStartActivity()) {
                return;
            }
            ((com.alnoro.jallator.workflow.pages.home.StartActivity) parent).prepareWorkflow();
        }
        if (parent instanceof com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity) {
            if (PTPreviewTilesActivity.needGotoSelectStyle()) {

                startSelectStyle(parent);
            } else {

                nextOperationFromSelectPhoto(parent);
            }

        } else if (parent instanceof com.alnoro.jallator.workflow.pages.selectlayout.FPPTSelectLayoutActivity) {

            // Start tiles preview
            TileProjectManager.getInstance().getCurrentProject().applySelectedLayout();
            // applySelectedLayout runs before arrangePages, so the pages are built for the chosen
            // layout.
            TileProjectManager.getInstance().getCurrentProject().arrangePages();
            _startTilePreview(parent);

        } else if (parent instanceof com.alnoro.jallator.workflow.pages.selectstyle.PTSelectStyleActivity) {

            nextOperationFromSelectPhoto(parent);

        } else if (parent instanceof com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity) {

            _startSelectPhoto(parent);
        } else {
            // Callers that match none of the classes above land here.
            PTSelectMultiActivity.trackingMultiTilesTest();

            // skip select photo layout
            if (PTPreviewTilesActivity.needSkipSelectPhotos()) {
                // When a project is being resumed, its stored layout id is kept. An empty id
                // becomes "template_3", and an id LayoutManager does not know falls back to the
                // default template. A flow that is not resuming always uses the default template.
                // Both cases arrange pages and open the preview.
                if (parent instanceof StartActivity && ((StartActivity) parent).isResumingProject()) {
                    String layoutId = TileProjectManager.getInstance().getCurrentProject().getLayoutId();

                    if (TextUtils.isEmpty(layoutId)) {
                        layoutId = "template_3";
                    }

                    LayoutTemplate template = LayoutManager.getInstance().getTemplate(layoutId);
                    if (template == null) {
                        template = LayoutManager.getInstance().getDefaultTemplate();
                    }
                    TileProjectManager.getInstance().getCurrentProject().setLayoutId(template.getId());
                    TileProjectManager.getInstance().getCurrentProject().arrangePages();
                    _startTilePreview(parent);
                    return;
                } else {
                    // Start tiles preview
                    LayoutTemplate template = LayoutManager.getInstance().getDefaultTemplate();

                    TileProjectManager.getInstance().getCurrentProject().setLayoutId(template.getId());
                    TileProjectManager.getInstance().getCurrentProject().arrangePages();
                    _startTilePreview(parent);
                    return;
                }
            }
            // If photo selection is not skipped, the multi-tiles chooser is shown first when it is
            // enabled; otherwise the picker opens directly.
            if (PTSelectMultiActivity.showSelectMultiPage()) {

                startSelectMultiLayout(parent);
            } else {

                _startSelectPhoto(parent);

            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Select Multi
    private static void startSelectMultiLayout(Activity parent) {
        if (parent == null) {
            return;
        }
        Intent toActivity = new Intent(parent, com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity.class);

        String last_screen = AppPreferences.instance().getString("last_screen", null);
        boolean is_continue = AppPreferences.instance().getBoolean("is_continue", false);
        // need_add_to_stack is set only when resuming ("is_continue" true) and the saved last
        // screen is any screen other than PTSelectMultiActivity. The comparison ignores case.
        if (last_screen != null && is_continue && last_screen.equalsIgnoreCase(PTSelectMultiActivity.class.getSimpleName()) == false) {
            toActivity.putExtra("need_add_to_stack", true);
        }
        toActivity.addCategory("android.intent.category.DEFAULT");
        parent.startActivity(toActivity);

        // draw animation
        parent.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Select Layout
    private static void startSelectLayout(Activity parent) {
        if (parent == null) {
            return;
        }
        Intent toActivity = new Intent(parent, com.alnoro.jallator.workflow.pages.selectlayout.FPPTSelectLayoutActivity.class);

        String last_screen = AppPreferences.instance().getString("last_screen", null);
        boolean is_continue = AppPreferences.instance().getBoolean("is_continue", false);
        // Here the flag is set only when resuming from either of the two preview screens.
        if (last_screen != null && is_continue && (last_screen.equalsIgnoreCase(PTPreviewTilesActivity.class.getSimpleName()) || last_screen.equalsIgnoreCase(PTPreviewTilesStripActivity.class.getSimpleName()))) {
            toActivity.putExtra("need_add_to_stack", true);
        }
        toActivity.addCategory("android.intent.category.DEFAULT");
        parent.startActivity(toActivity);

        // draw animation
        parent.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Next Screen

    public static void _startTilePreview(Activity parent) {
        if (parent == null) {
            return;
        }
        // The preview always opens the strip activity. FLAG_ACTIVITY_CLEAR_TOP makes Android
        // return to an existing instance in the task and finish the activities above it, instead
        // of stacking a second preview.
        Intent toActivity = new Intent(parent, com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesStripActivity.class);

        toActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        toActivity.addCategory("android.intent.category.DEFAULT");
        parent.startActivity(toActivity);

        // draw animation
        parent.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Step 1. Select Photo

    public static void _startSelectPhoto(Activity parent) {
        if (parent == null) {
            return;
        }

        // clear upsell source
        UpsellManager.getInstance().resetUpsellSource();
        // The multi-tiles flag is stored under "enter_multi_workflow". It also picks the mode:
        // single-choice without duplicates for multi tiles, the normal photo mode otherwise.
        boolean enterMultiTiles = PTSelectMultiActivity.enterMultiTilesWorkflow();
        AppPreferences.instance().putBoolean("enter_multi_workflow", enterMultiTiles);
        if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            PhotoPicker.show(parent, SelectMode.MODE_SINGLECHOICE_NODUPLICATE, null, false, true, true, selectPhotoCallback);
        } else {
            PhotoPicker.show(parent, SelectMode.MODE_SELECTPHOTO, null, false, true, true, selectPhotoCallback);
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Select Style

    private static void startSelectStyle(Activity parent) {
        if (parent == null) {
            return;
        }
        // Unlike the other launchers, no DEFAULT category is added to this intent.
        Intent toActivity = new Intent(parent, com.alnoro.jallator.workflow.pages.selectstyle.PTSelectStyleActivity.class);

        String last_screen = AppPreferences.instance().getString("last_screen", null);
        boolean is_continue = AppPreferences.instance().getBoolean("is_continue", false);
        if (last_screen != null && is_continue && (last_screen.equalsIgnoreCase(PTPreviewTilesActivity.class.getSimpleName()) || last_screen.equalsIgnoreCase(PTPreviewTilesStripActivity.class.getSimpleName()))) {
            toActivity.putExtra("need_add_to_stack", true);
        }

        parent.startActivity(toActivity);

        // draw animation
        parent.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    // //////////////////////////////////////////////////////////////////////////
    // After photo selection

    public static void nextOperationFromSelectPhoto(Activity parent) {

        if (parent == null) {
            return;
        }
        // In the baseline variation of "select_photo_layout2", the layout screen is skipped once
        // the photo count exceeds the select-layout limit. Example: with a limit of 10, picking 11
        // photos goes straight to the preview, while picking 10 opens the layout picker.
        if (FPABTest.isVariationBaseline("select_photo_layout2")) {
            if (TileProjectManager.getInstance().getCurrentProject().getPhotoCount() > LayoutManager.getInstance().getSelectLayoutLimit()) {
                // Face detection for the layout screen is stopped before jumping to the preview.
                FPPTSelectLayoutActivity.stopFaceDetection();
                // An already chosen layout is kept. Otherwise the recorded template is used, or
                // the default when none is recorded. The project is marked as based on the record
                // only in the recorded case.
                if (TileProjectManager.getInstance().getCurrentProject().hasSelectedLayout() == false) {
                    LayoutTemplate template = LayoutManager.getInstance().getRecordedTemplate();
                    boolean basedOnRecord = false;
                    if (template == null) {
                        template = LayoutManager.getInstance().getDefaultTemplate();
                    } else {
                        // base on quantity records;
                        basedOnRecord = true;
                    }
                    TileProjectManager.getInstance().getCurrentProject().setLayoutId(template.getId());
                    if (basedOnRecord) {
                        TileProjectManager.getInstance().getCurrentProject().setBasedOnRecord(true);
                    }
                }
                TileProjectManager.getInstance().getCurrentProject().arrangePages();
                _startTilePreview(parent);
            } else {
                startSelectLayout(parent);
            }
        } else {
            // Other variations always skip the layout screen and use the recorded or default
            // template. Here arrangePages runs before setBasedOnRecord, the reverse of the
            // baseline branch.
            boolean basedOnRecord = false;
            LayoutTemplate template = LayoutManager.getInstance().getRecordedTemplate();
            if (template == null) {
                template = LayoutManager.getInstance().getDefaultTemplate();
            } else {
                // base on quantity records;
                basedOnRecord = true;
            }
            TileProjectManager.getInstance().getCurrentProject().setLayoutId(template.getId());
            TileProjectManager.getInstance().getCurrentProject().arrangePages();

            if (basedOnRecord) {
                TileProjectManager.getInstance().getCurrentProject().setBasedOnRecord(true);
            }

            // Start tiles preview
            _startTilePreview(parent);
        }
    }

    /**
     * Always opens the picker in normal photo mode, whatever the multi-tiles flag, and stores no
     * "enter_multi_workflow" value, unlike _startSelectPhoto.
     */
    public static void startSelectPhotoFromHistory(Activity parent) {
        if (parent == null) {
            return;
        }

        // clear upsell source
        UpsellManager.getInstance().resetUpsellSource();
        PhotoPicker.show(parent, SelectMode.MODE_SELECTPHOTO, null, false, true, true, selectPhotoCallback);
    }
}
