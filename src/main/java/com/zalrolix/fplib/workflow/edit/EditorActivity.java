package com.zalrolix.fplib.workflow.edit;

import com.zalrolix.fplib.FBYActivity;

/**
 * setupViews adds no views of its own.
 */
public class EditorActivity extends FBYActivity {
    @Override
    protected void setupViews() {

    }
}
