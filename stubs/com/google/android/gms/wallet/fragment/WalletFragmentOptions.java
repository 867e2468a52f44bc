// Stand-in for Google Pay (play-services-wallet, not served): the wallet fragment options.
package com.google.android.gms.wallet.fragment;

/**
 * The inner builder fills package fields of the instance that newBuilder made, and none of them
 * has a getter.
 */
public class WalletFragmentOptions {
    int environment;
    WalletFragmentStyle style;
    int theme;
    int mode;

    public static Builder newBuilder() {
        return new WalletFragmentOptions().new Builder();
    }

    public class Builder {
        public Builder setEnvironment(int value) {
            environment = value;
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle value) {
            style = value;
            return this;
        }

        public Builder setTheme(int value) {
            theme = value;
            return this;
        }

        public Builder setMode(int value) {
            mode = value;
            return this;
        }

        public WalletFragmentOptions build() {
            return WalletFragmentOptions.this;
        }
    }
}
