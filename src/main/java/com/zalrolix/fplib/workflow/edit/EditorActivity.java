/*
 * Supplies an empty cleanup step to the FBYActivity base.
 */
package com.zalrolix.fplib.workflow.edit;

import com.zalrolix.fplib.FBYActivity;

/**
 * Releases nothing on cleanup.
 */
public class EditorActivity extends FBYActivity {
    @Override
    protected void onCleanup() {

    }
}
