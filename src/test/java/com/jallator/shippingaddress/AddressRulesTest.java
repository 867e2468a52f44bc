package com.jallator.shippingaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.jallator.shippingaddress.data.CartAddressStore;
import com.jallator.shippingaddress.entity.AddressValidation.AddressOption;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.validation.PostalCodeValidator;
import com.jallator.shippingaddress.validation.ValidationResultParser;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the address screens rest on: required fields, postal codes per country, and how an
 * address validation answer becomes notices, errors and the corrected address.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressRulesTest {

    private static ShippingAddress address(String first, String street, String city, String state, String zip) {
        ShippingAddress a = new ShippingAddress();
        a.firstName = first;
        a.lastName = "Lee";
        a.address1 = street;
        a.city = city;
        a.state = state;
        a.zipCode = zip;
        return a;
    }

    @Test
    public void requiredFields() {
        assertTrue(address("Ann", "12 Oak St", "Reno", "NV", "89501").isValid());
        assertFalse(address("", "12 Oak St", "Reno", "NV", "89501").isValid());
        assertFalse(address("Ann", "12 Oak St", "Reno", "NV", "").isValid());
        // Italian form: street and house number stand in for the first address line.
        ShippingAddress it = address("Ann", null, "Roma", null, "00184");
        assertFalse(it.isValid());
        it.via = "Via Nazionale";
        it.numeroCivico = "12";
        assertTrue(it.isValid());
    }

    @Test
    public void postalCodesPerCountry() {
        PostalCodeValidator v = new PostalCodeValidator();
        assertEquals("12345-6789", v.formatZipCode("123456789", "us"));
        assertEquals("SW1A 1AA", v.formatZipCode("SW1A1AA", "gb"));
        assertEquals("LU-1234", v.formatZipCode("1234", "lu"));
        assertEquals("1234 AB", v.formatZipCode("1234AB", "nl"));
        assertTrue(v.matchesLength("89501", "us") && v.matchesPattern("89501", "us"));
        assertFalse(v.matchesPattern("8950A", "us"));
        assertTrue(v.matchesPattern("D02 X285", "ie"));
        assertFalse(v.matchesLength("123", "de"));
        // Austrian postal codes have four digits.
        assertTrue(v.matchesLength("1010", "at") && v.matchesPattern("1010", "at"));
    }

    private static JSONObject answer(String line1, String dpvMatchCode, String dpvFootnotes, String footnotes) throws Exception {
        JSONObject candidate = new JSONObject()
                .put("deliveryLine1", line1)
                .put("components", new JSONObject().put("cityName", "Reno").put("stateAbbreviation", "NV")
                        .put("zipcode", "89501").put("plus4Code", "1234"))
                .put("analysis", new JSONObject().put("dpvMatchCode", dpvMatchCode)
                        .put("dpvFootnotes", dpvFootnotes).put("footnotes", footnotes));
        return new JSONObject().put("result", true).put("ss_result", new JSONArray().put(candidate));
    }

    private static final class Result implements CartAddressStore.AddressCallback {
        ShippingAddress address;
        boolean inmate, inmateGiven, changed, needEdit;
        String error;

        @Override
        public void onAddressError(String message) {
            error = message;
        }

        @Override
        public void onAddressResult(ShippingAddress a, boolean b1, boolean b2, boolean b3, boolean b4) {
            address = a;
            inmate = b1;
            inmateGiven = b2;
            changed = b3;
            needEdit = b4;
        }
    }

    @Test
    public void validationAnswerBecomesNoticesAndErrors() throws Exception {
        AppContext.setCountry(Country.COUNTRY_US);
        // N# (street abbreviated) is a notice on address1, A1 (no match) an error on the ZIP code;
        // match code Y passes outright.
        CartAddressStore.setAddressValidationMap(new JSONObject()
                .put("N#", new JSONObject().put("action", 2).put("opt_idx", new JSONArray().put(1)))
                .put("A1", new JSONObject().put("action", 3).put("opt_idx", new JSONArray().put(5))));
        CartAddressStore.setAddressValidationDpvMap(new JSONObject()
                .put("Y", new JSONObject().put("action", 0).put("opt_idx", new JSONArray())));
        ShippingAddress typed = address("Ann", "12 oak street", "reno", "nv", "89501");

        Result ok = new Result();
        ValidationResultParser.handleJsonResult(typed, answer("12 Oak St", "Y", "AABB", "N#"), ok);
        assertEquals("12 Oak St", ok.address.address1);
        assertEquals("89501-1234", ok.address.zipCode);
        assertTrue(ok.changed);
        assertFalse(ok.needEdit);
        assertEquals(new HashSet<>(Arrays.asList(AddressOption.OPTION_INDEX_ADDRESS1)), CartAddressStore.getNoticeOptionEnums());
        assertEquals(typed, CartAddressStore.getOriginAddress());
        // The validation log sent with the order carries the typed address.
        assertEquals("12 oak street", CartAddressStore.getSmartStreetAddressLog()
                .getJSONObject("original_address").getString("address1"));

        // A configured error footnote without a passing match code sends the user to edit.
        Result zip = new Result();
        ValidationResultParser.handleJsonResult(typed, answer("12 Oak St", "D", "A1", ""), zip);
        assertTrue(zip.needEdit);
        assertEquals(new HashSet<>(Arrays.asList(AddressOption.OPTION_INDEX_ZIPCODE)), CartAddressStore.getErrorOptionEnums());

        // No match at all: every line is in doubt (address2 only when one was typed).
        Result none = new Result();
        ValidationResultParser.handleJsonResult(typed, answer("12 oak street", "", "A1", ""), none);
        assertTrue(none.needEdit);
        assertEquals(new HashSet<>(Arrays.asList(AddressOption.OPTION_INDEX_ADDRESS1, AddressOption.OPTION_INDEX_CITY,
                AddressOption.OPTION_INDEX_STATE, AddressOption.OPTION_INDEX_ZIPCODE)), CartAddressStore.getErrorOptionEnums());

        // A correctional facility with the inmate number given; a failed answer is an error.
        typed.inmate = "A123";
        Result inmate = new Result();
        ValidationResultParser.handleJsonResult(typed, answer("1 Prison Rd", "Y", "AABB", "").put("is_prison", "1"), inmate);
        assertTrue(inmate.inmate && inmate.inmateGiven);
        Result failed = new Result();
        ValidationResultParser.handleJsonResult(typed, new JSONObject().put("result", false).put("message", "down"), failed);
        assertEquals("down", failed.error);

        // A judge rule passes a match code only when one of its footnote groups was reported in
        // full; otherwise the footnotes' errors stand.
        CartAddressStore.setAddressValidationDpvMap(new JSONObject()
                .put("D", new JSONObject().put("action", 2).put("opt_idx", new JSONArray()
                        .put(new JSONObject().put("action", 0).put("field", new JSONArray().put("AA").put("N1"))))));
        Result judged = new Result();
        ValidationResultParser.handleJsonResult(typed, answer("12 Oak St", "D", "A1", ""), judged);
        assertTrue(judged.needEdit);
    }

    @Test
    public void confirmedAddressBelongsToTheSignedInUser() {
        ShippingAddress confirmed = address("Ann", "12 Oak St", "Reno", "NV", "89501");
        AddressManager.getInstance().setSession(new CurrentUser.SessionBuilder().setUserInfo("Ann", "Lee", "ann@example.com").build());
        AddressManager.getInstance().setShippingAddress(confirmed);
        // The same user again (the address screen restores its session) keeps the confirmed address.
        AddressManager.getInstance().setSession(new CurrentUser.SessionBuilder().setUserInfo("Ann", "Lee", "ann@example.com").build());
        assertSame(confirmed, AddressManager.getInstance().getCurrentAddress("ann@example.com"));
        // Another user signing in does not get it.
        AddressManager.getInstance().setSession(new CurrentUser.SessionBuilder().setUserInfo("Bo", "Ray", "bo@example.com").build());
        assertNotSame(confirmed, AddressManager.getInstance().getCurrentAddress("bo@example.com"));
    }
}
