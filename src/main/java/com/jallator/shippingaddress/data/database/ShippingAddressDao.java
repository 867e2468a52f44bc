package com.jallator.shippingaddress.data.database;

import androidx.lifecycle.LiveData;

import com.jallator.shippingaddress.entity.ShippingAddress;

import io.reactivex.h_2;
import io.reactivex.u;

import java.util.List;

public interface ShippingAddressDao {

    io.reactivex.b_2 insertAll(List<ShippingAddress> shippingAddresses);

    /**
     * First name, last name and zip code together act as the match key for these lookups.
     */
    h_2<Integer> countDuplicates(String firstName, String lastName, String zipCode);

    h_2<List<ShippingAddress>> findMatching(String firstName, String lastName, String zipCode);

    LiveData<List<ShippingAddress>> observeMatching(String firstName, String lastName, String zipCode);

    h_2<ShippingAddress> findById(String id);

    u<Integer> update(ShippingAddress address);
}
