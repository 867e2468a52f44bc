package com.jallator.shippingaddress.entity;

/**
 * Character range [start, end) of one address field inside a formatted address text.
 */
public class TextRange {
    public AddressValidation.AddressOption option;
    public int start;
    public int end;

    public TextRange(AddressValidation.AddressOption option, int start, int end) {
        this.option = option;
        this.start = start;
        this.end = end;
    }
}
