/*
 * A simple pair holding a key and its value.
 */
package com.jallator.shippingaddress.entity;

public class NameValue {
	public String key;
	public String value;
	
	public NameValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
