package com.alnoro.wrenda.commonlibrary.model;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * One page of a fragment pager: the fragment class to instantiate, its arguments and its title.
 */
public class PageEntry {
    public final Class<? extends Fragment> fragmentClass;
    public final Bundle args;
    public final String title;

    public PageEntry(Class<? extends Fragment> fragmentClass, Bundle args, String title) {
        this.fragmentClass = fragmentClass;
        this.args = args;
        this.title = title;
    }
}
