// Stand-in for Google Pay (play-services-wallet, not served): an empty fragment where the wallet details would show.
package com.google.android.gms.wallet.fragment;

import androidx.fragment.app.Fragment;

public class SupportWalletFragment extends Fragment {
    private WalletFragmentOptions options;
    private WalletFragmentInitParams params;

    public static SupportWalletFragment newInstance(WalletFragmentOptions options) {
        SupportWalletFragment fragment = new SupportWalletFragment();
        fragment.options = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams params) {
        this.params = params;
    }
}
