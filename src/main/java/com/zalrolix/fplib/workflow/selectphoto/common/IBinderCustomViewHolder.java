package com.zalrolix.fplib.workflow.selectphoto.common;

/** A grid view holder that binds itself to its model object (a Photo or an Album). */
public interface IBinderCustomViewHolder {
    void BinderCustomViewHolder(Object model);
}
