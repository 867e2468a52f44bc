// Stand-in for Google Pay (play-services-wallet, not served): the wallet fragment style the Android Pay confirm screen sets.
package com.google.android.gms.wallet.fragment;

public class WalletFragmentStyle {
    public WalletFragmentStyle setMaskedWalletDetailsTextAppearance(int resId) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsHeaderTextAppearance(int resId) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsBackgroundColor(int color) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsButtonTextAppearance(int resId) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsButtonBackgroundResource(int resId) {
        return this;
    }
}
