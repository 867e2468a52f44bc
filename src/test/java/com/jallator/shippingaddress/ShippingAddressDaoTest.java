package com.jallator.shippingaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.jallator.shippingaddress.data.database.ShippingAddressDao;
import com.jallator.shippingaddress.data.database.ShippingAddressDatabase;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;

import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Room queries behind the address list: rows per account and country (with the paired
 * country), hidden rows left out, and the default address chosen by flag, then last use. Room
 * runs off the main thread, as the repository does.
 */
@RunWith(RobolectricTestRunner.class)
public class ShippingAddressDaoTest {

    private static ShippingAddress row(String email, String id, String country, String extra) throws Exception {
        JSONObject json = new JSONObject("{\"id\":\"" + id + "\",\"first_name\":\"A\",\"country\":\"" + country + "\"," + extra + "}");
        return ShippingAddress.obtain(email, json);
    }

    @Test
    public void queriesByAccountAndCountry() throws Exception {
        AppContext.setCountry(Country.COUNTRY_IE);
        ShippingAddressDao dao = ShippingAddressDatabase.getInstance().getShippingAddressDao();
        dao.insertAddresses(Arrays.asList(
                row("ann@example.com", "1", "IE", "\"hidden\":\"N\""),
                row("ann@example.com", "2", "gb", "\"hidden\":\"N\",\"last_used\":1"),
                row("ann@example.com", "3", "IE", "\"hidden\":\"Y\",\"is_default\":\"1\""),
                row("ann@example.com", "4", "DE", "\"hidden\":\"N\""),
                row("bob@example.com", "5", "IE", "\"hidden\":\"N\",\"is_default\":\"1\""))).subscribeOn(Schedulers.io()).blockingAwait();

        // IE also lists UK addresses ("gb" is read as "UK"); hidden, German and other accounts' rows are out.
        assertEquals(Integer.valueOf(2), dao.countAddresses("ann@example.com", "IE", "UK").subscribeOn(Schedulers.io()).blockingGet());
        assertEquals(2, AddressRepository.getInstance().getAddresses("ann@example.com").size());
        // No default among the visible rows: the last used one wins.
        assertEquals("2", AddressRepository.getInstance().getDefaultAddress("ann@example.com").id);
        assertEquals("5", AddressRepository.getInstance().getDefaultAddress("bob@example.com").id);

        assertEquals(Integer.valueOf(1), dao.deleteAddress(AddressRepository.getInstance().getAddressById("2")).subscribeOn(Schedulers.io()).blockingGet());
        assertNull(AddressRepository.getInstance().getAddressById("2"));
        assertEquals("1", AddressRepository.getInstance().getDefaultAddress("ann@example.com").id);
    }
}
