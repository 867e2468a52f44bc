package com.jallator.shippingaddress.entity;

import java.util.ArrayList;

/**
 * One entry of the state picker: its code, display name and, when the state limits the city
 * choice, the cities to pick from.
 */
public class State {
    public String code;
    public String name;
    public ArrayList<String> cities;

    public State(String code, String name, ArrayList<String> cities) {
        this.code = code;
        this.name = name;
        this.cities = cities;
    }
}
