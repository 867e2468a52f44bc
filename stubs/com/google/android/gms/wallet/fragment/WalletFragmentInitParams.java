// Stand-in for Google Pay (play-services-wallet, not served): the wallet fragment start parameters.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWallet;

/**
 * The inner builder fills package fields of the instance that newBuilder made, and none of them
 * has a getter.
 */
public class WalletFragmentInitParams {
    MaskedWallet maskedWallet;
    int maskedWalletRequestCode;
    String accountName;

    public static Builder newBuilder() {
        return new WalletFragmentInitParams().new Builder();
    }

    public class Builder {
        public Builder setMaskedWallet(MaskedWallet value) {
            maskedWallet = value;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int value) {
            maskedWalletRequestCode = value;
            return this;
        }

        public Builder setAccountName(String value) {
            accountName = value;
            return this;
        }

        public WalletFragmentInitParams build() {
            return WalletFragmentInitParams.this;
        }
    }
}
