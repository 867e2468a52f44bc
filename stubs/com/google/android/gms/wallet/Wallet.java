// Stand-in for Google Pay (play-services-wallet, not served): no wallet service on this machine, so a full
// wallet request never answers (no payment is made).
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Wallet {
    public static final Payments Payments = new Payments();

    private Wallet() {
    }

    public static final class Payments {
        public void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
        }
    }
}
