/*
 * A single shared picker links callers to SelectPhotoActivity. A static show method stores the
 * caller's listener on the lazily created instance, then launches the activity with its options as
 * intent extras. The activity reports back through the InternalSelectPhotoUpdater methods, which
 * forward to the listener or return defaults when none is set. A static isShown flag blocks a
 * second launch while one is open: open sets it, and only cancelled, dismissed and resetIsShown
 * clear it. The listener stays attached after dismissal until it is replaced or removed.
 */
package com.alnoro.jallator.workflow.pages.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.FPPTSelectLayoutActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;

public class SelectPhotoPicker implements SelectPhotoActivity.InternalSelectPhotoUpdater {

    public enum PickerMode {
        MODE_SELECTPHOTO,
        MODE_SINGLECHOICE,
        MODE_SINGLECHOICE_NODUPLICATE,
        MODE_SELECTPHOTO_POP_NODUPLOICATE;

        /**
         * Turns an integer back into a mode, mirroring ordinal order, because open sends
         * pickerMode.ordinal() as the "mode" extra; for example, 2 gives
         * MODE_SINGLECHOICE_NODUPLICATE. Any value outside 0 to 3 gives null instead of throwing.
         */
        public static PickerMode valueOf(int pickerMode) {
            switch (pickerMode) {
                case 0:
                    return MODE_SELECTPHOTO;
                case 1:
                    return MODE_SINGLECHOICE;
                case 2:
                    return MODE_SINGLECHOICE_NODUPLICATE;
                case 3:
                    return MODE_SELECTPHOTO_POP_NODUPLOICATE;
                default:
                    return null;
            }

        }
    }

    /**
     * Result of a proposed selection or dismissal. Only CAN_SELECT and WARNING count as
     * selectable, so FILE_TOO_LARGE, CANNOT_SELECT_DIALOG and ASK_CONFIRM_SELECT all report false
     * from isSelectable.
     */
    public enum PhotoWillSelectReturnType {
        CAN_SELECT,
        CANNOT_SELECT,
		CANNOT_SELECT_DIALOG,
        FILE_TOO_LARGE,
        WARNING,
		ASK_CONFIRM_SELECT;

      	/**
      	 * Enum constants are single shared objects, so setDialog on a constant changes the title
      	 * and message every later user of that constant sees, until it is set again.
      	 */
      	String dialogTitle;
       	String dialogMessage;

        public boolean isSelectable() {
            return (this == CAN_SELECT || this == WARNING);
        }

        public boolean isWarning() {
            return (this == WARNING);
        }

		public void setDialog(String title, String message) {
			this.dialogTitle = title;
			this.dialogMessage = message;

		}



    }

    //
    // Listener
    //

    public interface SelectPhotoPickerListener {
        PhotoWillSelectReturnType photoWillSelect(Photo photo);
        void photoUnselected(final Photo photo);
        void photoSelected(final String tag, final Photo photo, final WDFaceResult faceResult);
        void pickerCancelled();
        void pickerDismissed(Activity pickedActivity, WDFaceResult faceResult);
        PhotoWillSelectReturnType pickerWillDismissed();
        Album getFakeAlbum();
        ArrayList<Photo> getFakePhotos();
        ArrayList<String> getSlectedPreviewList();
        String getCustomTitle();
    }



    private static SelectPhotoPicker mSelectPhotoPicker;
    private SelectPhotoPickerListener mSelectPhotoPickerListener;
    private static boolean isShown = false;

    /**
     * Creates the instance on first use and registers it with SelectPhotoActivity only at
     * creation, so the activity always talks to this one object. There is no locking around the
     * null check.
     */
    private static SelectPhotoPicker instance() {
        if (mSelectPhotoPicker == null) {
            mSelectPhotoPicker = new SelectPhotoPicker();
            SelectPhotoActivity.setInternalSelectPhotoUpdater(mSelectPhotoPicker);
        }
        return mSelectPhotoPicker;
    }

