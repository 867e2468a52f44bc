package com.zalrolix.screens.mydeals.upsell;

/**
 * Whether an offer shows its finalize (shopping cart) screen.
 */
public enum FinalizeState {
    UIFinalizeShown, UIFinalizeHidden
}
