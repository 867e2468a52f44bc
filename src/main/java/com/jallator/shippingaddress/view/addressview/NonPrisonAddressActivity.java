/*
 * Activity that reads the contextTag extra on creation and shows a dialog offering a new address
 * or starting over. Each button reports the choice to AddressCache under that tag and finishes the
 * activity. The dialog is kept in a field so that onDestroy can dismiss it.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.ResourceIds;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;

public class NonPrisonAddressActivity extends BaseActivity {
    private String contextTag;
    private AlertDialog addressDialog;

    @Override
    protected void onCleanup() {

    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it does not outlive the activity's
        // window, and the field is nulled so it is not dismissed twice.
        if (addressDialog != null) {
            addressDialog.dismiss();
            addressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the extra is absent, and passed to AddressCache as it is.
        contextTag = getIntent().getStringExtra("contextTag");
        showNewAddressDialog();
    }

    public void showNewAddressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(NonPrisonAddressActivity.this);
        builder.setTitle(getString(ResourceIds.Strings.nonPrisonTitle));
        builder.setMessage(getString(ResourceIds.Strings.nonPrisonMessage));
        builder.setNegativeButton(getString(ResourceIds.Strings.nonPrisonNewAddress), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AddressCache.clickNewAddress(contextTag);
                finish();
            }
        });
        builder.setPositiveButton(getString(ResourceIds.Strings.nonPrisonStartOver), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AddressCache.clickStartOver(contextTag);
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        // Back presses and outside touches cannot close the dialog, so one of its two buttons has
        // to be pressed.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // The buttons exist only once the dialog is shown, so they are coloured in the
                // show listener.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(ResourceIds.ColorIds.dialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(ResourceIds.ColorIds.dialogButton));
            }
        });
        addressDialog = dialog;
        dialog.show();
    }

}