    //
    // Static show methods
    //

    public static void showFromHistory(Context context, PickerMode pickerMode, String tag, boolean firstTime, SelectPhotoPickerListener selectPhotoPickerListener) {
        // Returns silently while a picker is open, keeping the earlier listener. This variant
        // passes fromHistory as true, which adds FLAG_ACTIVITY_CLEAR_TOP.
        if (isShown())
            return;
        instance().setSelectPhotoPickerListener(selectPhotoPickerListener);
        instance().open(context, pickerMode, tag, firstTime, null, false, true);
    }


    /**
     * Plain launch with no preferred source order and PNG files allowed.
     */
    public static void show(Context context, PickerMode pickerMode, String tag, boolean firstTime, SelectPhotoPickerListener selectPhotoPickerListener) {
        if (isShown())
            return;
        instance().setSelectPhotoPickerListener(selectPhotoPickerListener);
        instance().open(context, pickerMode, tag, firstTime, null, false);
    }
    
    /**
     * preOrderSources travel to the activity as their ordinals.
     */
    public static void show(Context context, PickerMode pickerMode, String tag, boolean firstTime, SelectPhotoPickerListener selectPhotoPickerListener, Source[] preOrderSources) {
        if (isShown())
            return;
        instance().setSelectPhotoPickerListener(selectPhotoPickerListener);
        instance().open(context, pickerMode, tag, firstTime, preOrderSources, false);
    }

    /**
     * noPng reaches the activity as the "noPNG" extra.
     */
    public static void show(Context context, PickerMode pickerMode, String tag, boolean firstTime, boolean noPng, SelectPhotoPickerListener selectPhotoPickerListener) {
        if (isShown())
            return;
        instance().setSelectPhotoPickerListener(selectPhotoPickerListener);
        instance().open(context, pickerMode, tag, firstTime, null, noPng);
    }


    /**
     * With no listener, the forwarding methods fall back to defaults: CAN_SELECT for the selection
     * and dismissal checks, and null for the fake album, fake photos, preview list and title.
     */
    public static void removeSelectPhotoPickerListener() {
        instance().setSelectPhotoPickerListener(null);
    }

    public static void setPhotoPickerListener(SelectPhotoPickerListener photoPickerListener) {
        instance().setSelectPhotoPickerListener(photoPickerListener);
    }

    //
    // Private open activity methods
    //

    private void open(Context context, PickerMode pickerMode, String tag, boolean firstTime, Source[] preOrderSources, boolean noPng) {
        open(context, pickerMode, tag, firstTime, preOrderSources, noPng, false);
    }

