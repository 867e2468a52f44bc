/*
 * Groups the interfaces through which the host app plugs behaviour into the photo library: photo
 * enumeration, saving face data onto a photo, workflow settings and login, activity events, the
 * selection lifecycle, selection counts and paths, permission grants and picker completion.
 * FPLibManager keeps host-supplied instances of several of these in fields and hands them out
 * through getters.
 */
package com.zalrolix.fplib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;

import androidx.fragment.app.FragmentManager;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.ArrayList;

public class FPLibCallbacks {

    public interface EnumPhotoProvider {
        ArrayList<Photo> getEnumPhotos();
    }

    public interface FaceDataSaver {
        /**
         * Receives one detection result together with the photo it belongs to; FPLibManager stores
         * the implementation through setFaceDataSaver.
         */
        void saveFacesDataToPhotoItem(WDFaceResult faceResult, Photo photo);
    }

    public interface WorkflowCallbacks{
        void onLoginRequired(Activity activity);
        boolean handleIntent(Activity activity, Intent intent);
        void prepareIntent(Intent intent);
        boolean isWorkflowEnabled();
        Typeface getTypeface(Activity activity, int type);
        int getRequestCode();
        int getLayoutResId();
        boolean isTablet();
        boolean shouldAlwaysShowBanner();
        boolean isDebugMode();
        void launchLoginView(Activity activity);
    }

    public interface ActivityCallbacks{
        void onActivityResumed(Activity activity);
        void showMoreOptions(FragmentManager fragmentManager, boolean singleMode, boolean persistSelection);
        void onRefresh();
        void onPromoOverlaySuccess(Activity activity);
    }

    public interface SelectionCallbacks{
        void onSelectionStarted();
        void onSelectionCancelled();
        void onPreConfirm();
        void onConfirm();
        void onSelectionStopped();
    }

    /**
     * Reports the current selection state; getSelectedPaths and getSelectedIds return parallel
     * views of the same selection by path and by id.
     */
    public interface PhotoSelectionProvider {
        int getMaxCount();
        void setMaxCount(int maxCount);
        ArrayList<String> getSelectedPaths();
        ArrayList<String> getSelectedIds();
        int getSelectedCount();
        boolean isSelectingCover();
    }

    public interface PermissionListener {
        void onPermissionGranted();
    }

    /**
     * Extends the picker's own callback, so an implementation must satisfy
     * PhotoPicker.PhotoPickerCallback as well as onPhotoPicked.
     */
    public interface PhotoPickerListener extends PhotoPicker.PhotoPickerCallback {
        void onPhotoPicked();
    }

    public interface OnCompleteListener2{
        void onComplete();
    }
}
