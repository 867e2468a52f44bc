/*
 * Abstract address model with no state of its own, so subclasses supply the storage and decide the
 * JSON, form-data and text forms. Callers fill one with loadByJson or the setters, read it through
 * the getters, check it with isValid and send it with jsonExport or writeToPostData.
 */
package com.alnoro.wrenda.commonlibrary.base;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * An address as the library's screens and the server exchange it: read from and written to JSON
 * and form data, shown as text, and checked for completeness.
 */
public abstract class BaseAddress {

    public abstract void loadByJson(JSONObject jo);

    public abstract JSONObject jsonExport();

    /**
     * Writes into the caller's map instead of returning a new one, so the address fields can be
     * added to a form that already holds other parameters.
     */
    public abstract void writeToPostData(HashMap<String, String> data);

    public abstract String toAddressString();

    public abstract boolean isValid();

    public abstract String getFirstName();

    public abstract String getLastName();

    public abstract String getAddress1();

    public abstract String getAddress2();

    public abstract String getCity();

    public abstract String getCounty();

    public abstract String getZipCode();

    public abstract String getState();

    public abstract String getPhone();

    /**
     * Unlike the text fields, this value is an int, on both the getter and the setter.
     */
    public abstract int getReferredFromId();

    public abstract void setFirstName(String firstName);

    public abstract void setLastName(String lastName);

    public abstract void setAddress1(String address1);

    public abstract void setAddress2(String address2);

    public abstract void setCity(String city);

    public abstract void setCounty(String county);

    public abstract void setZipCode(String zipCode);

    public abstract void setState(String state);

    public abstract void setPhone(String phone);

    public abstract void setReferredFromId(int referredFromId);
}
