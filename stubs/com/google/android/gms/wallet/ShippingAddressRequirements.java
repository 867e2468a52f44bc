// Stand-in for Google Pay (play-services-wallet, not served): a type braintree google-payment names in its signatures.
package com.google.android.gms.wallet;

import java.util.ArrayList;

public class ShippingAddressRequirements {
    private final ArrayList<String> allowedCountryCodes = new ArrayList<>();

    public ArrayList<String> getAllowedCountryCodes() {
        return allowedCountryCodes;
    }
}
