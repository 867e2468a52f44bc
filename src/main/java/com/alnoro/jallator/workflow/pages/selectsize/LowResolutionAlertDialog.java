/*
 * Warning dialog for a photo whose resolution is too low. Review calls jumpToLowResolutionItem and
 * checkout calls onCheckoutClicked, both on the SelectSizeActivity stored in the public activity
 * field. The caller sets that field before showing; while it is null both buttons only close the
 * dialog.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrolix.fptiles.ww.R;

public class LowResolutionAlertDialog extends DialogFragment{
	/**
	 * Not kept in saved fragment state, so after the fragment is recreated this is null and both
	 * buttons only dismiss.
	 */
	public SelectSizeActivity activity;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
	    builder.setMessage(R.string.TXT_LOWRESOLUTION_WARNDLG_CONTENT)
	           .setNegativeButton(R.string.TXT_LOWRESOLUTION_WARNDLG_REVIEW, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Guard for a missing activity reference; the click then just closes the
	            	   // dialog.
	            	   if(activity == null)return;
	            	   activity.jumpToLowResolutionItem();  
	               }
	           })
	           .setPositiveButton(R.string.common_checkout, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   if(activity == null)return;
	            	   activity.onCheckoutClicked();
	               }
	           });
	    return builder.create();
	}
	
}
