/*
 * Dialog click listener that starts the select-all task of the SelectPhotoFragment it was built
 * with, whichever button was pressed.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.DialogInterface;

class StartSelectAllClickListener implements DialogInterface.OnClickListener {
    final SelectPhotoFragment fragment;

    StartSelectAllClickListener(SelectPhotoFragment fragment) { this.fragment = fragment; }

    @Override
    public void onClick(final DialogInterface dialog, final int whichButton) {
        fragment.startSelectAllTask();
    }
}
