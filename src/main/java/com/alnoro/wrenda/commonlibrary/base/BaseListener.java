package com.alnoro.wrenda.commonlibrary.base;

/**
 * A listener handed to a manager to be kept (MyDealsUpsellManager.setListener); no members are
 * called on it.
 */
public interface BaseListener {
}
