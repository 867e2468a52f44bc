package com.zalrolix.fplib.workflow.selectphoto;

import android.content.DialogInterface;

/**
 * Starts the select-all task whichever dialog button was clicked, because whichButton is ignored.
 */
class SelectPhotoFragment$9 implements DialogInterface.OnClickListener {
    final SelectPhotoFragment outer;

    SelectPhotoFragment$9(SelectPhotoFragment this$0) { outer = this$0; }

    @Override
    public void onClick(final DialogInterface dialog, final int whichButton) {
        outer.startSelectAllTask();
    }
}
