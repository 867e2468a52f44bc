/*
 * Base fragment that applies the shared locale to its context on creation, passes itself to the
 * app's reference watcher on detach, and offers a no-op live-chat toggle hook.
 */
package com.alnoro.jallator;

import android.os.Bundle;

import com.alnoro.wrenda.commonlibrary.base.BaseFragment;

public abstract class FBYBaseFragment extends BaseFragment {

    @Override
    public void onDetach() {
        super.onDetach();
        PurpleRainApp.getRefWatcher().watch(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        //pass the context to LocaleManager
        LocaleManager.sharedManager().applyLocaleToContext(getContext());
    }

    public void onLiveChatToggled(boolean isShowing){
        // do nothing
    }
}
