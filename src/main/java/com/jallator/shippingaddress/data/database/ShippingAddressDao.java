/*
 * Declares the reactive data access for stored shipping addresses: a bulk insert, lookups filtered
 * by email and a pair of countries returned as a count, a one-shot list or an observable list, a
 * lookup by id, and a delete returning an integer.
 */
package com.jallator.shippingaddress.data.database;

import androidx.lifecycle.LiveData;

import com.jallator.shippingaddress.entity.ShippingAddress;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

public interface ShippingAddressDao {

    Completable insertAddresses(List<ShippingAddress> shippingAddresses);

    /**
     * Email plus either of two countries select the visible rows for these lookups.
     */
    Maybe<Integer> countAddresses(String email, String country, String pairedCountry);

    Maybe<List<ShippingAddress>> queryAddresses(String email, String country, String pairedCountry);

    LiveData<List<ShippingAddress>> observeAddresses(String email, String country, String pairedCountry);

    /**
     * A Maybe lets the lookup finish empty when no row has this id.
     */
    Maybe<ShippingAddress> queryById(String id);

    Single<Integer> deleteAddress(ShippingAddress address);
}
