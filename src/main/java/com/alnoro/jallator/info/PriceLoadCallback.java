/*
 * Callback that loadPrices invokes once the price request ends, whether it succeeded or not.
 */
package com.alnoro.jallator.info;

public interface PriceLoadCallback {

    void onComplete();
}
