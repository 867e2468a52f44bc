package com.jallator.shippingaddress.entity;

/**
 * One street suggestion of the address auto-complete lookup (field names as the server sends
 * them).
 */
public class AutoCompleteAddress {
    public String street_line;
    public String secondary;
    public String city;
    public String state;
    public String zipcode;
}
