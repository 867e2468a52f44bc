package com.zalrolix.screens.mydeals.upsell.product.journal.view;

public class JournalView {
}
