/*
 * Hosts the greeting card cart screen in a container: onCreate sets the layout, the action bar
 * icon, the up arrow and the cart title, lets the subclass fill the cart's addresses with
 * initShippingAddress, then creates the fragment with createFragment and puts it in the container.
 * The up arrow acts as the back key.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.finallize;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalrolix.common.MenuHelper;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;

/**
 * Hosts the greeting card cart fragment that the app gives (createFragment), after the app has filled the
 * cart's addresses (initShippingAddress).
 */
public abstract class MDHolidayCardShoppingCartActivity extends MDActivity {
    /**
     * Holds the fragment made in onCreate, for subclasses.
     */
    protected MDHolidayCardShoppingCartFragment fragment;

    protected abstract void initShippingAddress();

    protected abstract MDHolidayCardShoppingCartFragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zalrolix.mydeaslib.R.layout.activity_holiday_card_shopping_cart);
        MenuHelper.CommonSetActionbarIcon(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(AppResources.StringIds.cart_title);
        // Runs before createFragment, so the fragment is created with the cart's addresses already
        // set.
        initShippingAddress();
        fragment = createFragment();
        getSupportFragmentManager().beginTransaction().replace(AppResources.Ids.fragment_container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled above; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
