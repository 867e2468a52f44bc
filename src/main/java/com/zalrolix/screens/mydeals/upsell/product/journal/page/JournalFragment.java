package com.zalrolix.screens.mydeals.upsell.product.journal.page;

public class JournalFragment extends com.zalrolix.screens.MDBaseDesignFragment {
}
