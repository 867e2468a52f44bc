/*
 * Singleton front end that opens SelectPhotoActivity and passes the main fragment's callbacks on
 * to one registered PhotoPickerCallback. getInstance creates the picker and installs it as
 * SelectPhotoMainFragment's updater. show sets the listener and calls launch, which disables
 * FPLibManager, sets isShown and starts the activity with the options as intent extras. Each
 * callback falls back to a default when no listener is set: CAN_SELECT, null, false or an empty
 * string. The static isShown flag is set on launch and cleared on close, on finish or by
 * resetIsShown.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zalrolix.fplib.FPLibCallbacks;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;

/**
 * This provides static methods for using the Photo picker workflow.
 * A callback can be registered to handle different actions of the user during the process.
 */
public class PhotoPicker implements FPLibCallbacks.OnCompleteListener2, SelectPhotoMainFragment.SelectPhotoUpdater {

    private static PhotoPicker instance;

    /**
     * Static, so it describes the picker for the whole process rather than for one instance.
     */
    private static boolean isShown = false;

    public enum SelectMode {
        MODE_SELECTPHOTO,
        MODE_SINGLECHOICE,
        MODE_SINGLECHOICE_NODUPLICATE,
        MODE_SELECTPHOTO_POP_NODUPLICATE,
        MODE_SELECTPHOTO_ADDPAGES;

        /**
         * Maps 0 to 4 to the constants in declaration order, matching the ordinal() that launch
         * writes to the "mode" extra; for example 3 gives MODE_SELECTPHOTO_POP_NODUPLICATE. Any
         * other value returns null.
         */
        public static SelectMode valueOf(int value) {
            switch (value) {
                case 0: return MODE_SELECTPHOTO;
                case 1: return MODE_SINGLECHOICE;
                case 2: return MODE_SINGLECHOICE_NODUPLICATE;
                case 3: return MODE_SELECTPHOTO_POP_NODUPLICATE;
                case 4: return MODE_SELECTPHOTO_ADDPAGES;
                default: return null;
            }
        }
    }

    public enum SelectItemResult {
        CAN_SELECT,
        CANNOT_SELECT,
        CANNOT_SELECT_DIALOG,
        FILE_TOO_LARGE,
        WARNING,
        ASK_CONFIRM_SELECT,
        COVER_CAN_SELECT;

        /**
         * Enum constants exist once each, so setHints on a constant changes the hints seen by
         * every holder of that constant.
         */
        public String hintTitle;
        public String hintMessage;

        public void setHints(String title, String msg) {
            this.hintTitle = title;
            this.hintMessage = msg;
        }

        /**
         * True only for CAN_SELECT, WARNING and COVER_CAN_SELECT; the other four results block
         * selection.
         */
        public boolean isSelectable() {
            return this == SelectItemResult.CAN_SELECT ||
                    this == SelectItemResult.WARNING ||
                    this == SelectItemResult.COVER_CAN_SELECT;
        }
    }

    public interface PhotoPickerCallback {
        SelectItemResult getSelectResult(Photo photo);
        SelectItemResult getConfirmResult();
        void onPhotoSelected(String tag, Photo photo, Album album, WDFaceResult faceObject);
        void onPhotoDeselected(Photo photo);
        void onSelectionChanged();
        void onSelectionFinished(Context context);
        ArrayList<String> getInitialSelection();
        boolean isSelectionLocked();
        void onSourceOpened(Activity activity, Source source);
        void onActivityClosed(Activity activity);
        void onConfirmRequested(Fragment fragment);
        String getSelectCountText(SelectMode mode, int selectEdCount);
    }

    private PhotoPickerCallback listener;

    /**
     * Installs the new instance as the main fragment's updater only when it creates it.
     */
    private static PhotoPicker getInstance() {
        if (instance == null) {
            instance = new PhotoPicker();
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(instance);
        }
        return instance;
    }

    public static void setPhotoPickerListener(PhotoPickerCallback listener) {
        getInstance().setListener(listener);
    }

