package com.zalrolix.mydeaslib;

/**
 * Where a deal was opened from, as reported to the host app and the trackers.
 */
public enum MyDealsSource {
    pcu, drawer, mydeals, push_notification, pcu_deeplink, promo_overlay
}
