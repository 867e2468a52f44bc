/*
 * Holds one shipping address and converts it between forms: loadByJson fills fields from a server
 * JSON object, jsonExport builds a JSON object with mostly camelCase keys, writeToPostData fills a
 * form map with snake_case keys, and toAddressString and toCommaAddressString render display text.
 * Region checks from RegionUtils, not the address's own country field, choose the street-line
 * rules and display layouts. obtain() and obtain(email, jo) are the factories, isValid checks the
 * fields needed for shipping, and copy() and clone() duplicate an address.
 */
package com.jallator.shippingaddress.entity;

import android.text.TextUtils;

import com.jallator.shippingaddress.CurrentUser;
import com.alnoro.wrenda.commonlibrary.base.BaseAddress;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShippingAddress extends BaseAddress implements Cloneable{
    /**
     * Stored in the non-null primary key column; loadByJson sets it with optString, which gives an
     * empty string rather than null when the key is missing.
     */
    public String id;

    public String email;
    public String phone;
    public String firstName;
    public String lastName;
    public String displayName;
    public String streetNumber;
    public String zipCode;
    public String city;
    public String state;
    public String county;
    public String country;
    public String address1;
    public String address2;
    public String address3;
    public String inmate;
    public String via;
    public String hidden;
    public String numeroCivico;
    public String referredOtherText;
    public boolean isPrisonAddress;
    public boolean isDefault;
    public boolean lastUsed;
    /**
     * jsonExport treats 0 and -1 as unset, while writeToPostData skips only -1, so a default 0 is
     * still posted as "0".
     */
    public int referredFromId;
    public int finishCorrectionalFacility;

    public ShippingAddress() {
    }

    /**
     * Starts a blank address prefilled with the current user's email and the app region's country;
     * every other field stays null, false or 0.
     */
    public static ShippingAddress obtain() {
        ShippingAddress address = new ShippingAddress();
        address.email = CurrentUser.getUserEmail();
        address.country = RegionUtils.getCountry();
        return address;
    }

    /**
     * The email comes from the caller because loadByJson never reads one from the JSON.
     */
    public static ShippingAddress obtain(String email, JSONObject jo) {
        ShippingAddress address = new ShippingAddress();
        address.email = email;
        address.loadByJson(jo);
        return address;
    }

    @Override
    public void loadByJson(JSONObject jo) {
        id = jo.optString("id");
        firstName = optStringOrFallback(jo, "first_name", "firstName");
        lastName = optStringOrFallback(jo, "last_name", "lastName");
        address1 = optStringOrFallback(jo, "addr1", "address1");
        address2 = optStringOrFallback(jo, "addr2", "address2");
        address3 = optStringOrFallback(jo, "addr3", "address3");

        via = jo.optString("via");
        numeroCivico = jo.optString("numero_civico");

        city = jo.optString("city");
        county = jo.optString("county");
        country = jo.optString("country");
        state = jo.optString("state");
        zipCode = optStringOrFallback(jo, "zip", "zipCode");
        phone = jo.optString("phone");
        // True only when the value reads as the text "1", so "1" or the number 1 gives true while
        // "true" gives false.
        isDefault = "1".equals(jo.optString("is_default"));
        // Any positive number counts as last used; a missing or non-numeric value reads as 0 and
        // gives false.
        lastUsed = jo.optInt("last_used") > 0;
        hidden = jo.optString("hidden");
        inmate = jo.optString("inmate");
        isPrisonAddress = "1".equals(jo.optString("is_prison"));

        // In these regions the first address line is built from street and house number
        if ((RegionUtils.isIT() || RegionUtils.isBE() || RegionUtils.isNL())
                && !TextUtils.isEmpty(via) && !TextUtils.isEmpty(numeroCivico)) {
            // For example via "Via Roma" and numeroCivico "12" produce address1 "Via Roma 12",
            // replacing any addr1 the JSON carried.
            address1 = via + " " + numeroCivico;
        }

        // A missing, empty or literal "null" country falls back to the app region's country; "gb"
        // in any case becomes "UK", and any other code is kept as sent.
        if (TextUtils.isEmpty(country) || "null".equalsIgnoreCase(country)) {
            country = RegionUtils.getCountry();
        } else if (country.equalsIgnoreCase("gb")) {
            country = "UK";
        }
    }

    @Override
    public JSONObject jsonExport() {
        Map<String, String> itemMap = new HashMap<>();
        itemMap.put("id", id);
        itemMap.put("firstName", firstName);
        itemMap.put("lastName", lastName);
        itemMap.put("inmate", inmate);
        itemMap.put("is_prison", isPrisonAddress ? "1" : "0");

        itemMap.put("finish_correctional_facility", String.valueOf(finishCorrectionalFacility));

        if (!TextUtils.isEmpty(via) && !TextUtils.isEmpty(numeroCivico)) {
            itemMap.put("address1", via + " " + numeroCivico);
        } else {
            itemMap.put("address1", address1);
        }
        itemMap.put("via", via);
        itemMap.put("numero_civico", numeroCivico);
        itemMap.put("address2", address2);
        itemMap.put("address3", address3);
        itemMap.put("city", city);
        itemMap.put("county", county);
        itemMap.put("state", state);
        itemMap.put("zipCode", zipCode);
        itemMap.put("phone", phone);
        itemMap.put("country", country);

        // 0 and -1 leave out both referral keys; the free-text field is added only when the id is
        // 8.
        if (referredFromId != 0 && referredFromId != -1) {
            itemMap.put("referredFromId", "" + referredFromId);
            if (referredFromId == 8) {
                itemMap.put("referredFromOtherText", referredOtherText);
            }
        }
        return new JSONObject(itemMap);
    }

    /**
     * Presence of the first key decides, not its value: {"first_name": null, "firstName": "Ann"}
     * gives null. When the first key is absent the fallback is read, and isNull is true for a
     * missing key, so with neither key present the result is null rather than an empty string.
     */
    private String optStringOrFallback(JSONObject jo, String key, String fallback) {
        if (jo.has(key)) {
            return jo.isNull(key) ? null : jo.optString(key);
        } else {
            return jo.isNull(fallback) ? null : jo.optString(fallback);
        }
    }


    @Override
    public void writeToPostData(HashMap<String, String> data) {
        if (data != null) {
            if (id != null) {
                data.put("id", id);
            }
            if (firstName != null) {
                data.put("first_name", firstName);
            }
            if (lastName != null) {
                data.put("last_name", lastName);
            }
            if (inmate != null) {
                data.put("inmate", inmate);
            }
            if (address1 != null) {
                data.put("addr1", address1);
            }
            if (address2 != null) {
                data.put("addr2", address2);
            }
            if (address3 != null) {
                data.put("addr3", address3);
            }
            if (via != null) {
                data.put("via", via);
            }
            if (city != null) {
                data.put("city", city);
            }
            if (state != null) {
                data.put("state", state);
            }
            if (zipCode != null) {
                data.put("zip", zipCode);
            }
            if (county != null) {
                data.put("county", county);
            }
            if (country != null) {
                data.put("country", country);
            }
            if (phone != null) {
                data.put("phone", phone);
            }
            if (isPrisonAddress) {
                data.put("is_prison", "1");
            }
            if (numeroCivico!=null) {
                data.put("numero_civico", numeroCivico);
            }
            if (referredFromId != -1) {
                data.put("referredFromId", "" + referredFromId);
            }
            if (referredOtherText != null) {
                data.put("referredFromOtherText", referredOtherText);
            }
            if (finishCorrectionalFacility != -1) {
                data.put("finish_correctional_facility", String.valueOf(finishCorrectionalFacility));
            }
        }
    }

    @Override
    public String toString() {
        return address1 + " " + address2 + " " + city + " " + state + " " + zipCode + " " + referredFromId;
    }

    @Override
    public String toAddressString() {
        if (RegionUtils.isUS()) {
            return address1 + (TextUtils.isEmpty(address2) ? "" : "\n" + address2)
                    + "\n" + (TextUtils.isEmpty(city) ? "" : city)
                    + ", " + (TextUtils.isEmpty(state) ? "" : state)
                    + " " + zipCode;
        } else if (RegionUtils.isIE()) {
            return address1 + (TextUtils.isEmpty(address2) ? "" : "\n" + address2)
                    + "\n" + (TextUtils.isEmpty(city) ? "" : city)
                    + (TextUtils.isEmpty(county) ? "" : "\n" + county)
                    + "\n" + zipCode;
        } else if (RegionUtils.isUK()) {
            // In the UK branch address3 appears only when county is empty; with a county the
            // county line takes its place.
            if (TextUtils.isEmpty(county)) {
                return address1 + (TextUtils.isEmpty(address2) ? "" : "\n" + address2)
                        + (TextUtils.isEmpty(address3) ? "" : "\n" + address3)
                        + "\n" + (TextUtils.isEmpty(city) ? "" : city)
                        + "\n" + zipCode;
            } else {
                return address1 + (TextUtils.isEmpty(address2) ? "" : "\n" + address2)
                        + "\n" + (TextUtils.isEmpty(city) ? "" : city)
                        + (TextUtils.isEmpty(county) ? "" : "\n" + county)
                        + "\n" + zipCode;
            }
        } else if (RegionUtils.isIT() || RegionUtils.isBE() || RegionUtils.isNL()) {
            // Via plus house number takes the place of address1 when both are present, and the
            // last line is zip, city and state in that order.
            if (!TextUtils.isEmpty(via) && !TextUtils.isEmpty(numeroCivico)) {
                return via + " " + numeroCivico + (TextUtils.isEmpty(address2) ? "" : "\n" + address2)
                        + "\n" + zipCode + " " + (TextUtils.isEmpty(city) ? "" : city)
                        + " " + (TextUtils.isEmpty(state) ? "" : state);
            } else {
                return address1 + (TextUtils.isEmpty(address2) ? "" : "\n" + address2)
                        + "\n" + zipCode + " " + (TextUtils.isEmpty(city) ? "" : city)
                        + " " + (TextUtils.isEmpty(state) ? "" : state);
            }

        } else {
            return address1 + (TextUtils.isEmpty(address2) ? "" : "\n" + address2)
                    + "\n" + zipCode + " " + (TextUtils.isEmpty(city) ? "" : city)
                    + (TextUtils.isEmpty(state) ? "" : " " + state);
        }
    }

    /**
     * Same region branches as toAddressString but on one line with commas; the US example there
     * gives "1 Main St, Springfield, IL 62701".
     */
    public String toCommaAddressString() {
        if (RegionUtils.isUS()) {
            return address1 + (TextUtils.isEmpty(address2) ? "" : ", " + address2)
                    + (TextUtils.isEmpty(city) ? "" : ", " + city)
                    + "," + (TextUtils.isEmpty(state) ? "" : " " + state)
                    + " " + zipCode;
        } else if (RegionUtils.isIE()) {
            return address1 + (TextUtils.isEmpty(address2) ? "" : ", " + address2)
                    + (TextUtils.isEmpty(city) ? "" : ", " + city)
                    + (TextUtils.isEmpty(county) ? "" : " " + county)
                    + " " + zipCode;
        } else if (RegionUtils.isUK()) {
            if (TextUtils.isEmpty(county)) {
                return address1 + (TextUtils.isEmpty(address2) ? "" : ", " + address2)
                        + (TextUtils.isEmpty(address3) ? "" : ", " + address3)
                        + "," + (TextUtils.isEmpty(city) ? "" : " " + city)
                        + " " + zipCode;
            } else {
                return address1 + (TextUtils.isEmpty(address2) ? "" : ", " + address2)
                        + "," + (TextUtils.isEmpty(city) ? "" : " " + city)
                        + (TextUtils.isEmpty(county) ? "" : " " + county)
                        + " " + zipCode;
            }
        } else if (RegionUtils.isIT() || RegionUtils.isBE() || RegionUtils.isNL()) {
            if (!TextUtils.isEmpty(via) && !TextUtils.isEmpty(numeroCivico)) {
                return via + " " + numeroCivico + (TextUtils.isEmpty(address2) ? "" : ", " + address2)
                        + ", " + zipCode + (TextUtils.isEmpty(city) ? "" : " " + city)
                        + (TextUtils.isEmpty(state) ? "" : " " + state);
            } else {
                return address1 + (TextUtils.isEmpty(address2) ? "" : ", " + address2)
                        + ", " + zipCode + (TextUtils.isEmpty(city) ? "" : " " + city)
                        + (TextUtils.isEmpty(state) ? "" : " " + state);
            }

        } else {
            return address1 + (TextUtils.isEmpty(address2) ? "" : ", " + address2)
                    + ", " + zipCode + (TextUtils.isEmpty(city) ? "" : " " + city)
                    + (TextUtils.isEmpty(state) ? "" : " " + state);
        }
    }

    @Override
    public boolean isValid() {
        if (TextUtils.isEmpty(firstName)) return false;
        if (TextUtils.isEmpty(lastName)) return false;
        if (TextUtils.isEmpty(address1) && (TextUtils.isEmpty(via) || TextUtils.isEmpty(numeroCivico))) {
            return false;
        }
        if (TextUtils.isEmpty(city)) return false;
        if (TextUtils.isEmpty(zipCode)) return false;
        return true;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getAddress1() {
        return address1;
    }

    @Override
    public String getAddress2() {
        return address2;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getCounty() {
        return county;
    }

    @Override
    public String getZipCode() {
        return zipCode;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public int getReferredFromId() {
        return referredFromId;
    }


    @Override
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    @Override
    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    @Override
    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public void setCounty(String county) {
        this.county = county;
    }

    @Override
    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void setReferredFromId(int referredFromId) {
        this.referredFromId = referredFromId;
    }

    /**
     * Delegates to the superclass clone; on CloneNotSupportedException it prints the trace and
     * returns a blank address instead of failing.
     */
    public ShippingAddress copy(){
        try {
            return (ShippingAddress) super.clone();
        } catch (final CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return new ShippingAddress();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
