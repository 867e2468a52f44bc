package com.zalrolix.screens.mydeals.upsell.holidaycard.finallize;

/**
 * A wallet line of the greeting card cart (store credit, gift card...) as the price answer lists
 * it under "wallet": shown when visible, applied when selected.
 */
public class WalletRow {
    public String key;
    public String title;
    public String subtitle;
    public float amount;
    public boolean selected;
    public boolean visible = true;
    public String infoText;
}
