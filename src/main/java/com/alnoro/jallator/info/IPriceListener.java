package com.alnoro.jallator.info;

/**
 * Listener to indicate that the prices are available.
 * 
 */
public interface IPriceListener
{

    /**
     * Called when the server returns prices.
     */
    public void priceReadyNow();

}
