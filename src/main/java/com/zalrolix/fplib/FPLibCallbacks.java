package com.zalrolix.fplib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;

import androidx.fragment.app.j;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.ArrayList;

/**
 * Interfaces the host app implements and registers through the FPLibManager setters.
 */
public class FPLibCallbacks {

    public interface EnumPhotoProvider {
        ArrayList<Photo> getEnumPhotos();
    }

    public interface FaceDataSaver {
        void saveFacesDataToPhotoItem(WDFaceResult faceResult, Photo photo);
    }

    public interface WorkflowCallbacks{
        void onWorkflowAttach(Activity activity);
        boolean handleResult(Activity activity, Intent intent);
        void handleIntent(Intent intent);
        boolean isWorkflowEnabled();
        Typeface getTypeface(Activity activity, int type);
        int getRequestCode();
        int getLayoutResId();
        boolean isTablet();
        boolean isDebugMode();
    }

    public interface ActivityCallbacks{
        void onActivityReady(Activity activity);
        void onFragmentChanged(j fragment, boolean addTobackStack, boolean animate);
        void onRefresh();
        void onActivityPaused(Activity activity);
    }

    public interface SelectionCallbacks{
        void onSelectionStart();
        void onSelectionClear();
        void onSelectionChanged();
        void onSelectionDone();
        void onSelectionClose();
    }

    /**
     * Exposes the selection limit and the current selection as both paths and ids.
     */
    public interface PhotoSelectionProvider {
        int getMaxCount();
        void setMaxCount(int maxCount);
        ArrayList<String> getSelectedPaths();
        ArrayList<String> getSelectedIds();
        int getSelectedCount();
    }

    /**
     * Adds onPhotoPicked to the PhotoPicker callback.
     */
    public interface PhotoPickerListener extends PhotoPicker.PhotoPickerCallback {
        void onPhotoPicked();
    }

    public interface OnCompleteListener2{
        void onComplete();
    }
}
