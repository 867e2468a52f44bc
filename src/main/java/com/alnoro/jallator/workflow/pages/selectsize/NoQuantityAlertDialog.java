/*
 * Dialog shown when no prints have been selected. Review calls jumpToFirstEmpty and checkout calls
 * openShipping, both on the SelectSizeActivity in the public activity field. The caller assigns
 * that field before showing; while it is null both buttons only close the dialog.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrolix.fptiles.ww.R;

public class NoQuantityAlertDialog extends DialogFragment{

	/**
	 * Not kept in saved fragment state, so after the fragment is recreated this is null and the
	 * buttons only dismiss.
	 */
	public  SelectSizeActivity activity;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DLG_TITLE_NO_PRINTS_SELECTED);
	    builder.setMessage(R.string.DLG_TEXT_NO_PRINTS_SELECTED)
	           .setNegativeButton(R.string.TXT_LOWRESOLUTION_WARNDLG_REVIEW, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   if(activity == null)return;
	            	   activity.jumpToFirstEmpty();
	            	   
	               }
	           })
	           .setPositiveButton(R.string.common_checkout, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   if(activity == null) return;
	            	   activity.openShipping();
	               }
	           });
	    
	    return builder.create();
	}
	
}
