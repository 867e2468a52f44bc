package com.alnoro.wrenda.commonlibrary.base;

import androidx.fragment.app.Fragment;

/**
 * Base for the app's fragments: each frees what it holds in release when it is destroyed.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    protected abstract void release();
}