    /**
     * Presents the photo picker with a custom configuration.
     *
     * @param context the current context, expected to be an Activity
     * @param selectMode the workflow's select mode
     * @param title not used
     * @param recentPhotosEnabled whether recent photos are supported
     * @param noPng whether PNG files are excluded
     * @param allowSquare whether square photos are supported
     * @param listener callback
     */
    public static void show(Context context, SelectMode selectMode,
                            String title, boolean recentPhotosEnabled,
                            boolean noPng, boolean allowSquare,
                            PhotoPickerCallback listener) {
        // The half-screen screens set the updater to null when destroyed, so it is installed again
        // here. On the very first call instance is still null, and getInstance on the next line
        // creates the picker and installs it.
        if (SelectPhotoMainFragment.updater == null) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(instance);
        }
        getInstance().setListener(listener);
        // show always passes forced multi-select, no default source, no tips, and false for
        // new-book and clear-top; its title parameter is not passed on.
        getInstance().launch(context,
                selectMode, true,
                null, null,
                false, false,
                noPng, allowSquare,
                recentPhotosEnabled);
    }

    private void launch(Context context, SelectMode mode,
                        boolean forceMultiSelect,
                        Source defaultSource, String tips,
                        boolean create_new_book, boolean clearBack,
                        boolean noPNG, boolean isSupportSquarePhoto, boolean isSupportRecent) {

        // isShown is static, so this sets the class-wide flag.
        this.isShown = true;
        FPLibManager.getInstance().setEnabled(false);

        Intent intent = new Intent(context, SelectPhotoActivity.class);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mode", mode.ordinal());
        // True for the two single-choice modes and for MODE_SELECTPHOTO_ADDPAGES; for example
        // MODE_SELECTPHOTO_POP_NODUPLICATE gives false.
        intent.putExtra("singlemode",
                (SelectMode.MODE_SINGLECHOICE_NODUPLICATE == mode) ||
                        (SelectMode.MODE_SINGLECHOICE == mode) ||
                        (SelectMode.MODE_SELECTPHOTO_ADDPAGES == mode));

        intent.putExtra("forceEnableSelectMode", forceMultiSelect);
        intent.putExtra("tips", tips);
        intent.putExtra("noPNG", noPNG);
        intent.putExtra("isSupportSquarePhoto", isSupportSquarePhoto);
        intent.putExtra("is_createnewbook", create_new_book);
        intent.putExtra("isSupportRecent", isSupportRecent);

        // The target_source extra is added only when a default source is given, so launches
        // through show leave it out.
        if (defaultSource != null)
            intent.putExtra("target_source", defaultSource);

        if (clearBack)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The workflow callbacks can change the intent before it is started.
        if (FPLibManager.getInstance().getWorkflowCallbacks() != null) {
            FPLibManager.getInstance().getWorkflowCallbacks().prepareIntent(intent);
        }

        // context must be an Activity; otherwise the cast for the transition throws after the
        // activity has already been started.
        context.startActivity(intent);

        ((Activity) context).overridePendingTransition(R.anim.fp_slide_in_from_bottom,
                R.anim.stay);
    }

    //----------------------------------------------------------
    // Callbacks
    //----------------------------------------------------------

    public void setListener(PhotoPickerCallback listener) {
        this.listener = listener;
    }


    /**
     * The tag is not used; without a listener every photo can be selected.
     */
    @Override
    public SelectItemResult canSelectPhoto(String tag, Photo photo) {
        if (listener != null) {
            return listener.getSelectResult(photo);
        }
        return SelectItemResult.CAN_SELECT;
    }

    @Override
    public void onPhotoSelected(View view, String tag, Photo photo, Album album, WDFaceResult faceObject) {
        if (listener != null) {
            listener.onPhotoSelected(tag, photo, album, faceObject);
        }
    }

    @Override
    public void onPhotoDeselected(View view, String tag, Photo photo) {
        if (listener != null) {
            listener.onPhotoDeselected(photo);
        }
    }

    @Override
    public SelectItemResult getConfirmType() {
        if (listener != null) {
            return listener.getConfirmResult();
        }
        return SelectItemResult.CAN_SELECT;
    }

    /**
     * Passed to the listener as onSelectionChanged, not as onActivityClosed.
     */
    @Override
    public void onActivityClosed() {
        // Closing the picker clears isShown, as finishing does.
        isShown = false;
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    @Override
    public void onSelectionFinished(Activity activity) {
        isShown = false;
        if (listener != null) {
            listener.onSelectionFinished(activity);
        }
    }

    /**
     * Returns the listener's initial selection, or null when no listener is set.
     */
    @Override
    public ArrayList<String> getSelectedIds() {
        if (listener != null) {
            return listener.getInitialSelection();
        }
        return null;
    }

    /** The picker never holds back selection updates. */
    @Override
    public boolean isUpdating() {
        return false;
    }

    @Override
    public boolean isSelectionLocked() {
        if (listener != null) {
            return listener.isSelectionLocked();
        }
        return false;
    }

    @Override
    public void onSourceOpened(Activity activity, Source source) {
        if (listener != null) {
            listener.onSourceOpened(activity, source);
        }
    }

    /**
     * A resume of the picker activity is passed to the listener's onActivityClosed callback.
     */
    @Override
    public void onSelectPhotoResumed(Activity activity) {
        if (listener != null) {
            // Only resumes of SelectPhotoActivity are forwarded.
            if (activity instanceof SelectPhotoActivity) {
                listener.onActivityClosed(activity);
            }
        }
    }

    @Override
    public void onConfirmRequested(Fragment fragment) {
        if (listener != null) {
            listener.onConfirmRequested(fragment);
        }
    }

    @Override
    public String getSelectCountText(SelectMode mode, int selectedCount) {
        if (listener != null) {
            return listener.getSelectCountText(mode, selectedCount);
        }
        // Without a listener the count label is an empty string.
        return "";
    }

    @Override
    public void onComplete() {
        // Only listeners that also implement FPLibCallbacks.PhotoPickerListener hear about
        // completion.
        if (listener != null && listener instanceof FPLibCallbacks.PhotoPickerListener) {
            ((FPLibCallbacks.PhotoPickerListener) listener).onPhotoPicked();
        }
    }

    public static void removeSelectPhotoPickerListener() {
        // Keeps the singleton and its updater role and drops only the listener.
        getInstance().setListener(null);
    }

    public static boolean isShown() {
        return isShown;
    }

    public static void resetIsShown() {
        isShown = false;
    }
}
