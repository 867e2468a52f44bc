package com.zalrolix.screens.mydeals.upsell.product.journal.page;

public class JournalTextEditFragment extends com.zalrolix.screens.MDBaseEditTextFragment {
}