    private void open(Context context, PickerMode pickerMode, String tag, boolean firstTime, Source[] preOrderSources, boolean noPng, boolean fromHistory) {
        // The flag is set before the activity starts, so it stays true if startActivity throws,
        // until resetIsShown is called.
        isShown = true;
        Intent intent = new Intent(context, SelectPhotoActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mode", pickerMode.ordinal());
        intent.putExtra("recentmode", firstTime);
        intent.putExtra("tips", tag);
        intent.putExtra("noPNG", noPng);
        if(fromHistory) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        
        // Sources are flattened to ordinals because the extra is an int array; for example, two
        // sources become a two-element array. A null or empty array sends no extra at all.
        if (preOrderSources != null && preOrderSources.length > 0) {
        	int[] preOrderSourceIntArray = new int[preOrderSources.length];
        	
        	for (int i = 0; i < preOrderSources.length; i++) {
        		preOrderSourceIntArray[i] = preOrderSources[i].ordinal();
        	}
    		intent.putExtra("preOrderSource", preOrderSourceIntArray);
        }
        
        // check if we handle is continue
        String lastScreenName = PreferenceStore.instance().getString("last_screen", null);
        boolean isContinue = PreferenceStore.instance().getBoolean("is_continue", false);
        
        // need_add_to_stack is sent only when is_continue is true and the stored last screen
        // matches, ignoring case, the simple class name of the preview tiles or select layout
        // activity. A missing last screen skips this.
        if (lastScreenName != null && isContinue && 
        		(lastScreenName.equalsIgnoreCase(PTPreviewTilesActivity.class.getSimpleName()) || 
        				lastScreenName.equalsIgnoreCase(FPPTSelectLayoutActivity.class.getSimpleName()))) {
        	
        	intent.putExtra("need_add_to_stack", true);
        }
        
        context.startActivity(intent);
    }

    public void setSelectPhotoPickerListener(SelectPhotoPickerListener selectPhotoPickerListener) {
        mSelectPhotoPickerListener = selectPhotoPickerListener;
    }

    //
    // Implementation of interface methods
    //

    public PhotoWillSelectReturnType internalPhotoWillSelect(String tag, Photo photo) {
    	// if photo is an instance of Album
        if (photo != null && photo.getClass().getName().endsWith("Album")) {
            // The check uses the class name's suffix, so any class whose name ends in "Album" is
            // refused before the listener is asked. A null photo skips this check and goes to the
            // listener.
            return PhotoWillSelectReturnType.CANNOT_SELECT;
        }

        if (mSelectPhotoPickerListener != null) {
            return mSelectPhotoPickerListener.photoWillSelect(photo);
        }
        return PhotoWillSelectReturnType.CAN_SELECT;
    }

    public void internalPhotoUnselected(String tag, Photo photo, Album album) {
        if (mSelectPhotoPickerListener != null) {
            mSelectPhotoPickerListener.photoUnselected(photo);
        }
    }

    public void internalPhotoSelected(String tag, Photo photo, WDFaceResult faceResult) {
        if (mSelectPhotoPickerListener != null) {
            mSelectPhotoPickerListener.photoSelected(tag, photo, faceResult);
        }
    }

    /**
     * Without a listener, dismissal is allowed by returning CAN_SELECT.
     */
    public PhotoWillSelectReturnType willDismissed() {
        if (mSelectPhotoPickerListener != null) {
            return mSelectPhotoPickerListener.pickerWillDismissed();
        }
        return PhotoWillSelectReturnType.CAN_SELECT;
    }

    public void cancelled() {
        // The flag is cleared before the listener runs, so the listener can call show again from
        // inside this callback.
        isShown = false;
        if (mSelectPhotoPickerListener != null) {
            mSelectPhotoPickerListener.pickerCancelled();
        }
    }

    public void dismissed(Activity pickedActivity, WDFaceResult faceResult) {
        // Same order as cancelled: the flag clears first, then the listener gets the finishing
        // activity and face result.
        isShown = false;
        if (mSelectPhotoPickerListener != null) {
            mSelectPhotoPickerListener.pickerDismissed(pickedActivity, faceResult);
        }
    }

    public Album getFakeAlbum() {
        if (mSelectPhotoPickerListener != null) {
            return mSelectPhotoPickerListener.getFakeAlbum();
        }
        return null;
    }

    public ArrayList<Photo> getFakePhotos() {
        if (mSelectPhotoPickerListener != null) {
            return mSelectPhotoPickerListener.getFakePhotos();
        }
        return null;
    }

    public ArrayList<String> getPreviewList() {
        if (mSelectPhotoPickerListener != null) {
            return mSelectPhotoPickerListener.getSlectedPreviewList();
        }
        return null;
    }

	public String getCustomTitle() {
		if (mSelectPhotoPickerListener != null) {
			return mSelectPhotoPickerListener.getCustomTitle();
		}
		return null;
	}

	/**
	 * Reports only the static flag, not whether the activity still exists.
	 */
	public static boolean isShown() {
        return isShown;
    }

    /**
     * Clears the flag without calling the listener, which lets the next show launch again.
     */
    public static void resetIsShown() {
        isShown = false;
    }
}
