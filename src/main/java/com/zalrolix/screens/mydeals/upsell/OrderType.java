/*
 * Three order kinds with no data or behavior of their own.
 */
package com.zalrolix.screens.mydeals.upsell;

public enum OrderType {
    NORMAL_ORDER, NEW_ORDER, SPLIT_FIRST_ORDER
}
