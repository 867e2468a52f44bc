package com.zalrolix.fplib.events;

import android.app.Activity;

import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.WeakReference;

/** The user has to log in to a photo source from within the picker. */
public class LaunchLoginViewWithinFlowEvent {
    private final WeakReference<Activity> activityRef;
    private final Source source;

    public LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {
        this.activityRef = new WeakReference<>(activity);
        this.source = source;
    }

    public WeakReference<Activity> getActivityRef() {
        return activityRef;
    }

    public Source getSource() {
        return source;
    }
}
