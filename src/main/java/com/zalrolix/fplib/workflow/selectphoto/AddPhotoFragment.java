package com.zalrolix.fplib.workflow.selectphoto;

public abstract class AddPhotoFragment extends com.alnoro.jallator.FBYBaseFragment {
}
