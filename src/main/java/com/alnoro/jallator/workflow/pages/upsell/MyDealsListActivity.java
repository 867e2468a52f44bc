/*
 * A deals list screen that takes all of its behaviour from BaseUpsellPaymentActivity.
 */
package com.alnoro.jallator.workflow.pages.upsell;

public class MyDealsListActivity extends BaseUpsellPaymentActivity {
}
