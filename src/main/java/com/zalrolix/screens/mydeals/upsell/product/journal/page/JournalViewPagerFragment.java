package com.zalrolix.screens.mydeals.upsell.product.journal.page;

public class JournalViewPagerFragment extends com.zalrolix.screens.MDBaseTemplateFragment {
}
