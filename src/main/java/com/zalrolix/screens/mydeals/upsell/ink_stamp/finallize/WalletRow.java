package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

/**
 * A wallet line of the stamp cart (store credit, gift card...) as the price answer lists it under
 * "wallet": shown when visible, applied when selected; link opens its terms.
 */
public class WalletRow {
    public String key;
    public String title;
    public String subtitle;
    public float price;
    public boolean selected;
    public boolean visible = true;
    public String link;
}
