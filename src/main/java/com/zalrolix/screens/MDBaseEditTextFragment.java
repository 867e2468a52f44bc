/*
 * Fragment base whose visibility hook does nothing, so subclasses only have to implement
 * releaseResources.
 */
package com.zalrolix.screens;

public abstract class MDBaseEditTextFragment extends MDBaseFragment {

    @Override
    protected void onBecomeVisible() {
    }

}
