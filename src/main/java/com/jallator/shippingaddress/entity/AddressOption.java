/*
 * A labelled field with its current value and the list of allowed choices.
 */
package com.jallator.shippingaddress.entity;

import java.util.ArrayList;

public class AddressOption {
	public String label;
	public ArrayList<String> choices;
	public String value;

	public AddressOption(String label, String value, ArrayList<String> choices) {
		this.label = label;
		this.value = value;
		this.choices = choices;
	}
}
