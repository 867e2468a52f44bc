/*
 * Abstract fragment base that calls onBecomeVisible when its view is created and again each time
 * the fragment is unhidden. It calls releaseResources on detach. Before the first visibility
 * callback, it applies the current locale to the host activity if a locale manager exists.
 */
package com.zalrolix.screens;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

public abstract class MDBaseFragment extends Fragment {
    @Override
    public void onDetach() {
        super.onDetach();

        this.releaseResources();
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding passes true and is ignored. Exceptions from the hook are printed here so they do
        // not propagate out of the show transition.
        if (!hidden) {
            try {
                this.onBecomeVisible();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (AppContext.getLocaleManager() != null){
            AppContext.getLocaleManager().applyLocaleToContext(getActivity());
        }
        this.onBecomeVisible();
    }

    protected abstract void releaseResources();

    public void onUserVisibilityChanged(boolean isvisible) {

    }

    protected abstract void onBecomeVisible();

}
